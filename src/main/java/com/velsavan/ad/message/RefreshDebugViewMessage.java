package com.velsavan.ad.message;

/**
 * Asks the open ad debug screens to redraw.
 */
public class RefreshDebugViewMessage {
}
