/*
 * Creates and drives the ad instances of one ad unit group, and receives every instance's
 * callbacks. cache() first makes any missing instances through AdInstanceCreator, then asks each
 * instance that the placement has not cached and that is not showing to check and cache itself.
 * Any refusal is written to the placement's cache record. A successful load is offered to the
 * placement, which decides whether to cache it. An open failure or a close unregisters the
 * instance from the default EventBus.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.AdInstanceCreator;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad instances of one ad unit group of a placement, one for each ad unit whose partner can
 * make one. It owns them: a loaded instance is offered to the placement's cache, and a shown one
 * leaves it.
 */
public class AdInstanceGroup implements AdInstanceListener {
    /**
     * Tag for the LogTool debug lines of opens, clicks and rewards.
     */
    private static final String TAG = "tortanix";

    public final AdunitGroup adunitGroup;
    protected final Placement placement;
    /**
     * Matched to ad units by object identity in findInstance, so each Adunit object gets at most
     * one instance.
     */
    protected final List<AdInstance> instances = new ArrayList<>();

    protected AdInstanceGroup(Placement placement, AdunitGroup adunitGroup) {
        this.placement = placement;
        this.adunitGroup = adunitGroup;
    }

    /**
     * Returns null instead of throwing when either argument is missing, so callers must check the
     * result.
     */
    public static AdInstanceGroup create(Placement placement, AdunitGroup adunitGroup) {
        if (placement == null || adunitGroup == null) {
            return null;
        }
        return new AdInstanceGroup(placement, adunitGroup);
    }

    /**
     * Instances are made on the first cache, when the partners have been set up; an ad unit whose
     * partner is not there yet is tried again on the next cache.
     */
    protected void createMissingInstances() {
        // A null list means there is nothing to make; isEmpty treats null and empty alike.
        if (adunitGroup.adunits == null) {
            return;
        }
        for (Adunit adunit : adunitGroup.adunits) {
            // Units that already have an instance are skipped, so repeated cache() calls never
            // create a second one.
            if (findInstance(adunit) != null) {
                continue;
            }
            // Null when no creator is set, when the placement's type is one AdInstanceCreator does
            // not know, or when the partner cannot serve the unit.
            AdInstance instance = AdInstanceCreator.create(placement.getAdType(), adunit, this, adunitGroup);
            if (instance == null) {
                // For group "main" and unit "u1" the record id is "AdInstanceGroup_main_u1".
                addAdCacheRecord("AdInstanceGroup_" + getName() + "_" + adunit.id, "no partner " + adunit.partner + " to create the instance.");
                continue;
            }
            instance.initWithAdInstanceGroup(this);
            instances.add(instance);
        }
    }

    /**
     * Compares with ==, not equals, so an equal but separate Adunit object does not match.
     */
    private AdInstance findInstance(Adunit adunit) {
        for (AdInstance instance : instances) {
            if (instance.adunit == adunit) {
                return instance;
            }
        }
        return null;
    }

    public void cache() {
        createMissingInstances();
        for (AdInstance instance : instances) {
            // An instance already in the placement's cache or on screen is left alone, so it is
            // not loaded again.
            if (placement.hasCachedAdInstance(instance) || instance.isShowing()) {
                continue;
            }
            // Null means the request went ahead; a non-null error, such as code 0 for already
            // loading, is recorded under "AdInstance_" plus the unit id.
            AdError error = instance.checkAndCache();
            if (error != null) {
                addAdCacheRecord("AdInstance_" + instance.adunit.id, error.getErrorMessage());
            }
        }
    }

    public Placement getPlacement() {
        return placement;
    }

    public List<AdInstance> getInstances() {
        return instances;
    }

    /**
     * Reflects the configured ad units, not the instances list, which can be shorter when partners
     * are missing.
     */
    public boolean isEmpty() {
        return adunitGroup.adunits == null || adunitGroup.adunits.isEmpty();
    }

    public String getName() {
        return adunitGroup.name;
    }

    public void addAdCacheRecord(String id, String message) {
        placement.addAdCacheRecord(id, message);
    }

    public void removeAdCacheRecord(String id) {
        placement.removeAdCacheRecord(id);
    }

    @Override
    public void onAdLoadSucceed(AdInstance instance) {
        // A repeated success callback for an instance that is already cached does not add it
        // twice.
        if (placement.hasCachedAdInstance(instance)) {
            return;
        }
        // If the placement refuses the instance, it stays loaded but out of the cache, and nothing
        // is recorded.
        if (placement.checkAdInstanceCacheable(instance)) {
            placement.addAdInstance(instance);
        }
    }

    @Override
    public void onAdLoadFailed(AdInstance instance, AdError error) {
        // Uses the same record id as cache(), so load failures and check failures for a unit share
        // one key.
        addAdCacheRecord("AdInstance_" + instance.adunit.id, error.getErrorMessage());
    }

    @Override
    public void onAdOpened(AdInstance instance) {
        LogTool.d(TAG, "AdInstanceGroup %s, opened: %s", getName(), instance.adunit.id);
    }

    @Override
    public void onAdOpenFailed(AdInstance instance, String reason) {
        // An opened ad that fails to show stops receiving EventBus events here, just as a closed
        // one does below.
        EventBus.getDefault().unregister(instance);
    }

    @Override
    public void onAdClicked(AdInstance instance) {
        LogTool.d(TAG, "AdInstanceGroup %s, clicked: %s", getName(), instance.adunit.id);
    }

    @Override
    public void onAdRewarded(AdInstance instance) {
        LogTool.d(TAG, "AdInstanceGroup %s, rewarded: %s", getName(), instance.adunit.id);
    }

    @Override
    public void onAdClosed(AdInstance instance) {
        EventBus.getDefault().unregister(instance);
    }
}
