package com.velsavan.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/**
 * What the device does for the app under test: it launches the activities the app starts, and a
 * user taps the buttons on them.
 */
public class Host {
    private static final Map<Activity, ActivityController<?>> launched = new HashMap<>();

    /**
     * Waits for the app to start an activity of that class, then launches it.
     */
    public static <T extends Activity> T launchStarted(Class<T> activityClass) throws InterruptedException {
        Intent[] started = new Intent[1];
        Wait.until(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, started[0]).setup();
        launched.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * The view showing this text, or null.
     */
    public static View findText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Taps the view showing this text; an activity that finishes then goes away, as on a device.
     */
    public static void tap(Activity activity, String text) {
        View view = findText(activity, text);
        if (view == null) {
            throw new AssertionError("no view with text " + text);
        }
        view.performClick();
        ActivityController<?> controller = launched.remove(activity);
        if (activity.isFinishing() && controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Taps a row of the activity's list: the control showing that text in the row whose title it
     * is, or the row's own button or check box.
     */
    public static void tapRow(Activity activity, String title, String control) {
        tapRowAt(activity, rowPosition(activity, title), control);
    }

    /**
     * Taps a control of the list's row at that position, or its button or check box.
     */
    public static void tapRowAt(Activity activity, int position, String control) {
        View row = shownRow(activity, position);
        View target = control != null ? find(row, control) : findControl(row);
        target.performClick();
    }

    /**
     * Taps the row at that position itself, not a control on it.
     */
    public static void tapRowItemAt(Activity activity, int position) {
        ListView list = findList(activity.getWindow().getDecorView());
        list.performItemClick(shownRow(activity, position), position, list.getAdapter().getItemId(position));
    }

    private static int rowPosition(Activity activity, String title) {
        ListView list = findList(activity.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), title) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * The row as the list shows it, scrolled into view, so that it is in the activity's window.
     */
    private static View shownRow(Activity activity, int position) {
        ListView list = findList(activity.getWindow().getDecorView());
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    public static boolean hasRow(Activity activity, String title) {
        return findRow(activity, title) != null;
    }

    private static View findRow(Activity activity, String title) {
        ListView list = findList(activity.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, title) != null) {
                return row;
            }
        }
        return null;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findControl(View view) {
        return findInstance(view, Button.class);
    }

    public static View findInstance(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findInstance(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
