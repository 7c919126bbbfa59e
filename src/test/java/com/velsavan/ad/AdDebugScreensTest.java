/*
 * Opens the ad debug screens from a launched game and drives them through Host helpers that find
 * and tap rows by their text. It checks both what the screens show and the AdManager state they
 * change. Setup starts the server, launches the game and waits until the zendebug partner is ready
 * to use. Screens started by a tap are created with Host.launchStarted, and steps are followed by
 * an idle or a Wait.until before their results are read.
 */
package com.velsavan.ad;

import static com.velsavan.testing.GameCalls.receivedScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velsavan.ad.ui.BlockPartnerActivity;
import com.velsavan.ad.ui.ZenAdDebugActivity;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.ZenCoreDebugActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ads.StandInAdActivity;

/**
 * The ad debug screens, opened from the started program as the code opens them.
 */
@RunWith(FreshSandboxRunner.class)
@Config(application = GameApplication.class)
public class AdDebugScreensTest {
    private SdkServer server;
    private ZenGameActivity game;

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        game = SdkStart.launchGame(null).get();
        // The tests below load, show or toggle the zendebug partner, so no screen opens before it
        // is ready.
        Wait.until(() -> AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("zendebug"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * showDebugView only starts the activity; Host.launchStarted creates it, and the short idle
     * lets its list fill.
     */
    private ZenAdDebugActivity openDebugView() throws InterruptedException {
        AdManager.getInstance().showDebugView(game);
        ZenAdDebugActivity view = Host.launchStarted(ZenAdDebugActivity.class);
        Wait.idleFor(100);
        return view;
    }

    @Test
    public void theHomeScreenShowsTheSdkAndItsRowsWork() throws Exception {
        ZenAdDebugActivity home = openDebugView();
        String title = ((TextView) home.findViewById(R.id.ad_config_title)).getText().toString();
        // The header starts with the SDK version and ends with the channel, googleplay.
        assertTrue(title, title.startsWith("Debug Config View: " + ZenApp.INSTANCE.getSdkVersion()) && title.endsWith("Channel: googleplay"));
        for (String row : new String[]{"Partners", "Verbose Logging", "Mediation Provider", "Debug Instance Enabled",
                "AdFloors Debugger", "Test Devices", "Core Menu", "Ad Bi Trackers", "Request current ad_config & show in log",
                "Config Selector", "AdConfig Desc"}) {
            assertTrue(row, Host.hasRow(home, row));
        }
        // Tapping the row flips verbose logging, so the wait compares with the value before the
        // tap instead of a fixed one.
        boolean verbose = AdManager.getInstance().getPartnerManager().getVerboseLoggingEnabled();
        Host.tapRow(home, "Verbose Logging", null);
        Wait.until(() -> AdManager.getInstance().getPartnerManager().getVerboseLoggingEnabled() != verbose);

        Host.tapRow(home, "Core Menu", "Open");
        Host.launchStarted(ZenCoreDebugActivity.class);
    }

    @Test
    public void partnersTestDevicesAndFloors() throws Exception {
        ZenAdDebugActivity screens = openDebugView();
        Host.tapRow(screens, "Partners", "Open");
        // Partners lists partner names such as applovinMax; back returns to the home list within
        // the same activity.
        Wait.until(() -> Host.hasRow(screens, "applovinMax"));
        screens.onBackPressed();
        Wait.idleFor(100);

        Host.tapRow(screens, "Test Devices", "Open");
        Wait.idleFor(100);
        // The add button opens a dialog with a text field; its positive button adds the entered id
        // as a row and to TestDeviceManager's list.
        screens.findViewById(R.id.button_add_test_device).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Host.findInstance(add.getWindow().getDecorView(), EditText.class)).setText("qa-device-1");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> Host.hasRow(screens, "qa-device-1"));
        assertTrue(TestDeviceManager.getInstance().getTestDeviceList().contains("qa-device-1"));
        Host.tapRow(screens, "qa-device-1", "Remove");
        Wait.until(() -> !Host.hasRow(screens, "qa-device-1"));
        screens.onBackPressed();
        Wait.idleFor(100);

        Host.tapRow(screens, "AdFloors Debugger", "Open");
        Wait.idleFor(100);
        // The count is taken before Reload, so the wait looks for a new floors request, not one
        // made when the screen opened.
        int floorsRequests = server.requests("/api3/floors").size();
        Host.tapRow(screens, "Reload", null);
        Wait.until(() -> server.requests("/api3/floors").size() > floorsRequests);
    }

    /** The position of the interstitial slot's row on the home screen. */
    private int interstitialSlotRow(ZenAdDebugActivity screens) {
        // Walks the home list's rows in order, reading each row's first TextView; a row without
        // one counts as empty text. The first row titled "default (" after a row starting
        // "interstitial" is the slot. The |= keeps the flag set once that header has passed.
        ListView home = (ListView) Host.findInstance(screens.getWindow().getDecorView(), ListView.class);
        boolean interstitials = false;
        for (int i = 0; i < home.getAdapter().getCount(); i++) {
            TextView title = (TextView) Host.findInstance(home.getAdapter().getView(i, null, home), TextView.class);
            String text = title == null ? "" : title.getText().toString();
            if (interstitials && text.startsWith("default (")) {
                return i;
            }
            interstitials |= text.startsWith("interstitial");
        }
        throw new AssertionError("no interstitial slot row");
    }

    @Test
    public void aSlotsConfigAndRuntimeScreens() throws Exception {
        AdManager.getInstance().setAdTypeEnabled("interstitial", true);
        // The interstitial must be loaded before the screen opens so its slot has a cached
        // instance.
        Wait.until(() -> AdManager.getInstance().hasInterstitial("default"));
        ZenAdDebugActivity screens = openDebugView();
        int slotRow = interstitialSlotRow(screens);
        Host.tapRowItemAt(screens, slotRow);
        Wait.idleFor(100);
        assertTrue(Host.hasRow(screens, "max-inter-high"));
        ListView slotList = screens.findViewById(R.id.placement_content_list);
        screens.onBackPressed();
        Wait.idleFor(100);
        // The left screen's list is no longer rebuilt.
        Object leftAdapter = slotList.getAdapter();
        // The adapter is captured after going back and compared 1.5 s later; a different object
        // would mean the list was rebuilt in the meantime.
        Wait.idleFor(1500);
        assertSame(leftAdapter, slotList.getAdapter());

        // The Runtime button on the same row opens that slot's runtime view. Show launches the ad
        // screen, and tapping Close sends the default placement's interstitial-closed callback to
        // the game's script.
        Host.tapRowAt(screens, slotRow, "Runtime");
        Wait.until(() -> Host.hasRow(screens, "cached instances:"));
        Host.tapRow(screens, "Show", null);
        Host.tap(Host.launchStarted(StandInAdActivity.class), "Close");
        Wait.until(() -> receivedScript("onZenAd3InterstitialAdClosed(\"default\""));
    }

    @Test
    public void theDebugPartnersAdFiresTheCallbacksItIsTold() throws Exception {
        // Only the debug partner's ad is to load here.
        AdManager.getInstance().getPartnerManager().getPartnerDebugSwitch().switchPartner("applovinMax");
        AdManager.getInstance().setAdTypeEnabled("interstitial", true);
        ZenAdDebugActivity screens = openDebugView();
        // Debug Instance Enabled is a toggle; the wait confirms the partner manager picked up the
        // change.
        Host.tapRow(screens, "Debug Instance Enabled", null);
        Wait.until(() -> AdManager.getInstance().getPartnerManager().isDebugPartnerEnabled());
        Host.tapRowAt(screens, interstitialSlotRow(screens), "Runtime");
        Wait.until(() -> Host.hasRow(screens, "Prepare Debug Ad"));
        // Load Ad on the Prepare Debug Ad row loads a debug instance into the default interstitial
        // placement.
        Host.tapRow(screens, "Prepare Debug Ad", "Load Ad");
        Wait.until(() -> AdManager.getInstance().hasInterstitial("default"));
        // The open runtime list follows the placement: the instance shows once loaded, and goes once shown and closed.
        Wait.until(() -> Host.hasRow(screens, "zendebug : _DEBUG_GROUP"));
        Host.tapRow(screens, "Show", null);
        // Show opens a list screen whose rows trigger the ad's callbacks; tapping AdOpened and
        // then AdClosed sends both to the game's script.
        ZenCommonListActivity debugAd = Host.launchStarted(ZenCommonListActivity.class);
        Host.tapRow(debugAd, "Trigger AdOpened", null);
        Host.tapRow(debugAd, "Trigger AdClosed", null);
        Wait.until(() -> receivedScript("onZenAd3InterstitialAdClosed(\"default\""));
        assertTrue(receivedScript("onZenAd3InterstitialAdOpened(\"default\""));
        Wait.until(() -> !Host.hasRow(screens, "zendebug : _DEBUG_GROUP"));
    }


    @Test
    public void blockPartnerTogglesAPartnerForTheNextLoad() throws Exception {
        AdManager.getInstance().showBlockPartner(game);
        BlockPartnerActivity screen = Host.launchStarted(BlockPartnerActivity.class);
        ListView partners = screen.partnerListView;
        // The zendebug row is found by partner name through the adapter, so its position in the
        // list does not matter.
        int zendebug = -1;
        for (int i = 0; i < partners.getAdapter().getCount(); i++) {
            if (screen.adapter.getItem(i).getPartnerName().equals("zendebug")) {
                zendebug = i;
            }
        }
        TextView row = (TextView) Host.findInstance(partners.getAdapter().getView(zendebug, null, partners), TextView.class);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("zendebug - "));
        // Each item click toggles the partner in the debug switch: the first disables it, the
        // second enables it again.
        partners.performItemClick(null, zendebug, zendebug);
        assertFalse(AdManager.getInstance().getPartnerManager().getPartnerDebugSwitch().isPartnerEnabled("zendebug"));
        partners.performItemClick(null, zendebug, zendebug);
        assertTrue(AdManager.getInstance().getPartnerManager().getPartnerDebugSwitch().isPartnerEnabled("zendebug"));
    }
}
