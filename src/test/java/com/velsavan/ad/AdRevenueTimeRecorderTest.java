/*
 * Checks the daily revenue recorder: amounts add up per ad type, a negative amount or the video
 * type is refused, and a stored record from another day reads as zero and is replaced by the next
 * recording.
 */
package com.velsavan.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.velsavan.ad.tracking.recorder.AdRevenueTimeRecorder;
import com.velsavan.testing.FreshSandboxRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(FreshSandboxRunner.class)
public class AdRevenueTimeRecorderTest {
    @Test
    public void theDaysRevenueAddsUpPerTypeAndStartsAgainOnAnotherDay() {
        Context context = RuntimeEnvironment.getApplication();
        AdRevenueTimeRecorder recorder = AdRevenueTimeRecorder.Recorders.createDailyRecorder("Test", context);
        recorder.recordRevenueForType(0.5, "interstitial");
        recorder.recordRevenueForType(0.25, "interstitial");
        recorder.recordRevenueForType(0.1, "banner");
        // Both refusals return false and leave the totals as they were: interstitial is 0.5 + 0.25
        // = 0.75 and banner stays 0.1.
        assertFalse(recorder.recordRevenueForType(-1, "banner"));
        assertFalse(recorder.recordRevenueForType(1, "video"));
        assertEquals(0.75, recorder.getDailyRevenueForType("interstitial"), 1e-9);
        assertEquals(0.1, recorder.getDailyRevenueForType("banner"), 1e-9);

        // Overwrites the stored record with one dated another day and holding 3.0, so the read
        // gives 0 rather than 3.0 and the next recording starts again from 0.2.
        context.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE).edit()
                .putString(recorder.getStoreKey(), "{\"date\":\"2000-01-01\",\"interstitial\":3.0}").commit();
        assertEquals(0, recorder.getDailyRevenueForType("interstitial"), 0);
        recorder.recordRevenueForType(0.2, "interstitial");
        assertEquals(0.2, recorder.getDailyRevenueForType("interstitial"), 1e-9);
    }
}
