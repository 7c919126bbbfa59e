/*
 * Static bridge the game calls for platform info, permission prompts, local notification
 * scheduling and two stored launch strings. Notifications are batched: beginScheduleNotification
 * empties the shared notifyList, and the add calls append records. endScheduleNotification then
 * cancels earlier alarms through AlarmHelper, schedules each record and empties the list again.
 * The activity used for permissions and scheduling is read from ZenGameActivity.app on each call.
 */
package net.brilano;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ZNativeUtil {
    static final String TAG = "ZNativeUtil";

    private static ZenGameActivity getGameActivity() {
        return ZenGameActivity.app;
    }

    public final static String getDeployPlatform() {

        // AMAZON maps to "amazon" and any other platform to "googleplay".
        AppConfig.Platform platform = GameApplication.appConfig.getPlatform();
        switch (platform) {
            case AMAZON:
                return "amazon";
            default:
                return "googleplay";
        }
    }

    /**
     * One queued notification: seconds is the delay from the endScheduleNotification call, and an
     * intervalSeconds of 0 means it fires once.
     */
    static class NotifyRec {
        public int id;
        public int seconds;
        public int intervalSeconds;
        public String title;
        public String text;
    }

    private static String deepLinkUrl = "";

    private static String notifications = "";

    /**
     * Returns true once per increase of versionCode and stores the new value. With nothing stored
     * the old value is 0, so version 12 returns true and saves 12, and the next call with 12
     * returns false. A package lookup failure returns false.
     */
    private static boolean isFirstLaunchVersion(Context ctx) {
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo( ctx.getApplicationInfo().packageName, 0);
            int currentVersion = info.versionCode;
            int oldVersion = 0;
            SharedPreferences preferences = ctx.getSharedPreferences("com.velsavan.first.launch", 0);
            oldVersion = preferences.getInt("com.velsavan.game.version", oldVersion);
            if (currentVersion > oldVersion) {
                // commit writes synchronously, so the stored version is in place before the caller
                // acts on the true result.
                preferences.edit().putInt("com.velsavan.game.version", currentVersion).commit();
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    private static void showPermissionRequestDialog(AppCompatActivity activity) {
        Log.i(TAG,"showPermissionRequestDialog");
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if(fragmentManager != null){
            PermissionDialogFragment dialogFragment =
                    new PermissionDialogFragment(activity);
            dialogFragment.show(activity.getSupportFragmentManager(), "PermissionDialogFragment");
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fragmentManager == null) {
                        Log.e(TAG, "showPermissionRequestDialog error: get fragmentManager failed");
                        return;
                    }
                    PermissionDialogFragment dialogFragment =
                            new PermissionDialogFragment(activity);
                    dialogFragment.show(activity.getSupportFragmentManager(), "PermissionDialogFragment");
                }
            }, 2000);
        }
    }

    public final static void requestAlarmPermission() {
        if (Build.VERSION.SDK_INT >= 34) {
            Context ctx = getGameActivity();
            if (ctx == null) {
                return;
            }
            // only ask on the first launch of a new version
            if (ZNativeUtil.isFirstLaunchVersion(ctx)) {
                // The version check runs before the permission check, so a new version is recorded
                // even when exact alarms are already allowed and no dialog is shown.
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                if(!am.canScheduleExactAlarms()) {
                    // The activity is cast to AppCompatActivity because the dialog needs its
                    // support fragment manager.
                    showPermissionRequestDialog((AppCompatActivity)ctx);
                }
            }
        }
    }

    public final static void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
                // Request code 100 is what the activity's permission result callback receives. The
                // alarm check follows right away, and an exception from the request skips it.
                ActivityCompat.requestPermissions(getGameActivity(), permissions, 100);
                requestAlarmPermission();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    static List<NotifyRec> notifyList = new ArrayList<NotifyRec>();

    public final static void beginScheduleNotification() {
        notifyList.clear();
    }


    public final static void addNotification(int id, int seconds, String title, String text) {
        // A one-time notification is a repeating one with interval 0, which AlarmHelper schedules
        // as a single alarm.
        addRepeatNotification(id, seconds, title, text, 0);
    }

    public final static void addRepeatNotification(int id, int seconds, String title, String text, int intervalSeconds) {
        Log.e(TAG,"addRepeatNotification");
        NotifyRec rec = new NotifyRec();
        rec.id = id;
        rec.seconds = seconds;
        rec.title = title;
        rec.text = text;
        rec.intervalSeconds = intervalSeconds;
        notifyList.add(rec);
    }


    public final static void endScheduleNotification() {
        try {
            Context ctx = getGameActivity();
            AlarmHelper alarm = new AlarmHelper(ctx);
            // Dismisses shown notifications and cancels alarms for ids 1 to 16 first, so the
            // queued records replace the previous batch; ids outside that range stay scheduled.
            alarm.unScheduleNotification();
            for (NotifyRec notifyRec : notifyList) {
                // A fresh Calendar per record makes each delay relative to now: seconds 3600 at
                // 10:00 fires at 11:00.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, notifyRec.seconds);
                Log.e(TAG,"alarm.scheduleNotification"+ notifyRec.id + "," + notifyRec.title+  "," +notifyRec.intervalSeconds);
                // The interval is given in seconds and scheduled in milliseconds. For example, 86400
                // becomes 86,400,000 ms.
                alarm.scheduleNotification(notifyRec.id, notifyRec.title, notifyRec.text, cal, notifyRec.intervalSeconds * 1000L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Sits outside the try, so the queue is emptied even when scheduling stops on an
        // exception.
        notifyList.clear();
    }

    /**
     * Plain static storage: the URL keeps its value until set again and starts as an empty string.
     */
    public final static void setDeepLinkUrl(String url) {
        deepLinkUrl = url;

    }

    public final static String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    /**
     * The launch notification string is stored the same way and also starts empty.
     */
    public final static void setLaunchNotification(String aNotifications) {
        notifications = aNotifications;
    }

    public static String getLaunchNotification() {
        return notifications;
    }


}
