package com.velsavan.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the SDK keeps its preferences: the platform's SharedPreferences, one file per id.
 */
public class SharedPreferencesProvider {
    public SharedPreferences getPreferences(String spId, Context context) {
        return context.getSharedPreferences(spId, Context.MODE_PRIVATE);
    }
}
