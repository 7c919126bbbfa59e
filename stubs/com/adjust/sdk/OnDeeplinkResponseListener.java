// Stand-in for the Adjust attribution SDK (com.adjust.sdk, v4 API), which can't be had here.
// Told of a deferred deep link; returning true asks the SDK to open it.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
