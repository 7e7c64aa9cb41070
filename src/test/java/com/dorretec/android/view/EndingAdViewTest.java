package com.dorretec.android.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.os.Build;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;
import com.dorretec.android.AdTestBase;
import com.dorretec.android.R;
import com.dorretec.android.bean.AdverTiseInfoBean;
import com.dorretec.android.bean.AdverTiseInfoBeanv2;
import com.dorretec.android.helper.ParcelHelper;
import com.dorretec.android.network.traceGPS;
import com.dorretec.android.share.ShareUtil;
import com.dorretec.android.view_old.MultimediaView_old;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

public class EndingAdViewTest extends AdTestBase {

	private static final String V2 = "MEZZO_ENGINE_VERSION: 2";

	/**
	 * The listener adds to this list while waitFor's loop reads it, and a copy-on-write list lets
	 * both happen without a ConcurrentModificationException.
	 */
	private final List<Integer> codes = new CopyOnWriteArrayList<>();

	/** The device's geocoder: one address with a postal code. */
	@Implements(Geocoder.class)
	public static class PostalCodeGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.KOREA);
			address.setPostalCode("123-4567");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Builds an older XML answer with cmp_no 11, ads_no 22, img_no 33 and house 0, the values the
	 * click tests look for in the tracking and redirect URLs. img fills all three image sizes.
	 */
	private String xmlAd(String img, String clickType, String clickUrl, String endDatetime) {
		return "<ADInfo><error_code>0</error_code><version>1</version><rotatetime>10</rotatetime>"
				+ "<click_url>" + clickUrl + "</click_url><end_datetime>" + endDatetime + "</end_datetime>"
				+ "<cmp_no>11</cmp_no><ads_no>22</ads_no><img_no>33</img_no><click_action_type>" + clickType
				+ "</click_action_type><house>0</house><small_img>" + img + "</small_img><big_img>" + img
				+ "</big_img><hd_img>" + img + "</hd_img></ADInfo>";
	}

	private String jsonAd(String img, String more) {
		return "{\"error_code\":\"0\",\"img_path\":\"" + img + "\",\"html\":\"<p>ad</p>\",\"impression_api\":\""
				+ server.url() + "/imp?ad=1\",\"end_datetime\":\"9999999999\"" + more + "}";
	}

	/**
	 * Serves a 4x4 PNG at img/name and returns its full URL. The saved-file checks use the last
	 * part of that URL as the file name.
	 */
	private String image(String name) throws Exception {
		write("img/" + name, png());
		return server.url() + "/img/" + name;
	}

	/**
	 * codes is cleared first so each load's assertions see only its own callbacks. The slot "win"
	 * follows the app ID in the request path, so app1 requests app1win.
	 */
	private EndingAdView load(EndingAdView view, String appId, int type) {
		codes.clear();
		view.setManAdListner((v, code) -> codes.add(code));
		view.media_type = type;
		view.initalize(appId);
		view.startEndingAdView("win");
		return view;
	}

	private EndingAdView load(String appId, int type) {
		return load(new EndingAdView(activity), appId, type);
	}

	/**
	 * Gives the first listener code from a fresh image view, failing if none arrives within
	 * waitFor's 10 s limit.
	 */
	private int firstCode(String appId) {
		load(appId, EndingAdView.TYPE_IMAGE);
		waitFor(() -> !codes.isEmpty());
		return codes.get(0);
	}

	/**
	 * An ACTION_UP at (1,1) counts as a click. The view must then report code 3, and this returns
	 * the intent it started, or null if it started none.
	 */
	private Intent touch(EndingAdView view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(Integer.valueOf(3), codes.get(codes.size() - 1));
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Returns the first WebView among the direct children, or null, so waitFor can poll until the
	 * HTML view appears.
	 */
	private static WebView webView(ViewGroup view) {
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof WebView) {
				return (WebView) view.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Decodes the data last passed to loadData from Base64, so these tests require the view to
	 * load its HTML in that encoding.
	 */
	static String loadedHtml(WebView webView) {
		return new String(Base64.getMimeDecoder().decode(shadowOf(webView).getLastLoadData().data));
	}

	@Test
	public void olderAnswerSavesAndShowsTheImage() throws Exception {
		// a host app whose manifest declares no meta-data
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = null;
		// Click type 3 with a far end date. The image must be saved under the per-app folder
		// app1winending/image and shown as the first child's bitmap background, even with
		// meta-data null.
		answer("flex.mezzo/app1win", xmlAd(image("ad1.png"), "3", "http://landing.test/", "9999999999"));

		EndingAdView view = load("app1", EndingAdView.TYPE_IMAGE);
		waitFor(() -> codes.contains(0));

		assertTrue(new File(activity.getFilesDir(), "mezzo/app1winending/image/ad1.png").isFile());
		assertTrue(view.getChildAt(0).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void newerAnswerShowsTheImageOrTheHtml() throws Exception {
		// With the header, this JSON answer must produce exactly one code, 0, and a call to the
		// impression URL as well.
		answer("flex.mezzo/app2win", jsonAd(image("ad2.png"), ""), V2);
		EndingAdView image = load("app2", EndingAdView.TYPE_IMAGE);
		waitFor(() -> image.getChildAt(0).getBackground() != null);
		assertEquals(Collections.singletonList(0), codes);
		assertTrue(new File(activity.getFilesDir(), "mezzo/app2winending/image/ad2.png").isFile());
		assertNotNull(request("/imp?ad=1"));

		// With an empty img_path and TYPE_HTML, the html field is what appears in a WebView.
		answer("flex.mezzo/app3win", jsonAd("", ""), V2);
		EndingAdView html = load("app3", EndingAdView.TYPE_HTML);
		waitFor(() -> webView(html) != null);
		assertEquals("<p>ad</p>", loadedHtml(webView(html)));

		// An img_path that ends in .html also leads to the html field being shown in a WebView,
		// even on an image-type view.
		answer("flex.mezzo/app4win", jsonAd("http://cdn.test/ad.html", ""), V2);
		EndingAdView htmlPath = load("app4", EndingAdView.TYPE_IMAGE);
		waitFor(() -> webView(htmlPath) != null);
		assertEquals("<p>ad</p>", loadedHtml(webView(htmlPath)));
	}

	@Test
	public void attributesGiveTheAppIdAndAdInfo() throws Exception {
		answer("flex.mezzo/app5win", jsonAd(image("ad5.png"), ""), V2);
		// These attributes take the place of initalize. ap_ID gives the app ID, and pCode, mCode
		// and sCode go into the request as a_publisher, a_media and a_section and are saved in the
		// AD_Infomation preferences.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ap_ID, "app5")
				.addAttribute(R.attr.pCode, "p5")
				.addAttribute(R.attr.mCode, "m5")
				.addAttribute(R.attr.sCode, "s5")
				.addAttribute(R.attr.media_Type, "1")
				.build();

		EndingAdView view = new EndingAdView(activity, attrs);
		view.setManAdListner((v, code) -> codes.add(code));
		view.startEndingAdView("win");

		waitFor(() -> view.getChildAt(0).getBackground() != null);
		assertTrue(request("/flex.mezzo/app5win?").contains("&a_publisher=p5&a_media=m5&a_section=s5&"));
		assertEquals("p5", ShareUtil.getPreferences(activity, "AD_Infomation", "a_publisher"));

		// Without ap_ID the view still sends a request, with nothing between the path's slash and
		// the query.
		EndingAdView noAppId = new EndingAdView(activity, Robolectric.buildAttributeSet().build());
		noAppId.startEndingAdView("win");
		assertNotNull(request("/flex.mezzo/?"));
	}

	@Test
	public void newerClickOpensClickApiOrLandingWithTracking() throws Exception {
		String img = image("ad6.png");
		// click_option 1 opens click_api directly in an ACTION_VIEW intent.
		answer("flex.mezzo/app6win", jsonAd(img, ",\"click_option\":\"1\",\"click_api\":\"http://landing.test/api\""), V2);
		EndingAdView view = load("app6", EndingAdView.TYPE_IMAGE);
		waitFor(() -> view.getChildAt(0).getBackground() != null);
		Intent intent = touch(view);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://landing.test/api", intent.getDataString());

		answer("flex.mezzo/app7win", jsonAd(img, ",\"click_option\":\"3\",\"landing_url\":\"http://landing.test/page\""
				+ ",\"click_tracking_api\":\"" + server.url() + "/track?ad=7\""), V2);
		EndingAdView landing = load("app7", EndingAdView.TYPE_IMAGE);
		waitFor(() -> landing.getChildAt(0).getBackground() != null);
		assertEquals("http://landing.test/page", touch(landing).getDataString());
		assertNotNull(request("/track?ad=7"));
	}

	@Test
	public void olderClickFollowsTheClickType() throws Exception {
		String img = image("ad8.png");
		// Each case pairs an older click type with its click_url. Type 1 plays the media in
		// MultimediaView_old, 3 views the URL, 5 dials the number, and 2 goes through the redirect
		// URL from ShareUtil.getClickRandURL.
		String[][] cases = {
				{"1", "http://media.test/clip.mp4"},
				{"3", "http://landing.test/page"},
				{"5", "tel:0212345678"},
				{"2", "http://landing.test/redirect"}};
		for (String[] c : cases) {
			answer("flex.mezzo/type" + c[0] + "win", xmlAd(img, c[0], c[1], "9999999999"));
			EndingAdView view = load("type" + c[0], EndingAdView.TYPE_IMAGE);
			waitFor(() -> codes.contains(0));
			Intent intent = touch(view);

			if (c[0].equals("2")) {
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				assertTrue(intent.getDataString().startsWith(server.url() + "/click.mezzo/type2win?cmp_no=11&ads_no=22"
						+ "&img_no=33&house=0&click_url=http%3A%2F%2Flanding.test%2Fredirect&"));
				continue;
			}
			// The other types must first report the click to the sdkclk path, using the XML ad's
			// numbers.
			assertTrue(request("/sdkclk.mezzo/type" + c[0] + "win?").contains("cmp_no=11&ads_no=22&img_no=33&house=0"));
			if (c[0].equals("1")) {
				assertEquals(MultimediaView_old.class.getName(), intent.getComponent().getClassName());
				assertEquals(c[1], intent.getStringExtra("mediaURL"));

				// Starting the intent's activity checks that MultimediaView_old plays the mediaURL
				// extra straight away.
				MultimediaView_old player = Robolectric.buildActivity(MultimediaView_old.class, intent).setup().get();
				VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
				assertEquals(c[1], shadowOf(video).getVideoURIString());
				assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
			} else {
				assertEquals(c[0].equals("5") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, intent.getAction());
				assertEquals(c[1], intent.getDataString());
			}
		}
	}

	@Test
	public void errorsGiveTheirCodes() throws Exception {
		// HTTP 500 and an empty body in either format all give -200. An error_code i from 1 to 5
		// gives -200 - 100 * i, so 3 gives -500.
		answer("flex.mezzo/e500win", "", "Status: 500");
		assertEquals(-200, firstCode("e500"));
		answer("flex.mezzo/emptywin", "");
		assertEquals(-200, firstCode("empty"));
		answer("flex.mezzo/emptyv2win", "", V2);
		assertEquals(-200, firstCode("emptyv2"));
		for (int i = 1; i <= 5; i++) {
			answer("flex.mezzo/xml" + i + "win", "<ADInfo><error_code>" + i + "</error_code></ADInfo>");
			assertEquals(-200 - 100 * i, firstCode("xml" + i));
			answer("flex.mezzo/json" + i + "win", "{\"error_code\":\"" + i + "\"}", V2);
			assertEquals(-200 - 100 * i, firstCode("json" + i));
		}

		// With no active network, the load must report -200 before it returns, since no waitFor
		// comes before this check.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		load("offline", EndingAdView.TYPE_IMAGE);
		assertEquals(Collections.singletonList(-200), codes);
	}

	@Test
	public void savedImageIsReusedAndExpiredOneDeleted() throws Exception {
		// Android 7 or later, with an image saved by an earlier run of the app
		activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		// A file written here before the load stands for an image left by an earlier run in the
		// same per-app image folder.
		File dir = new File(activity.getFilesDir(), "mezzo/app9winending/image");
		dir.mkdirs();
		Files.write(new File(dir, "earlier.png").toPath(), png());
		// The first answer has end date 1000000000 and is still shown and saved. The next answer,
		// with a later end date and a new image, must remove old.png.
		answer("flex.mezzo/app9win", xmlAd(image("old.png"), "3", "http://landing.test/", "1000000000"));
		assertEquals(0, firstCode("app9"));
		assertTrue(new File(dir, "old.png").isFile());

		answer("flex.mezzo/app9win", xmlAd(image("new.png"), "3", "http://landing.test/", "9999999999"));
		assertEquals(0, firstCode("app9"));
		assertFalse(new File(dir, "old.png").exists());
		assertTrue(new File(dir, "new.png").isFile());

		assertEquals(0, firstCode("app9"));
		assertEquals(1, server.requests().stream().filter(r -> r.equals("/img/new.png")).count());

		// date.png is saved under one end date and must be downloaded again when only the end date
		// changes, giving two requests, and it is still shown as a bitmap.
		answer("flex.mezzo/app9win", xmlAd(image("date.png"), "3", "http://landing.test/", "1000000000"));
		assertEquals(0, firstCode("app9"));
		answer("flex.mezzo/app9win", xmlAd(image("date.png"), "3", "http://landing.test/", "9999999999"));
		EndingAdView again = load("app9", EndingAdView.TYPE_IMAGE);
		waitFor(() -> codes.contains(0));
		assertEquals(2, server.requests().stream().filter(r -> r.equals("/img/date.png")).count());
		assertTrue(new File(dir, "date.png").isFile());
		assertTrue(again.getChildAt(0).getBackground() instanceof BitmapDrawable);
	}

	@Test
	@Config(shadows = PostalCodeGeocoder.class)
	public void targetingGoesIntoTheNextViewsRequests() throws Exception {
		// With fine location granted, setLoaction(true) on one view starts tracking. Its result,
		// the static traceGPS.mUzipcode, reaches views created later.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		new EndingAdView(activity).setLoaction(true);

		EndingAdView view = new EndingAdView(activity);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.25);
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		waitFor(() -> traceGPS.mUzipcode.equals("1234567"));

		// With mversion 1, the request must carry the newer names, such as d_os_index=3, u_age and
		// d_geo_lat. The answer is error_code 5 because only the request is checked.
		view.setUserAge("30");
		view.setUserGender("F");
		view.setAccount("user1");
		view.setEmail("user1@mail.test");
		answer("flex.mezzo/geowin", "{\"error_code\":\"5\"}", V2);
		load(view, "geo", EndingAdView.TYPE_IMAGE);
		assertTrue(request("/flex.mezzo/geowin?").contains("&m2_ml_email=user1@mail.test&u_ml_id=user1&d_os_index=3"
				+ "&u_age=30&u_gender=F&d_geo_lat=37.5&d_geo_lon=127.25&"));

		// mversion 0 switches the request to the older names (os, age, gender, region, ratitude,
		// longitude). The field is static, and AdTestBase sets it back to 1 before each test.
		ShareUtil.mversion = 0;
		EndingAdView older = new EndingAdView(activity);
		older.setUserAge("30");
		older.setUserGender("F");
		answer("flex.mezzo/geo0win", "{\"error_code\":\"5\"}", V2);
		load(older, "geo0", EndingAdView.TYPE_IMAGE);
		assertTrue(request("/flex.mezzo/geo0win?").contains("&os=3&age=30&gender=F&region=1234567&ratitude=37.5"
				+ "&longitude=127.25&"));
	}

	@Test
	public void newerJsonParsesWithEmptyDefaults() throws Exception {
		// Keys missing from the JSON come back as empty strings, not null.
		AdverTiseInfoBeanv2 bean = new JsonParser().getJSONFromData(
				"{\"error_code\":\"0\",\"img_path\":\"http://cdn.test/a/b.png\",\"click_action_type\":\"5\"}");
		assertEquals("0", bean.getError_code());
		assertEquals("5", bean.getClick_action_type());
		assertEquals("", bean.getClick_api());
		assertEquals("", bean.getLanding_url());
	}

	@Test
	public void parsFilenameKeepsTheNameAfterTheLastSlash() {
		AdverTiseInfoBean older = new AdverTiseInfoBean();
		// The older bean keeps only "ad.png", and the newer one keeps a name that has no slash
		// whole.
		older.setPars_filename("http://cdn.test/img/2024/ad.png");
		assertEquals("ad.png", older.getPars_filename());
		AdverTiseInfoBeanv2 newer = new AdverTiseInfoBeanv2();
		newer.setPars_filename("ad.png");
		assertEquals("ad.png", newer.getPars_filename());
	}

	@Test
	public void hhToSecReadsHoursMinutesAndSeconds() {
		// 1*3600 + 2*60 + 3 = 3723. "00:01:05.750" gives 60 + 5 = 65 because the fraction is
		// dropped, and a lone "5" is 5.
		assertEquals(3723, ShareUtil.getHHtoSec("01:02:03"));
		assertEquals(65, ShareUtil.getHHtoSec("00:01:05.750"));
		assertEquals(5, ShareUtil.getHHtoSec("5"));
	}

	@Test
	public void parcelHelperFindsTheAppsStyleable() {
		// An empty package name makes ParcelHelper use the context's package. Its R$styleable must
		// give the same array and index as the compiled R.
		ParcelHelper parcel = new ParcelHelper("", activity);
		String name = "com_dorretec_android_view_EndingAdView";
		assertArrayEquals(R.styleable.com_dorretec_android_view_EndingAdView, parcel.getStyleableArray(name));
		assertEquals(R.styleable.com_dorretec_android_view_EndingAdView_media_Type,
				parcel.getStyleableId(name, "media_Type"));
	}
}
