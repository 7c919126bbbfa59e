// Stand-in for the Vungle SDK, which can't be had here: the outcome of init. The stand-in caches no
// ad on its own, so it never reports an auto-cached placement.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException exception);

    void onAutoCacheAdAvailable(String placementId);
}
