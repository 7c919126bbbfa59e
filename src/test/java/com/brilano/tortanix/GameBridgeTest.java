package com.brilano.tortanix;

import static com.velsavan.testing.GameCalls.awaitNative;
import static com.velsavan.testing.GameCalls.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.Settings;


import com.brilano.crosspromotion.ZenCrossPromotionGameInfo;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import net.brilano.GameApplication;
import net.brilano.ZNativeUtil;
import net.brilano.ZenGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The game's calls into Java (ZenSDKJNIBridge) from the started program.
 */
@RunWith(FreshSandboxRunner.class)
@Config(application = GameApplication.class)
public class GameBridgeTest {
    private SdkServer server;
    /**
     * Kept so tests can drive the activity's lifecycle: pause, stop and destroy it, or deliver a
     * new intent.
     */
    private ActivityController<ZenGameActivity> launcher;
    private ZenGameActivity game;

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        // Written before launch so getAndroidId has this value to report.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // deepLinks expects GetDeepLinkURL to return this launch link.
        launcher = SdkStart.launchGame(new Intent(Intent.ACTION_VIEW, Uri.parse("fishgame://event/7")));
        game = launcher.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Calls the bridge's static entry as the game does, private ones included. */
    private static Object bridge(String name, Object... args) throws Exception {
        // The first method getDeclaredMethods yields with this name and parameter count is
        // invoked, with no check of parameter types. setAccessible opens private entries, and the
        // receiver is null because the entries are static.
        for (Method method : ZenSDKJNIBridge.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError("no bridge entry " + name);
    }

    /** Waits for the game activity to start an intent with that action. */
    private Intent started(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        Wait.until(() -> {
            // Drains the shadow's queue of started intents until one with the action appears.
            // Intents with other actions are consumed and dropped, so a later call cannot find
            // them. The one-element array carries the match out of the lambda, which can only
            // capture effectively final variables.
            for (Intent intent; found[0] == null && (intent = shadowOf(game).getNextStartedActivity()) != null; ) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private ShadowActivity.IntentForResult startedForResult(Intent expected) throws InterruptedException {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        Wait.until(() -> {
            for (ShadowActivity.IntentForResult intent; found[0] == null && (intent = shadowOf(game).getNextStartedActivityForResult()) != null; ) {
                // filterEquals compares action, data, type, class, package and categories but not
                // extras, so the expected intent can be built without the real request's extras.
                if (expected.filterEquals(intent.intent)) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        assertEquals("9774d56d682e549c", ZenSDKJNIBridge.getAndroidId());
        assertEquals("Android", ZenSDKJNIBridge.getOsType());
        // The OS version expected of the sandbox device is "15".
        assertEquals("15", ZenSDKJNIBridge.getOsVersion());
        assertEquals(ZenSDKJNIBridge.getDeviceModel(), ZenSDKJNIBridge.getDeviceCode());
        assertEquals("en", ZenSDKJNIBridge.getLanguageId());
        assertEquals("US", ZenSDKJNIBridge.getRegion());
        // 36 is the length of a UUID in its hyphenated text form: 32 hex digits plus 4 hyphens.
        assertEquals(36, ZenSDKJNIBridge.generateGuid().length());
        assertEquals("com.spacegame.fish", ZenSDKJNIBridge.getPackageName());
        assertNotNull(ZenSDKJNIBridge.getIp());
        // No advertising id is available here, and getGaid reports it as an empty string.
        assertEquals("", ZenSDKJNIBridge.getGaid());
        // The adid is filled in after launch, so the test polls until it is non-empty and then
        // compares it with ZenRuntimeProperties.getAdjustId.
        Wait.until(() -> !ZenSDKJNIBridge.getAdid().isEmpty());
        assertEquals(ZenRuntimeProperties.getAdjustId(), ZenSDKJNIBridge.getAdid());
        ZenPackageInfo info = ZenSDKJNIBridge.FetchPackageInfo();
        assertEquals("com.spacegame.fish", info.packageName);
        assertEquals("1.0", info.versionName);
        assertEquals(1, info.versionCode);
        assertTrue(ZenSDKJNIBridge.isNetworkConnected());
        assertEquals("googleplay", ZNativeUtil.getDeployPlatform());
    }

    @Test
    public void languageIds() {
        // Chinese maps by region: CN and SG give chs, TW and HK give cht. Korean and Japanese give
        // kr and jp, while Indonesian ("in") and French keep their language code.
        String[][] cases = {{"zh", "CN", "chs"}, {"zh", "TW", "cht"}, {"zh", "HK", "cht"}, {"zh", "SG", "chs"},
                {"ko", "KR", "kr"}, {"ja", "JP", "jp"}, {"in", "ID", "in"}, {"fr", "FR", "fr"}};
        // The default Locale is JVM-wide, so it is restored in finally to keep the last case's
        // locale from reaching other code.
        Locale before = Locale.getDefault();
        try {
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                // The message names the language_region pair, so a failure shows which case broke.
                assertEquals(c[0] + "_" + c[1], c[2], ZenSDKJNIBridge.getLanguageId());
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void shareAndOpenUrl() throws Exception {
        bridge("share", "Catch me in Fish!");
        Intent chooser = started(Intent.ACTION_CHOOSER);
        // share wraps an ACTION_SEND intent in a chooser, and the inner intent is the chooser's
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Catch me in Fish!", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge("openUrl", "https://fish.example/news");
        assertEquals(Uri.parse("https://fish.example/news"), started(Intent.ACTION_VIEW).getData());
    }

    @Test
    public void theAccountPickedIsTheAccountGiven() throws Exception {
        // Before the picker returns, no account is known and getAccounts gives an empty string.
        assertEquals("", bridge("getAccounts"));
        bridge("tryAccountPicker");
        // The picker must be the system account chooser limited to the com.google account type,
        // matched with filterEquals.
        ShadowActivity.IntentForResult picker = startedForResult(AccountManager.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, null, null, null, null));
        // Delivering RESULT_OK with an account name to that same request makes the name the one
        // getAccounts reports.
        shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertEquals("player@example.com", bridge("getAccounts"));
    }

    @Test
    public void localPrefsKeepTheGamesValuesAcrossRestarts() throws Exception {
        bridge("writeToLocalPrefs", "best_score", "4200");
        Wait.idleFor(100);
        // The read comes only after the first activity is destroyed and a second one is set up, so
        // the value has to outlive the first instance.
        launcher.pause().stop().destroy();
        Robolectric.buildActivity(ZenGameActivity.class).setup();
        assertEquals("4200", bridge("readFromLocalPrefs", "best_score"));
        // A key that was never written reads as an empty string, not null.
        assertEquals("", bridge("readFromLocalPrefs", "never_written"));
    }

    @Test
    public void deepLinks() throws Exception {
        // GetDeepLinkURL and ZNativeUtil.getDeepLinkUrl share one value. readLaunch sets it from
        // the launch intent's data, SetDeepLinkURL("") clears it, and a new intent carrying a link
        // replaces it.
        assertEquals("fishgame://event/7", ZenSDKJNIBridge.GetDeepLinkURL());
        assertEquals("fishgame://event/7", ZNativeUtil.getDeepLinkUrl());
        ZenSDKJNIBridge.SetDeepLinkURL("");
        assertEquals("", ZenSDKJNIBridge.GetDeepLinkURL());
        launcher.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fishgame://shop")));
        assertEquals("fishgame://shop", ZenSDKJNIBridge.GetDeepLinkURL());
    }

    /**
     * The request tryShowImagePicker is expected to start: ACTION_PICK on external images, any
     * image MIME type.
     */
    private static final Intent GALLERY_PICK = new Intent(Intent.ACTION_PICK)
            .setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

    /**
     * Writes a 64x32 JPEG into the cache directory and then sets the EXIF orientation tag to the
     * given value, so the save path gets an image carrying orientation metadata.
     */
    private static File jpeg(String name, String orientation) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return file;
    }

    @Test
    public void aPickedImageIsSavedWhereTheGameAsked() throws Exception {
        File saved = new File(game.getFilesDir(), "avatar.jpg");
        // The picker is given the destination path up front; after RESULT_OK with a file URI, the
        // image is written there and OnImageSaved reports "0, success".
        ZenSDKJNIBridge.tryShowImagePicker(saved.getAbsolutePath());
        ShadowActivity.IntentForResult pick = startedForResult(GALLERY_PICK);
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("photo.jpg", "6"))));
        assertEquals("0, success", awaitNative("OnImageSaved"));
        assertTrue(saved.length() > 0);
    }

    @Test
    public void thePickersFailures() throws Exception {
        // A null path is refused at once with "-3, Invalid parameter: imagePath".
        ZenSDKJNIBridge.tryShowImagePicker(null);
        assertEquals("-3, Invalid parameter: imagePath", awaitNative("OnImageSaved"));

        ZenSDKJNIBridge.tryShowImagePicker(new File(game.getFilesDir(), "avatar.jpg").getAbsolutePath());
        ShadowActivity.IntentForResult pick = startedForResult(GALLERY_PICK);
        // A cancel is sent first and then a result pointing at a file that was never created; the
        // second recorded OnImageSaved answer must start with -1.
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(game.getCacheDir(), "deleted.jpg"))));
        Wait.until(() -> nativeCalls("OnImageSaved").size() == 2);
        assertTrue(nativeCalls("OnImageSaved").toString(), nativeCalls("OnImageSaved").get(1).startsWith("-1, "));
    }

    /**
     * A method that shares its name with the activity field; it builds game info holding only a
     * display name and a package name.
     */
    private static ZenCrossPromotionGameInfo game(String name, String packageName) {
        ZenCrossPromotionGameInfo info = new ZenCrossPromotionGameInfo();
        info.name = name;
        info.packageName = packageName;
        return info;
    }

    @Test
    public void crossPromotion() throws Exception {
        String image = "http://127.0.0.1:18080/promo/main_game.png";
        String reward = "http://127.0.0.1:18080/promo/reward.png";
        bridge("downloadAllCrossPromotionImages", (Object) new String[]{image});
        bridge("downloadSpecificCpImages", (Object) new String[]{reward});
        // Each downloaded image is stored at ZenUtils.getFilePath keyed by the MD5 of its URL. The
        // wait ends only when both files reach their full sizes, 157 and 158 bytes.
        File imageFile = new File(ZenUtils.getFilePath(game, ZenUtils.getMd5(image)));
        File rewardFile = new File(ZenUtils.getFilePath(game, ZenUtils.getMd5(reward)));
        Wait.until(() -> imageFile.length() == 157 && rewardFile.length() == 158);

        // With true a dialog is shown, titled with the last argument and showing the game's name;
        // its positive button opens the store details page for the game's package id.
        bridge("showCrossPromotionMainGameDialog", true, game("Space Golf", "com.spacegame.golf"), reward, image, "Play", "Try our new game");
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try our new game", shadowOf(dialog).getTitle());
        assertEquals("Space Golf", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.spacegame.golf"), started(Intent.ACTION_VIEW).getData());

        // With false no dialog is awaited, and the store page for the package is opened directly.
        bridge("showCrossPromotionMainGameDialog", false, game("Space Golf", "com.spacegame.golf"), reward, image, "Play", "Try our new game");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.spacegame.golf"), started(Intent.ACTION_VIEW).getData());

        // The more-games dialog lists games in array order, so item 1 is the second game. Waiting
        // for a dialog other than the first keeps the test from reading the earlier one.
        bridge("showCrossPromotionMoreGamesDialog", (Object) new ZenCrossPromotionGameInfo[]{game("Space Golf", "com.spacegame.golf"),
                game("Space Chess", "com.spacegame.chess")}, reward, image, "Close", "More games", false);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Space Chess", shadowOf(more).getItems()[1]);
        shadowOf(more).clickOnItem(1);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.spacegame.chess"), started(Intent.ACTION_VIEW).getData());
    }
}
