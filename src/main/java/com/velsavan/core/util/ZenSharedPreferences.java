/*
 * Reads pass straight to the wrapped preferences. Writes collect in Editor and reach storage only
 * when commit runs, synchronously, returning whether it succeeded.
 */
package com.velsavan.core.util;

import android.content.SharedPreferences;

/**
 * SharedPreferences with doubles, kept as the bits of a long.
 */
public class ZenSharedPreferences {
    private final SharedPreferences preferences;

    public ZenSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public double getDouble(String key, double defValue) {
        // Checked first so a missing key gives defValue itself; the default passed to getLong
        // below is then never used.
        if (!preferences.contains(key)) {
            return defValue;
        }
        // The raw bits round-trip exactly, e.g. 0.1 comes back as the same double. A key written
        // as another type makes getLong throw ClassCastException.
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public Editor edit() {
        return new Editor(preferences.edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putDouble(String key, double value) {
            editor.putLong(key, Double.doubleToRawLongBits(value));
            return this;
        }

        public Editor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }
    }
}
