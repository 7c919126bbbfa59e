/*
 * A single completion hook, onComplete, which passes no result or error.
 */
package com.velsavan.core.rate;

public interface ReviewCallback {
    void onComplete();
}
