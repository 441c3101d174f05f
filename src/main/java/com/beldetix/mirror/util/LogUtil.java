/*
 * Forwards debug messages to Log.d only while MainActivity.isDebugMode is set, otherwise discards
 * them.
 */
package com.beldetix.mirror.util;

import android.util.Log;

import com.beldetix.mirror.MainActivity;

public class LogUtil {
	/**
	 * デバッグモード時のみデバッグログを出力
	 */
	public final static void d (String tag, String text) {
		if (MainActivity.isDebugMode) {
			Log.d(tag, text);
		}
	}
	
}
