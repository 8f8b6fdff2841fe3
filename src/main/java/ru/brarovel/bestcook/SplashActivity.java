/*
 * Entry screen that sends one startup request and then opens MainActivity, passing the reply JSON
 * as the "response" extra only when the request succeeded, and finishes itself. It first checks
 * the INTERNET permission. If the permission is not granted and no rationale is due, it requests
 * the permission with code 1 instead of loading.
 */
package ru.brarovel.bestcook;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import ru.brarovel.bestcook.Utils.HTTPRequest;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Проверяем, есть ли разрешение на интернет, если нет - показываем окно разрешений
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.INTERNET)) {
            // On this branch startLoading is not called, and onRequestPermissionsResult does not
            // call it either.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET},1);
        } else startLoading();


    }

    private void startLoading(){

        //Отправляем запрос на сервер и ждем ответ
        new HTTPRequest(SplashActivity.this, new HTTPRequest.ICallBack() {
            @Override
            public void onJSONData(Boolean success, JSONObject result) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                //Если удалось получить данные, передаем их в главную активити
                if (success) intent.putExtra("response", result.toString());
                SplashActivity.this.startActivity(intent);
                finish();
            }
        }).execute("?do=Start");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1){
            // An empty grantResults means the dialog was interrupted, and it is treated like a
            // denial.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) { //Если отказали в доступе к интернету - покажем сообщение
                Snackbar.make(findViewById(android.R.id.content), "Для работы приложения необходим интернет", Snackbar.LENGTH_LONG).show();
            }
        }
    }


}
