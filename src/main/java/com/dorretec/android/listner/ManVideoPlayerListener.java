package com.dorretec.android.listner;

import com.dorretec.android.view.ManVideoPlayer;

/**
 * Listener that the host app sets on a ManVideoPlayer.
 */
public interface ManVideoPlayerListener {

	/**
	 * @param player
	 *            the player
	 * @param code
	 *            one of the ManVideoPlayer.MAN_* codes, or a VAST error code
	 */
	void onManPlayerReceive(ManVideoPlayer player, int code);

	/**
	 * @param player
	 *            the player
	 * @param duration
	 *            length of the playing ad in milliseconds
	 */
	void onManPlayerDurationReceive(ManVideoPlayer player, int duration);
}
