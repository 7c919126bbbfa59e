// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which can't be had
// here. Defaults and settings are stored; fetchAndActivate() activates the values published on
// the "console", which is this stand-in's setServerValue (nothing is published unless a test or
// the start command does it), so by default it answers its defaults. Tasks are real
// play-services-tasks tasks, already completed; their listeners run on the main thread.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final Map<String, Object> serverValues = new HashMap<>();
    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Publishes a value on the console; the next fetchAndActivate() activates it. */
    public static void setServerValue(String key, Object value) {
        synchronized (serverValues) {
            serverValues.put(key, value);
        }
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        defaults.putAll(defaultsMap);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
        Log.i(TAG, "setConfigSettingsAsync " + configSettings);
        return Tasks.forResult(null);
    }

    /** Result true when the activated values changed. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, Object> published;
        synchronized (serverValues) {
            published = new HashMap<>(serverValues);
        }
        boolean changed = !activated.equals(published);
        activated.clear();
        activated.putAll(published);
        Log.i(TAG, "fetchAndActivate " + activated + " changed=" + changed);
        return Tasks.forResult(changed);
    }

    /** The activated value, else the default, else false. */
    public synchronized boolean getBoolean(String key) {
        Object value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && String.valueOf(value).trim().equalsIgnoreCase("true");
    }
}
