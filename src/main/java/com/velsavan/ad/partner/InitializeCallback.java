package com.velsavan.ad.partner;

import com.velsavan.ad.AdManager;

/**
 * A partner's init result, taken to the ad worker thread, where InitResultRunnable records it.
 */
public class InitializeCallback implements PartnerInstance.OnInitializeListener {
    public final PartnerInstance partnerInstance;
    public final PartnerInstance.OnInitializeListener listener;

    public InitializeCallback(PartnerInstance partnerInstance, PartnerInstance.OnInitializeListener listener) {
        this.partnerInstance = partnerInstance;
        this.listener = listener;
    }

    @Override
    public void onInitialized(boolean success) {
        AdManager.getInstance().getAdWorkerHandler().post(new InitResultRunnable(this, success));
    }
}
