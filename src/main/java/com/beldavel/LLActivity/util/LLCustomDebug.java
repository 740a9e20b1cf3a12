/*
 * Process-wide static switch for Android debug logging: it starts on, and after setEnable(false)
 * logDebug writes nothing.
 */
package com.beldavel.LLActivity.util;

import android.util.Log;

public class LLCustomDebug
{
	private static boolean isEnable = true;

	public static void setEnable(boolean enable) {
		isEnable = enable;
	}

	public static void logDebug(String tag, String message) {
		if (isEnable)
			Log.d(tag, message);
	}
}
