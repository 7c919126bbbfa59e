package com.velsavan.core;

/**
 * Told when the HTML dialog that ZenApp.showHTMLDialog opened is closed.
 */
public interface ZenHTMLListener {
    void onHTMLDialogClosed();
}
