// Stand-in for the Firebase SDK (com.google.firebase), which can't be had here.
// FirebaseApp keeps the application context of the default app; the Storage stand-in
// copies uploaded files under that context's files dir. A call with another application (a new
// Robolectric test) makes a new default app for it, so no stale context is kept.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Makes the default app; later calls with the same application return the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (defaultApp == null || defaultApp.applicationContext != appContext) {
            defaultApp = new FirebaseApp(appContext);
            Log.i(TAG, "default FirebaseApp initialized (stand-in)");
        }
        return defaultApp;
    }

    /** Throws IllegalStateException when initializeApp has not run yet. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException(
                    "Default FirebaseApp is not initialized: call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
