/*
 * Turns an alarm broadcast from AlarmHelper into a posted notification. onReceive reads the title,
 * ticker text and string id from the extras and parses the id. It makes sure the notification
 * channel exists, then builds an intent that reopens the launcher activity with tracking extras.
 * That intent is wrapped in a PendingIntent keyed by the id, and the notification is posted under
 * the same id. Icons come from GameApplication.appConfig, so it must be set before a broadcast is
 * handled.
 */
package net.brilano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver
{
    // use this Intent Action to filter whether this receiver is for Alarm receiver
    // not other broadcast receivers.
    public static final String ALARM_ACTION = "AlarmAction";

    // use this string value to get title , ticker text and Notification id
    public static final String TITLE = "ALARM_TITLE";
    public static final String TICKER_TEXT = "ALARM_TICKER";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    public static final String HOUR_OF_DAY = "HOUR_OF_DAY";
    public static final String MINUTE = "MINUTES";

    /**
     * Used both to create the channel and to build each notification; on API 26 and above a
     * notification whose channel was never created is not shown.
     */
    public static final String CHANNEL_ID = "FISH_LOCAL_PUSH";

    private final String TAG = "AlarmReceiver";
    /**
     * Kept per receiver object, so channel creation runs on the first broadcast this object
     * handles; creating a channel whose id already exists does not add a second one.
     */
    private Boolean hasCreateChannel  = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "AlarmReceiver invoked!");
        Bundle bundle = intent.getExtras();

        NotificationManager notificationManager = null;
        String title = "";
        String tickerText = "";
        String notificationId;
        int id;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        title = bundle.getString(TITLE);
        tickerText = bundle.getString(TICKER_TEXT);
        notificationId = bundle.getString(NOTIFICATION_ID);

        try
        {
            // The id travels as a string. If it is missing or not numeric, Integer.parseInt throws
            // NumberFormatException and no notification is posted.
            id = Integer.parseInt(notificationId);
        }
        catch (NumberFormatException e)
        {
            Log.d(TAG, ("the notification id (\"" + (notificationId == null ? "null" : notificationId) + "\") is in wrong format."));
            return;
        }
        // Runs before the launcher lookup below, so the channel exists even when that lookup
        // returns without posting.
        if (!hasCreateChannel) {
            createNotificationChannel(context);
        }
        hasCreateChannel = true;

        Calendar cal = Calendar.getInstance();

        int hour_of_day = bundle.getInt(HOUR_OF_DAY);
        int minute = bundle.getInt(MINUTE);

        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMin = cal.get(Calendar.MINUTE);

        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        // The launcher activity's class name is taken from the package's launch intent and loaded
        // with Class.forName; if the name is null or the class fails to load, the method logs and
        // returns without posting anything.
        Intent appIntent = packageManager.getLaunchIntentForPackage(packageName);
        ComponentName cn = appIntent.getComponent();
        String className = cn.getClassName();
        if (className == null) {
            Log.e(TAG, "main activity class name is null.");
            return;
        }
        Class<?> mainClass = null;
        try {
            mainClass = Class.forName(className);
        } catch (Exception ex) {
            Log.e(TAG, "can not find the main activity class.");
        }
        if (mainClass == null) {
            Log.e(TAG, "main activity class is null.");
            return;
        }

        // A fresh explicit intent to that class; SINGLE_TOP with CLEAR_TOP brings an existing
        // instance to the front and hands it this intent instead of stacking a new copy.
        appIntent = new Intent(context, mainClass);

        appIntent.setAction(Intent.ACTION_MAIN);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String localPushId;
        if (notificationId == null)
            localPushId = "";
        else
            localPushId = notificationId;

        String notificationTime, launchTime;
        // Formatted in the default locale and time zone; the same receive time is sent as both
        // notification time and launch time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String strNow = df.format(now);
        if (strNow != null)
            notificationTime = strNow;
        else
            notificationTime = "";

        launchTime = notificationTime;

        // String extras, including the literal "true", let the opened activity tell that a local
        // notification started it and which id that notification had.
        appIntent.putExtra("extra_tid", localPushId);
        appIntent.putExtra("extra_notificationTime", notificationTime);
        appIntent.putExtra("extra_launchTime", launchTime);
        appIntent.putExtra("extra_isLaunchFromThis", "true");

        // FLAG_UPDATE_CURRENT swaps these extras into an existing PendingIntent with the same
        // request code; from API 31 a mutability flag must be given, so FLAG_MUTABLE is added.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // The notification id is the request code, so each notification keeps its own extras.
        PendingIntent pi = PendingIntent.getActivity(context, id, appIntent, flags);
        Bitmap bitmap_icon = BitmapFactory.decodeResource(context.getResources(), GameApplication.appConfig.iconId);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        notificationBuilder.setSmallIcon(GameApplication.appConfig.notificationIconId).
                        setLargeIcon(bitmap_icon).
                        setTicker(tickerText).setContentIntent(pi).
                        setContentTitle(title).
                        setContentText(tickerText).
                        setDefaults(Notification.DEFAULT_SOUND);
        // Tapping the notification both opens the activity through pi and dismisses it.
        notificationBuilder.setAutoCancel(true);
        Notification pushNotification = notificationBuilder.build();
        // Posting under the parsed id replaces any notification still shown with that id.
        notificationManager.notify(id, pushNotification);
    }

    /**
     * Below API 26 channels do not exist and the builder's channel id is ignored, so this does
     * nothing there. The name "notification" is what the user sees in the app's notification
     * settings.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "notification";
            String description = "";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }
}
