package com.velsavan.ad.manager.banner;

/**
 * How tall banners are: 42 dp, the standard 50 dp, or the mediation partner's adaptive height.
 */
public enum BannerHeightMode {
    Banner42Mode(0, "42dp banner"),
    BannerStandardMode(1, "standard 50dp banner"),
    BannerAdaptiveMode(2, "adaptive banner");

    private final int value;
    private final String description;

    BannerHeightMode(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * The mode of the config's bannerHeightMode; Banner42Mode for an unknown value.
     */
    public static BannerHeightMode valueFrom(int value) {
        for (BannerHeightMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return Banner42Mode;
    }

    public String getDescription() {
        return description;
    }
}
