/*
 * Checks how the consent flow picks a consent type and keeps it. Each test seeds the
 * "zencore_pref" preferences and the shadowed SIM country before the SDK starts, then drives the
 * SDK's dialogs and debug rows on a Robolectric activity. Results are read both through the SDK
 * getters and from the raw preference keys, so the tests depend on those key strings matching what
 * the consent code writes. The first test also runs a local SdkServer and checks the request it
 * receives.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.velsavan.core.ui.ZenListProperty;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(FreshSandboxRunner.class)
public class ConsentRulesTest {
    /**
     * Opens the same preferences file the SDK uses, so a test can seed consent state before init
     * and read back what the SDK stored afterwards.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE);
    }

    /**
     * Sets the SIM country ISO on the Robolectric TelephonyManager shadow, so the SDK reads this
     * country on its next check.
     */
    private static void inCountry(String iso) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    @Test
    public void theServersNewerPolicyAndCaliforniaPromptCcpaAgainAndTheProgressIsReported() throws Exception {
        // Seeds a consent accepted under policy version 1, while the server reports version 2 as
        // current (asserted below), so the stored consent is older than the current policy.
        prefs().edit().putBoolean("com.velsavan.core.got.user.consent", true)
                .putString("com.velsavan.core.got.user.consent.privacy.policy.url", "https://www.gamestudio.example/privacy-policy")
                .putInt("com.velsavan.core.got.user.consent.privacy.policy.version", 1).commit();
        inCountry("us");
        SdkServer server = SdkStart.startServer();
        try {
            SdkStart.initZenApp(false);
            ZenUserConsent consent = ZenApp.INSTANCE.getUserConsent();
            // The location check finishes asynchronously, so the region and current-policy values
            // are asserted only after it reports Done.
            Wait.until(() -> consent.getLocationReader().getCheckStatus() == ZenUserConsent.CHECK_PRIVACY_STATUS.Done);
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                    server.requests("/get_privacy").get(0).json().get("packageName").getAsString());
            // SIM country "us" resolves to the region "US-CA" here, and the stored type "ccpa"
            // asserted later follows from that region.
            assertEquals("US-CA", consent.getLocationReader().getCountryRegion());
            assertEquals("https://www.gamestudio.example/privacy-policy", prefs().getString("com.velsavan.core.current.privacy.policy.url", ""));
            assertEquals(2, prefs().getInt("com.velsavan.core.current.privacy.policy.version", 0));

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            CoreCallsTest.ConsentRecorder progress = new CoreCallsTest.ConsentRecorder();
            // Each progress step is recorded in order, and the test waits for step 3 only after
            // clicking the positive button. The list equality then requires exactly steps 0 to 3
            // with nothing repeated or extra.
            ZenApp.INSTANCE.promptUserConsentImmediately(activity, progress);
            Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Wait.until(() -> progress.events.contains("progress 3"));
            assertEquals(Arrays.asList("progress 0", "progress 1", "progress 2", "progress 3"), progress.events);
            assertEquals("ccpa", prefs().getString("com.velsavan.core.got.user.consent.type", ""));
            // Accepting replaces the seeded version 1 with the server's version 2.
            assertEquals(2, prefs().getInt("com.velsavan.core.got.user.consent.privacy.policy.version", 0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theDecidedTypeIsKeptUntilConsentIsCleared() throws Exception {
        // Only the consent flag is seeded, with no type, URL or version.
        prefs().edit().putBoolean("com.velsavan.core.got.user.consent", true).commit();
        inCountry("us");
        SdkStart.initZenApp(false);
        ZenUserConsent consent = ZenApp.INSTANCE.getUserConsent();
        // With consent already given, the prompt is not due in the US, and it stays not due after
        // the country changes to Germany.
        assertFalse(ZenApp.INSTANCE.isUserConsentWillShowImmediately());
        inCountry("de");
        assertFalse(ZenApp.INSTANCE.isUserConsentWillShowImmediately());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs the action of the "hasGotUserConsent" debug row with a null first argument. The
        // asserts after it show that the action clears consent and makes the prompt due again.
        for (ZenListProperty row : consent.getProperties()) {
            if (row.title.equals("hasGotUserConsent")) {
                row.action.call(null, activity);
            }
        }
        assertFalse(consent.getHasGotUserConsent());
        assertTrue(ZenApp.INSTANCE.isUserConsentWillShowImmediately());
    }

    @Test
    public void theQaCaliforniaReaderGetsTheCcpaDialog() throws Exception {
        SdkStart.initZenApp(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (ZenListProperty row : ZenApp.INSTANCE.getUserConsent().getProperties()) {
            if (row.title.equals("ChangeLocationReader")) {
                row.action.call(null, activity);
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        CoreCallsTest.ConsentRecorder recorder = new CoreCallsTest.ConsentRecorder();
        ZenApp.INSTANCE.promptUserConsent(activity, recorder, 500L);
        // The dialog appears asynchronously, so the test waits for "prompted true" before it reads
        // and clicks the latest dialog.
        Wait.until(() -> recorder.events.contains("prompted true"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> recorder.events.contains("accepted"));
        assertEquals("ccpa", prefs().getString("com.velsavan.core.got.user.consent.type", ""));
    }

    @Test
    public void aConsentGivenElsewhereIsSynced() throws Exception {
        SdkStart.initZenApp(false);
        // Gives consent straight from the game with only a policy URL, without any dialog.
        ZenApp.INSTANCE.setGotUserConsentWithUrl("https://www.gamestudio.example/privacy-v1");
        Wait.until(() -> ZenApp.INSTANCE.getUserConsent().getHasGotUserConsent());
        // The consent is saved just after the flag is set.
        Wait.until(() -> prefs().contains("com.velsavan.core.got.user.consent.privacy.policy.url"));
        assertEquals("https://www.gamestudio.example/privacy-v1",
                prefs().getString("com.velsavan.core.got.user.consent.privacy.policy.url", ""));
    }
}
