/*
 * Records the result of a partner SDK's initialization and reports it to the caller's listener. If
 * the partner already succeeded, run only forwards the new result. Otherwise it stores the elapsed
 * time and the outcome on the shared PartnerInstance, posts PartnerIsReadyMessage on EventBus when
 * the result is true, logs, and hands the listener to notifyInitListener.
 */
package com.velsavan.ad.partner;

import com.velsavan.ad.message.PartnerIsReadyMessage;
import com.velsavan.core.LogTool;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class InitResultRunnable implements Runnable {
    public final boolean result;
    public final InitializeCallback callback;

    public InitResultRunnable(InitializeCallback cb, boolean result) {
        this.callback = cb;
        this.result = result;
    }

    @Override
    public void run() {
        // A repeated report after a success leaves the duration and success flag as they were, so
        // a later false cannot undo an earlier true.
        if (this.callback.partnerInstance.initSucceeded) {
            this.callback.partnerInstance.notifyInitListener(this.callback.listener, this.result);
            return;
        }
        long currentTime = new Date().getTime();
        long startTime = this.callback.partnerInstance.initStartTime.getTime();
        // Whole seconds: the long division runs before the widening to float, so 1,900 ms gives 1.0.
        this.callback.partnerInstance.initDuration = (currentTime - startTime) / 1000;
        this.callback.partnerInstance.initSucceeded = this.result;
        if (this.result) {
            EventBus.getDefault().post(new PartnerIsReadyMessage(this.callback.partnerInstance));
        }
        LogTool.i("tortanix", "Partner: " + this.callback.partnerInstance.adPartner.name + " initialized with result: " + this.callback.partnerInstance.initSucceeded + ", initialization used time: " + this.callback.partnerInstance.initDuration);
        this.callback.partnerInstance.notifyInitListener(this.callback.listener, this.result);
    }
}
