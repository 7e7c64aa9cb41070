package com.dorretec.android.listner;

import android.view.View;

/**
 * Listener that the host app sets on an EndingAdView.
 */
public interface ManAdListner {

	/**
	 * @param v
	 *            the ad view
	 * @param code
	 *            0 shown, 3 clicked, -200 network or server error, -300 to -700 error_code 1 to 5
	 */
	void onFailedToReceive(View v, int code);
}
