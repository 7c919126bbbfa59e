/*
 * Covers the SDK's debug tooling. One test has the local SdkServer ask for the debug view, sends
 * the user id only after the connection is made, and expects ZenCoreDebugActivity to start. The
 * other test taps rows of ZenCoreDebugActivity through the Host helpers. A server runs for every
 * test, and the effects are observed on its recorded requests, on ZenConfigManager, on started
 * intents and on the consent location reader.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velsavan.ad.ui.ZenAdDebugActivity;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.ZenCoreDebugActivity;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.Host;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshSandboxRunner.class)
public class CoreDebugTest {
    private SdkServer server;

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theDebugServerAuthenticatesTheUserAndOpensTheDebugView() throws Exception {
        // Makes the server ask the SDK to open the debug view.
        server.setOpenDebugView(true);
        SdkStart.initZenApp(false);
        // Connected before there is a user id: the id is sent once the game sets it.
        Wait.until(() -> !server.requests("/register").isEmpty());
        // Waits 1.5 s after registering, so the user id is set well after the connection. This
        // covers the case where the id arrives late.
        Wait.idleFor(1500);
        ZenRuntimeProperties.setUserId("qa-user");
        Wait.until(() -> !server.requests("/authuser").isEmpty());
        assertEquals("qa-user", server.requests("/authuser").get(0).json().get("userid").getAsString());
        // The debug activity is expected to start only once a main activity has been created.
        ZenApp.INSTANCE.initOnMainActivityCreated(Robolectric.buildActivity(Activity.class).setup().get());
        Host.launchStarted(ZenCoreDebugActivity.class);
    }

    @Test
    public void theCoreMenusRowsDoWhatTheySay() throws Exception {
        SdkStart.initZenApp(false);
        ZenApp.INSTANCE.initOnMainActivityCreated(Robolectric.buildActivity(Activity.class).setup().get());
        ZenCoreDebugActivity menu = Robolectric.buildActivity(ZenCoreDebugActivity.class).setup().get();
        Host.tapRow(menu, "ZENAd", "Open");
        Host.launchStarted(ZenAdDebugActivity.class);

        Host.tapRow(menu, "SDK Config", null);
        ZenCommonListActivity config = Host.launchStarted(ZenCommonListActivity.class);
        assertTrue(Host.hasRow(config, "ZENAd"));

        // Tapping this row twice switches the disable-load flag on and then off again.
        Host.tapRow(menu, "禁止服务器拉取config", null);
        Wait.until(() -> ZenConfigManager.getInstance().getDisableLoadConfigFromServer());
        Host.tapRow(menu, "禁止服务器拉取config", null);
        Wait.until(() -> !ZenConfigManager.getInstance().getDisableLoadConfigFromServer());

        Host.tapRow(menu, "Reload SDK config from server", null);
        AlertDialog reload = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Host.findInstance(reload.getWindow().getDecorView(), EditText.class)).setText("42");
        reload.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !server.requests("/api3/sdk_config").isEmpty());

        Host.tapRow(menu, "Share Log", null);
        // The chooser may start after a delay, so the test peeks until an intent appears and only
        // then takes it.
        Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        Host.tapRow(menu, "ChangeLocationReader", "Change");
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking list position 2 in the reader picker makes the reader report being in the EU.
        pick.getListView().performItemClick(null, 2, 2);
        assertTrue(ZenApp.INSTANCE.getUserConsent().getLocationReader().isInEU());
    }
}
