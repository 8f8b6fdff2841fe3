package ru.brarovel.bestcook.Utils;

import android.content.Context;
import android.os.AsyncTask;

import com.vk.sdk.VKAccessToken;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the app's server in the background; the answer's JSON goes to the callback on the
 * UI thread, with success false when the server can't be reached or answers no JSON.
 */
public class HTTPRequest extends AsyncTask<String, Void, JSONObject> {
    private static final String SERVER = "http://recipes-host.example/BestCook/";
    static final OkHttpClient CLIENT = new OkHttpClient();

    private final ICallBack callBack;
    private final RequestBody body;

    public interface ICallBack {
        void onJSONData(Boolean success, JSONObject result) throws JSONException;
    }

    public interface IProgressHandler {
        void show();

        void hide();
    }

    public HTTPRequest(Context context, ICallBack callBack) {
        this(context, callBack, null);
    }

    public HTTPRequest(Context context, ICallBack callBack, RequestBody body) {
        this.callBack = callBack;
        this.body = body;
    }

    @Override
    protected JSONObject doInBackground(String... query) {
        HttpUrl.Builder url = HttpUrl.get(SERVER + query[0]).newBuilder();
        // Сервер должен знать, кто пишет комментарий или добавляет в избранное
        VKAccessToken token = VKAccessToken.currentToken();
        if (token != null) {
            url.addQueryParameter("user_id", token.userId).addQueryParameter("access_token", token.accessToken);
        }
        Request.Builder request = new Request.Builder().url(url.build());
        if (body != null) request.post(body);
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            callBack.onJSONData(result != null, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
