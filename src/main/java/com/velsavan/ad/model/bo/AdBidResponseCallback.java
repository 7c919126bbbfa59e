/*
 * Callback that receives the response to an ad bid request.
 */
package com.velsavan.ad.model.bo;

public interface AdBidResponseCallback {
    void onResponse(AdBidResponse response);
}
