/*
 * Base for adapters that wrap one ad partner's SDK. Subclasses supply the name, the version and
 * the actual initialize call, and may override the null or no-op defaults for ad creation, debug
 * view, consent, logging and adaptive banners. init stores the partner config, applies consent,
 * marks the instance initialized, stamps initStartTime and passes an InitializeCallback to
 * initialize. A false return from initialize is turned into a failed result posted on the ad
 * worker thread. Ban state is kept both here and on the AdPartner config, and getIsBanned combines
 * it with PartnerBanManager.
 */
package com.velsavan.ad.partner;

import android.app.Application;
import android.content.Context;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.PartnerBanManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.MediationProvider;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;

import java.util.Date;

/**
 * 广告平台SDK接口协议（具体广告SDK集成部分，请继承此类）
 */

public abstract class PartnerInstance implements InstanceCreator {
    public AdPartner adPartner;
    public Date initStartTime;
    /**
     * Whole seconds, written by the completion path or by the failure runnable in init.
     */
    public float initDuration;
    /**
     * Set before the SDK call and never cleared here, so the instance accepts only one init that
     * gets past the ban check.
     */
    public boolean initialized;
    public boolean initSucceeded;
    public boolean banned;

    public AdPartner getAdPartner() {
        return adPartner;
    }

    public void setAdPartner(AdPartner adPartner) {
        this.adPartner = adPartner;
    }

    public Context getContext() {
        return AdManager.getInstance().getContext();
    }

    public abstract String getPartnerName();
    public abstract String getSDKVersion();
    public abstract boolean initialize(Context context, AdPartner adpartner, OnInitializeListener onInitializeListener);

    @Override
    public AdInstance createBanner(Adunit unit, AdInstanceListener listener) {
        return null;
    }

    @Override
    public AdInstance createAppOpen(Adunit unit, AdInstanceListener listener, AdunitGroup unitGroup) {
        return null;
    }

    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallback() {
        return null;
    }

    public MediationProvider getMediationProvider() {
        return null;
    }

    public boolean hasDebugView() {
        return false;
    }

    public void showDebugView() {

    }

    /**
     * True only once init has run and a completion path has recorded success; initialized alone
     * turns true before the SDK answers.
     */
    public boolean getIsReadyToUse() {
        return initialized && initSucceeded;
    }

    public void setVerboseLoggingEnabled(boolean enabled){
        com.velsavan.core.LogTool.w("tortanix", "PartnerInstance setVerboseLoggingEnabled unimplemented: " + enabled);
    }

    public void setUserConsentAccepted(String consentType) {
    }

    public void validateModule(ZenModuleValidationResult validator) {

    }

    /**
     * Mirrored onto the config when one exists; before init only the field changes, and init then
     * replaces it with the config's own flag.
     */
    public void setBanned(boolean banned) {
        this.banned = banned;
        if (adPartner != null) {
            adPartner.banned = banned;
        }
        com.velsavan.core.LogTool.i("tortanix", "update partner " + (adPartner != null ? adPartner.name : getPartnerName()) + " banned status: " + banned);
    }

    /**
     * 用于查询指定平台是否需要禁用
     * 此方法需要在平台初始化之后才会有返回值
     */
    public boolean getIsBanned() {
        // Before init has the partner's config no ban is reported. Outside production, a disabled
        // PartnerBanManager turns bans off entirely.
        if (adPartner == null) {
            return false;
        }
        if (!AdManager.isProduction() && !PartnerBanManager.getInstance().isEnabled()) {
            return false;
        }
        return banned || (adPartner != null && PartnerBanManager.getInstance().isPartnerBanned(adPartner.name));
    }

    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    public boolean isSupportAdaptiveBanner() {
        return false;
    }

    public float getAdaptiveBannerHeight() {
        return 0;
    }

//------------------------------------------------------------------------------
// for init

    public interface OnInitializeListener {
        void onInitialized(boolean success);
    }

    /**
     * init @param adPartner
     */
    public void init(Context context, AdPartner adPartner, OnInitializeListener listener) {
        // A second call fails at once with false and leaves the earlier state untouched; the name
        // logged comes from the first call's config.
        if (initialized) {
            LogTool.e("tortanix", "partner init skipped: " + getAdPartner().name + " is already initialized.");
            notifyInitListener(listener, false);
            return;
        }

        this.adPartner = adPartner;
        // Copied here so that the getIsBanned call just below sees the config's ban flag.
        banned = adPartner.banned;

        // A partner used as a mediation provider is initialized even when banned.
        if (adPartner.useAsMediationProvider || !getIsBanned()) {
            if (ZenApp.INSTANCE.getUserConsent().getHasGotUserConsent()) {
                setUserConsentAccepted(ZenApp.INSTANCE.getUserConsent().getConsentType());
            }
            // Because this stays true after a failure, a partner that failed cannot be initialized
            // again on the same instance.
            initialized = true;
            initStartTime = new Date();
            // A false return is taken as a failure; the failure is recorded and reported from a
            // runnable on the ad worker handler, not inline.
            if (!initialize(context, adPartner, new InitializeCallback(this, listener))) {
                AdManager.getInstance().getAdWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        long currentTime = new Date().getTime();
                        long startTime = initStartTime.getTime();
                        initDuration = (currentTime - startTime) / 1000;
                        initSucceeded = false;
                        com.velsavan.core.LogTool.i("tortanix", "Partner: " + adPartner.name + " initialized failed.");
                        notifyInitListener(listener, false);
                    }
                });
            }
        } else {
            // initialized stays false on this path, so a later init can still proceed once the ban
            // is lifted.
            LogTool.e("tortanix", "partner init skipped: " + getAdPartner().name + " is banned.");
            notifyInitListener(listener, false);
        }
    }

    // Delivers the result on the ad worker thread
    public final void notifyInitListener(OnInitializeListener listener, boolean result) {
        AdManager.getInstance().getAdWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null listener is skipped, and an exception thrown by the listener is logged
                // rather than left to escape the posted runnable.
                try {
                    if (listener != null){
                        listener.onInitialized(result);
                    }
                } catch (Exception e) {
                    LogTool.e("tortanix", e.getLocalizedMessage());
                }
            }
        });
    }
}
