/*
 * Runs InterstitialView_new as an activity built by Robolectric from an intent of extras, and
 * checks what it shows, what it starts and what it broadcasts. A receiver registered before each
 * test records the opr_type of every FLICKER broadcast in flicks. Page children are reached by
 * index: 0 is the WebView, 1 the close image, and 2 and 3 two controls shown only for type 1.
 * Swipes are raw down and up events on the WebView, followed by idling so broadcasts are
 * delivered.
 */
package com.dorretec.android.view_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import com.dorretec.android.AdTestBase;
import com.dorretec.android.share.ShareUtil;
import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

public class InterstitialViewTest extends AdTestBase {

	private final List<Integer> flicks = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver host = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			flicks.add(intent.getIntExtra("opr_type", -1));
		}
	};

	@Before
	public void listenToFlicker() {
		activity.getApplication().registerReceiver(host, new IntentFilter("com.dorretec.android.action.FLICKER"));
	}

	@After
	public void resetMediaType() {
		// The media type is static, so the value set to 1 in one test is put back to 0 after each
		// test.
		ShareUtil.C_MEDIA_TYPE = 0;
	}

	/**
	 * type 0 is a single ad and 1 the flick sequence; ca_type picks the click action, with "3"
	 * opening click_url, "5" dialing weburl and "1" opening a viewer app.
	 */
	private Intent extras(int type, String caType, String clickUrl) {
		return new Intent(activity, InterstitialView_new.class)
				.putExtra("type", type)
				.putExtra("bnext", true)
				.putExtra("html", "<p>full</p>")
				.putExtra("weburl", "http://landing.test/web")
				.putExtra("p_type", server.url() + "/img/full.png")
				.putExtra("click_opt", "1")
				.putExtra("ca_type", caType)
				.putExtra("click_url", clickUrl)
				.putExtra("imps", server.url() + "/imps?ad=1")
				.putExtra("a_publisher", "p1")
				.putExtra("ad_no", "n1");
	}

	private ActivityController<InterstitialView_new> start(Intent intent) {
		return Robolectric.buildActivity(InterstitialView_new.class, intent).setup();
	}

	private static View child(InterstitialView_new page, int index) {
		return ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}

	private static void touch(View view, int action, float x) {
		// Arguments are down time, event time, action, x, y fixed at 100 and no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	private static void swipe(View view, float from, float to) {
		touch(view, MotionEvent.ACTION_DOWN, from);
		touch(view, MotionEvent.ACTION_UP, to);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loadedHtml(View webView) {
		// The page loads its HTML base64 encoded, so it is decoded before comparing.
		return new String(Base64.getMimeDecoder().decode(shadowOf((WebView) webView).getLastLoadData().data));
	}

	@Test
	public void singleAdShowsClicksAndCloses() throws Exception {
		InterstitialView_new page = start(extras(0, "3", "http://landing.test/click")).get();
		assertTrue(((ImageView) child(page, 1)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, child(page, 2).getVisibility());
		assertEquals(View.GONE, child(page, 3).getVisibility());
		assertEquals("<p>full</p>", loadedHtml(child(page, 0)));

		// For a type 0 page a touch down opens click_url, and the following touch up finishes the
		// page.
		touch(child(page, 0), MotionEvent.ACTION_DOWN, 10);
		assertEquals("http://landing.test/click", shadowOf(page).getNextStartedActivity().getDataString());
		touch(child(page, 0), MotionEvent.ACTION_UP, 10);
		assertTrue(page.isFinishing());

		// With ca_type "5" the touch starts a dial intent on weburl and reports the click with
		// a_publisher and ad_no.
		ActivityController<InterstitialView_new> dialer = start(extras(0, "5", ""));
		touch(child(dialer.get(), 0), MotionEvent.ACTION_DOWN, 10);
		Intent dial = shadowOf(dialer.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("http://landing.test/web", dial.getDataString());
		assertTrue(request("/sdkclk.mezzo?a_publisher=p1&").endsWith("&ad_no=n1"));

		// Media type 1 wraps the p_type image URL in its own HTML in place of the html extra.
		ShareUtil.C_MEDIA_TYPE = 1;
		ActivityController<InterstitialView_new> image = start(extras(0, "3", ""));
		assertTrue(loadedHtml(child(image.get(), 0)).contains("src=\"" + server.url() + "/img/full.png\""));
		assertTrue(loadedHtml(child(image.get(), 0)).contains("<body style='margin:0;padding:0;text-align:center'>"));
		assertNotNull(request("/imps?ad=1"));

		// Closing through the image finishes the page, and destroying it broadcasts opr_type 3.
		child(image.get(), 1).performClick();
		assertTrue(image.get().isFinishing());
		image.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(3), flicks);

		InterstitialView_new back = start(extras(0, "3", "")).get();
		WebView webView = (WebView) child(back, 0);
		// With two history entries the first back press goes back inside the WebView; the second
		// finishes the page and broadcasts another 3.
		shadowOf(webView).pushEntryToHistory("http://landing.test/a");
		shadowOf(webView).pushEntryToHistory("http://landing.test/b");
		back.onBackPressed();
		assertFalse(back.isFinishing());
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		back.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(back.isFinishing());
		assertEquals(Arrays.asList(3, 3), flicks);
	}

	@Test
	public void flickSequenceBroadcastsItsMoves() {
		InterstitialView_new page = start(extras(1, "3", "http://landing.test/click")).get();
		assertEquals(View.VISIBLE, child(page, 2).getVisibility());
		// The two controls broadcast 2 and 1; a swipe from 300 to 200 broadcasts 1, and from 200
		// to 300 broadcasts 2.
		child(page, 2).performClick();
		child(page, 3).performClick();
		swipe(child(page, 0), 300, 200);
		swipe(child(page, 0), 200, 300);
		assertEquals(Arrays.asList(2, 1, 1, 2), flicks);
		assertFalse(page.isFinishing());

		// A swipe with no movement counts as a tap: it broadcasts 0 then 3, opens click_url and
		// finishes the page.
		swipe(child(page, 0), 300, 300);
		assertEquals(Arrays.asList(2, 1, 1, 2, 0, 3), flicks);
		assertEquals("http://landing.test/click", shadowOf(page).getNextStartedActivity().getDataString());
		assertTrue(page.isFinishing());

		InterstitialView_new next = start(extras(1, "3", "")).get();
		activity.sendBroadcast(new Intent("com.dorretec.android.action.FINISH"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(next.isFinishing());

		flicks.clear();
		InterstitialView_new back = start(extras(1, "3", "")).get();
		back.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back on a type 1 page broadcasts 5 and finishes it.
		assertEquals(Arrays.asList(5), flicks);
		assertTrue(back.isFinishing());
	}

	@Test
	public void swipeNeedsMoreThanFiftyPixels() {
		InterstitialView_new page = start(extras(1, "3", "http://landing.test/click")).get();
		// A 50 px move is still taken as a tap, giving 0 and 3 rather than a flick.
		swipe(child(page, 0), 300, 250);
		assertEquals(Arrays.asList(0, 3), flicks);
	}

	/**
	 * Installs a package whose source file has the given modification time, with one activity that
	 * handles browsable http views and launches from the launcher.
	 */
	private void installViewer(String pkg, long modified) throws Exception {
		File apk = folder.newFile(pkg + ".apk");
		apk.setLastModified(modified);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = apk.getPath();
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.installPackage(info);

		ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
		packages.addActivityIfNotPresent(viewer);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		view.addDataScheme("http");
		packages.addIntentFilterForActivity(viewer, view);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(viewer, launcher);
	}

	@Test
	public void tapWithoutBrowserOpensTheOldestViewer() throws Exception {
		// Of the two viewers, the page must pick the one whose file is older.
		installViewer("com.viewer.newer", 2_000_000_000_000L);
		installViewer("com.viewer.older", 1_000_000_000_000L);
		InterstitialView_new page = start(extras(1, "1", "http://landing.test/click")).get();
		swipe(child(page, 0), 300, 300);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals("com.viewer.older", intent.getComponent().getPackageName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://landing.test/click", intent.getDataString());
	}

	@Test
	public void sortByValueOrdersKeysByValue() {
		Map<String, Long> map = new HashMap<>();
		map.put("a", 300L);
		map.put("b", 100L);
		map.put("d", Long.MAX_VALUE);
		// Keys come back in ascending order of value, with Long.MAX_VALUE last.
		assertEquals(Arrays.asList("b", "a", "d"), InterstitialView_new.sortByValue(map));
	}
}
