package com.dorretec.android.example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.dorretec.android.listner.ManVideoPlayerListener;
import com.dorretec.android.share.ShareUtil;
import com.dorretec.android.view.EndingAdView;
import com.dorretec.android.view.ManVideoPlayer;
import com.dorretec.android.view_new.ManVideoPlayer_new;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The example host app, not a test: under Robolectric it shows an ending ad and a video ad from the
 * ad server stand-in serving src/example/ads, and prints what the listeners get.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	@Test
	public void run() throws Exception {
		AdServer server = AdServer.start(new File("src/example/ads"), 8099);
		ShareUtil.Domain = "http://localhost:8099";

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout screen = new LinearLayout(activity);
		activity.setContentView(screen);

		EndingAdView ending = new EndingAdView(activity);
		screen.addView(ending);
		ending.setManAdListner((v, code) -> System.out.println("ending ad listener: " + code));
		ending.media_type = EndingAdView.TYPE_IMAGE;
		ending.initalize("example");
		ending.startEndingAdView("ending");

		// the device's player: Robolectric's MediaPlayer shadow plays a 6 s video at that address
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8099/video/ad.mp4"),
				new ShadowMediaPlayer.MediaInfo(6000, 0));
		ManVideoPlayer video = new ManVideoPlayer(activity);
		screen.addView(video);
		video.setManVideoPlayerListner(new ManVideoPlayerListener() {
			public void onManPlayerReceive(ManVideoPlayer player, int code) {
				System.out.println("video ad listener: " + code);
			}

			public void onManPlayerDurationReceive(ManVideoPlayer player, int duration) {
				System.out.println("video ad duration: " + duration + " ms");
			}
		});
		video.setManVideoPlayerErrorListner((mp, what, extra) -> System.out.println("video error: " + what));
		video.setManVideoPlayerStartListner((v, code) -> System.out.println("video start listener: " + code));
		video.initalize("example", "video");
		video.showAd();

		while (video.getChildCount() == 0) {
			run(10);
		}

		// what a device does once the player is on screen: its surface, the video size, the buffering
		ManVideoPlayer_new player = (ManVideoPlayer_new) video.getChildAt(0);
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.getChildAt(0)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		run(10);
		MediaPlayer mp = player.mMediaPlayer;
		player.onVideoSizeChanged(mp, 640, 360);
		player.onBufferingUpdate(mp, 100);

		run(7000);
		Thread.sleep(500);
		server.stop();
	}

	/** Runs the main looper for that long, giving the ads' threads time too. */
	private static void run(int millis) throws InterruptedException {
		for (int t = 0; t < millis; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
	}
}
