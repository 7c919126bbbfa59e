package com.brilano.paymentsmall.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * A channel's store of receipts, kept in the app's preferences under the given name.
 */
public class ReceiptRecords {
    protected SharedPreferences m_prefs;

    public ReceiptRecords(Activity activity, String name) {
        m_prefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
