/*
 * Callbacks of the user consent flow: its acceptance, and the prompt's result.
 */
package com.velsavan.core;

public interface ZenUserConsentListener {
    void onUserConsentAccepted();

    void onUserConsentPromptedResult(boolean promptResult);
}
