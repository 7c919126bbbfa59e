// Stand-in support shared by the ad network SDK stand-ins (AppLovin, AdColony, Vungle), whose real
// SDKs can't be had here: the registry that connects a full-screen show to the StandInAdActivity
// that displays it (by an id passed in the intent extras), the start of that activity, and the
// main looper on which the networks report.
package standin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class StandInAds {
    public static final String EXTRA_SESSION_ID = "standin.ads.session_id";
    private static final String TAG = "StandInAds";

    private static final Map<String, StandInAdSession> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong();
    private static volatile Context appContext;

    private StandInAds() {
    }

    /**
     * Keeps the application context of the latest SDK call given one, for shows given no context
     * (under Robolectric each test has a new application).
     */
    public static void rememberContext(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Starts StandInAdActivity for the session, from the given context or else from the remembered
     * application context. Returns false when there is no context or the activity can't be started.
     */
    public static boolean show(Context context, StandInAdSession session) {
        Context from = context != null ? context : appContext;
        if (from == null) {
            Log.w(TAG, "no context to show " + session.getText());
            return false;
        }
        String id = "session-" + nextId.incrementAndGet();
        sessions.put(id, session);
        Intent intent = new Intent(from, StandInAdActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, id);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            from.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            sessions.remove(id);
            Log.w(TAG, "can't start the ad activity: " + e);
            return false;
        }
    }

    static StandInAdSession find(String id) {
        return id == null ? null : sessions.get(id);
    }

    static void remove(String id) {
        if (id != null) sessions.remove(id);
    }
}
