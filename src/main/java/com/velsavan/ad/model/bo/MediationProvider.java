/*
 * Lets a mediating partner toggle new-user protection for each ad format and describe the networks
 * it mediates.
 */
package com.velsavan.ad.model.bo;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A partner that mediates other networks.
 */
public interface MediationProvider {
    void setNewUserProtectEnabled(String formatType, boolean enabled);

    List<JsonObject> getMediatedNetworksInfo();

    String getMediationName();
}
