/*
 * Drives the ZenApp calls a game makes, using a ZenGameActivity launched under GameApplication and
 * a local SdkServer that is started before each test and stopped after it. Most checks go through
 * Robolectric shadows: the latest dialog, the next activity intent started from the application,
 * and the SIM country. ConsentRecorder turns each listener callback into a string in one
 * thread-safe list, so tests can wait for a callback and compare the exact sequence;
 * ConsentRulesTest reuses it.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.velsavan.core.ui.ZenCoreDebugActivity;
import com.velsavan.core.ui.ZenHTMLActivity;
import com.velsavan.core.ui.ZenWebViewActivity;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.Host;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import net.brilano.GameApplication;
import net.brilano.ZenGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The core SDK's calls that the game makes through ZenApp, in the started program.
 */
@RunWith(FreshSandboxRunner.class)
@Config(application = GameApplication.class)
public class CoreCallsTest {
    /**
     * Started in start() and stopped in stop(), so every test has a server to talk to.
     */
    private SdkServer server;
    /**
     * The launched game activity, passed as the context to the ZenApp calls.
     */
    private ZenGameActivity game;

    /**
     * Implements both listener interfaces, so a single object can be passed to either prompt call
     * and records every callback in one list.
     */
    public static class ConsentRecorder implements ZenUserConsentListener, ZenUserConsentProgressListener {
        /**
         * A copy-on-write list lets callbacks add events from other threads while the test thread
         * reads the list inside Wait.until.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onUserConsentAccepted() {
            events.add("accepted");
        }

        @Override
        public void onUserConsentPromptedResult(boolean promptResult) {
            events.add("prompted " + promptResult);
        }

        @Override
        public void onUserConsentProgress(int progress) {
            events.add("progress " + progress);
        }
    }

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        game = SdkStart.launchGame(null).get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void inCountry(String iso) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /**
     * Also checking isShowing means the method returns only a dialog that is currently displayed,
     * not one that was already dismissed.
     */
    private static AlertDialog awaitDialog() throws InterruptedException {
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void gdprConsentIsPromptedAcceptedStoredAndReachesThePartners() throws Exception {
        // Germany leads to the GDPR dialog. The test checks its title, the prompted callback, the
        // stored and reported type, and the AppLovin flag.
        inCountry("de");
        ConsentRecorder recorder = new ConsentRecorder();
        ZenApp.INSTANCE.promptUserConsent(game, recorder, 500L);
        AlertDialog dialog = awaitDialog();
        assertEquals("Important news", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        Wait.until(() -> recorder.events.contains("prompted true"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> recorder.events.contains("accepted"));
        assertEquals("gdpr", RuntimeEnvironment.getApplication().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE)
                .getString("com.velsavan.core.got.user.consent.type", ""));
        assertEquals("gdpr", ZenApp.INSTANCE.getUserConsent().getConsentType());
        // The partner flag is set asynchronously, so the test polls it instead of asserting once.
        Wait.until(() -> Boolean.TRUE.equals(AppLovinPrivacySettings.hasUserConsent()));

        ConsentRecorder again = new ConsentRecorder();
        // Once consent has been given, a second prompt reports "prompted false" instead of showing
        // a dialog.
        ZenApp.INSTANCE.promptUserConsent(game, again, 500L);
        Wait.until(() -> again.events.contains("prompted false"));
    }

    @Test
    public void theConsentDialogsLinkAndShowPrivacyPolicyOpenThePolicy() throws Exception {
        inCountry("de");
        ZenApp.INSTANCE.promptUserConsent(game, null, 500L);
        AlertDialog dialog = awaitDialog();
        // The dialog message is a Spanned. Its first ClickableSpan is the policy link, and the
        // test clicks it with the message view.
        Spanned message = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(dialog.findViewById(android.R.id.message));
        // The click starts ZenWebViewActivity, passing the policy URL in the "url" extra.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZenWebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://www.gamestudio.example/privacy-policy", link.getStringExtra("url"));

        ZenApp.INSTANCE.showPrivacyPolicy(game);
        // showPrivacyPolicy starts the same page. Host.launchStarted builds the started activity
        // so its intent can be read.
        ZenWebViewActivity page = Host.launchStarted(ZenWebViewActivity.class);
        assertEquals("https://www.gamestudio.example/privacy-policy", page.getIntent().getStringExtra("url"));
    }

    @Test
    public void anHtmlAssetIsShownOnceAndAUrlEachTime() throws Exception {
        AtomicInteger closed = new AtomicInteger();
        ZenApp.INSTANCE.showHTMLDialog(game, "terms.html", closed::incrementAndGet);
        ZenHTMLActivity html = Host.launchStarted(ZenHTMLActivity.class);
        assertEquals("file:///android_asset/terms.html", html.getIntent().getStringExtra("url"));
        Host.tap(html, "Close");
        Wait.until(() -> closed.get() == 1);
        // After one close, the asset counts as shown, and the counter is at 1.
        assertTrue(ZenApp.INSTANCE.isHTMLDialogShownInOnlyOnceMode(game, "terms.html"));

        ZenApp.INSTANCE.showHTMLDialog(game, "terms.html", closed::incrementAndGet);
        // The second call for the same asset reaches the callback (count 2) without the test
        // closing any page.
        Wait.until(() -> closed.get() == 2);

        // A URL is passed through unchanged, here with a null callback.
        ZenApp.INSTANCE.showHTMLDialogWithUrl(game, "https://www.gamestudio.example/news", null);
        assertEquals("https://www.gamestudio.example/news", Host.launchStarted(ZenHTMLActivity.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void reviewCallsBackOnceOnEachPath() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The callback fires once with a null activity and once with the game activity. Idling 500
        // ms and then expecting exactly 2 catches any late extra call.
        ZenApp.INSTANCE.requestReview(null, calls::incrementAndGet);
        Wait.until(() -> calls.get() == 1);
        ZenApp.INSTANCE.requestReview(game, calls::incrementAndGet);
        Wait.until(() -> calls.get() == 2);
        Wait.idleFor(500);
        assertEquals(2, calls.get());
    }

    @Test
    public void mailCarriesTheZippedLogWhenAsked() throws Exception {
        // With the last argument true, the chooser wraps an ACTION_SEND intent with a stream
        // ending in "logs.zip". With false, the wrapped intent is ACTION_SENDTO.
        ZenApp.INSTANCE.sendMail(game, "support@gamestudio.example", "Help", "It sank.", true);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@gamestudio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(log.toString().endsWith("logs.zip"));

        ZenApp.INSTANCE.sendMail(game, "support@gamestudio.example", "Help", "No log.", false);
        Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, plain.getAction());
    }

    @Test
    public void chinaIsFoundByTimeZoneThenCountry() throws Exception {
        AtomicReference<Boolean> inChina = new AtomicReference<>();
        // Each result is asserted right after its call, so the callback is expected to run before
        // checkUserInChinaMainland returns.
        ZenApp.INSTANCE.checkUserInChinaMainland(game, inChina::set);
        assertFalse(inChina.get());
        inCountry("cn");
        ZenApp.INSTANCE.checkUserInChinaMainland(game, inChina::set);
        assertTrue(inChina.get());
        // SIM country "us" combined with the Asia/Shanghai zone still gives true, so the time zone
        // alone decides here.
        inCountry("us");
        // The default time zone is JVM-wide, so it is restored in finally to keep it from leaking
        // into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            ZenApp.INSTANCE.checkUserInChinaMainland(game, inChina::set);
            assertTrue(inChina.get());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
