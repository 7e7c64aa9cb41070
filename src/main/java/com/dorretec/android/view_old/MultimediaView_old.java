package com.dorretec.android.view_old;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the mediaURL extra full screen (click type 1 of an older ending ad)
 */
public class MultimediaView_old extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView mVideoView = new VideoView(this);
		mVideoView.setMediaController(new MediaController(this));
		setContentView(mVideoView);

		mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra("mediaURL")));
		mVideoView.start();
	}
}
