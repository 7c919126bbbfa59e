// Stand-in for Firebase App Check (com.google.firebase.appcheck), which can't be had here.
// Keeps the installed provider factory and logs the install; no tokens are made.
package com.google.firebase.appcheck;

import android.util.Log;

public class FirebaseAppCheck {
    private static final String TAG = "FirebaseAppCheck";
    private static FirebaseAppCheck instance;

    private AppCheckProviderFactory providerFactory;

    private FirebaseAppCheck() {
    }

    public static synchronized FirebaseAppCheck getInstance() {
        if (instance == null) {
            instance = new FirebaseAppCheck();
        }
        return instance;
    }

    public synchronized void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        providerFactory = factory;
        Log.i(TAG, "installAppCheckProviderFactory " + factory);
    }
}
