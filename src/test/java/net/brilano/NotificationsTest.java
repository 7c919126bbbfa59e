/*
 * Tests the game's local notifications through ZNativeUtil with the real program started.
 * Notifications are scheduled in batches between beginScheduleNotification and
 * endScheduleNotification, and their alarms are fired through Robolectric's AlarmManager shadow.
 * The tests then check the notifications shown and the launch data the game reads back. The last
 * test follows the permission requests, from the notification permission to a dialog leading to
 * the exact-alarm settings.
 */
package net.brilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The game's local notifications and the permissions they need (ZNativeUtil), from the started
 * program.
 */
@RunWith(FreshSandboxRunner.class)
@Config(application = GameApplication.class)
public class NotificationsTest {
    private SdkServer server;
    private ActivityController<ZenGameActivity> launcher;
    /**
     * Its Robolectric shadow lists the scheduled alarms and fires them without waiting for their
     * time.
     */
    private AlarmManager alarms;

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        launcher = SdkStart.launchGame(null);
        alarms = (AlarmManager) launcher.get().getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Read anew at each call, so it shows the alarms scheduled at that moment.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    @Test
    public void aScheduledNotificationShowsAndItsTapReachesTheGame() throws Exception {
        // A static shadow setting that allows exact alarms for this test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ZNativeUtil.beginScheduleNotification();
        ZNativeUtil.addNotification(3, 60, "Fish", "Your catch is ready");
        ZNativeUtil.endScheduleNotification();
        // One added notification gives one scheduled alarm.
        assertEquals(1, scheduled().size());

        // A zone where it is afternoon now, so the time of day tells a 24-hour clock from a 12-hour one.
        TimeZone zone = TimeZone.getDefault();
        // The offset puts local time at 15 o'clock. At 09 UTC the offset is 6, giving GMT+6. At 00
        // UTC it is 15, which exceeds 14 and becomes -9, so GMT-9 reads 15 of the day before. HH
        // then gives 15 where hh would give 03.
        int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        // Taken just before firing, to the minute, and compared with the first 16 characters of
        // the launch data's time, yyyy-MM-dd HH:mm.
        String firedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        shadowOf(alarms).fireAlarm(scheduled().get(0));
        NotificationManager notifications = (NotificationManager) launcher.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("FISH_LOCAL_PUSH", shown.getChannelId());
        assertEquals("Fish", shadowOf(shown).getContentTitle());
        assertEquals("Your catch is ready", shadowOf(shown).getContentText());

        // A tap on the notification is played by handing its saved content intent to the launcher
        // as a new intent.
        launcher.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        // The launch data carries the tapped notification's id, a launched-from-this flag and the
        // time it was shown.
        JSONObject launch = new JSONObject(ZNativeUtil.getLaunchNotification());
        assertEquals("3", launch.getString("extra_tid"));
        assertEquals("true", launch.getString("extra_isLaunchFromThis"));
        assertEquals(firedAt, launch.getString("extra_notificationTime").substring(0, 16));
        TimeZone.setDefault(zone);
    }

    @Test
    public void aBatchReplacesTheScheduledIdsAndRepeatsByItsInterval() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ZNativeUtil.beginScheduleNotification();
        ZNativeUtil.addNotification(1, 60, "Fish", "one");
        // Titles, texts and ids are paired in a set, so the check holds in whatever order the
        // notifications arrive.
        ZNativeUtil.addNotification(16, 120, "Catch", "sixteen");
        ZNativeUtil.endScheduleNotification();
        assertEquals(2, scheduled().size());
        // Fires a copy of the list, so the loop is not affected if firing changes the scheduled
        // list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(scheduled())) {
            shadowOf(alarms).fireAlarm(alarm);
        }
        NotificationManager notifications = (NotificationManager) launcher.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        Set<String> shown = new HashSet<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            shown.add(shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText()
                    + " / " + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("extra_tid"));
        }
        assertEquals(new HashSet<>(Arrays.asList("Fish / one / 1", "Catch / sixteen / 16")), shown);

        ZNativeUtil.beginScheduleNotification();
        ZNativeUtil.addRepeatNotification(2, 3600, "Fish", "Daily bonus", 86400);
        ZNativeUtil.endScheduleNotification();
        // The new batch leaves only its own alarm scheduled, the one for id 2.
        assertEquals(1, scheduled().size());
        ShadowAlarmManager.ScheduledAlarm daily = scheduled().get(0);
        // Seconds become milliseconds: an interval of 86400 s is 86_400_000 ms, and a delay of
        // 3600 s triggers about 3_600_000 ms from now, within 5 s.
        assertEquals(86_400_000L, daily.getIntervalMs());
        // The alarm's intent keeps the notification id as a string under
        // AlarmReceiver.NOTIFICATION_ID.
        assertEquals("2", shadowOf(daily.operation).getSavedIntent().getStringExtra(AlarmReceiver.NOTIFICATION_ID));
        long inAnHour = System.currentTimeMillis() + 3_600_000L;
        assertTrue(Math.abs(daily.getTriggerAtMs() - inAnHour) < 5_000);

        // Inexact alarms need no exact-alarm permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ZNativeUtil.beginScheduleNotification();
        ZNativeUtil.addNotification(4, 60, "Fish", "inexact");
        ZNativeUtil.endScheduleNotification();
        assertEquals(1, scheduled().size());
        // Cancelling by the id's string form removes the alarm.
        new AlarmHelper(launcher.get()).cancelAlarm("4");
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void permissionsAreAskedOncePerVersion() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ZNativeUtil.requestNotificationPermission();
        // With exact alarms not allowed, the notification permission is asked first.
        assertTrue(shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.POST_NOTIFICATIONS));
        Wait.idleFor(100);
        DialogFragment asked = (DialogFragment) launcher.get().getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment");
        assertNotNull(asked);
        ((AlertDialog) asked.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idleFor(100);
        // Other activities may have been started too, so the loop skips them until the exact-alarm
        // settings request, which names the app's package.
        Intent settings = shadowOf(launcher.get()).getNextStartedActivity();
        while (!Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(settings.getAction())) {
            settings = shadowOf(launcher.get()).getNextStartedActivity();
        }
        assertEquals(Uri.parse("package:com.spacegame.fish"), settings.getData());
        Wait.idleFor(100);

        // Asking again shows no permission dialog.
        ZNativeUtil.requestAlarmPermission();
        Wait.idleFor(100);
        assertNull(launcher.get().getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment"));
    }
}
