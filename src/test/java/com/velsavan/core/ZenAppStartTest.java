/*
 * Checks ZenApp.init end to end. The init listener runs on the "sdkWorker" thread and receives the
 * started modules, the first being a ready TKManager. An SDKTracker named "tortanix_init" with
 * version "5.38.10" is posted on the default EventBus. One latch, counted down by both the
 * listener and the tracker subscriber, lets the test wait for both.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.tracking.SDKTracker;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.tracking.manager.TKManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(FreshSandboxRunner.class)
public class ZenAppStartTest {
    @Test
    public void initCallsListenerOnSdkWorkerThenSendsInitTracker() throws Exception {
        // A count of 2 means one count from the listener and one from the tracker. The 10 s
        // timeout fails the test if either is missing.
        CountDownLatch done = new CountDownLatch(2);
        // A one-element array lets the anonymous listener hand the thread name back to the test.
        String[] listenerThread = new String[1];
        List<SDKModule> started = new java.util.ArrayList<>();
        TrackerCollector trackers = new TrackerCollector(done);
        EventBus.getDefault().register(trackers);
        Application app = RuntimeEnvironment.getApplication();
        ZenApp.INSTANCE.init(app, false, new ZenApp.SDKInitListener() {
            @Override
            public void onComplete(List<? extends SDKModule> modules) {
                listenerThread[0] = Thread.currentThread().getName();
                started.addAll(modules);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("sdkWorker", listenerThread[0]);
        assertTrue(started.get(0) instanceof TKManager);
        assertTrue(started.get(0).isReady());
        assertEquals("tortanix_init", trackers.sent.getName());
        assertEquals("5.38.10", trackers.sent.getProperties().get("version").getAsString());
    }

    public static class TrackerCollector {
        private final CountDownLatch latch;
        /**
         * Keeps the last tracker posted on the bus.
         */
        SDKTracker sent;

        TrackerCollector(CountDownLatch latch) {
            this.latch = latch;
        }

        @Subscribe
        public void onTracker(SDKTracker tracker) {
            sent = tracker;
            latch.countDown();
        }
    }
}
