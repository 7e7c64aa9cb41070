/*
 * Reports whether the device has an active, connected network, using the system connectivity
 * service of the context given at construction.
 */
package com.dorretec.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWork {

	private Context mContext;

	public NetWork(Context context) {
		mContext = context;
	}

	/**
	 * Check the active network
	 */
	public boolean IsNetWorkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
