/*
 * Sets up the AppLovin SDK for the ad layer and acts as the app's GDPR consent flow handler. A
 * lazily built, class-wide AppLovinSdk backs every method here; the constructor picks its
 * mediation provider from config. initialize applies stored consent, partner extra parameters and
 * the user id, subscribes to user-id updates, and registers and starts a second partner instance,
 * either one loaded reflectively for an Amazon-bound partner or PartnerInstanceApplovinMax. It
 * then starts SDK initialization, whose callback starts Adjust tracking, notifies the caller on
 * the ad worker handler and posts a sticky event with the country code. The remaining methods
 * build a debug screen, set consent flags and create applovin-partner interstitial, rewarded and
 * banner instances.
 */
package com.velsavan.ad.adapter.applovin.partner;

import android.content.Context;
import android.view.View;

import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.sdk.AppLovinCFService;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.ApplovinSdkInitialized;
import com.velsavan.ad.adapter.applovin.zone.ApplovinBannerInstance;
import com.velsavan.ad.adapter.applovin.zone.ApplovinInterInstance;
import com.velsavan.ad.adapter.applovin.zone.ApplovinRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.GDPRConsentFlow;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.SectionItem;
import com.velsavan.core.util.StringUtil;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PartnerInstanceApplovin extends PartnerInstance implements GDPRConsentFlow {
    private static final String TAG = "tortanix";

    private static AppLovinSdk _alSdkInstance;

    /**
     * Synchronized on the class, so concurrent first calls build only one SDK instance, and every
     * later call returns that same object.
     */
    public synchronized static AppLovinSdk getALSdk() {
        if (null == _alSdkInstance) {
            AppLovinSdkSettings settings = new AppLovinSdkSettings(ZenApp.INSTANCE.getApplication());
            // The extra parameter goes into the settings before getInstance receives them.
            settings.setExtraParameter("eifc", "iOf8gUDWef");
            _alSdkInstance = AppLovinSdk.getInstance(settings, ZenApp.INSTANCE.getApplication());
        }
        return _alSdkInstance;
    }

    public PartnerInstanceApplovin() {
        LogTool.i("PartnerInstanceApplovin ctor. activity: " + AdManager.getInstance().getActivity());
        final AppLovinSdk al = getALSdk();
        // A partner value of "applovin" selects the "max" provider; any other value selects
        // "mopub".
        if (AdConfigManager.getInstance().getMediationProviderPartner().equals("applovin")) {
            al.setMediationProvider("max");
            LogTool.i("PartnerInstanceApplovin set max mediation provider to: max");
        } else {
            al.setMediationProvider("mopub");
            LogTool.i("PartnerInstanceApplovin set max mediation provider to: mopub");
        }
    }
    @Override
    public String getPartnerName() {
        return "applovin";
    }
    @Override
    public int getPriority() {
        return 0;
    }


    @Override
    public String getSDKVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public void showDebugView() {
        // Items appear on the debug screen in the order they are added here.
        List items = new ArrayList<>();
        final AppLovinSdk sdk = getALSdk();
        // The checkbox callbacks write the new state straight into the shared SDK settings, so a
        // toggle takes effect without any restart.
        items.add(new CheckBoxItem("CreativeDebugger", sdk.getSettings().isCreativeDebuggerEnabled(), new ZenCallable<View, Boolean>() {
            @Override
            public Object call(View view, Boolean state) throws Exception {
                sdk.getSettings().setCreativeDebuggerEnabled(state);
                return null;
            }
        }));
        items.add(new CheckBoxItem("IsVerboseLoggingEnabled", sdk.getSettings().isVerboseLoggingEnabled(), new ZenCallable<View, Boolean>() {
            @Override
            public Object call(View view, Boolean state) throws Exception {
                sdk.getSettings().setVerboseLogging(state);
                return null;
            }
        }));
        items.add(new BasicInfoItem("ApplovinSdk.settings.extraParams", getALSdk().getSettings().getExtraParameters().toString(), BasicInfoItem.BasicInfoStyle.SubTitle));

        AdPartner adPartner = getAdPartner();
        // The literal "null" is shown when there is no partner or it has no bound partner.
        String bindedPartner = "null";
        if (adPartner != null && adPartner.bindedPartner != null) {
            bindedPartner = adPartner.bindedPartner.toString();
        }
        items.add(new BasicInfoItem("Binded Partner", bindedPartner, BasicInfoItem.BasicInfoStyle.SubTitle));

        items.add(new SectionItem("GDPR Consent Flow"));
        items.add(new BasicInfoItem("GDPR Consent Type", getALSdk().getCFService().getCFType().toString()));
        // Runs the consent flow on the top activity and only logs its result.
        items.add(new ButtonItem("GDPR Consent Flow", v -> {
            getALSdk().getCFService().scf(AdManager.getInstance().getTopActivity(),
                    error -> LogTool.i("tortanix", "onFlowCompleted: " + error));
        }));

        items.add(new SectionItem("AL Max Debug View"));
        items.add(new ButtonItem("Show Max Debugger",  "Open", v -> {
            sdk.showMediationDebugger();
        }));
        items.add(new BasicInfoItem("Max TargetingData Keywords", StringUtil.join(", ", sdk.getTargetingData().getKeywords())));

        items.add(new SectionItem("Mediated Networks"));
        for (MaxMediatedNetworkInfo ni : sdk.getAvailableMediatedNetworks()) {
            items.add(new BasicInfoItem(ni.getName(), ni.getAdapterVersion()));
        }
// Opens a generic list screen built from the collected items, started from the ad manager's
// activity.
ZenCommonListActivity.startCommonListActivity(items, "ApplovinSdk Debug Settings", AdManager.getInstance().getActivity());
    }

    @Override
    public boolean hasDebugView() {
        return true;
    }

    @Override
    public boolean initialize(final Context context, final AdPartner partner, final OnInitializeListener listener) {
        LogTool.i("tortanix", "max PartnerInstanceApplovin initialize with activity: " + context + " on thread: " + Thread.currentThread().getName() + " tid: " + Thread.currentThread().getId());

        // Registers this object as the app's GDPR consent flow handler before any consent state is
        // applied.
        ZenApp.INSTANCE.setGdprConsentFlow(this);

        // Consent the user already gave is pushed to the SDK before initializeSdk runs further
        // down.
        if (ZenApp.INSTANCE.getUserConsent().getHasGotUserConsent())
            setUserConsentAccepted(ZenApp.INSTANCE.getUserConsent().getConsentType());

        LogTool.d("tortanix", "PartnerInstanceApplovin AppLovinSdk.initializeSdk, with keywords: " + getALSdk().getTargetingData().getKeywords());

        if (partner != null && partner.extraParams != null) {
            for (Map.Entry<String, String> entry : partner.extraParams.entrySet()) {
                // Entries with an empty key or a null or empty value are logged and skipped; the
                // rest become SDK extra parameters.
                if (entry.getKey().isEmpty() || entry.getValue() == null || entry.getValue().isEmpty()) {
                    LogTool.e("tortanix", "Invalid key value pair in applovin partner extraParams");
                    continue;
                }
                getALSdk().getSettings().setExtraParameter(entry.getKey(), entry.getValue());
            }
        }

        String userId = ZenRuntimeProperties.getUserId();
        // An empty user id is not set here; later changes arrive through
        // onRuntimePropertiesUpdated, which needs the EventBus registration below.
        if (!userId.isEmpty()) {
            getALSdk().setUserIdentifier(ZenRuntimeProperties.getUserId()); // 显式设置 UserId
            LogTool.d("tortanix", "PartnerInstanceApplovin set UserId: " + userId);
        }

        // The isRegistered check keeps a repeated initialize call from registering this subscriber
        // twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Outside production builds the user is explicitly marked as not age restricted.
        if (!ZenApp.INSTANCE.isProduction()) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
        }

        PartnerInstance partnerInstanceApplovin;
        // When the bound partner is named "amazon", the Amazon variant is created by reflection;
        // any failure, such as the class not being present, falls back to
        // PartnerInstanceApplovinMax.
        if (partner != null && partner.bindedPartner != null && "amazon".equals(partner.bindedPartner.get("name"))) {
            try {
                partnerInstanceApplovin = (PartnerInstance) Class.forName("com.velsavan.ad.adapter.amazon.partner.PartnerInstanceAmazonMax").newInstance();
            } catch (Exception x) {
                partnerInstanceApplovin = new PartnerInstanceApplovinMax();
            }
        } else {
            partnerInstanceApplovin = new PartnerInstanceApplovinMax();
        }
        AdManager.getInstance().getPartnerManager().registerPartnerInstance(partnerInstanceApplovin);
        // The helper instance is registered with the partner manager and initialized with a null
        // listener, so its completion is not reported to this initialize's caller.
        partnerInstanceApplovin.init(context, partner, null);

        LogTool.d("tortanix", "applovin initialize sdk. (Consent flow starts here.)");
        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                try {
                    LogTool.i("tortanix", "doinit adjust after applovin sdk initialized");
                    // If the Adjust provider is already initialized, Adjust starts now; otherwise,
                    // or if anything throws, the directly-init flag is set on TKProviderAdjust
                    // instead.
                    TKProvider tkProvider = TKManager.getInstance().getProvider("adjust");
                    if (tkProvider != null && tkProvider.isInitialized()) {
                        ((TKProviderAdjust)tkProvider).doInitAdjust(context);
                    } else {
                        TKProviderAdjust.Companion.setDirectlyInitAdjustSDK(true);
                    }
                } catch (Exception e) {
                    LogTool.e("tortanix", "doinit adjust after applovin sdk initialized failed: " + e.getMessage());
                    TKProviderAdjust.Companion.setDirectlyInitAdjustSDK(true);
                }

                // The caller's listener runs on the ad worker handler rather than the SDK callback
                // thread; a null listener is skipped.
                AdManager.getInstance().getAdWorkerHandler().post(() -> {
                    if (listener != null)
                        listener.onInitialized(true);
                });
                // Posted sticky so subscribers that register later still get the country code.
                EventBus.getDefault().postSticky(new ApplovinSdkInitialized(configuration.getCountryCode()));

                LogTool.d("tortanix", "applovin initialize sdk finished with: countryCode: %s", configuration.getCountryCode());
            }
        });
        // This runs right after initializeSdk is called, without waiting for the initialization
        // callback.
        setVerboseLoggingEnabled(!AdManager.isProduction());

        LogTool.d("tortanix", "PartnerInstanceApplovin initialize done.");
        // Always returns true; real completion is reported only through the listener in the SDK
        // callback.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRuntimePropertiesUpdated(ZenRuntimeProperties.RuntimeUserIdUpdated event) {
        if (null != getALSdk()) {
            getALSdk().setUserIdentifier(event.userId); // 显式设置 UserId
            LogTool.d("tortanix", "PartnerInstanceApplovin set UserId: " + event.userId);
        }
    }

    @Override
    public void setVerboseLoggingEnabled(boolean enabled) {
        getALSdk().getSettings().setVerboseLogging(enabled);
    }

    @Override
    public void setUserConsentAccepted(String consentType) {
        // Only "gdpr" and "ccpa" change anything: gdpr sets has-consent to true and ccpa sets
        // do-not-sell to false, and other types are ignored.
        if (null != consentType && consentType.equals("gdpr")) {
            AppLovinPrivacySettings.setHasUserConsent(true, AdManager.getInstance().getActivity());
        }
        if (null != consentType && consentType.equals("ccpa")) {
            AppLovinPrivacySettings.setDoNotSell(false, AdManager.getInstance().getActivity());
        }
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // The three factories return null unless both arguments are present and the ad unit's
        // partner is "applovin".
        if (adunit == null || listener == null || !"applovin".equals(adunit.partner)) return null;
        return new ApplovinInterInstance(adunit, listener, adunitGroup);
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        if (adunit == null || listener == null || !"applovin".equals(adunit.partner)) return null;
        return new ApplovinRVInstance(adunit, listener, adunitGroup);
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        if (adunit == null || listener == null || !"applovin".equals(adunit.partner)) return null;
        return new ApplovinBannerInstance(adunit, listener);
    }

    @Override
    public boolean isGDPRConsentFlowEnabled() {
        // Enabled only when the SDK reports the DETAILED consent flow type.
        return getALSdk().getCFService().getCFType() == AppLovinCFService.CFType.DETAILED;
    }

    @Override
    public void showGDPRConsentFlow() {
        // Starts the consent flow on the ad manager's activity; the outcome is only logged.
        getALSdk().getCFService().scf(AdManager.getInstance().getActivity(), error -> {
            if (null != error) {
                LogTool.e("tortanix", "showGDPRConsentFlow failed with error: " + error);
            } else {
                LogTool.d("tortanix", "showGDPRConsentFlow success");
            }
        });
    }

}
