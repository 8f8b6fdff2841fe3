/*
 * Posts a cooking-timer notification when a broadcast arrives, naming the recipe whose id comes in
 * the "RECIPE_ID" extra. The name is read from the local recipes cache, and tapping the
 * notification opens RecipeActivity with that recipe id and the cook-tab position passed on from
 * the incoming intent.
 */
package ru.brarovel.bestcook.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;

import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.RecipeActivity;

public class TimerNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent in) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        RecipesDataBase db = new RecipesDataBase(c);
        SQLiteDatabase sqlDB = db.getWritableDatabase();

        // A missing "RECIPE_ID" extra yields id 0; if no cached row matches, nothing is posted.
        Cursor q = sqlDB.rawQuery("SELECT `name` FROM `recipes_cache` WHERE `id`=" + in.getIntExtra("RECIPE_ID", 0), null);

        // Only the first matching row's name is used in the text.
        if (q.moveToNext()) {
            Notification.Builder builder = new Notification.Builder(c)
                    .setContentTitle("Таймер")
                    .setContentText("Время проверить готовность еды" + " (" + q.getString(0) + ")" + " !")
                    .setLights(Color.RED, 100, 100)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                    .setSmallIcon(R.drawable.ic_filter_kitchen);

            PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, new Intent(c, RecipeActivity.class)
                    .putExtra("RECIPE_ID", in.getIntExtra("RECIPE_ID", 0))
                    .putExtra("recipeTabCookPosition", in.getIntExtra("recipeTabCookPosition", 0)),
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // The fixed id 1 makes each new timer notification replace one still showing.
            if (nm != null) nm.notify(1, notification);
        }
        // The cursor is closed before the database it reads from.
        q.close();
        db.close();
        sqlDB.close();
    }
}
