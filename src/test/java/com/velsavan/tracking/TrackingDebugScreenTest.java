/*
 * Drives the tracking debug screens as a user would, after the game has been launched through
 * ZenGameActivity against a fresh SdkServer. The test waits for sdk_config_loaded so that an SDK
 * event exists, opens the debug list, checks a provider's sub-view and then the event list with an
 * event's detail, and finally taps Send All, expecting the server to receive that event again.
 */
package com.velsavan.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;


import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.Host;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Tracked;
import com.velsavan.testing.Wait;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.ui.TKDebugActivity;

import net.brilano.GameApplication;
import net.brilano.ZenGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The tracking debug view, opened from the started program as the debug menu opens it.
 */
@RunWith(FreshSandboxRunner.class)
@Config(application = GameApplication.class)
public class TrackingDebugScreenTest {
    private SdkServer server;
    private ZenGameActivity game;

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        game = SdkStart.launchGame(null).get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theProvidersDebugViewsAndTheSdkEventsWithTheirDetailAndSendAll() throws Exception {
        Tracked.awaitPackage(server, "sdk_config_loaded");
        TKManager.getInstance().showDebugView(game);
        // showDebugView only starts the activity, so Host.launchStarted takes its intent and
        // builds it.
        ZenCommonListActivity tracking = Host.launchStarted(ZenCommonListActivity.class);
        Host.tapRow(tracking, "adjust", "Open");
        // The adjust row opens a second ZenCommonListActivity whose rows are checked, while
        // tracking stays the list that is tapped next.
        assertTrue(Host.hasRow(Host.launchStarted(ZenCommonListActivity.class), "Forget this device"));

        Host.tapRow(tracking, "SDK Events", "Open");
        TKDebugActivity events = Host.launchStarted(TKDebugActivity.class);
        Wait.idleFor(100);
        assertTrue(Host.hasRow(events, "sdk_config_loaded"));
        Host.tapRow(events, "sdk_config_loaded", "Detail");
        Wait.idleFor(100);
        // After Detail, the window shows a detail ListView, and the first TextView of its first
        // row is expected to read name.
        ListView detail = (ListView) Host.findInstance(events.getWindow().getDecorView(), ListView.class);
        TextView value = (TextView) Host.findInstance(detail.getAdapter().getView(0, null, detail), TextView.class);
        assertEquals("name", value.getText().toString());
        assertTrue(Host.hasRow(events, "params"));

        events.onBackPressed();
        Wait.idleFor(100);
        // The count is taken before the tap, so the wait below needs at least one extra package,
        // which shows the resend happened.
        int sent = Tracked.packages(server, "sdk_config_loaded").size();
        Host.tapRow(events, "Send All Above Events", null);
        Wait.until(() -> Tracked.packages(server, "sdk_config_loaded").size() > sent);
    }
}
