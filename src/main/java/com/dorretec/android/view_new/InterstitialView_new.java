/*
 * Shows one full-screen interstitial ad in a WebView, configured from Intent extras, with a close
 * button and, when the type extra is nonzero, previous and next arrows plus swipe navigation.
 * Content is either raw HTML markup or an image URL wrapped in generated HTML, chosen by
 * ShareUtil.C_MEDIA_TYPE; the image variant also fires an impression request. Taps, swipes,
 * buttons and back presses are announced as FLICKER broadcasts carrying an opr_type code, and in
 * multi mode the activity closes itself on a FINISH broadcast. Clicks resolve a target through
 * getClickTag, which may send a tracking request, then open a viewer, dialer or browser. bTNext
 * and bExist, set by those actions, decide which slide animation finish() plays.
 */
package com.dorretec.android.view_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorretec.android.network.NetWork;
import com.dorretec.android.share.ShareUtil;
import com.dorretec.android.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InterstitialView_new extends Activity implements View.OnTouchListener {
	/**
	 * Log tag for the tracking and impression URLs printed before each request.
	 */
	private String mTag = "InterstitialView";

	private final String URL_CLICK = ShareUtil.Domain + "/sdkclk.mezzo";
	private final String URL_CLICK2 = ShareUtil.Domain + "/click.mezzo";

	private WebView myWebView = null;
	private String m_strURL = "";

	/**
	 * Mode switch from the type extra: 0 is a single interstitial; any other value enables arrows,
	 * swipes, the FINISH receiver and slide animations.
	 */
	private int m_type = 0;

	private Handler m_Handler = null;
	private String m_strDeviceID = null;
	public final static int TOUCH_DIRECTION_NONE = 0;
	public final static int TOUCH_DIRECTION_TOP = 1;
	public final static int TOUCH_DIRECTION_LEFT = 2;
	public final static int TOUCH_DIRECTION_RIGHT = 3;
	public final static int TOUCH_DIRECTION_BOTTOM = 4;
	/**
	 * Touch position saved on ACTION_DOWN and compared on ACTION_UP to tell a swipe from a tap.
	 */
	public float m_fFirstX = 0;
	public float m_fFirstY = 0;

	private String mdeviceVersion = "";
	private String mdeviceModel = "";
	private String mdeviceOS = "Android OS";

	/**
	 * Both timeouts are in milliseconds and apply to the click and impression requests alike.
	 */
	private int mConnectTimeOut = 4000; // 4 sec
	private int mReadTimeOut = 3000; // 3sec

	/**
	 * Horizontal travel in pixels a gesture must exceed to count as a swipe; down at x=300 and up
	 * at x=220 gives 80, so it is a leftward swipe.
	 */
	private final int GAP_SIZE = 50;

	/**
	 * bNext comes from the launching intent and picks the entry animation; bTNext records the
	 * direction of the last navigation action and picks the exit animation in finish().
	 */
	private boolean bNext = true;
	private boolean bTNext = true;

	/**
	 * Animation resource ids from the in_right, out_right, in_left and out_left extras, 0 when an
	 * extra is absent.
	 */
	private int resID_slide_in_right;
	private int resID_slide_out_right;
	private int resID_slide_in_left;
	private int resID_slide_out_left;

	// for multi
	private ImageView btn_close;
	private ImageView btn_prev;
	private ImageView btn_next;
	/**
	 * Set by a back press in multi mode so finish() plays the right-slide exit whatever bTNext
	 * holds.
	 */
	private boolean bExist = false;

	private NetWork network = null;

	private String m_caType = "";
	private String m_clickURL = "";
	private String m_pathType = ""; // image PATH or URL
	private String m_clType = ""; // click area 1: ALL, 3: URL

	private String a_publisher = "";
	private String a_media = "";
	private String a_section = "";
	private String m_ad_group_no = "";
	private String m_ad_no = "";
	private String m_html = "";

	/**
	 * Trimmed weburl extra; used as the click target when click_url is empty and as the target for
	 * intent, market and kakaolink links.
	 */
	private String m_land_api = "";
	/**
	 * Impression URL from the imps extra, requested only when the image variant is loaded.
	 */
	private String m_imps_api = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent;
		RelativeLayout root;
		RelativeLayout.LayoutParams params;

		super.onCreate(savedInstanceState);

		ShareUtil.getGoogleAdvertiseIDParameter2(this);
		
		intent = getIntent();

		m_type = intent.getIntExtra("type", 0);

		bNext = intent.getBooleanExtra("bnext", true);

		m_html = intent.getStringExtra("html");

		a_publisher = intent.getStringExtra("a_publisher");
		m_ad_group_no = intent.getStringExtra("ad_group_no");
		m_ad_no = intent.getStringExtra("ad_no");
		a_media = intent.getStringExtra("a_media");
		a_section = intent.getStringExtra("a_section");

		m_pathType = intent.getStringExtra("p_type");
		m_clType = intent.getStringExtra("click_opt");
		m_caType = intent.getStringExtra("ca_type");
		m_clickURL = intent.getStringExtra("click_url");
		m_imps_api = intent.getStringExtra("imps");

		// Multi mode registers the FINISH receiver and plays the entry animation chosen by bNext.
		if (m_type != 0) {
			registerFinishReceiver();

			resID_slide_in_right = intent.getIntExtra("in_right", 0);
			resID_slide_out_right = intent.getIntExtra("out_right", 0);
			resID_slide_in_left = intent.getIntExtra("in_left", 0);
			resID_slide_out_left = intent.getIntExtra("out_left", 0);

			if (bNext) {
				overridePendingTransition(resID_slide_in_right,
						resID_slide_out_right);
			} else {
				overridePendingTransition(resID_slide_in_left,
						resID_slide_out_left);
			}
		} else {
			// Nulling the receiver marks it as never registered, so finish() skips
			// unregisterReceiver, which would throw for a receiver that was never registered.
			FinishReceiver = null;
		}

		// set root view
		root = new RelativeLayout(this);
		// The same fill-parent params object is given to both the root and the WebView.
		params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		root.setLayoutParams(params);

		// add webview
		myWebView = new WebView(this);
		myWebView.setLayoutParams(params);
		root.addView(myWebView);

		// add button
		btn_close = new ImageView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(0, 10, 10, 0);
		btn_close.setImageDrawable(getCloseImage());
		btn_close.setLayoutParams(lp);
		root.addView(btn_close);

		btn_prev = new ImageView(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		lp2.setMargins(10, 0, 0, 10);
		btn_prev.setImageDrawable(getNextImage(false));
		btn_prev.setLayoutParams(lp2);
		root.addView(btn_prev);

		btn_next = new ImageView(this);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp3.addRule(RelativeLayout.CENTER_VERTICAL);
		lp3.setMargins(0, 0, 10, 10);
		btn_next.setImageDrawable(getNextImage(true));
		btn_next.setLayoutParams(lp3);
		root.addView(btn_next);

		setContentView(root);

		// All tap and swipe handling runs through onTouch on the WebView.
		myWebView.setOnTouchListener(this);

		// The weburl extra must be present, since trim() on a null string throws.
		m_land_api = intent.getStringExtra("weburl").trim();

		// NetWork must exist before LoadingURL runs, because the image branch calls
		// SendClickImpToServer, which checks connectivity through it.
		network = new NetWork(this);

		// Nothing is loaded when the html extra is null or empty, even in the image branch, which
		// loads p_type instead of html.
		if ((m_html != null) && (m_html.length() > 0)) {

			// C_MEDIA_TYPE 0 loads html as markup; any other value treats p_type as an image URL
			// to wrap.
			if (ShareUtil.C_MEDIA_TYPE == 0) { //HTML

			LoadingURL(m_html, false);
			} else { //IMAGE


				LoadingURL(m_pathType, true);

			}
		}

		if (m_type == 0) {
			btn_prev.setVisibility(View.GONE);
			btn_next.setVisibility(View.GONE);
		}

		// In single mode close just finishes, and onDestroy then broadcasts opr_type 3; in multi
		// mode it only broadcasts 3 and does not call finish() itself.
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_type == 0) {
					finish();
				} else {
					Intent intent = new Intent(
							"com.dorretec.android.action.FLICKER");
					intent.putExtra("opr_type", 3);
					sendBroadcast(intent);
					// True selects the in_left/out_left exit animation in finish().
					bTNext = true;
				}
			}
		});

		btn_prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("com.dorretec.android.action.FLICKER");
				intent.putExtra("opr_type", 2);
				sendBroadcast(intent);

				// False selects the in_right/out_right exit animation in finish().
				bTNext = false;
			}
		});

		btn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("com.dorretec.android.action.FLICKER");
				intent.putExtra("opr_type", 1);
				sendBroadcast(intent);

				bTNext = true;
			}
		});

		GetDeviceInfo();
	}

	@Override
	public void finish() {
		// overridePendingTransition is called after super.finish() so it applies to this exit.
		super.finish();

		if (m_type != 0) {
			if (bExist == false) {
				// bTNext false after a previous action slides right; true slides left; a back
				// press (bExist) always slides right.
				if (bTNext == false) {
					overridePendingTransition(resID_slide_in_right,
							resID_slide_out_right);

				} else {
					overridePendingTransition(resID_slide_in_left,
							resID_slide_out_left);
				}
			} else {
				overridePendingTransition(resID_slide_in_right,
						resID_slide_out_right);
			}
		}

		// The field is null in single mode or after the receiver already unregistered itself,
		// which prevents a second unregister.
		if (FinishReceiver != null)
			unregisterFinishReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Every destroy in single mode broadcasts close code 3, including one that follows a back
		// press.
		if (m_type == 0) {
			Interstital_Close();
		}

		// Bitmaps are recycled only here, after the window is being torn down, because a recycled
		// bitmap cannot be drawn again.
		if (btn_close != null) {
			recycleBitmap(btn_close);
			btn_close.setBackgroundDrawable(null);
		}
		if (btn_prev != null) {
			recycleBitmap(btn_prev);
			btn_prev.setBackgroundDrawable(null);
		}
		if (btn_next != null) {
			recycleBitmap(btn_next);
			btn_next.setBackgroundDrawable(null);
		}

		if (myWebView != null) {
			// Passing true also clears the cache files on disk before the WebView is released.
			myWebView.clearCache(true);
			myWebView.destroy();
		}
		System.gc();
	}

	@Override
	public void onBackPressed() {

		// Single mode first walks back through the WebView history and closes only when there is
		// no page to return to.
		if (m_type == 0) {

			if (myWebView != null) {
				if (myWebView.canGoBack()) {

					myWebView.goBack();
					return;
				}
			}

			Intent intent = new Intent("com.dorretec.android.action.FLICKER");
			intent.putExtra("opr_type", 3);
			sendBroadcast(intent);

			super.onBackPressed();

		} else {
			// bExist is set before super.onBackPressed() so the finish() it triggers sees it;
			// multi mode reports the back press as opr_type 5.
			bExist = true;

			Intent intent = new Intent("com.dorretec.android.action.FLICKER");
			intent.putExtra("opr_type", 5);
			sendBroadcast(intent);

			super.onBackPressed();
		}
	}

	/**
	 * Only bitmaps inside a BitmapDrawable are recycled; the callback is cleared for any drawable
	 * so it stops referring to the view.
	 */
	private static void recycleBitmap(ImageView iv) {
		Drawable d = iv.getDrawable();
		if (d != null) {
			if (d instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				if (b != null) {
					b.recycle();
				}
			}
			d.setCallback(null);
		}
	}

	/**
	 * Builds a page holding one image stretched to 100% width and height with zero body margin;
	 * url is inserted into the src attribute as given.
	 */
	public String creHtml(String url) {

		StringBuffer sb = new StringBuffer();

		sb.append("<HTML>");
		sb.append("<HEAD>");
		sb.append("</HEAD>");

		
		sb.append("<body style='margin:0;padding:0;text-align:center'>");
		
		sb.append("<img width='100%'height='100%'" + "src=\""
				+ url + "\">");

		sb.append("</body>");

		sb.append("</html?");

		return sb.toString();
	}

	public void LoadingURL(String strURL, boolean bType) {

		// Settings and clients are set again on each call, so LoadingURL can be called more than
		// once on the same WebView.
		myWebView.clearView();
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setVerticalScrollbarOverlay(true);
		myWebView.getSettings().setGeolocationEnabled(true);
		myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		myWebView.getSettings().setLoadsImagesAutomatically(true);
		myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// Every navigation from the ad is stopped and handed to an outside app; returning true
		// keeps the WebView on the ad.
		myWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.stopLoading();

				// Launch failures such as a missing handler activity are swallowed here, and true
				// is still returned.
				try {
					String addUrl = m_land_api;

					// For intent, kakaolink and market links the target is the landing URL in
					// addUrl rather than the clicked url; any other url is opened as it is.
					if (url.startsWith("intent:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(addUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if (url.startsWith("kakaolink:")) {
						// Kakao talk link handling
						// Kakao talk not installed handling

						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(addUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if (url.startsWith("market:")) {
						// Market link handling

						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(addUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {

						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}

				} catch (Exception ex) {

				}

				return true;
			}
		});

		myWebView.setWebChromeClient(new MyWebChromeClient());
				
		try {
			// Both branches base64-encode the markup so characters such as '#' or '%' are not read
			// as URL syntax by loadData.
			if (bType) {

				String strHtml = creHtml(strURL);

				String encodedBytes = Base64.encodeToString(strHtml.getBytes("UTF-8"), Base64.DEFAULT);
				myWebView.loadData(encodedBytes, "text/html; charset=utf-8", "base64");
			
				

				// The impression is sent only for the image variant, right after loadData is
				// called.
				SendClickImpToServer(m_imps_api);

			} else {
				String encodedBytes = Base64.encodeToString(strURL.getBytes("UTF-8"), Base64.DEFAULT);
				myWebView.loadData(encodedBytes, "text/html; charset=utf-8", "base64");
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Shows page alerts and confirms as native dialogs. Returning true tells the WebView the
	 * dialog is handled here and the JsResult will be resolved by the buttons or by cancelling.
	 */
	public class MyWebChromeClient extends WebChromeClient {

		/**
		 * Cancelling the dialog with back resolves the JsResult as cancel, so the page never waits
		 * on an unanswered alert.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(view.getContext())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					}).create().show();

			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// OK confirms; both the cancel button and dismissing with back resolve the JsResult as
			// cancel.
			new AlertDialog.Builder(view.getContext())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					}).create().show();

			return true;
		}
	}

	/**
	 * Low, medium and high densities share the high asset, xhigh has its own, and xxhigh or any
	 * other density uses the xxhigh asset. Decoding scales from 160 dpi to the device density, so
	 * a 40 px wide asset becomes 120 px at 480 dpi. Returns null if the asset cannot be opened or
	 * decoded, leaving the button blank.
	 */
	public Drawable getCloseImage() {

		AssetManager asset = getAssets();
		InputStream is = null;

		BitmapFactory.Options options;
		Bitmap bitmap;
		Drawable d;
		d = null;

		try {

			int density = getResources().getDisplayMetrics().densityDpi;
			switch (density) {
			case DisplayMetrics.DENSITY_LOW:
				is = asset.open("close_high.png");
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				is = asset.open("close_high.png");
				break;
			case DisplayMetrics.DENSITY_HIGH:
				is = asset.open("close_high.png");
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				is = asset.open("close_exhigh.png");
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				is = asset.open("close_exxhigh.png");
				break;
			default:
				is = asset.open("close_exxhigh.png");
				break;
			}

			options = new BitmapFactory.Options();

			options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
			options.inScaled = true;

			bitmap = BitmapFactory.decodeStream(is, null, options);

			d = new BitmapDrawable(bitmap);

			is.close();

			bitmap = null;
		} catch (Exception exception) {

		}
		return d;
	}

	/**
	 * Same density table and scaling as getCloseImage, choosing the next or prev asset by bnext;
	 * returns null on failure.
	 */
	public Drawable getNextImage(boolean bnext) {

		AssetManager asset = getAssets();
		InputStream is = null;

		BitmapFactory.Options options;
		Bitmap bitmap;
		Drawable d;
		d = null;

		try {

			int density = getResources().getDisplayMetrics().densityDpi;
			switch (density) {
			case DisplayMetrics.DENSITY_LOW:
				if (bnext == true) {
					is = asset.open("next_high.png");
				} else {
					is = asset.open("prev_high.png");
				}
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				if (bnext == true) {
					is = asset.open("next_high.png");
				} else {
					is = asset.open("prev_high.png");
				}
				break;
			case DisplayMetrics.DENSITY_HIGH:
				if (bnext == true) {
					is = asset.open("next_high.png");
				} else {
					is = asset.open("prev_high.png");
				}
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				if (bnext == true) {
					is = asset.open("next_exhigh.png");
				} else {
					is = asset.open("prev_exhigh.png");
				}
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				if (bnext == true) {
					is = asset.open("next_exxhigh.png");
				} else {
					is = asset.open("prev_exxhigh.png");
				}
				break;
			default:
				if (bnext == true) {
					is = asset.open("next_exxhigh.png");
				} else {
					is = asset.open("prev_exxhigh.png");
				}
				break;
			}

			options = new BitmapFactory.Options();

			options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
			options.inScaled = true;

			bitmap = BitmapFactory.decodeStream(is, null, options);

			d = new BitmapDrawable(bitmap);

			is.close();

			bitmap = null;
		} catch (Exception exception) {

		}
		return d;
	}

	/**
	 * Broadcasts close code 3 when a single-mode interstitial is destroyed.
	 */
	private void Interstital_Close() {

		Intent intent = new Intent("com.dorretec.android.action.FLICKER");
		intent.putExtra("opr_type", 3);
		sendBroadcast(intent);
	}

	/**
	 * In single mode only click_opt 1 enables handling, and parseInt throws if click_opt is null
	 * or not numeric. ACTION_DOWN opens the click target and consumes the event; any other action
	 * reaches finish() and returns false.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (m_type == 0) {
			if (Integer.parseInt(m_clType) == 1) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// ca_type 0, 3 and unknown values open the target with ACTION_VIEW; 5 opens it
					// with ACTION_DIAL. getClickTag may send a tracking request first.
					if (m_caType.equalsIgnoreCase("0")) {
						Intent in = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getClickTag(1)));
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(in);
						return true;
					} else if (m_caType.equalsIgnoreCase("3")) {
						Intent in = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getClickTag(1)));
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(in);
					} else if (m_caType.equalsIgnoreCase("5")) {
						Intent in = new Intent(Intent.ACTION_DIAL,
								Uri.parse(getClickTag(1)));
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(in);
					} else {
						Intent in = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getClickTag(1)));
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(in);
					}
					return true;
				}
				case MotionEvent.ACTION_UP: {
					finish();
					break;
				}
				}
				finish();
			}
			return false;
		}

		// Multi mode returns false on ACTION_DOWN, so the WebView still receives the gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_fFirstX = event.getX();
			m_fFirstY = event.getY();

			break;
		case MotionEvent.ACTION_UP: {
			// Only horizontal travel is measured; vertical movement never counts as a swipe.
			if (Math.abs(m_fFirstX - event.getX()) > GAP_SIZE) { // left right
				// Finger moved left means next (opr_type 1, bTNext true); finger moved right means
				// previous (opr_type 2, bTNext false).
				if (m_fFirstX > event.getX()) { // left
					Intent intent = new Intent(
							"com.dorretec.android.action.FLICKER");
					intent.putExtra("opr_type", 1);
					sendBroadcast(intent);

					bTNext = true;
					return true;
				} else if (m_fFirstX < event.getX()) { // right
					Intent intent = new Intent(
							"com.dorretec.android.action.FLICKER");
					intent.putExtra("opr_type", 2);
					sendBroadcast(intent);

					bTNext = false;
					return true;
				}

			} else {
				// A tap (travel of at most 50 px) broadcasts opr_type 0 first, then opens the
				// target, broadcasts 3 and finishes.
				Intent intent = new Intent("com.dorretec.android.action.FLICKER");
				intent.putExtra("opr_type", 0);
				sendBroadcast(intent);

				if (m_caType.equalsIgnoreCase("3")) { // URL
					Intent in = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getClickTag(1)));
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(in);

					intent = new Intent("com.dorretec.android.action.FLICKER");
					intent.putExtra("opr_type", 3);
					sendBroadcast(intent);

					finish();
					return true;
				} else if (m_caType.equalsIgnoreCase("5")) { // CALL
					// Here type 5 opens the target with ACTION_VIEW, unlike single mode, which
					// uses ACTION_DIAL.
					Intent in = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getClickTag(1)));
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(in);

					intent = new Intent("com.dorretec.android.action.FLICKER");
					intent.putExtra("opr_type", 3);
					sendBroadcast(intent);

					finish();
					return true;
				} else {
					// StartBrowserAdvertise returns without opening anything when the target is
					// empty.
					StartBrowserAdvertise(getClickTag(1));
					intent = new Intent("com.dorretec.android.action.FLICKER");
					intent.putExtra("opr_type", 3);
					sendBroadcast(intent);

					finish();
					return true;
				}
			}
			break;
		}
		}
		return false;
	}

	/**
	 * Unregisters before finishing; that nulls the field, so finish() does not unregister a second
	 * time.
	 */
	private BroadcastReceiver FinishReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			unregisterFinishReceiver();
			finish();
		}
	};

	/**
	 * Registered only from onCreate in multi mode, matched by unregisterFinishReceiver.
	 */
	private void registerFinishReceiver() {
		IntentFilter filter = new IntentFilter("com.dorretec.android.action.FINISH");
		registerReceiver(FinishReceiver, filter);
	}

	private void unregisterFinishReceiver() {
		unregisterReceiver(FinishReceiver);
		// A null field is the marker that the receiver is no longer registered.
		FinishReceiver = null;
	}

	/**
	 * Uses click_url when it is non-empty and otherwise falls back to the landing URL from the
	 * weburl extra, reporting the click with the ad's ids to URL_CLICK.
	 */
	private String getClickTag(int type) {
		// google play, dial
		String strParam = "";

		// A non-empty click_url is returned with no report sent. Otherwise the report URL is built
		// by string concatenation, so a missing extra appears as the text "null".
		if ((m_clickURL != null) && (m_clickURL.length() > 0)) {
			strParam = m_clickURL;
		} else {
			SendClickInfoToServer(URL_CLICK + "?a_publisher=" + a_publisher + "&a_media=" + a_media
					+ "&a_section=" + a_section + "&ad_group_no=" + m_ad_group_no + "&ad_no=" + m_ad_no);
			strParam = m_land_api;
		}

		return strParam;
	}

	/**
	 * Logs the URL and does nothing when offline; otherwise a background thread sends a GET.
	 * Opening the input stream sends the request, the body is never read, and every error is
	 * swallowed.
	 */
	private void SendClickInfoToServer(String strParam) {
		Logger.print(Log.INFO, mTag, strParam);

		if (network.IsNetWorkConnected() == false)
			return;

		new Thread(new Runnable() {
			public void run() {

				URL urlClick;
				URLConnection connection;
				InputStream isText;

				try {
					urlClick = new URL(strParam);

					connection = urlClick.openConnection();

					// The User-Agent is built from the device model, OS version, OS name and an
					// SDK version token.
					String strUserAgent = mdeviceModel + " " + mdeviceVersion + " " + mdeviceOS + " MezzoSDKVer=2.0";
					
					connection.setRequestProperty("User-Agent", strUserAgent);

					connection.setConnectTimeout(mConnectTimeOut);
					connection.setReadTimeout(mReadTimeOut);

					isText = connection.getInputStream();

					isText.close();

				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * Sends the same fire-and-forget GET as SendClickInfoToServer, here for the impression URL.
	 */
	private void SendClickImpToServer(String strParam) {
		Logger.print(Log.INFO, mTag, strParam);
		
		
		if (network.IsNetWorkConnected() == false)
			return;
		else{
			new Thread(new Runnable() {
				public void run() {					
					URL urlClick;
					URLConnection connection;
					InputStream isText;
					
					try {
						urlClick = new URL(strParam);
						
						connection = urlClick.openConnection();						
												
						String strUserAgent = mdeviceModel + " " + mdeviceVersion + " " + mdeviceOS + " MezzoSDKVer=2.0";
						
						connection.setRequestProperty("User-Agent", strUserAgent);
						
						connection.setConnectTimeout(mConnectTimeOut);
						connection.setReadTimeout(mReadTimeOut);
						
						isText = connection.getInputStream();
						
						isText.close();
						
					} catch (Exception e) {
						
					}
				}
				
				
			}).start();
		}
	}

	/**
	 * Fills the model and version fields read by the User-Agent of both request methods.
	 */
	private void GetDeviceInfo() {
		mdeviceVersion = Build.VERSION.RELEASE;
		mdeviceModel = Build.MODEL;
	}

	/**
	 * Tries the stock browser package, then a second browser package, then every app resolving a
	 * browsable VIEW of url, oldest APK first. A launch intent keeps its explicit component, so
	 * the URL goes to that app's launcher activity. Returns silently when no candidate launches.
	 */
	private void StartBrowserAdvertise(String url) {

		if ((url == null) || (url.length() <= 0))
			return;

		Intent bintent = null;
		List<ResolveInfo> list = null;

		bintent = getPackageManager().getLaunchIntentForPackage(
				"com.android.browser");
		if (bintent != null) {
			bintent.setAction(Intent.ACTION_VIEW);
			bintent.addCategory(Intent.CATEGORY_BROWSABLE);

			Uri uri = Uri.parse(url);
			bintent.setData(uri);

			startActivity(bintent);

			return;
		}

		bintent = getPackageManager().getLaunchIntentForPackage(
				"com.android.chrome");
		if (bintent != null) {
			bintent.setAction(Intent.ACTION_VIEW);
			bintent.addCategory(Intent.CATEGORY_BROWSABLE);

			Uri uri = Uri.parse(url);
			bintent.setData(uri);

			startActivity(bintent);

			return;
		}

		// The map is keyed by package name, so several matching activities from one app give one
		// entry.
		Map mapAppLog = new HashMap();

		PackageManager pm = getPackageManager();
		Intent browsableIntent = new Intent();
		browsableIntent.setAction(Intent.ACTION_VIEW);
		browsableIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		browsableIntent.setData(Uri.parse(url));
		list = pm.queryIntentActivities(browsableIntent, 0);

		String appName = "";
		if (list.size() > 0) {
			for (ResolveInfo info : list) {
				appName = info.activityInfo.applicationInfo.packageName;

				ApplicationInfo ai;

				try {
					ai = pm.getApplicationInfo(appName, 0);

					String sourceDir = ai.sourceDir;

					// lastModified returns 0 when the file cannot be read, which sorts that app
					// first.
					long date = new File(sourceDir).lastModified();

					mapAppLog.put(appName, date);

				} catch (final PackageManager.NameNotFoundException e) {
					// Packages whose info cannot be read get the largest value, so they are tried
					// last.
					mapAppLog.put(appName, Long.MAX_VALUE);
				}

			}
		} else {
			return;
		}

		if (mapAppLog.size() <= 0) {
			return;
		}

		List keys = sortByValue(mapAppLog);

		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String str = (String) it.next();

			if ((str != null) && (str.length() > 0)) {

				bintent = getPackageManager().getLaunchIntentForPackage(str);

				if (bintent != null) {
					bintent.setAction(Intent.ACTION_VIEW);
					bintent.addCategory(Intent.CATEGORY_BROWSABLE);

					Uri uri = Uri.parse(url);
					bintent.setData(uri);

					startActivity(bintent);

					return;
				}

			} else
				continue;
		}
	}

	/**
	 * Returns the map's keys sorted by ascending value; keys with null values go last, and
	 * non-Comparable values compare as equal. Example: {a=300, b=100, c=Long.MAX_VALUE} gives [b,
	 * a, c].
	 */
	public static List sortByValue(final Map m) {
		List keys = new ArrayList();
		keys.addAll(m.keySet());
		Collections.sort(keys, new Comparator() {
			public int compare(Object o1, Object o2) {
				Object v1 = m.get(o1);
				Object v2 = m.get(o2);
				if (v1 == null) {
					return (v2 == null) ? 0 : 1;
				} else if (v1 instanceof Comparable) {
					return ((Comparable) v1).compareTo(v2);
				} else {
					return 0;
				}
			}
		});
		return keys;
	}
}
