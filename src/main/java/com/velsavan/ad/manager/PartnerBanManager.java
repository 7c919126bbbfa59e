package com.velsavan.ad.manager;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The partners banned by the latest ad config, kept in the ad preferences, so that a ban holds
 * from the next start on, before any config arrives.
 */
public class PartnerBanManager {
    private static final String KEY_BANNED_PARTNERS = "com.zenad.banned.partners";
    private static final String KEY_ENABLED = "com.zenad.partner.ban.enabled";
    private static final PartnerBanManager instance = new PartnerBanManager();

    private SharedPreferences preferences;
    private final Set<String> bannedPartners = new HashSet<>();

    public static PartnerBanManager getInstance() {
        return instance;
    }

    public synchronized void init(SharedPreferences preferences) {
        this.preferences = preferences;
        bannedPartners.clear();
        bannedPartners.addAll(preferences.getStringSet(KEY_BANNED_PARTNERS, new HashSet<>()));
    }

    /**
     * Whether bans apply outside production; on unless the ad preferences turn it off.
     */
    public synchronized boolean isEnabled() {
        return preferences == null || preferences.getBoolean(KEY_ENABLED, true);
    }

    public synchronized boolean isPartnerBanned(String partnerName) {
        return bannedPartners.contains(partnerName);
    }

    public synchronized void setPartnerBanned(String partnerName, boolean banned) {
        if (banned) {
            bannedPartners.add(partnerName);
        } else {
            bannedPartners.remove(partnerName);
        }
        if (preferences != null) {
            preferences.edit().putStringSet(KEY_BANNED_PARTNERS, new HashSet<>(bannedPartners)).apply();
        }
    }
}
