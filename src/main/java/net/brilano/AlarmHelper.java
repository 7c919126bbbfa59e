package net.brilano;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class AlarmHelper {

    private static final String TAG = "LocalNotification";

    private final int REQUEST_CODE_BASE = 1000;

    private final int NOTIFICATION_ID_BEGIN = 1;

    private final int NOTIFICATION_ID_END = 16;

    public AlarmHelper(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns false only when AlarmManager.cancel throws. The id is the one given to
     * scheduleNotification, so one that is not a number throws NumberFormatException.
     */
    public boolean cancelAlarm(String notificationId) {

        // Create alarm intent, it's only for PendingIntent.getBroadcast, not for schedule a new alarm again
        Intent intent = new Intent(ctx, AlarmReceiver.class); // AlarmReceiver.class: the
        // alarm will fire this intent
        intent.setAction(AlarmReceiver.ALARM_ACTION);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
        }

        // The request code is the id plus 1000 and the action is ALARM_ACTION, as
        // scheduleNotification makes them.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, Integer.parseInt(notificationId) + REQUEST_CODE_BASE, intent, flags);

        AlarmManager am = getAlarmManager();

        boolean result = true;

        try {
            am.cancel(alarmIntent);
        } catch (Exception exception) {
            result = false;
        }

        return result;
    }

    /**
     * Cancels one alarm per preference key and always returns true.
     */
    public boolean cancelAll(SharedPreferences alarmSettings) {
        for (String key : alarmSettings.getAll().keySet()) {
            Log.d("alarmhelper", "Canceling notification with id: " + key + " result: " + Boolean.valueOf(cancelAlarm(key)).toString());
        }
        return true;
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleNotification(int notificationId, String title, String text, Calendar cal, long pushInterval) {
        if (ctx == null) {
            Log.i(TAG, "scheduleNotification end, context is null.");
            return;
        }
        long fireAt = cal.getTimeInMillis();

        // Create alarm intent, notify us when alarm time reached, see onReceive in AlarmReceiver
        Intent intent = new Intent(ctx, AlarmReceiver.class);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);

        intent.setAction(AlarmReceiver.ALARM_ACTION);
        intent.putExtra(AlarmReceiver.TITLE, title);
        intent.putExtra(AlarmReceiver.TICKER_TEXT, text);
        intent.putExtra(AlarmReceiver.NOTIFICATION_ID, String.valueOf(notificationId));
        intent.putExtra(AlarmReceiver.HOUR_OF_DAY, hour);
        intent.putExtra(AlarmReceiver.MINUTE, minutes);


        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        // The request code is the id plus 1000 (id 3 gives 1003), which is what
        // unScheduleNotification rebuilds to cancel it; ids outside 1 to 16 are not covered by
        // that loop.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, notificationId + REQUEST_CODE_BASE, intent, flags);

        // An interval of 0 means a single alarm. Any other value repeats every pushInterval
        // milliseconds.
        if( pushInterval == 0 ) {
            am.set(AlarmManager.RTC_WAKEUP, fireAt, pi);
        } else {
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, fireAt, pushInterval, pi);
        }


        Log.i(TAG, "scheduleNotification end. " +fireAt);
    }

    public void unScheduleNotification(){

        Log.i(TAG, "unScheduleNotification start");

        // This removes every notification this app is showing, not only ids 1 to 16.
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        // Covers ids 1 to 16 inclusive, request codes 1001 to 1016. The intent has the same
        // component and action as the scheduled one, and extras are ignored when matching
        // PendingIntents. Each request code gets an intent of its own, since a PendingIntent may
        // keep the intent object it was made with.
        for (int i = NOTIFICATION_ID_BEGIN; i < NOTIFICATION_ID_END + 1; i++) {
            Intent intent = new Intent(ctx, AlarmReceiver.class);
            intent.setAction(AlarmReceiver.ALARM_ACTION);
            // The flags are scheduleNotification's, so the PendingIntent matches on every API level.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, i + REQUEST_CODE_BASE, intent, flags);
            am.cancel(pi);
        }

        Log.i(TAG, "unScheduleNotification end.");
    }


    private Context ctx;
}
