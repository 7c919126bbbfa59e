package com.velsavan.tracking.serializable;

import java.util.List;

/**
 * Sends packages; true when the receiver accepted them all.
 */
public interface TKPackageSender {
    boolean sendPackage(TKPackage zenPackage);

    boolean sendPackages(List<TKPackage> zenPackages);
}
