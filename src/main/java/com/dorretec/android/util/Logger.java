package com.dorretec.android.util;

import android.util.Log;

public class Logger {

	/**
	 * @param priority
	 *            android.util.Log priority, such as Log.INFO (4)
	 */
	public static void print(int priority, String tag, String msg) {
		Log.println(priority, tag, String.valueOf(msg));
	}
}
