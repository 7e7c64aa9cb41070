package com.dorretec.android.share;

import android.content.Context;

public class ShareUtilData {

	/**
	 * The advertising ID pair at the start of a query, newer naming
	 */
	public static String getGoogleAdvertiseIDParameter2(Context context) {
		return "d_adid=" + ShareUtil.getAdvertisingId(context);
	}
}
