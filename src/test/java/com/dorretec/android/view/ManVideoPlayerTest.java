/*
 * Drives ManVideoPlayer end to end under Robolectric. Each test has the local ad server answer a
 * window's request, then builds a player whose listeners record every result code, start code and
 * duration into the shared lists. It then calls showAd and advances the main looper to check which
 * report URLs the server logged. The helper order matters: answer comes before player and showAd,
 * and playing must give the child view its surface, video size and buffering before play moves the
 * clock. Tests cover the VAST player, the renamed VAST player, the older JSON answer and the
 * request parameters.
 */
package com.dorretec.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dorretec.android.AdTestBase;
import com.dorretec.android.bean.AdverPlayInfoBean;
import com.dorretec.android.listner.ManVideoPlayerListener;
import com.dorretec.android.share.ShareUtil;
import com.dorretec.android.view_new.ManVideoPlayer_new;
import com.dorretec.android.view_new.ManVideoPlayer_new_chg;
import com.dorretec.android.view_old.ManVideoPlayer_old;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ManVideoPlayerTest extends AdTestBase {

	/**
	 * Header line sent with an answer; answers carrying it are played by ManVideoPlayer_new, while
	 * the older answer, sent without it, is played by ManVideoPlayer_old.
	 */
	private static final String V2 = "MEZZO_ENGINE_VERSION: 2";

	/**
	 * Result codes from the main listener and the error listener's what values, in arrival order;
	 * copy-on-write lists let the test thread read while listener calls add.
	 */
	private final List<Integer> codes = new CopyOnWriteArrayList<>();
	/**
	 * Start-listener codes; a VAST ad that starts normally gives 0 then 1.
	 */
	private final List<Integer> starts = new CopyOnWriteArrayList<>();
	/**
	 * One entry per clip start, such as 12000 for the 12 s media info registered by vast.
	 */
	private final List<Integer> durations = new CopyOnWriteArrayList<>();

	/**
	 * Sets the player as the activity's content so it is attached, registers all three listeners,
	 * then initalizes with app "vapp", so the request path becomes movie.mezzo/vapp plus the
	 * window, as the answer calls use.
	 */
	private ManVideoPlayer player(String window) {
		ManVideoPlayer player = new ManVideoPlayer(activity);
		activity.setContentView(player);
		player.setManVideoPlayerListner(new ManVideoPlayerListener() {
			public void onManPlayerReceive(ManVideoPlayer p, int code) {
				codes.add(code);
			}

			public void onManPlayerDurationReceive(ManVideoPlayer p, int duration) {
				durations.add(duration);
			}
		});
		player.setManVideoPlayerErrorListner((mp, what, extra) -> codes.add(what));
		player.setManVideoPlayerStartListner((v, code) -> starts.add(code));
		player.initalize("vapp", window);
		return player;
	}

	/** A 12 s VAST ad: quartiles at 3, 6 and 9 s, progress at 10 s, skip after 5 s, click button from 2 s. */
	private String vast(String video, String more) {
		String u = server.url();
		// Without media info for this exact URL the shadow media player cannot prepare the clip or
		// report its 12000 ms length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u + video), new ShadowMediaPlayer.MediaInfo(12000, 0));
		// The extra text is spliced into the ad object before its closing brace, and every
		// tracking URL points at the local server so its requests can be checked.
		return "{\"ads\":[{\"errcode\":0,\"error_api\":\"" + u + "/err?code=[ERRORCODE]\",\"impression_api\":\"" + u
				+ "/imp\",\"duration\":\"00:00:12\",\"skipoffset\":\"00:00:05\",\"start_api\":\"" + u + "/start\","
				+ "\"firstQuartile_api\":\"" + u + "/q1\",\"midpoint_api\":\"" + u + "/q2\",\"thirdQuartile_api\":\""
				+ u + "/q3\",\"complete_api\":\"" + u + "/complete\",\"skip_api\":\"" + u + "/skip\",\"progress_api\":[\""
				+ u + "/progress\"],\"chargeoffset\":[\"00:00:10\"],\"mediafiles\":{\"mediafile\":{\"mediafile_src\":\""
				+ u + video + "\"}},\"videoclicks\":{\"clickthrough\":\"http://landing.test/video\",\"clicktracking\":\""
				+ u + "/clicktrack\",\"offset\":\"00:00:02\"}" + more + "}]}";
	}

	/** Gives the player the surface, the video size and the buffering, as a device does, once it is added. */
	private ViewGroup playing(ViewGroup parent) {
		// showAd adds the playing view only after the answer arrives, so the test waits for it.
		waitFor(() -> parent.getChildCount() > 0);
		ViewGroup view = (ViewGroup) parent.getChildAt(0);
		SurfaceView surface = (SurfaceView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
		// The fake surface holder never creates a surface by itself, so each registered callback
		// is told it was created.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the media player from whichever of the two VAST views was added.
		MediaPlayer mp = view instanceof ManVideoPlayer_new ? ((ManVideoPlayer_new) view).mMediaPlayer
				: ((ManVideoPlayer_new_chg) view).mMediaPlayer;
		((MediaPlayer.OnVideoSizeChangedListener) view).onVideoSizeChanged(mp, 640, 360);
		((MediaPlayer.OnBufferingUpdateListener) view).onBufferingUpdate(mp, 100);
		return view;
	}

	/**
	 * Moves the main looper clock in 50 ms steps, so play(3500) makes 70 idle calls; a length that
	 * is not a multiple of 50 is rounded up to the next step.
	 */
	private static void play(int millis) {
		for (int t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private int firstCode(String window, String body, String... headers) throws Exception {
		answer("movie.mezzo/vapp" + window, body, headers);
		// Cleared after the answer is registered and before showAd, so the first recorded code
		// belongs to this request.
		codes.clear();
		player(window).showAd();
		waitFor(() -> !codes.isEmpty());
		return codes.get(0);
	}

	@Test
	public void vastAdPlaysWithItsReports() throws Exception {
		answer("movie.mezzo/vappw1", vast("/ad1.mp4", ""), V2);
		ManVideoPlayer player = player("w1");
		player.showAd();
		ManVideoPlayer_new view = (ManVideoPlayer_new) playing(player);
		// Start codes 0 and then 1, and success as the first result code, come before any time has
		// passed.
		assertEquals(Arrays.asList(0, 1), starts);
		assertEquals(Integer.valueOf(ManVideoPlayer.MAN_PLAYER_SUCCESS), codes.get(0));
		assertNotNull(request("/imp"));

		// 3.5 s passes the first quartile at 3 s but not the midpoint at 6 s.
		play(3500);
		assertNotNull(request("/q1"));
		assertNull(logged("/q2"));
		assertEquals(Arrays.asList(0, ManVideoPlayer.MAN_PLAYER_AD_START), codes);
		assertEquals(Arrays.asList(12000), durations);
		assertNotNull(request("/start"));
		// View id 2 is the click button, shown from the 2 s offset; a click opens the
		// clickthrough, reports clicktracking and leaves the reason code at MAN_PLAYER_ADCLICK.
		view.findViewById(2).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://landing.test/video", intent.getDataString());
		assertNotNull(request("/clicktrack"));
		assertEquals(ManVideoPlayer.MAN_PLAYER_ADCLICK, player.m_nResonCode);

		// At 9.5 s the midpoint and third quartile are past, but the 12 s end is not, so complete
		// must still be absent.
		play(6000);
		assertNotNull(request("/q2"));
		assertNotNull(request("/q3"));
		assertNotNull(request("/progress"));
		assertNull(logged("/complete"));
		// 12.5 s is past the clip's end: complete is reported, the last code is
		// MAN_PLAYER_COMPLETE and the view is removed.
		play(3000);
		assertNotNull(request("/complete"));
		assertEquals(Integer.valueOf(ManVideoPlayer.MAN_PLAYER_COMPLETE), codes.get(codes.size() - 1));
		assertEquals(0, player.getChildCount());
	}

	@Test
	public void skipLabelSkipsAfterTheOffset() throws Exception {
		// an ad with no clickthrough plays all the same
		answer("movie.mezzo/vappw2", vast("/ad2.mp4", "").replace("\"clickthrough\":\"http://landing.test/video\",", ""), V2);
		ManVideoPlayer player = player("w2");
		player.showAd();
		// View id 1 is the label that counts down and later skips.
		TextView count = (TextView) playing(player).findViewById(1);
		assertNotNull(request("/imp"));

		// At 2.5 s, before the 5 s skip offset, the label still shows a count, so clicking it must
		// not skip.
		play(2500);
		assertTrue(count.getText().toString().startsWith("광고 3"));
		count.performClick();
		assertFalse(codes.contains(ManVideoPlayer.MAN_PLAYER_SKIP));

		// At 5.5 s the label has switched to its skip text, and a click skips, reports /skip and
		// removes the view.
		play(3000);
		assertEquals("광고 건너뛰기", count.getText().toString());
		count.performClick();
		assertTrue(codes.contains(ManVideoPlayer.MAN_PLAYER_SKIP));
		assertNotNull(request("/skip"));
		assertEquals(0, player.getChildCount());
	}

	@Test
	public void vastErrorsGiveTheirCodes() throws Exception {
		assertEquals(ManVideoPlayer.MAN_ID_NO_AD, firstCode("none", "{\"ads\":[]}", V2));
		// Pairs of answer errcode and expected code: 100, 101 and 401 pass through, while 402 maps
		// to MAN_ETC_ERROR and its error URL gets 900 in place of the code.
		int[][] errors = {{100, 100}, {101, 101}, {401, 401}, {402, ManVideoPlayer.MAN_ETC_ERROR}};
		for (int[] e : errors) {
			// Each errcode gets its own window and error path, so each logged request is told
			// apart.
			String body = "{\"ads\":[{\"errcode\":" + e[0] + ",\"error_api\":\"" + server.url() + "/err" + e[0]
					+ "?code=[ERRORCODE]\"}]}";
			assertEquals(e[1], firstCode("e" + e[0], body, V2));
			assertNotNull(request("/err" + e[0] + "?code=" + (e[0] == 402 ? 900 : e[0])));
		}
		// An HTTP 500 status, an empty body and truncated JSON all end in MAN_SERVER_ERROR.
		assertEquals(ManVideoPlayer.MAN_SERVER_ERROR, firstCode("h500", "", "Status: 500"));
		assertEquals(ManVideoPlayer.MAN_SERVER_ERROR, firstCode("empty", "", V2));
		assertEquals(ManVideoPlayer.MAN_SERVER_ERROR, firstCode("bad", "{\"ads\":[", V2));

		// With no active network the code is checked right after showAd without waiting, so
		// NETWORK_ERROR is reported before showAd returns.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		codes.clear();
		player("off").showAd();
		assertEquals(Arrays.asList(ManVideoPlayer.NETWORK_ERROR), codes);
	}

	@Test
	public void playMultyStartsTheClipAgainWithItsCallbacks() throws Exception {
		answer("movie.mezzo/vappw4", vast("/ad4.mp4", ""), V2);
		ManVideoPlayer player = player("w4");
		player.showAd();
		ManVideoPlayer_new view = (ManVideoPlayer_new) playing(player);
		play(1500);
		view.PlayMulty();
		shadowOf(Looper.getMainLooper()).idle();
		// The restarted clip needs the size callback again before playback resumes; it adds a
		// second AD_START and a second 12000 duration.
		view.onVideoSizeChanged(view.mMediaPlayer, 640, 360);
		play(1500);
		assertEquals(Arrays.asList(0, ManVideoPlayer.MAN_PLAYER_AD_START, ManVideoPlayer.MAN_PLAYER_AD_START), codes);
		assertEquals(Arrays.asList(12000, 12000), durations);
	}

	@Test
	public void lifecycleTearsDownAndReportsTheReason() throws Exception {
		answer("movie.mezzo/vappw3", vast("/ad3.mp4", ""), V2);
		ManVideoPlayer player = player("w3");
		player.setVideoMode(ManVideoPlayer.MODE_STRETCH);
		player.showAd();
		ManVideoPlayer_new view = (ManVideoPlayer_new) playing(player);
		play(1500);
		assertTrue(player.isPlaying());
		assertTrue(player.getVideoCurrentDuration() >= 1000);
		// A configuration change must not stop the clip.
		player.onConfigurationChanged(activity.getResources().getConfiguration());
		play(1000);
		assertTrue(player.isPlaying());

		// A ringing call seen on resume reports MAN_PLAYER_INCOMING_CALL, and within 200 ms the
		// view is gone and its media player released.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		codes.clear();
		player.onResume();
		assertEquals(Arrays.asList(ManVideoPlayer.MAN_PLAYER_INCOMING_CALL), codes);
		play(200);
		assertEquals(0, player.getChildCount());
		assertNull(view.mMediaPlayer);
		assertFalse(player.isPlaying());

		// Each of onPause, onBackPressed and onDestory in turn must remove the view and release
		// the media player.
		for (int i = 0; i < 3; i++) {
			answer("movie.mezzo/vappl" + i, vast("/ad3.mp4", ""), V2);
			ManVideoPlayer next = player("l" + i);
			next.showAd();
			ManVideoPlayer_new nextView = (ManVideoPlayer_new) playing(next);
			play(500);
			if (i == 0) {
				next.onPause();
			} else if (i == 1) {
				next.onBackPressed();
			} else {
				next.onDestory();
			}
			assertEquals(0, next.getChildCount());
			assertNull(nextView.mMediaPlayer);
		}

		// The call state is still ringing here, yet a player that never showed an ad reports
		// MAN_PLAYER_FINISH_OTHER_REASON.
		codes.clear();
		player("idle").onResume();
		assertEquals(Arrays.asList(ManVideoPlayer.MAN_PLAYER_FINISH_OTHER_REASON), codes);
	}

	@Test
	public void requestCarriesTheSettingsInBothFormats() throws Exception {
		for (int version = 0; version <= 1; version++) {
			// mversion 0 and 1 select the two request formats: 0 ends with bj and genre, while 1
			// sends prefixed names and repeats the short ones.
			ShareUtil.mversion = version;
			answer("movie.mezzo/vappq" + version, "{\"ads\":[]}", V2);
			ManVideoPlayer player = player("q" + version);
			player.setCateContent("genre", "music");
			player.setBJID("bj7");
			player.setVcode("vc7");
			player.setAD_Infomation("pub7", "med7", "sec7");
			player.setUserAge("30");
			player.setUserGender("M");
			player.setAccount("acc7");
			player.setEmail("acc7@mail.test");
			player.showAd();
			String request = request("/movie.mezzo/vappq" + version + "?");
			if (version == 0) {
				assertTrue(request.contains("&os=3&sdk_type=4&") && request.endsWith("&bj=bj7&genre=music"));
			} else {
				assertTrue(request.contains("&a_publisher=pub7&a_media=med7&a_section=sec7&m2_ml_email=acc7@mail.test"
						+ "&u_ml_id=acc7&d_os_index=3&u_age=30&u_gender=M&"));
				assertTrue(request.contains("&i_video_category=music&genre=music&"));
				assertTrue(request.contains("&m_vcode=vc7&e_version=&"));
				assertTrue(request.contains("&os=3&age=30&gender=M&genre=music&bj=bj7&"));
			}
		}
	}

	@Test
	public void renamedVastPlayerPlaysTheSameAnswer() throws Exception {
		ManVideoPlayer player = player("chg");
		// Parses the VAST answer directly, so no request is made; setAdvalue(0) selects the first
		// ad and returns its errcode 0.
		AdverPlayInfoBean bean = new JsonADPlayerParser().getJSONFromData(vast("/chg.mp4", ""));
		assertEquals(0, bean.setAdvalue(0));

		// initView adds the renamed player to the given parent, which is why playing can find it
		// there.
		new ManVideoPlayer_new_chg(activity, player, bean).initView();
		playing(player);
		play(12500);
		assertNotNull(request("/complete"));
		assertTrue(codes.contains(ManVideoPlayer.MAN_PLAYER_COMPLETE));
		assertEquals(0, player.getChildCount());
	}

	@Test
	public void setAdvalueTakesTheNthAd() throws Exception {
		// Two ads: the first has progress URLs and charge offsets, the second only an errcode and
		// an error URL.
		AdverPlayInfoBean bean = new JsonADPlayerParser().getJSONFromData("{\"ads\":[{\"errcode\":0,"
				+ "\"skipoffset\":\"00:00:05\",\"progress_api\":[\"a\",\"b\"],\"chargeoffset\":[\"00:00:01\",\"00:00:02\"]},"
				+ "{\"errcode\":101,\"error_api\":\"e\"}]}");
		assertEquals(0, bean.setAdvalue(0));
		assertEquals(Arrays.asList("a", "b"), bean.getProgress_api());
		assertEquals("00:00:02", bean.getChargeoffset().get(1));
		// Selecting the second ad clears fields it lacks to an empty string or an empty list, so
		// values from the first ad do not carry over.
		assertEquals(101, bean.setAdvalue(1));
		assertEquals(101, bean.getErrcode());
		assertEquals("", bean.getSkipoffset());
		assertTrue(bean.getProgress_api().isEmpty());
		// An index past the end, or an answer with no ads array, returns -1.
		assertEquals(-1, bean.setAdvalue(2));
		assertEquals(-1, new JsonADPlayerParser().getJSONFromData("{}").setAdvalue(0));
	}

	@Test
	public void olderAnswerPlaysThroughTheOlderPlayer() throws Exception {
		String u = server.url();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u + "/old.mp4"), new ShadowMediaPlayer.MediaInfo(12000, 0));
		answer("movie.mezzo/vappold", "{\"error_code\":\"0\",\"video_url\":\"" + u + "/old.mp4\",\"landing_url\":"
				+ "\"http://landing.test/old\",\"click_url\":\"" + u + "/osec?ad=9\",\"qsec_api\":\"" + u
				+ "/qsec?ad=9\",\"csec_api\":\"" + u + "/csec?ad=9\",\"skip_sec\":\"5\"}");
		ManVideoPlayer player = player("old");
		player.showAd();
		View view = playing(player);
		assertTrue(view instanceof ManVideoPlayer_old);
		assertEquals(Integer.valueOf(ManVideoPlayer.MAN_PLAYER_SUCCESS), codes.get(0));
		// The older answer reports each second through qsec with a sec parameter, starting at
		// sec=0.
		assertNotNull(request("/qsec?ad=9&sec=0"));

		play(3500);
		assertTrue(player.isPlaying());
		assertTrue(player.getVideoCurrentDuration() >= 3000);
		assertNotNull(request("/qsec?ad=9&sec=3"));
		// Clicking at 3.5 s opens landing_url and reports the click URL with sec=3.
		view.findViewById(2).performClick();
		assertEquals("http://landing.test/old", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNotNull(request("/osec?ad=9&sec=3"));

		// At 5.5 s the 5 s skip_sec has passed, so the label shows the skip text.
		play(2000);
		assertEquals("광고 건너뛰기", ((TextView) view.findViewById(1)).getText().toString());
		play(7000);
		assertNotNull(request("/qsec?ad=9&sec=9"));
		assertNotNull(request("/csec?ad=9&sec=12"));
		assertTrue(codes.contains(ManVideoPlayer.MAN_PLAYER_COMPLETE));

		// After the earlier click, resuming reports MAN_PLAYER_ADCLICK.
		codes.clear();
		player.onResume();
		assertEquals(Arrays.asList(ManVideoPlayer.MAN_PLAYER_ADCLICK), codes);
	}

	@Test
	public void olderErrorCodesMapToTheirCodes() throws Exception {
		ManVideoPlayer player = player("map");
		int[] expected = {ManVideoPlayer.MAN_API_TYPE_ERROR, ManVideoPlayer.MAN_APP_ID_ERROR,
				ManVideoPlayer.MAN_WINDOW_ID_ERROR, ManVideoPlayer.MAN_ID_BAD, ManVideoPlayer.MAN_ID_NO_AD,
				ManVideoPlayer.MAN_SERVER_ERROR};
		// setAdParam maps older error_code values 1 to 6, in order, onto the expected codes
		// without any request.
		for (int i = 1; i <= 6; i++) {
			codes.clear();
			player.setAdParam(new JSONObject("{\"error_code\":\"" + i + "\"}"));
			assertEquals(Arrays.asList(expected[i - 1]), codes);
		}
		// An answer with no error_code, sent without the version header, ends in MAN_SERVER_ERROR.
		assertEquals(ManVideoPlayer.MAN_SERVER_ERROR, firstCode("nocode", "{\"result\":\"0\"}"));
	}
}
