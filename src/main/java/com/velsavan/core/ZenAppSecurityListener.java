/*
 * Receives the result of a check on whether the user is in mainland China.
 */
package com.velsavan.core;

public interface ZenAppSecurityListener {
    void onCheckInChinaMainland(Boolean isInChinaMainland);
}
