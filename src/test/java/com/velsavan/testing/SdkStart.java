package com.velsavan.testing;

import com.velsavan.core.ZenApp;
import com.velsavan.server.SdkServer;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SdkStart {
    public static SdkServer startServer() throws IOException {
        return SdkServer.start(new File("stubs/server"));
    }

    /**
     * Starts the SDK as the app does and waits for its listener.
     */
    public static void initZenApp(boolean production) throws InterruptedException {
        // The app's manifest provider that starts the process lifecycle, which Robolectric does not create.
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();
        CountDownLatch done = new CountDownLatch(1);
        ZenApp.INSTANCE.init(RuntimeEnvironment.getApplication(), production, modules -> done.countDown());
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("ZenApp did not complete its start");
        }
    }
}
