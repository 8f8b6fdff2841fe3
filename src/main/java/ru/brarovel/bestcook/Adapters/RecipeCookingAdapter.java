/*
 * Displays a recipe's cooking steps in a RecyclerView and lets the user arm or cancel one alarm
 * per step. Each step comes from a JSON array holding an image name and a text; binding fills the
 * step number, text and image, then looks for an existing broadcast PendingIntent aimed at
 * TimerNotification to pick the timer icon. Tapping the button either cancels that alarm or opens
 * a dialog whose choice schedules it through AlarmManager. The PendingIntent itself is the only
 * record of whether a step's timer is set.
 */
package ru.brarovel.bestcook.Adapters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.Utils.TimerNotification;

public class RecipeCookingAdapter extends RecyclerView.Adapter<RecipeCookingAdapter.ViewHolder> {
    /**
     * Outer array indexed by step position; each element is itself an array whose index 0 is an
     * image file name and index 1 the step text.
     */
    private JSONArray cooking;
    private Activity activity;
    /**
     * Attached to every inflated row view, not to the timer button.
     */
    private View.OnClickListener callBack;
    /**
     * Combined with the step position to build the alarm request code, and sent to
     * TimerNotification as the RECIPE_ID extra.
     */
    private Integer recipeId;
    private AlarmManager alarmManager;

    public RecipeCookingAdapter(Activity activity, JSONArray data, Integer recipeId, View.OnClickListener listener) {
        this.activity = activity;
        this.cooking = data;
        this.callBack = listener;
        this.recipeId = recipeId;

        this.alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // Item ids are plain positions (see getItemId), which is enough because the step array is
        // never changed by this adapter.
        setHasStableIds(true);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView step, description;
        ImageView preview;
        Button setTimerButton;

        ViewHolder(View item) {
            super(item);
            step = item.findViewById(R.id.textView7);
            description = item.findViewById(R.id.textView6);
            preview = item.findViewById(R.id.imageView3);
            setTimerButton = item.findViewById(R.id.button2);
        }
    }

    @Override
    public RecipeCookingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.cooking_item_list, parent, false);
        item.setOnClickListener(callBack);
        return new RecipeCookingAdapter.ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(final RecipeCookingAdapter.ViewHolder holder, int position) {
        try {
            JSONArray item = cooking.getJSONArray(position);
            // The two-argument fromHtml exists from API 24; older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Step numbers shown are 1-based, so position 0 reads as step 1.
                holder.step.setText(Html.fromHtml("<b>Шаг: " + (position + 1) + "</b>", Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.step.setText(Html.fromHtml("<b>Шаг: " + (position + 1) + "</b>"));
            }
            holder.description.setText(item.getString(1));
            Picasso.get().load("http://recipes.example/BestCook/images/" + item.getString(0)).into(holder.preview);

            // Extras do not count when PendingIntents are matched, so the request code below is
            // what keeps one step's alarm apart from another's.
            final Intent intent = new Intent(activity, TimerNotification.class)
                    .putExtra("RECIPE_ID", recipeId)
                    .putExtra("recipeTabCookPosition", holder.getAdapterPosition());

            // Pairing of recipe id and step position into a single request code
            final int requestId = (int) (0.5 * (recipeId + holder.getAdapterPosition()) * (recipeId + holder.getAdapterPosition() + 1) + holder.getAdapterPosition());

            // The request code is the Cantor pairing of recipeId and position: for recipe 3,
            // position 2, the sum is 5, 0.5*5*6 gives 15, plus 2 gives 17. FLAG_NO_CREATE returns
            // null when no such PendingIntent exists, so a non-null result means a timer is armed
            // and the timer-off icon is shown.
            if (PendingIntent.getBroadcast(activity, requestId, intent, PendingIntent.FLAG_NO_CREATE) != null) {
                holder.setTimerButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_timer_off, 0);
            } else holder.setTimerButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_timer, 0);

            holder.setTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Checked again at click time, because the alarm may have been set or cleared
                    // since this row was bound.
                    if (PendingIntent.getBroadcast(activity, requestId, intent, PendingIntent.FLAG_NO_CREATE) != null) {
                        // FLAG_CANCEL_CURRENT returns a PendingIntent that matches the armed
                        // alarm, so AlarmManager.cancel removes it.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        alarmManager.cancel(pendingIntent);
                        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups
                        // return null, which is how both bind and click later see the timer as
                        // unset.
                        pendingIntent.cancel();
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_timer, 0);
                        Snackbar.make(activity.findViewById(android.R.id.content), "Таймер отменен!", Snackbar.LENGTH_LONG).show();
                    } else {
                        // The dialog offers five preset durations plus a sixth manual entry that
                        // reveals a time picker.
                        View rootView = activity.getLayoutInflater().inflate(R.layout.dialog_timer_of_cook, null);
                        Spinner spinner = rootView.findViewById(R.id.spinner);
                        final TimePicker timePicker = rootView.findViewById(R.id.timePicker);
                        timePicker.setIs24HourView(true);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                activity,
                                android.R.layout.simple_spinner_dropdown_item,
                                new String[]{"15 минут", "30 минут", "1 час", "2 часа", "4 часа", "Вручную"}
                        );
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Index 5 is the manual entry; the picker stays hidden for every
                                // preset.
                                timePicker.setVisibility(position == 5 ? View.VISIBLE : View.GONE);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                        spinner.setAdapter(adapter);
                        new AlertDialog.Builder(activity)
                                .setTitle("Таймер")
                                .setView(rootView)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // FLAG_CANCEL_CURRENT drops any previous PendingIntent
                                        // under this request code before the new alarm is set.
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                        if (spinner.getSelectedItemPosition() == 5) {
                                            Calendar calendar = Calendar.getInstance();
                                            // getHour and getMinute exist from API 23; older
                                            // devices use getCurrentHour and getCurrentMinute.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                                                calendar.set(Calendar.MINUTE, timePicker.getMinute());
                                            } else {
                                                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                            }
                                            // A time already past today moves to tomorrow: at
                                            // 22:00, choosing 07:30 schedules 07:30 the next day.
                                            if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DATE, 1);
                                            Log.d("TIME_TEST", "ALARM_" + calendar.getTimeInMillis());
                                            Log.d("TIME_TEST", "ALARM_" + System.currentTimeMillis());
                                            // RTC_WAKEUP takes wall-clock milliseconds and wakes
                                            // the device when the alarm fires.
                                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                                        } else {
                                            // Indices 0 to 4 follow the spinner order, in
                                            // milliseconds; the largest, 4 hours, is 14,400,000
                                            // and fits in an int. Index 5 never gets here because
                                            // the manual branch handles it.
                                            int[] times = new int[]{
                                                    1000 * 60 * 15, 1000 * 60 * 30, 1000 * 60 * 60, 1000 * 60 * 60 * 2, 1000 * 60 * 60 * 4
                                            };
                                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + times[spinner.getSelectedItemPosition()], pendingIntent);
                                        }
                                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_timer_off, 0);
                                        Snackbar.make(activity.findViewById(android.R.id.content), "Таймер установлен!", Snackbar.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            });

        } catch (JSONException e) {
            // A malformed step only logs; the row keeps whatever was set before the failing read.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // One row per element of the outer step array.
        return cooking.length();
    }

    /**
     * Ids equal positions, matching setHasStableIds(true) in the constructor.
     */
    @Override
    public long getItemId(int position) { return position; }
}
