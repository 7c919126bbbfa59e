package com.velsavan.testing;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Fixtures {
    public static String read(String resource) throws IOException {
        try (InputStream in = Fixtures.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * An ad config stored as a config from the server is, which the next start uses.
     */
    public static void storeAdConfig(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE)
                .edit().putString("com.zenad.store.config", json).commit();
    }
}
