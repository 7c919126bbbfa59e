// Stand-in for Firebase Analytics (com.google.firebase.analytics), which can't be had here.
// logEvent keeps each event (its name and a copy of its bundle) in memory, in order, and logs
// it with android.util.Log; getLoggedEvents() gives the kept events to tests and runs.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private static final List<LoggedEvent> loggedEvents = new ArrayList<>();

    public static class Param {
        public static final String AD_PLATFORM = "ad_platform";
        public static final String AD_SOURCE = "ad_source";
        public static final String AD_FORMAT = "ad_format";
        public static final String AD_UNIT_NAME = "ad_unit_name";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
        public static final String LEVEL = "level";
        public static final String METHOD = "method";
    }

    public static class Event {
        public static final String AD_IMPRESSION = "ad_impression";
        public static final String LEVEL_UP = "level_up";
        public static final String TUTORIAL_BEGIN = "tutorial_begin";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";
        public static final String SIGN_UP = "sign_up";
    }

    /** One kept event: its name and a copy of the parameters it was logged with. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append(" {");
            String separator = "";
            for (String key : params.keySet()) {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
            return text.append('}').toString();
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        LoggedEvent event = new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params));
        synchronized (loggedEvents) {
            loggedEvents.add(event);
        }
        Log.i(TAG, "logEvent " + event);
    }

    /** The events logged so far in this process, oldest first (a snapshot). */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
        }
    }
}
