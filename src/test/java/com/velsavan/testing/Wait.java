package com.velsavan.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waits on the test's main thread while the app runs: Robolectric's clock is moved on with the
 * real one, so delayed tasks on any looper come due, and the main looper's tasks run.
 */
public class Wait {
    private static final long STEP_MS = 20;

    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step();
        }
    }

    public static void idleFor(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += STEP_MS) {
            step();
        }
    }

    /**
     * Moves the app's clock on by ms quickly (in 50 steps), for its long delays.
     */
    public static void advance(long ms) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 50));
            Thread.sleep(STEP_MS);
        }
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        Thread.sleep(STEP_MS);
    }
}
