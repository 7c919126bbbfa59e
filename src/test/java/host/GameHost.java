package host;

import android.content.Intent;
import android.provider.Settings;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.velsavan.server.SdkServer;
import com.velsavan.testing.Wait;

import net.brilano.GameApplication;
import net.brilano.ZenGameActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start command (README): Robolectric is the device. The SDK's servers come up on loopback,
 * GameApplication is created from the manifest and the launcher is started as a tap on the app's
 * icon would; the game runs for a while, printing what it receives and the SDK's log, and ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class GameHost {
    private static final long RUN_MILLIS = Long.getLong("game.run.millis", 15000);

    private static SdkServer server;

    /** Before the device creates the app. */
    @BeforeClass
    public static void startServers() throws Exception {
        server = SdkServer.start(new File("stubs/server"));
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            ActivityController<ZenGameActivity> game = Robolectric.buildActivity(ZenGameActivity.class, launch).setup();
            System.out.println("[host] " + launch.getComponent().getClassName() + " launched and resumed.");
            Wait.idleFor(RUN_MILLIS);
            game.pause().stop().destroy();
            System.out.println("[host] the game ended.");
        } finally {
            server.stop();
        }
    }
}
