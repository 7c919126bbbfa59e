/*
 * Registers the partner key "googleAdManager" without any SDK work. initialize reports success at
 * once, and the create methods return null, so this adapter produces no ad instances. Its real job
 * is validateModule, which reads the app's manifest meta-data through getContext. It adds an issue
 * to the ZenModuleValidationResult when the Ad Manager flag is not set to true.
 */
package com.velsavan.ad.adapter.googleadmanager.partner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenModuleValidationResult;

public class PartnerInstanceGoogleAdManager extends PartnerInstance {

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        // A literal is returned; no SDK is queried for a version.
        return "";
    }

    @Override
    public String getPartnerName() {
        return "googleAdManager";
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
        // Success is reported synchronously, even when partner is null; a null listener is
        // skipped.
        if (listener != null) {
            listener.onInitialized(true);
        }
        return true;
    }

    @Override
    public void validateModule(ZenModuleValidationResult result) {
        try {
            // The GET_META_DATA flag is required, because without it ai.metaData is not filled in
            // and the check would always fail.
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // Bundle.getBoolean returns false for an absent key, so a missing entry, or no
            // meta-data at all, is treated the same as "false" and produces the issue below.
            boolean isGoogleAdManagerEnabled = metaData != null && metaData.getBoolean("com.google.android.gms.ads.AD_MANAGER_APP");
            if (!isGoogleAdManagerEnabled) {
                result.addIssue("Please add this to manifest.xml", "<meta-data android:name=\"com.google.android.gms.ads.AD_MANAGER_APP\" android:value=\"true\"/>");
            }
        } catch (Exception exp) {
            LogTool.e("check googleadmangaer config failed: " + exp.getMessage());
        }
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Both create methods return null for every input, whatever the adunit's partner is.
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        return null;
    }
}
