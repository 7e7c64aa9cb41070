package com.dorretec.android.listner;

import android.view.View;

/**
 * Listener that the host app sets on a ManVideoPlayer: 0 from the ManVideoPlayer when the request
 * starts, 1 from the playing view when the video starts.
 */
public interface ManVideoPlayerListenerStart {

	void onReceiveRunningStart(View v, int code);
}
