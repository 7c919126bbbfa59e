/*
 * Creates the ad networks named in the ad config, keeps them by name and routes ad creation to
 * them. initManager maps each configured name to an adapter class through PARTNER_CLASSES, creates
 * it by reflection, sorts the new partners by priority, then registers and starts each one. Names
 * that are already running, unknown, or whose class cannot be loaded are skipped, so the method
 * can run again after a config change. The create methods pick the partner named in the ad unit's
 * partner field. The class also holds the per-partner gates (ready, banned, debug switch), relays
 * consent, applies bans and verbose logging, and starts the debug-only partner.
 */
package com.velsavan.ad.manager;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.MediationProvider;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.InstanceCreator;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenEvents;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenListProperty;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ad partners (networks) at run time: it creates those of the ad config by class name (a
 * partner whose class is not in the build is skipped), starts them, and makes their ad instances:
 * an ad unit's instance comes from the partner its "partner" names.
 */
public class AdPartnerManager implements InstanceCreator {
    private static final String TAG = "tortanix";
    public static final String DEBUG_PARTNER = "zendebug";
    /**
     * Maps a config name to an adapter class. Only names listed here can be created; a listed
     * class that is absent from the build yields a warning instead.
     */
    private static final Map<String, String> PARTNER_CLASSES = new HashMap<>();

    static {
        PARTNER_CLASSES.put("applovin", "com.velsavan.ad.adapter.applovin.partner.PartnerInstanceApplovin");
        PARTNER_CLASSES.put("adcolony", "com.velsavan.ad.adapter.adcolony.partner.PartnerInstanceAdColony");
        PARTNER_CLASSES.put("vungle", "com.velsavan.ad.adapter.vungle.partner.PartnerInstanceVungle");
        PARTNER_CLASSES.put("googleAdManager", "com.velsavan.ad.adapter.googleadmanager.partner.PartnerInstanceGoogleAdManager");
        PARTNER_CLASSES.put("bytedance", "com.velsavan.ad.adapter.bytedance.partner.PartnerInstanceByteDance");
        PARTNER_CLASSES.put("chartboost", "com.velsavan.ad.adapter.chartboost.partner.PartnerInstanceChartboost");
        PARTNER_CLASSES.put("facebook", "com.velsavan.ad.adapter.facebook.partner.PartnerInstanceFacebook");
        PARTNER_CLASSES.put("fyber", "com.velsavan.ad.adapter.fyber.PartnerInstanceFyber");
        PARTNER_CLASSES.put("mintegral", "com.velsavan.ad.adapter.mintegral.PartnerInstanceMIntegral");
        PARTNER_CLASSES.put("smaato", "com.velsavan.ad.adapter.smaato.PartnerInstanceSmaato");
        PARTNER_CLASSES.put("unity", "com.velsavan.ad.adapter.unity.partner.PartnerInstanceUnity");
        PARTNER_CLASSES.put(DEBUG_PARTNER, "com.velsavan.ad.partner.debug.DebugPartnerInstance");
    }

    /**
     * The debug screens' switches: a partner switched off loads no ads. All are on until switched.
     */
    public static class PartnerDebugSwitch {
        /**
         * One string set of disabled partner names, kept in the ad preferences, so the switches
         * persist across restarts.
         */
        private static final String KEY_DISABLED_PARTNERS = "com.zenad.debug.disabled.partners";

        private SharedPreferences preferences() {
            return AdConfigManager.getInstance().getAdPreferences();
        }

        public boolean isPartnerEnabled(String partnerName) {
            // A missing set counts as empty, so every partner is enabled by default.
            return !preferences().getStringSet(KEY_DISABLED_PARTNERS, new HashSet<>()).contains(partnerName);
        }

        public void switchPartner(String partnerName) {
            // The set is copied before editing, because a set returned by getStringSet must not be
            // modified.
            Set<String> disabled = new HashSet<>(preferences().getStringSet(KEY_DISABLED_PARTNERS, new HashSet<>()));
            // Acts as a toggle: a listed name is removed (on) and an unlisted one is added (off).
            if (!disabled.remove(partnerName)) {
                disabled.add(partnerName);
            }
            preferences().edit().putStringSet(KEY_DISABLED_PARTNERS, disabled).apply();
            LogTool.i(TAG, "partner %s switched %s for the next load.", partnerName, disabled.contains(partnerName) ? "off" : "on");
        }
    }

    /**
     * Keyed by partner name. The map is concurrent because consent events iterate it on an
     * EventBus background thread while other threads read and register.
     */
    private final Map<String, PartnerInstance> partners = new ConcurrentHashMap<>();
    private final PartnerDebugSwitch partnerDebugSwitch = new PartnerDebugSwitch();
    private FloorsManager floorsManager;
    private boolean verboseLoggingEnabled = false;

    /**
     * Creates and starts the partners of the ad config that are not running yet, by priority.
     */
    public void initManager(Application application) {
        // Runs only on the first call: it creates the floors manager and registers with EventBus,
        // which would throw if this object were registered twice.
        if (floorsManager == null) {
            floorsManager = new FloorsManager();
            EventBus.getDefault().register(this);
        }
        List<AdPartner> adPartners = new ArrayList<>(AdConfigManager.getInstance().getAdPartnerList());
        List<PartnerInstance> created = new ArrayList<>();
        Map<PartnerInstance, AdPartner> configs = new HashMap<>();
        for (AdPartner adPartner : adPartners) {
            // Skips null entries, nameless ones and names already registered, so a repeated call
            // starts only the new partners.
            if (adPartner == null || adPartner.name == null || partners.containsKey(adPartner.name)) {
                continue;
            }
            PartnerInstance instance = createPartner(adPartner.name);
            if (instance != null) {
                created.add(instance);
                configs.put(instance, adPartner);
            }
        }
        // Ascending getPriority, e.g. priorities 2, 0, 1 start in the order 0, 1, 2, whatever
        // their order in the config.
        created.sort(Comparator.comparingInt(PartnerInstance::getPriority));
        for (PartnerInstance instance : created) {
            // Registered before init, so getPartnerRuntime finds the partner while it starts; the
            // completion callback only logs whether it succeeded.
            registerPartnerInstance(instance);
            instance.init(application, configs.get(instance), success ->
                    LogTool.i(TAG, "partner %s initialized: %s", instance.getPartnerName(), String.valueOf(success)));
        }
    }

    private PartnerInstance createPartner(String name) {
        // There are two ways to fail, and both return null: a name missing from PARTNER_CLASSES
        // logs an error, and a listed class that cannot be loaded or instantiated logs a warning.
        String className = PARTNER_CLASSES.get(name);
        if (className == null) {
            LogTool.e(TAG, "unknown ad partner %s, skipped.", name);
            return null;
        }
        try {
            // The adapter class needs an accessible no-argument constructor for newInstance to
            // work.
            return (PartnerInstance) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            LogTool.w(TAG, "ad partner %s is not in this build, skipped.", name);
            return null;
        }
    }

    /**
     * A consent given while the app runs reaches the running partners (those started later get it
     * at their init).
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserConsentAccepted(ZenEvents.UserConsentAccepted event) {
        // Runs on an EventBus background thread and passes the event's type unchanged to each
        // partner registered now.
        for (PartnerInstance partner : partners.values()) {
            partner.setUserConsentAccepted(event.type);
        }
    }

    public void registerPartnerInstance(PartnerInstance partnerInstance) {
        // A later partner with the same name replaces the earlier one.
        partners.put(partnerInstance.getPartnerName(), partnerInstance);
    }

    public PartnerInstance getPartnerRuntime(String partnerName) {
        // A null name returns null before the lookup, because ConcurrentHashMap rejects null keys.
        return partnerName == null ? null : partners.get(partnerName);
    }

    public List<PartnerInstance> getAllPartners() {
        List<PartnerInstance> all = new ArrayList<>(partners.values());
        // A copy sorted by name, so callers get a stable order and cannot change the registry.
        all.sort(Comparator.comparing(PartnerInstance::getPartnerName));
        return all;
    }

    /**
     * A partner's ads load only when it has started, is not banned and is not switched off.
     */
    public boolean isPartnerEnabled(String partnerName) {
        PartnerInstance partner = getPartnerRuntime(partnerName);
        // Every gate must pass, e.g. a started partner that the config bans stays off even with
        // its debug switch on.
        return partner != null && partner.getIsReadyToUse() && !partner.getIsBanned()
                && partnerDebugSwitch.isPartnerEnabled(partnerName);
    }

    public boolean isPartnerIsReadyToUse(String partnerName) {
        PartnerInstance partner = getPartnerRuntime(partnerName);
        return partner != null && partner.getIsReadyToUse();
    }

    /**
     * Applies the bans of a newer ad config to the running partners, and keeps them for the next
     * start.
     */
    public void updatePartnerBannedStatus(List<AdPartner> adPartners) {
        // A null list leaves all bans unchanged.
        if (adPartners == null) {
            return;
        }
        for (AdPartner adPartner : adPartners) {
            // The ban is recorded in PartnerBanManager even for names with no running partner;
            // running ones are also updated directly.
            PartnerBanManager.getInstance().setPartnerBanned(adPartner.name, adPartner.banned);
            PartnerInstance partner = getPartnerRuntime(adPartner.name);
            if (partner != null) {
                partner.setBanned(adPartner.banned);
            }
        }
    }

    public FloorsManager getFloorsManager() {
        return floorsManager;
    }

    public PartnerDebugSwitch getPartnerDebugSwitch() {
        return partnerDebugSwitch;
    }

    public boolean getVerboseLoggingEnabled() {
        return verboseLoggingEnabled;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        // The flag is stored first, then passed to each partner running now.
        verboseLoggingEnabled = enabled;
        for (PartnerInstance partner : partners.values()) {
            partner.setVerboseLoggingEnabled(enabled);
        }
    }

    /**
     * The partner that mediates the others, if one is running.
     */
    public PartnerInstance getMediationPartner() {
        // Returns the first partner that has a mediation provider, in the map's unspecified order,
        // or null when none has one.
        for (PartnerInstance partner : partners.values()) {
            if (partner.getMediationProvider() != null) {
                return partner;
            }
        }
        return null;
    }

    public MediationProvider getMediationProviderRuntime() {
        PartnerInstance partner = getMediationPartner();
        return partner == null ? null : partner.getMediationProvider();
    }

    public String getMediationProvider() {
        MediationProvider provider = getMediationProviderRuntime();
        // Gives "none" when no mediation partner is running; otherwise it gives the provider's own
        // name.
        return provider == null ? "none" : provider.getMediationName();
    }

    public boolean isDebugPartnerEnabled() {
        return partners.containsKey(DEBUG_PARTNER);
    }

    /**
     * Starts the debug partner, whose ads are screens that fire each ad event by hand; not in
     * production.
     */
    public void setDebugPartnerEnabled() {
        // Returns at once in production and when the debug partner is already registered.
        if (AdManager.isProduction() || isDebugPartnerEnabled()) {
            return;
        }
        // The debug partner is not part of the ad config, so it gets a config that holds only its
        // name.
        AdPartner adPartner = new AdPartner();
        adPartner.name = DEBUG_PARTNER;
        PartnerInstance debugPartner = createPartner(DEBUG_PARTNER);
        if (debugPartner != null) {
            registerPartnerInstance(debugPartner);
            // Started with no completion callback, unlike the partners started by initManager.
            debugPartner.init(AdManager.getInstance().getContext(), adPartner, null);
        }
    }

    /**
     * The partners for the debug list, each with its debug view where it has one.
     */
    public List<ZenListProperty> getDebugPartnerList() {
        List<ZenListProperty> list = new ArrayList<>();
        for (PartnerInstance partner : getAllPartners()) {
            // E.g. a ready partner that is not banned reads "ready, SDK " followed by its SDK
            // version.
            String state = (partner.getIsReadyToUse() ? "ready" : "not ready") + (partner.getIsBanned() ? ", banned" : "")
                    + ", SDK " + partner.getSDKVersion();
            if (partner.hasDebugView()) {
                // Partners that have a debug view get an Open action that shows it; the callable
                // returns null.
                list.add(new ZenListProperty(partner.getPartnerName(), state, "Open", new ZenCallable<View, Activity>() {
                    @Override
                    public Object call(View view, Activity activity) {
                        partner.showDebugView();
                        return null;
                    }
                }));
            } else {
                list.add(new ZenListProperty(partner.getPartnerName(), state));
            }
        }
        return list;
    }

    public void validateModule(ZenModuleValidationResult result) {
        for (PartnerInstance partner : partners.values()) {
            // Each running partner adds its own findings to the shared result.
            partner.validateModule(result);
        }
    }

    private PartnerInstance partnerOf(Adunit adunit) {
        // A null ad unit and an unregistered partner name both give null, so the create methods
        // below return null instead of an instance.
        return adunit == null ? null : getPartnerRuntime(adunit.partner);
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        PartnerInstance partner = partnerOf(adunit);
        return partner == null ? null : partner.createInterstitial(adunit, listener, adunitGroup);
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        PartnerInstance partner = partnerOf(adunit);
        return partner == null ? null : partner.createRewardedVideo(adunit, listener, adunitGroup);
    }

    @Override
    public AdInstance createAppOpen(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        PartnerInstance partner = partnerOf(adunit);
        return partner == null ? null : partner.createAppOpen(adunit, listener, adunitGroup);
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        // Same routing as the other ad types, except that banners are created without an ad unit
        // group.
        PartnerInstance partner = partnerOf(adunit);
        return partner == null ? null : partner.createBanner(adunit, listener);
    }
}
