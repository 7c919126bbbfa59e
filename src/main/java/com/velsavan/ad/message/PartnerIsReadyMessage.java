package com.velsavan.ad.message;

import com.velsavan.ad.partner.PartnerInstance;

/**
 * Posted when a partner's SDK has started.
 */
public class PartnerIsReadyMessage {
    public final PartnerInstance partnerInstance;

    public PartnerIsReadyMessage(PartnerInstance partnerInstance) {
        this.partnerInstance = partnerInstance;
    }
}
