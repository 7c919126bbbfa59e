package com.velsavan.testing;

import android.content.Intent;

import com.velsavan.core.ZenApp;
import com.velsavan.core.network.OKHTTP;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.server.SdkServer;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import net.brilano.ZenGameActivity;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /**
     * Starts the program as the device does: the manifest's provider that starts the process
     * lifecycle, then the launcher with that intent (null: as from the app's icon).
     */
    public static ActivityController<ZenGameActivity> launchGame(Intent intent) {
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();
        return Robolectric.buildActivity(ZenGameActivity.class, intent).setup();
    }

    /**
     * Ends the run as the app's process ends (FreshSandboxRunner calls it after each test): its
     * HTTP calls fail from then on, so that what its tracking queues still hold, and what its
     * threads still track, never reaches a later test's server.
     */
    public static void endRun() {
        ZenHTTP.INSTANCE.setHttp(new OKHTTP(new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("the app's process has ended");
        }).build()));
    }
}
