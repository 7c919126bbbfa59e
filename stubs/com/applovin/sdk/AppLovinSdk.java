// Stand-in for the AppLovin SDK, which can't be had here: the process-wide SDK object. Its
// initialization reports the device's country on the main looper; it keeps the settings,
// targeting keywords, mediation provider and user id given to it; it lists the networks of the
// ad catalog (standin.ads.AdCatalog) as mediated networks; its mediation debugger is the plain
// stand-in ad activity.
package com.applovin.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.applovin.mediation.MaxMediatedNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import standin.ads.AdCatalog;
import standin.ads.StandInAdSession;
import standin.ads.StandInAds;

public final class AppLovinSdk {
    public static final String VERSION = "1.0.0-standin";

    private static AppLovinSdk instance;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private final Context context;
    private final AppLovinSdkSettings settings;
    private final AppLovinTargetingData targetingData = new AppLovinTargetingData();
    private final AppLovinAdService adService = new AppLovinAdService();
    private final AppLovinCFService cfService;
    private volatile String mediationProvider;
    private volatile String userIdentifier;

    private AppLovinSdk(AppLovinSdkSettings settings, Context context) {
        this.context = context;
        this.settings = settings;
        this.cfService = new AppLovinCFService(context);
    }

    /**
     * The one SDK of the application; the settings of its first call are kept. A new application
     * (a new test under Robolectric) gets a new SDK.
     */
    public static synchronized AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        StandInAds.rememberContext(context);
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        if (instance == null || instance.context != app) {
            instance = new AppLovinSdk(settings, app);
        }
        return instance;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        StandInAds.rememberContext(context);
        final String countryCode = deviceCountry(context);
        StandInAds.postToMain(() -> {
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration(countryCode));
        });
    }

    /** The SIM's country, else the network's, else the default locale's, upper case. */
    static String deviceCountry(Context context) {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                if (country == null || country.isEmpty()) country = tm.getNetworkCountryIso();
            }
        } catch (RuntimeException e) {
            country = null;
        }
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        return country == null ? "" : country.toUpperCase(Locale.ROOT);
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinCFService getCFService() {
        return cfService;
    }

    public AppLovinTargetingData getTargetingData() {
        return targetingData;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    /** One entry per network named in the ad catalog. */
    public List<MaxMediatedNetworkInfo> getAvailableMediatedNetworks() {
        Set<String> names = new TreeSet<>();
        for (AdCatalog.Entry entry : AdCatalog.entries()) {
            names.add(entry.network);
        }
        List<MaxMediatedNetworkInfo> networks = new ArrayList<>();
        for (String name : names) {
            networks.add(new MaxMediatedNetworkInfo(name, VERSION, VERSION));
        }
        return networks;
    }

    public void showMediationDebugger() {
        String text = "Mediation Debugger\nprovider: " + mediationProvider + "\nnetworks: "
                + getAvailableMediatedNetworks().size();
        StandInAds.show(context, new StandInAdSession(text) {
            @Override
            protected void onShown() {
            }

            @Override
            protected void onClosed() {
            }
        });
    }
}
