/*
 * Application class that builds the shared AppConfig when the process starts and supplies the
 * Google Play payment configuration. attachBaseContext installs MultiDex. onCreate logs and calls
 * DexBridge, then runs a static helper. That helper calls the parent onCreate through
 * super$onCreate and only afterwards stores the result of createAppConfig in appConfig.
 */
package net.brilano;

import android.content.Context;
import androidx.multidex.MultiDex;
import android.util.Log;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.velsavan.ad.R;
import com.tortanix.connect.ZenMultiDexApplication;
import com.brilano.payment.ZenPaymentChannelConfigGooglePlay;
import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.tortanix.TortaNix;

import java.util.HashMap;

public class GameApplication extends ZenMultiDexApplication
{
    /**
     * Stays null until onCreate has run. AlarmReceiver, ZNativeUtil and getChannelConfig read it
     * without a null check.
     */
    public static AppConfig appConfig = null;

    public AppConfig createAppConfig() {


        AppConfig cfg;
        cfg = new AppConfig(getApplicationContext(), AppConfig.Platform.GOOGLE_PLAY);
        cfg.appNameResId = R.string.app_name;
        cfg.facebookAppIdResId = com.spacegame.fish.R.string.facebook_app_id;
        cfg.notificationIconId = com.spacegame.fish.R.drawable.notify_icon;
        cfg.iconId = com.spacegame.fish.R.drawable.icon;

        cfg.supersonicId = "YOUR_SUPERSONIC_APP_KEY";

        cfg.admobRVUnitId = "YOUR_ADMOB_REWARDED_UNIT_ID";

        cfg.flurryId = "YOUR_FLURRY_API_KEY";

        // Maps in-game event names, such as level milestones and a purchase, to event tokens.
        cfg.adjustEventToken = new HashMap<String, String>();
        cfg.adjustEventToken.put("level5_achieved", "YOUR_ADJUST_TOKEN_LEVEL5");
        cfg.adjustEventToken.put("level10_achieved", "YOUR_ADJUST_TOKEN_LEVEL10");
        cfg.adjustEventToken.put("level15_achieved", "YOUR_ADJUST_TOKEN_LEVEL15");
        cfg.adjustEventToken.put("Purchase", "YOUR_ADJUST_TOKEN_PURCHASE");


        // billing
        cfg.androidPublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
        // admob
        cfg.admobAppId = "YOUR_ADMOB_APP_ID";

        return cfg;
    }

    public static void safedk_GameApplication_onCreate_55761ea15fef59a7dbf4824cea327cf1(GameApplication app) {
        app.super$onCreate();

        appConfig = app.createAppConfig();

        Log.e("ZenGameActivity", "App onCreate");
    }

    /**
     * Builds a new config on every call from appConfig.androidPublicKey and the device id, marked
     * as selected.
     */
    public static ZenPaymentChannelConfig getChannelConfig() {
        ZenPaymentChannelConfigGooglePlay playConfig = new ZenPaymentChannelConfigGooglePlay();
        playConfig.google_public_key = appConfig.androidPublicKey;
        playConfig.device_id = TortaNix.getAndroidId();
        playConfig.selected = true;

        return playConfig;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because installing needs the base context already
        // attached.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
		Logger.d("SafeDK|SafeDK: App> Lnet/brilano/GameApplication;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);
        safedk_GameApplication_onCreate_55761ea15fef59a7dbf4824cea327cf1(this);
    }

    /**
     * Lets the static helper reach the parent onCreate, which a static method cannot call with
     * super.
     */
    private void super$onCreate() {
        super.onCreate();
    }
}
