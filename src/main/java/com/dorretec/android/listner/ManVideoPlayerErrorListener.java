package com.dorretec.android.listner;

import android.media.MediaPlayer;

/**
 * Listener that the host app sets on a ManVideoPlayer for the media player's own errors.
 */
public interface ManVideoPlayerErrorListener {

	void onError(MediaPlayer mp, int what, int extra);
}
