/*
 * Logs info messages only when SHOW_LOG, false by default, is set.
 */
package com.brilano.tortanix;

import android.util.Log;

public class ZenLog {
	private static boolean SHOW_LOG;

	public static void print(String tag, String msg) {
		if (SHOW_LOG) {
			Log.i(tag, msg);
		}
	}
}
