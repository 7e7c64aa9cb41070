/*
 * Shows one full-size ad inside a FrameLayout, fetched over HTTP and drawn either as a downloaded
 * background image or as HTML in a WebView. A constructor reads debug and location settings, plus
 * the XML attributes for the attribute form. startEndingAdView or Initalize then adds the base
 * layout and a spinner and posts SendRequest. SendRequest runs on a worker thread and picks a
 * parser from the response header: JSON fills adbean, XML fills adverInfoBean through setAdParam.
 * Images are cached on disk, with their end time kept in SharedPreferences, before EndOperator
 * hands display back to the UI thread. man_ver chooses which bean every later step reads,
 * including the tap handlers that open landing pages and send tracking requests.
 */
package com.dorretec.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorretec.android.bean.AdverTiseInfoBean;
import com.dorretec.android.bean.AdverTiseInfoBeanv2;
import com.dorretec.android.helper.ParcelHelper;
import com.dorretec.android.listner.ManAdListner;
import com.dorretec.android.network.NetWork;
import com.dorretec.android.network.traceGPS;
import com.dorretec.android.share.ShareUtil;
import com.dorretec.android.share.ShareUtilData;
import com.dorretec.android.util.Logger;
import com.dorretec.android.view_old.MultimediaView_old;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Ending AD
 * 
 */
public class EndingAdView extends FrameLayout implements View.OnTouchListener {

	private String mTag = "EndingAdView";
	/**
	 * Logic Type
	 */
	public final static int TYPE_HTML = 0;
	/**
	 * Values for media_type and for the type passed to Initalize; SendRequest compares against
	 * them only on the JSON path to choose between a WebView and a downloaded image.
	 */
	public final static int TYPE_IMAGE = 1;

	/**
	 * Activity base context
	 */
	private Context mContext;
	/**
	 * User Information
	 */
	private String mUserAge = "";
	private String mUserGender = "";

	/**
	 * Milliseconds, applied to every connection this class opens: the ad request, the image
	 * download and the three tracking pings.
	 */
	private int mConnectTimeOut = 4000;
	private int mReadTimeOut = 3000;

	/**
	 * Holds the delayed SendRequest call that Initalize posts on mHandler.
	 */
	private Runnable mRunnable = null;
	Handler mHandler = new Handler();

	/**
	 * Handlers created without a Looper bind to the thread that builds the view, normally the UI
	 * thread, so runnables posted here from worker threads touch views safely on that thread.
	 */
	private Handler SendMsghandler = new Handler();
	private Handler progHandler = new Handler();

	/**
	 * Supplies the connectivity check done before the ad request, before acting on a tap and
	 * before each tracking ping.
	 */
	private NetWork network = null;

	// image save directory
	private final String MEZZO_DIRECTORY = "/mezzo/";
	/**
	 * Cache directory pieces; ImageFileSave and showEndingAdView both build the same path as
	 * CANONICAL_PATH + MEZZO_DIRECTORY + app ID + "ending/" + MEZZO_IMAGE, and they must stay in
	 * step or cached images won't be found.
	 */
	private final String MEZZO_IMAGE = "image";
	/**
	 * Size of the output buffer wrapped around the in-memory image copy in ImageFileSave.
	 */
	private final int IO_BUFFER_SIZE = 4 * 1024;
	/**
	 * Set by the constructors from the canonical path of getFilesDir; it stays empty if that call
	 * throws.
	 */
	private String CANONICAL_PATH = "";

	/**
	 * Comes from the ap_ID attribute or initalize, and startEndingAdView then extends it; when
	 * empty, the request path is just "/" and the cache folder falls back to "endending".
	 */
	private String strAppID = "";
	private String strCetiID = "";

	/**
	 * Sent as query parameters only in the v2 request format.
	 */
	private String mUserAccount = "";
	private String mUserMail = "";
	private int mLocationType = 0;

	private boolean mfinNetWork = true;

	/**
	 * Logic type used on start: TYPE_HTML or TYPE_IMAGE
	 */
	public int media_type = 0;
	/**
	 * Becomes true only when the manifest meta-data DEBUG_MODE reads "1" (any case); it gates the
	 * Log.e and Log.d output in the catch blocks.
	 */
	private boolean mDebug = false;

	/**
	 * Set to true when a v2 tap opens a link.
	 */
	private boolean mIsClick = false;
	private boolean mIsTimeCheck = false;
	/**
	 * Cleared at the start of each ImageFileSave and set when the download fails; onTouchEvent
	 * swallows taps while it is true.
	 */
	private boolean isErrorState = false;

	/**
	 * Fill the User-Agent header as "model release OS-label SDK-marker"; GetDeviceInfo must run
	 * before any header is built.
	 */
	private String mdeviceVersion = "";
	private String mdeviceModel = "";
	private String mdeviceOS = "Android OS";

	////////////////////////////////////////////////////////////////////////////////////////
	// individual information for AD
	private String m_strOsversion = null;
	/**
	 * Raw pixel size of the default display, filled only by the attribute constructor through
	 * GetDisplayInfo; the one-argument constructor leaves both at 0.
	 */
	private int m_displayWith = 0;
	private int m_displayHeight = 0;
	private String m_strDeviceID = null;
	/**
	 * Sent as the os / d_os_index parameter in every request and click query.
	 */
	private final String m_strOS = "3";

	/**
	 * Holds the XML (v1) ad parsed by setAdParam; it is read whenever man_ver is not "2".
	 */
	private AdverTiseInfoBean adverInfoBean = new AdverTiseInfoBean();

	private int mRotationTime = 10000;
	/**
	 * densityDpi, captured in Initalize; setSize reads it to pick the view size, and setAdParam
	 * reads it to pick the image tag.
	 */
	private int mdensity = 0;

	/**
	 * Base URLs: the first receives the ad request, the second the v1 click statistics.
	 */
	private final String URL_ENDING = ShareUtil.Domain + "/flex.mezzo";
	private final String URL_CLICK = ShareUtil.Domain + "/sdkclk.mezzo";
	
	
	/**
	 * Receives every status code: 0 when an ad arrives, 3 on a tap, and negative values for
	 * failures.
	 */
	private ManAdListner mManListner = null;
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Replaced by createWebView with a new spinner, so any hide call acts on whichever spinner was
	 * assigned last.
	 */
	private ProgressBar m_progressBar = null;
	
	private Bitmap mAdBitmap = null;
	/**
	 * Created in setSize; showEndingAdView paints the downloaded bitmap as its background, so
	 * Initalize must have run first.
	 */
	private RelativeLayout mBaseLayout;

	/**
	 * Created only by the attribute constructor, where it resolves styleable arrays and indices by
	 * name.
	 */
	private ParcelHelper parcel = null;
	
	/**
	 * 
	 * Constructor
	 * 
	 */
	public EndingAdView(Context context) {
		// Programmatic constructor: no attributes are read and GetDisplayInfo is not called, so
		// the width-based suffix in GetDeviceInfo defaults to "_1".
		super(context);

		mContext = context;

		network = new NetWork(context);

		strAppID = "";

		// An exception here leaves CANONICAL_PATH empty and ainfo null, so debug mode stays off.
		File fileDir = mContext.getFilesDir();
		ApplicationInfo ainfo = null;

		try {
			CANONICAL_PATH = fileDir.getCanonicalPath();
			ainfo = mContext.getPackageManager().getApplicationInfo( mContext.getPackageName(), PackageManager.GET_META_DATA);

		} catch (Exception e) {
			e.printStackTrace();

		}

		// metaData is null when the manifest declares none; toString lets both a numeric and a
		// string DEBUG_MODE value of 1 match.
		if (ainfo != null && ainfo.metaData != null) {
			Object debugMode = ainfo.metaData.get("DEBUG_MODE");
			if (debugMode != null) {
				if (debugMode.toString().equalsIgnoreCase("1")) {
					mDebug = true;
				}
			}

		}

		// The flag saved by setLoaction persists in preferences, so it only affects views
		// constructed after it was written.
		String locFlag = ShareUtil.getPreferences(context, "Loaction", "Loaction");
		if (locFlag != null && "1".equals(locFlag)) {
			traceGPS.GetDeviceLocation(mContext, false);
		}
		
	}

	/**
	 * 
	 * Constructor
	 * 
	 */
	public EndingAdView(Context context, AttributeSet attrs) {
		// XML constructor: same setup as the other one, plus the declared attributes and the
		// display size.
		super(context, attrs);

		mContext = context;

		network = new NetWork(context);

		File fileDir = mContext.getFilesDir();
		ApplicationInfo ainfo = null;

		strAppID = "";

		try {
			CANONICAL_PATH = fileDir.getCanonicalPath();			
			ainfo = mContext.getPackageManager().getApplicationInfo( mContext.getPackageName(), PackageManager.GET_META_DATA);
			
		} catch (Exception e) {			
			e.printStackTrace();
			
		}
		if (ainfo != null && ainfo.metaData != null) {
			Object debugMode = ainfo.metaData.get("DEBUG_MODE");
			if (debugMode != null) {
				if (debugMode.toString().equalsIgnoreCase("1")) {
					mDebug = true;
				}
			}
		}

		String locFlag = ShareUtil.getPreferences(context, "Loaction", "Loaction");
		if (locFlag != null && "1".equals(locFlag)) {
			traceGPS.GetDeviceLocation(mContext, false);
		}

		parcel = new ParcelHelper("", mContext);

		if (attrs != null) {

			// The styleable is looked up by name at runtime, so the host resources must declare it
			// with the attributes ap_ID, pCode, mCode, sCode and media_Type.
			int[] styleable = parcel.getStyleableArray("com_dorretec_android_view_EndingAdView");

			TypedArray ta = getContext().obtainStyledAttributes(attrs, styleable, 0, 0);
			strAppID = ta.getString(parcel.getStyleableId("com_dorretec_android_view_EndingAdView", "ap_ID"));
			// A missing ap_ID yields null; turning it into "" keeps the later trim and equals
			// calls working.
			if (strAppID == null) {
				strAppID = "";
			}

			a_publisher = ta.getString(parcel.getStyleableId("com_dorretec_android_view_EndingAdView", "pCode"));
			a_media = ta.getString(parcel.getStyleableId("com_dorretec_android_view_EndingAdView", "mCode"));
			a_section = ta.getString(parcel.getStyleableId("com_dorretec_android_view_EndingAdView", "sCode"));
			// Defaults to 0, which is TYPE_HTML.
			media_type = ta.getInt(parcel.getStyleableId("com_dorretec_android_view_EndingAdView", "media_Type"), 0);			
			
			ShareUtil.setAD_Infomation(mContext, a_publisher, a_media);

			// A TypedArray must be recycled after use.
			ta.recycle();

			GetDisplayInfo();

		}
	}

	/**
	 * A blank or whitespace-only appid leaves the current ID untouched; call this before
	 * startEndingAdView, since that method appends to whatever ID is set.
	 */
	public void initalize(String appid) {

		if (!"".equals(appid.trim())) {
			strAppID = appid;
		}

	}
	
	/**
	 * Appends the window ID, or "flexible" if it is blank, to a non-empty app ID in place: "abc"
	 * with "w1" becomes "abcw1", and "abc" with "" becomes "abcflexible". Every call appends
	 * again. It then starts loading with media_type.
	 */
	public void startEndingAdView(String windowID) {

		if (!"".equals(strAppID.trim())) {
			if (!"".equals(windowID.trim())) {
				strAppID += windowID;
			} else {
				strAppID += "flexible";
			}
		}

		Initalize(media_type);
	}
	
	
	/**
	 * Set Loaction
	 */
	public void setLoaction(boolean enable) {
		// TRUE 1, FALSE 0
		String flag = "";
		// Stores "1" or "0" under the same preference name and key that the constructors read.
		if (enable) {
			flag = "1";
			
		} else {
			flag = "0";
		}

		ShareUtil.savePreferences(mContext, "Loaction", "Loaction", flag);
	}
	
	

	/**
	 * 
	 * onDetachedFromWindow Method override method
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

	/**
	 * 
	 * Set the following Methods Related Listener
	 */
	public void setManAdListner(ManAdListner mal) {
		// A null argument is ignored, so the previous listener stays.
		if (mal != null) {
			mManListner = mal;
		}
	}

	/**
	 * Check AppID
	 */
	public String GetAppID() {

		// After startEndingAdView this is the suffixed ID used in request paths and cache folders.
		return strAppID;

	}

	/**
	 * Check Display Size
	 */
	private int GetDisplayWidth() {
		return m_displayWith;
	}

	/**
	 * Check Display Size
	 */
	private int GetDisplayHeight() {
		return m_displayHeight;
	}

	/**
	 * Check Device ID
	 */
	private String GetDeviceSerialNumber() {

		return m_strDeviceID;

	}

	/**
	 * 
	 * Check Android OS version
	 */
	private String GetDeviceOSVersion() {
		return m_strOsversion;
	}

	/**
	 * 
	 * TimeCheck setting
	 */
	public void SetDurationTimeCheck(boolean isTimeCheck) {
		// Only stored here.
		mIsTimeCheck = isTimeCheck;
	}

	/**
	 * 
	 * Read display size
	 */
	private void GetDisplayInfo() {
		// Pixel dimensions of the default display, used for the version suffix.
		Display defaultDisplay = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		m_displayWith = defaultDisplay.getWidth();
		m_displayHeight = defaultDisplay.getHeight();
	}

	/**
	 * Copies the release and model into the header fields and builds m_strOsversion as "A" + first
	 * three chars of the release + a width suffix: release "4.4.2" at width 480 gives "A4.4_2",
	 * and width 1080 gives "A4.4_1".
	 */
	private void GetDeviceInfo() {

		String strVersion = Build.VERSION.RELEASE;
		mdeviceVersion = strVersion;
		mdeviceModel = Build.MODEL;

		// Releases shorter than four characters are kept whole, so "10" at width 0 gives "A10_1".
		if (strVersion.length() > 3)
			strVersion = strVersion.substring(0, 3);
		String strIndex = "";

		if (m_displayWith == 240) {
			strIndex = "_0";
		}

		else if (m_displayWith == 320) {
			strIndex = "_1";
		}

		else if (m_displayWith == 480) {
			strIndex = "_2";
		}

		else
			strIndex = "_1";
		m_strOsversion = "A" + strVersion + strIndex;
	}

	int mtype = 0;

	/**
	 * 
	 * AD Server Network Requests and Media Player Settings
	 * 
	 * @param type
	 *            TYPE_HTML or TYPE_IMAGE
	 */
	public void Initalize(int type) {
	
		// Online: adds the base layout and a centred spinner, then posts the request 100 ms later.
		// Offline: reports -200 at once and adds no views. Each call adds another base layout and
		// spinner.
		mtype = type;
		if (network.IsNetWorkConnected()) {
			FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);

			//fit image size
			mdensity = getResources().getDisplayMetrics().densityDpi;
			setSize();

			m_progressBar = new ProgressBar(mContext, null,	android.R.attr.progressBarStyle);
			addView(m_progressBar, fparams);

			m_progressBar.setVisibility(View.VISIBLE);
			
				mRunnable = new Runnable() {
					@Override
					public void run() {
						// ShareUtil.mversion selects the request format: 0 gives v1 parameters,
						// anything else gives v2.
						SendRequest(type, ShareUtil.mversion);
					}
				};

			mHandler.postDelayed(mRunnable, 100);

		} else {

			if (mManListner != null) {
				mManListner.onFailedToReceive(this, -200);
			}
			
		}
		
	}

	
	/**
	 * Value of the response header MEZZO_ENGINE_VERSION. "2" routes parsing, caching, display and
	 * taps through adbean; null or any other value routes them through adverInfoBean.
	 */
	private String man_ver = "";
	private String m_e_version = "";
	/**
	 * Filled only on the JSON (v2) response path.
	 */
	public AdverTiseInfoBeanv2 adbean;

	/**
	 * 
	 * AD Request Methods
	 * 
	 * @param type
	 *            TYPE_HTML or TYPE_IMAGE
	 * @param logic
	 *            0 for the v1 request format, otherwise the v2 format
	 */
	private void SendRequest(final int type, final int logic) {

		// request ad data from the server
		new Thread() {
			@Override
			public void run() {

				try {
					// get device info
					GetDeviceSerialNumber();
					// Fills the model and release fields used by the User-Agent below and by later
					// pings.
					GetDeviceInfo();

					String appid = GetAppID();
					String strParam = "";

					String s_ver = "";
					
					// e_version is "2" only when the app ID is blank, and empty otherwise.
					if ("".equals(appid.trim())) {
						s_ver = "2";
					} 
					
					String header = "";
					
					// v1 sends the short parameter set; v2 sends the prefixed names, a fresh
					// request UUID and, for a non-empty app ID, the v1 names as well.
					if(logic == 0 ) {	
						strParam = "/"+ appid
								+ "?"+ ShareUtil.getGoogleAdvertiseIDParameter2(mContext)
								+ "&os="+  m_strOS 
								+ "&age="+ mUserAge
								+ "&gender="+ mUserGender 
								+ "&region=" + traceGPS.mUzipcode 
								+ "&ratitude=" + traceGPS.m_strlatitude								
								+ "&longitude=" + traceGPS.m_strlongitude 
								+ ShareUtil.getDeviceInfo(mContext, m_strOS);
						
						header = mdeviceModel+ " "+mdeviceVersion+ " " + mdeviceOS+ " MezzoSDKVer=1.0";
						
					} else {
						// A new random ID per request, kept in the public field uudi_key.
						uudi_key = getUUIDKey();
						
						strParam = "/"+ appid
								+ "?"+ ShareUtilData.getGoogleAdvertiseIDParameter2(mContext)												
								+ "&a_publisher="+ a_publisher 
								+ "&a_media="+ a_media 
								+ "&a_section="+ a_section
								+ "&m2_ml_email="+ mUserMail 
								+ "&u_ml_id=" + mUserAccount 
								+ "&d_os_index="+  m_strOS 
								+ "&u_age="+ mUserAge
								+ "&u_gender="+ mUserGender 
								+ "&d_geo_lat=" + traceGPS.m_strlatitude								
								+ "&d_geo_lon=" + traceGPS.m_strlongitude 
								+ "&i_request_id=" + uudi_key 
								+ "&e_version=" + s_ver								
								+ ShareUtil.getDeviceInfo2(mContext, m_strOS);
						
						// appid is never null here, so this only tests for a non-empty ID; both
						// naming schemes then go in one query.
						if (!"".equals(appid)) {
							strParam += "&" + ShareUtil.getGoogleAdvertiseIDParameter2(mContext)
									+ ShareUtil.getDeviceInfo(mContext, m_strOS)
									+ "&os="+  m_strOS 
									+ "&age="+ mUserAge
									+ "&gender="+ mUserGender 
									+ "&ratitude=" + traceGPS.m_strlatitude									
									+ "&longitude=" + traceGPS.m_strlongitude;
						}
						
						header = mdeviceModel+ " "+mdeviceVersion+ " " + mdeviceOS+ " MezzoSDKVer=2.0";
					}
					
					// ad packets send
					Logger.print(Log.INFO, mTag, URL_ENDING + strParam);

					URL url = new URL(URL_ENDING + strParam);

					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					
					// set User-Agent
					connection.setRequestProperty("User-Agent", header);
					
					connection.setConnectTimeout(mConnectTimeOut);
					connection.setReadTimeout(mReadTimeOut);
					
					// getResponseCode sends the request; anything other than 200 leads to the -200
					// branch below.
					int resCode = connection.getResponseCode();

					if (resCode == HttpURLConnection.HTTP_OK) {
						man_ver = connection.getHeaderField("MEZZO_ENGINE_VERSION"); 
						if(man_ver != null && "2".equals(man_ver) ) {
							
							BufferedReader reader = null;
							StringBuilder html = null;
							
							Logger.print(Log.INFO, mTag, "man_ver : v2.0");
							
							// Parsing							
							html = new StringBuilder();
							// Collects the body line by line with "\n" restored, using the
							// platform default charset.
							InputStreamReader isr = new InputStreamReader(connection.getInputStream());
							reader = new BufferedReader(isr);
							String line;
							while ((line = reader.readLine()) != null) {
								html.append(line + "\n");
							}
							reader.close();

							String result = html.toString();
							html.delete(0, html.length());
							if (result.length() > 0) {
								JsonParser jparser = new JsonParser();												
								adbean = jparser.getJSONFromData(result);
								
								// Maps error_code: "0" loads the ad; "1" to "5" report -300, -400,
								// -500, -600 and -700; any other non-empty code only hides the
								// spinner; a null or empty code reports -200.
								if (adbean.getError_code() != null
										&& adbean.getError_code().length() > 0) {
									if (adbean.getError_code().equalsIgnoreCase("0")) {
										if (mManListner != null) {
											// Success is reported with code 0 before the content
											// is shown.
											mManListner.onFailedToReceive(EndingAdView.this, 0);
										}
										
										// Seeds the bean's file name from the image path so
										// ImageFileSave and showEndingAdView use the same name.
										adbean.setPars_filename(adbean.getImg_path());
										
										// TYPE_IMAGE still goes to the WebView when the image path
										// contains "html"; TYPE_HTML always does; any other type
										// reaches the end of the try with nothing shown.
										if (type == TYPE_IMAGE) {
												
											if (adbean.getImg_path().contains("html")) {
												createWebView(adbean.getHtml());
												
												return;
												
											} else {
												if (adbean.getImg_path() != null && adbean.getImg_path().length() > 0
														&& adbean.getPars_filename() != null && adbean.getPars_filename().length() > 0) {
													
													// ImageFileSave runs on this thread and handles its
													// own errors, so the impression ping below goes out
													// whether or not the download worked.
													ImageFileSave(adbean.getImg_path(), adbean.getPars_filename());
													
													// Send Impression Info
													SendInfoToServer(adbean.getImpression_api());
												}												
												
												return;
	
											}
										} else if (type == TYPE_HTML) {
	
											createWebView(adbean.getHtml());	
															
											return;
										}
									} else {

										// Posted because this code runs off the UI thread.
										progHandler.post(new Runnable() {
											public void run() {
												if (m_progressBar != null) {
													m_progressBar.setVisibility(View.GONE);
												}
											}
										});

										if (adbean.getError_code().equalsIgnoreCase("1")) {
											if (mManListner != null) {
												mManListner.onFailedToReceive( EndingAdView.this, -300);
											}
											return;

										} else if (adbean.getError_code().equalsIgnoreCase("2")) {
											if (mManListner != null) {
												mManListner.onFailedToReceive(EndingAdView.this, -400);
											}
											
											return;

										} else if (adbean.getError_code().equalsIgnoreCase("3")) {
											if (mManListner != null) {
												mManListner.onFailedToReceive(EndingAdView.this, -500);
											}
											return;

										} else if (adbean.getError_code().equalsIgnoreCase("4")) {
											if (mManListner != null) {
												mManListner.onFailedToReceive(EndingAdView.this, -600);
											}
											return;

										} else if (adbean.getError_code().equalsIgnoreCase("5")) {
											if (mManListner != null) {
												mManListner.onFailedToReceive(EndingAdView.this, -700);
											}
											return;
										}										
										
										return;
									}
									
								} else {

									progHandler.post(new Runnable() {
										public void run() {
											if (m_progressBar != null) {
												m_progressBar.setVisibility(View.GONE);
											}
										}
									});

									if (mManListner != null) {
										mManListner.onFailedToReceive(EndingAdView.this, -200);
									}									
									
									return;
								}
								
							} else {

								progHandler.post(new Runnable() {
									public void run() {
										if (m_progressBar != null) {
											m_progressBar.setVisibility(View.GONE);
										}
									}
								});

								if (mManListner != null) {
									mManListner.onFailedToReceive(EndingAdView.this, -200);
								}
								
								return;
							}							

						} else {
							
							Logger.print(Log.INFO, mTag, "man_ver : v1.0");
							
						    // v1 path: the body is XML.
						    InputStream isText = connection.getInputStream();
						    
						    InputSource is = new InputSource(isText);
							is.setEncoding("UTF-8");

							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							try {
								// Where the parser supports the feature, documents with a DOCTYPE
								// are refused; otherwise parsing continues with only entity
								// expansion turned off.
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							} catch (ParserConfigurationException pce) {
								// parser does not support this feature
							}
							dbf.setExpandEntityReferences(false);
							DocumentBuilder db = dbf.newDocumentBuilder();
							Document doc = db.parse(is);
							// normalize merges adjacent text nodes, so setAdParam can take the
							// first child of each element as its full text.
							doc.getDocumentElement().normalize();

							NodeList nodeList = doc.getElementsByTagName("ADInfo");

							isText.close();
							// Parsing, and the image download it starts, both stay on this worker
							// thread.
							setAdParam(nodeList);	// parsing
							
						}						

					} else {

						progHandler.post(new Runnable() {
							public void run() {
								if (m_progressBar != null) {
									m_progressBar.setVisibility(View.GONE);
								}
							}
						});	
						if (mManListner != null) {
							mManListner.onFailedToReceive(EndingAdView.this, -200);
						}
						
						return;
					}
				} catch (Exception e) {

					// Any failure, such as a bad URL, an I/O error or a parse error, ends here
					// with the spinner hidden and -200.
					if (mDebug) {
						Log.e("ADSDK", "SendRequest() exception : "+ e.toString());
					}
					
					if (mDebug) {
						Log.d("ADSDK", "SendRequest() Retry Request");
					}

					progHandler.post(new Runnable() {
						public void run() {
							if (m_progressBar != null) {
								m_progressBar.setVisibility(View.GONE);
							}
						}
					});
					
					if (mManListner != null) {
						mManListner.onFailedToReceive(EndingAdView.this, -200);
					}
					
					return;
				}
			}
		}.start();
	
	}

	/**********************************************************************************************
	 * @Desc : XML Parser
	 **********************************************************************************************/
	public void setAdParam(NodeList nodeList) {
		// Each ADInfo overwrites adverInfoBean and starts its own download, so the last element
		// wins. When called from SendRequest, a missing tag or empty text throws there and becomes
		// -200 through its catch.
		for (int i = 0; i < nodeList.getLength(); i++) {

			Node node = nodeList.item(i);
			Element fstElmnt = (Element) node;
			NodeList event_errcodeList = fstElmnt.getElementsByTagName("error_code");
			Element id0Element = (Element) event_errcodeList.item(0);
			event_errcodeList = id0Element.getChildNodes();
			String errorCode = event_errcodeList.item(0).getNodeValue();

			if (errorCode != null && errorCode.length() > 0) {

				// Stored before the branch so the code is kept even for failures.
				adverInfoBean.setError_code(errorCode);

				if (errorCode.equalsIgnoreCase("0")) {
					NodeList event_versionList = fstElmnt.getElementsByTagName("version");
					Element idElement = (Element) event_versionList.item(0);
					event_versionList = idElement.getChildNodes();
					String version = event_versionList.item(0).getNodeValue();
					adverInfoBean.setVersion(version);

					NodeList event_rtimeList = fstElmnt.getElementsByTagName("rotatetime");
					Element id2Element = (Element) event_rtimeList.item(0);
					event_rtimeList = id2Element.getChildNodes();
					String rotate_time = event_rtimeList.item(0).getNodeValue();
					adverInfoBean.setRotatetime(rotate_time);

					NodeList event_randingList = fstElmnt.getElementsByTagName("click_url");
					Element id3Element = (Element) event_randingList.item(0);
					event_randingList = id3Element.getChildNodes();
					String click_url = event_randingList.item(0).getNodeValue();
					adverInfoBean.setClickurl(click_url);

					NodeList event_endtimeList = fstElmnt.getElementsByTagName("end_datetime");
					Element id4Element = (Element) event_endtimeList.item(0);
					event_endtimeList = id4Element.getChildNodes();
					String endtime = event_endtimeList.item(0).getNodeValue();
					adverInfoBean.setEnddatetime(endtime);

					NodeList event_cmpList = fstElmnt.getElementsByTagName("cmp_no");
					Element id5Element = (Element) event_cmpList.item(0);
					event_cmpList = id5Element.getChildNodes();
					String cmp_no = event_cmpList.item(0).getNodeValue();
					adverInfoBean.setCmpno(cmp_no);

					NodeList event_adsList = fstElmnt.getElementsByTagName("ads_no");
					Element id6Element = (Element) event_adsList.item(0);
					event_adsList = id6Element.getChildNodes();
					String ads_no = event_adsList.item(0).getNodeValue();
					adverInfoBean.setAdsno(ads_no);

					NodeList event_imgnoList = fstElmnt.getElementsByTagName("img_no");
					Element id7Element = (Element) event_imgnoList.item(0);
					event_imgnoList = id7Element.getChildNodes();
					String img_no = event_imgnoList.item(0).getNodeValue();
					adverInfoBean.setImgno(img_no);

					NodeList event_cationList = fstElmnt.getElementsByTagName("click_action_type");
					Element id8Element = (Element) event_cationList.item(0);
					event_cationList = id8Element.getChildNodes();
					String ctype = event_cationList.item(0).getNodeValue();
					adverInfoBean.setClicktype(ctype);

					NodeList event_houseList = fstElmnt.getElementsByTagName("house");
					Element id10Element = (Element) event_houseList.item(0);
					event_houseList = id10Element.getChildNodes();
					String house = event_houseList.item(0).getNodeValue();
					adverInfoBean.setHouse(house);

					NodeList event_imgList;
					Element idimgElement;
					// Picks the image tag by density: low, medium and high use small_img, xhigh
					// uses big_img, xxhigh uses hd_img, and other values such as 560 or 640 dpi
					// fall back to big_img.
					switch (mdensity) {
						case DisplayMetrics.DENSITY_LOW:
							event_imgList = fstElmnt.getElementsByTagName("small_img");
							idimgElement = (Element) event_imgList.item(0);
							event_imgList = idimgElement.getChildNodes();
							break;
							
						case DisplayMetrics.DENSITY_MEDIUM:
							event_imgList = fstElmnt.getElementsByTagName("small_img");
							idimgElement = (Element) event_imgList.item(0);
							event_imgList = idimgElement.getChildNodes();
							break;
							
						case DisplayMetrics.DENSITY_HIGH:
							event_imgList = fstElmnt.getElementsByTagName("small_img");
							idimgElement = (Element) event_imgList.item(0);
							event_imgList = idimgElement.getChildNodes();
							break;
							
						case DisplayMetrics.DENSITY_XHIGH:
							event_imgList = fstElmnt.getElementsByTagName("big_img");
							idimgElement = (Element) event_imgList.item(0);
							event_imgList = idimgElement.getChildNodes();
							break;
							
						case DisplayMetrics.DENSITY_XXHIGH:
							event_imgList = fstElmnt.getElementsByTagName("hd_img");
							idimgElement = (Element) event_imgList.item(0);
							event_imgList = idimgElement.getChildNodes();
							break;
							
						default:
							event_imgList = fstElmnt.getElementsByTagName("big_img");
							idimgElement = (Element) event_imgList.item(0);
							event_imgList = idimgElement.getChildNodes();
							break;
					}
					
					String img_path = event_imgList.item(0).getNodeValue();
					
					adverInfoBean.setImgpath(img_path);
					// The path also becomes the file name, the same way as on the v2 path.
					adverInfoBean.setPars_filename(img_path);
		
					if (adverInfoBean.getImgpath() != null
							&& adverInfoBean.getImgpath().length() > 0
							&& adverInfoBean.getPars_filename() != null
							&& adverInfoBean.getPars_filename().length() > 0) {
		
						// image download
						ImageFileSave(adverInfoBean.getImgpath(), adverInfoBean.getPars_filename());
						
					} else {
		
						progHandler.post(new Runnable() {
							public void run() {
								if (m_progressBar != null) {
									m_progressBar.setVisibility(View.GONE);
								}
							}
						});
							
						if (mManListner != null) {
							mManListner.onFailedToReceive(this, -200);
						}
						
						return;
						
					}
				} else {

					// Same code mapping as the JSON path; an unrecognised code only hides the
					// spinner.
					progHandler.post(new Runnable() {
						public void run() {
							if (m_progressBar != null) {
								m_progressBar.setVisibility(View.GONE);
							}
						}
					});

					if (errorCode.equalsIgnoreCase("1")) {
						if (mManListner != null) {
							mManListner.onFailedToReceive(this, -300);
						}
						
					} else if (errorCode.equalsIgnoreCase("2")) {
						if (mManListner != null) {
							mManListner.onFailedToReceive(this, -400);
						}
						
					} else if (errorCode.equalsIgnoreCase("3")) {
						if (mManListner != null) {
							mManListner.onFailedToReceive(this, -500);
						}
						
					} else if (errorCode.equalsIgnoreCase("4")){
						if (mManListner != null) {
							mManListner.onFailedToReceive(this, -600);
						}
						
					} else if (errorCode.equalsIgnoreCase("5")){ 
						if (mManListner != null) {
							mManListner.onFailedToReceive(this, -700);
						}
					}					
					
				}
			}
		}
	}

	/**
	 * Copies in 4096-byte chunks until end of stream; closing both streams is left to the caller.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[4096];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	// preference setting : image expire or access flag information saved
	private void SetPreference(String filename, String enddatetime) {
		// Keys have dots replaced, so "ad.png" is stored as "ad_png"; ImgDelAfterDateCheck must
		// derive its key the same way.
		filename = filename.replace(".", "_");

		// A non-numeric end time throws NumberFormatException, which ImageFileSave catches as a
		// failure even though the file is already written.
		long endtime = Long.parseLong(enddatetime);

		SharedPreferences pref = mContext.getSharedPreferences("Search_of_endtime_float", Context.MODE_PRIVATE);
				
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(filename, endtime);

		// save
		edit.commit();
	}

	/**
	 * Treats the stored value as seconds: 1700000000 becomes 1700000000000 ms and is compared with
	 * the current time. A missing entry reads as 0, so that file never expires.
	 */
	private boolean ImgDelAfterDateCheck(String filename) {
		boolean result = false;

		// image file delete
		filename = filename.replace(".", "_");

		SharedPreferences pref = mContext.getSharedPreferences("Search_of_endtime_float", Context.MODE_PRIVATE);
		long savedtime = pref.getLong(filename, 0);

		// 10digit -> 13 digit
		// if file is not time value, therefore will not delete it
		if (savedtime != 0) {

			if (savedtime * 1000 < System.currentTimeMillis()) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * 
	 * File Save
	 */
	protected void ImageFileSave(String fileUrl, String fileName) {

		// Reset so a previous failure does not keep blocking taps.
		isErrorState = false;
		fileName = fileName.trim();

		String dir = "";
		if (!"".equals(strAppID)) {
			dir = CANONICAL_PATH + MEZZO_DIRECTORY + strAppID + "ending/" + MEZZO_IMAGE;
			
		} else {
			dir = CANONICAL_PATH + MEZZO_DIRECTORY + "end" + "ending/" + MEZZO_IMAGE;
		}

		File file = new File(dir);
		// listFiles returns null when the folder does not exist yet, as on the first download.
		File[] filelist = file.listFiles();
		if (filelist != null) {
			for (int i = 0; i < filelist.length; i++) {

				// Expired files are deleted and skipped, so an expired copy of the wanted image is
				// fetched again.
				if (ImgDelAfterDateCheck(filelist[i].getName())) {
					File f = new File(dir, filelist[i].getName());
					f.delete();
					continue;
				}

				// include same image
				if (filelist[i] != null
						&& filelist[i].getName().equalsIgnoreCase(fileName)) {

					// Returns before the try, so the finally block below does not run a second
					// time.
					EndOperator();

					return;
				}
			}
		}

		try {

			URL url = new URL(fileUrl);

			URLConnection connection = url.openConnection();

			// set User-Agent
			String header = mdeviceModel + " " + mdeviceVersion + " "+ mdeviceOS  + " MezzoSDKVer=1.0";				
			connection.setRequestProperty("User-Agent", header);
			
			connection.setConnectTimeout(mConnectTimeOut);
			connection.setReadTimeout(mReadTimeOut);

			InputStream isText = connection.getInputStream();

			BufferedInputStream in = new BufferedInputStream(isText, 4096);

			// The whole image is held in memory before anything is written to disk.
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

			BufferedOutputStream out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);

			copy(in, out);

			out.flush();

			byte[] data = dataStream.toByteArray();			

			// image save directory make
			File appdir = new File(dir);
			appdir.mkdirs();

			// image save
			File adFile = new File(appdir, fileName);
			// A name with "../" or similar parts resolves outside appdir; it is rejected, and the
			// catch turns that into a failure.
			if (!isInsideDirectory(appdir, adFile)) {
				throw new IOException("Invalid image file name : " + fileName);
			}

			// An existing file is left as it is, and its end time is recorded only when the file
			// is created here.
			if (!adFile.isFile()) {

				adFile.createNewFile();

				FileOutputStream fileStream = new FileOutputStream(adFile.getAbsolutePath());
				
				fileStream.write(data);

				fileStream.close();
				
				// The end time comes from whichever bean matches the response version.
				if (man_ver != null && "2".equals(man_ver) ) {					
					SetPreference(fileName, adbean.getEnd_datetime());
					
				} else {
					SetPreference(fileName, adverInfoBean.getEnddatetime()); // image expire check			
					
				} 
				
					
			}

			in.close();
			out.close();

		} catch (Exception e) {

			if (mDebug) {
				Log.e("ADSDK", "Failed to grab image : " + e.toString());
			}
			
			isErrorState = true;
			
		} finally {

			// Runs after both success and exceptions; only a clean run posts display.
			if (!isErrorState) {

				EndOperator();

			} else {
				
				progHandler.post(new Runnable() {
					public void run() {
						if (m_progressBar != null) {
							m_progressBar.setVisibility(View.GONE);
						}
					}
				});

				if (mManListner != null) {
					mManListner.onFailedToReceive(this, -200);
				}
				
			}
		}


	}

	/**
	 * Compares canonical paths with a trailing separator, so ".../image/a.png" passes while
	 * ".../imageX/a.png" and the folder itself do not.
	 */
	private boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	/**
	 * Called from the worker thread, so display is posted to the UI looper.
	 */
	protected void EndOperator() {

		SendMsghandler.post(updateResults);
	}

	private Runnable updateResults = new Runnable() {
		public void run() {
			showEndingAdView();
		}
	};

	public String uudi_key ="";

	/**
	 * Runs on the UI thread. It reads the cached file from the same path formula as ImageFileSave
	 * and paints it as the base layout background; a v1 ad reports code 0 here, while a v2 ad
	 * reported it earlier. Read or decode errors are only printed.
	 */
	private void showEndingAdView() {

		progHandler.post(new Runnable() {
			public void run() {
				if (m_progressBar != null) {
					m_progressBar.setVisibility(View.GONE);
				}
			}
		});

		String stradfile = "";
				
		if(man_ver != null && "2".equals(man_ver) ) {
			
			stradfile = adbean.getPars_filename().trim();
			
			
		} else {
			
			stradfile = adverInfoBean.getPars_filename().trim();
			
			if (mManListner != null) {
				mManListner.onFailedToReceive(this, 0);
			}
		}		

		
		String FileName = "";
		if (!"".equals(strAppID)) {
			FileName = CANONICAL_PATH + MEZZO_DIRECTORY + strAppID + "ending/"
					+ MEZZO_IMAGE + "/" + stradfile;
			
		} else {
			FileName = CANONICAL_PATH + MEZZO_DIRECTORY + "end" + "ending/"
					+ MEZZO_IMAGE + "/" + stradfile;
			
		}
		
		try {
			FileInputStream fileinputStream = new FileInputStream(FileName);

			if (fileinputStream != null) {
				mAdBitmap = BitmapFactory.decodeStream(fileinputStream);
				fileinputStream.close();
				// A null bitmap (unreadable image) leaves the background as it was.
				if (mAdBitmap != null) {
					mBaseLayout.setBackgroundDrawable(new BitmapDrawable(mAdBitmap));

				}		
				
			}
			
		} catch (Exception e) {			
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * Touch Services
	 * 
	 * @retrun boolean
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		// Intercepting every event sends all gestures, including those over the WebView child, to
		// onTouchEvent.
		return true;

	}

	/**
	 * 
	 * Touch Services
	 * 
	 * @retrun boolean
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// DOWN must be consumed, or the matching UP would not be delivered to this view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			return true;
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isErrorState) {
				return true;
			}

			if (mManListner != null) {
				// Every tap is reported with code 3 before the connectivity check, even when no
				// link opens.
				mManListner.onFailedToReceive(this, 3);
			}

			if (network.IsNetWorkConnected()) {
				
				// v2: every click_option opens ACTION_VIEW on getClickTag, and only option "5"
				// ignores a failure to start the activity; bGotolinkType then stops the WebView
				// client from opening links itself.
				if(man_ver != null && "2".equals(man_ver) ) {
					
					if (adbean != null && adbean.getClick_option().length() > 0) {
								
						String clickOption = adbean.getClick_option();
						String strURL = adbean.getLanding_url();
						
						mIsClick = true;
						
						// add Sound ----------------------------------------------
						playSoundEffect(SoundEffectConstants.CLICK);
						
						if (clickOption.equalsIgnoreCase("1")) {
							
							Logger.print(Log.INFO, mTag, "strURL : " + strURL);
							
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getClickTag(1)));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
							
							bGotolinkType = true;
							
						} else if (clickOption.equalsIgnoreCase("3")) {
							
							Logger.print(Log.INFO, mTag, "strURL : " + strURL);
							
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getClickTag(1)));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
							
							bGotolinkType = true;
							
						} else if (clickOption.equalsIgnoreCase("5")) {
							
							Logger.print(Log.INFO, mTag, "strURL : " + strURL);
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getClickTag(1)));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);

								bGotolinkType = true;
								
							} catch (Exception e) {
								// no activity can handle the link
							}
								
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getClickTag(1)));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
							
							bGotolinkType = true;
							
						}
										
					}
					
				} else {
					
					// v1: types 1, 3 and 5 send click statistics first and then open the media
					// player, a browser or the dialer on the click URL; any other type opens a URL
					// built by ShareUtil with os, age and gender added.
					if(adverInfoBean != null) {
						
						if (adverInfoBean.getClickurl().length() > 0) {

							String strURL = adverInfoBean.getClickurl();						

							// add Sound ----------------------------------------------
							playSoundEffect(SoundEffectConstants.CLICK);
							
							if (adverInfoBean.getClicktype().equalsIgnoreCase("1")) { //multimedia Mini IBV Player                                                                                                                                                                                                                            
								SendClickInfoToServer();
								Intent intent = new Intent(mContext,MultimediaView_old.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("mediaURL", strURL);
								mContext.startActivity(intent);
								
							} else if (adverInfoBean.getClicktype().equalsIgnoreCase("3")) { 
								SendClickInfoToServer();
								Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(strURL));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
								
							} else if (adverInfoBean.getClicktype().equalsIgnoreCase("5")) { //tel
								SendClickInfoToServer();
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(strURL));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
								
							} else {
								String appid = GetAppID();
								String crurl = ShareUtil.getClickRandURL(mContext, appid, adverInfoBean,m_strOS);
				
								crurl += "&os=" + m_strOS 
									+ "&age=" + mUserAge 
									+ "&gender="+ mUserGender;
								
								if (crurl != null && crurl.length() > 0) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(crurl));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(intent);
								}
							}
						}
						
					}
				}
			}

			return true;
			
		} else {
			return super.onTouchEvent(event);
		}
		
	}
	
	/**
	 * Uses click_api when it is present; otherwise it fires the click tracking ping and falls back
	 * to the landing URL.
	 */
	private String getClickTag(int type) {
		String strParam = "";
		if (adbean != null && adbean.getClick_api().length() > 0) {
			strParam = adbean.getClick_api();	
		} else {
			SendTrackkingToServer(adbean.getClick_tracking_api());
			strParam = adbean.getLanding_url();	
		}
		
		return strParam;
	}
	

	/**
	 * Fire-and-forget GET on its own thread: the connection is opened, the body is closed unread,
	 * and failures are logged only in debug mode. Nothing is sent while offline.
	 */
	private void SendTrackkingToServer(String strParam) {

		Logger.print(Log.INFO, mTag, strParam);
				
		if (network.IsNetWorkConnected()) {

			// send tracking request in background
			Thread thr = new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						
						URL url = new URL(strParam);
						URLConnection connection = url.openConnection();
						
						String header = mdeviceModel+ " "+mdeviceVersion+ " " 
								+ mdeviceOS+ " MezzoSDKVer=2.0";
						
						connection.setRequestProperty("User-Agent", header);						
						connection.setConnectTimeout(mConnectTimeOut);
						connection.setReadTimeout(mReadTimeOut);
						
						InputStream isText = connection.getInputStream();
						isText.close();						

					} catch (Exception e) {

						if (mDebug) {
							Log.e("ADSDK", "Failed to SendClickInfoToServer : "
													+ e.toString());
						}
					}
				}
			});

			thr.start();
		}
	
	}
	
	/**
	 * Impression ping with the same pattern as the tracking ping, but failures are dropped without
	 * any log.
	 */
	private void SendInfoToServer(String strParam) {
		Logger.print(Log.INFO, mTag, strParam);
				
		if (network.IsNetWorkConnected()) {

			// send impression request in background
			Thread thr = new Thread(new Runnable() {
				@Override
				public void run() {

					try {

						URL url = new URL(strParam);

						URLConnection connection = url.openConnection();

						// set User-Agent
						String header = mdeviceModel + " " + mdeviceVersion + " "
								+ mdeviceOS + " MezzoSDKVer=2.0";
						
						connection.setRequestProperty("User-Agent", header);

						connection.setConnectTimeout(mConnectTimeOut);
						connection.setReadTimeout(mReadTimeOut);

						InputStream isText = connection.getInputStream();
						
						isText.close();
						

					} catch (Exception e) {
					}
				}
			});

			thr.start();
		}
	}
	
	/**
	 * 
	 * Click AD Statistics Send
	 */
	private void SendClickInfoToServer() {

		if (adverInfoBean != null) {

			final String strParam = "/" + strAppID + "?cmp_no=" + adverInfoBean.getCmpno()
								+ "&ads_no=" + adverInfoBean.getAdsno()
								+ "&img_no=" + adverInfoBean.getImgno()
								+ "&house=" + adverInfoBean.getHouse()
								+ "&os=" + m_strOS
								+ "&age="   + mUserAge
								+ "&gender="+ mUserGender
								+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
								+ ShareUtil.getDeviceInfo(mContext,	m_strOS);

			Logger.print(Log.INFO, mTag, "###### : " + URL_CLICK + strParam);


			if (network.IsNetWorkConnected()) {

				// send click request in background
				Thread thr = new Thread(new Runnable() {
					@Override
					public void run() {

						try {

							URL url = new URL(URL_CLICK + strParam);
							
							URLConnection connection = url.openConnection();
							

							String header = mdeviceModel + " " + mdeviceVersion + " "
									+ mdeviceOS + " MezzoSDKVer=1.0";							
							connection.setRequestProperty("User-Agent", header); // set User-Agent

							connection.setConnectTimeout(mConnectTimeOut);
							connection.setReadTimeout(mReadTimeOut);
							
							InputStream isText = connection.getInputStream();
							isText.close();							

						} catch (Exception e) {
						}
					}
				});

				thr.start();

			}

		}

	}

	/***
	 * 
	 * @Desc : Fit a View to the image size
	 ***/
	private void setSize() {

		// Size table by density: low 148x214, medium 222x320, high 333x533, xxhigh 750x1200; xhigh
		// and any other value give 500x800.
		switch (mdensity) {
		case DisplayMetrics.DENSITY_LOW:
			mWidth 	= 148;
			mHeight 	= 214;
			
			break;
			
		case DisplayMetrics.DENSITY_MEDIUM:
			mWidth 	= 222;
			mHeight 	= 320;						
			break;
			
		case DisplayMetrics.DENSITY_HIGH:
			mWidth 	= 333;
			mHeight 	= 533;
			
			break;
			
		case DisplayMetrics.DENSITY_XHIGH:
			mWidth 	= 500;
			mHeight 	= 800;
			
			break;
			
		case DisplayMetrics.DENSITY_XXHIGH:
			mWidth 	= 750;
			mHeight 	= 1200;
			
			break;			
			
		default:
			mWidth 	= 500;
			mHeight 	= 800;
			
			break;
			
		}
				
		FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		
		// A full-size child whose background carries the ad image; it is created here, so each
		// setSize call adds another one.
		mBaseLayout = new RelativeLayout(mContext);
		this.addView(mBaseLayout,fparams);
		
	}

	/**
	 * 
	 * Create uudi_key
	 * @return uudi_key
	 */
	public String getUUIDKey(){
	    // A random UUID string, 36 characters long with hyphens.
	    return UUID.randomUUID().toString();		
	}
	
	/**
	 * Filled from XML attributes or setAD_Infomation and sent only in the v2 query.
	 */
	public String a_publisher ="";
	public String a_media 	="";
	public String a_section ="";

	/**
	 * 
	 * Set A_Publisher, A_Media, A_Section values
	 */
	public void setAD_Infomation(String publisher, String media, String section) {
	
		// Must be set before startEndingAdView to reach the request; section is kept here and not
		// passed to ShareUtil.
		a_publisher = publisher;
		a_media = media;
		a_section = section;
		
		ShareUtil.setAD_Infomation(mContext, a_publisher, a_media);
		
	}

	
	private Handler handler = new Handler();
	
	private WebView myWebView;	
	/**
	 * The argument is HTML content, not a URL. On the UI thread, a non-empty value is loaded into
	 * a new full-size WebView, and a fresh spinner is added above it and stored in m_progressBar;
	 * a null or empty value adds nothing.
	 */
	private void createWebView(final String url) {
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {


				if (url != null && url.length() > 0) {

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
						
					myWebView = new WebView(mContext);
					myWebView.setLayoutParams(params);
						
					// Loading is set up before the WebView is attached; the client set there shows
					// and hides the new spinner.
					LoadingURL(url);
						
					EndingAdView.this.addView(myWebView);
					
					FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
					
					m_progressBar = new ProgressBar(mContext, null,	android.R.attr.progressBarStyle);
				
					EndingAdView.this.addView(m_progressBar, fparams);
				}
			}
		});
	}
	

	/**
	 * True after a tap opened an external target; while it is true, the WebView client lets the
	 * WebView handle link loads itself.
	 */
	boolean bGotolinkType = false;


	/**
	 * 
	 * HTML Popup Call Function
	 * Load html Page.
	 * 
	 * @param strURL - html content to load.
	 * 
	 */
	public void LoadingURL(String strURL){
		
		// Remove cached view from screen
		myWebView.clearView();
		// Clears the old content, enables JavaScript, geolocation and automatic windows, and
		// installs the clients and touch listener before loading.
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setVerticalScrollbarOverlay(true);
		myWebView.getSettings().setGeolocationEnabled(true);
		myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		myWebView.getSettings().setLoadsImagesAutomatically(true);
		myWebView.setHorizontalScrollBarEnabled(false);
		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setWebViewClient(new WebViewClient() {			

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				try {
					
					// Links with the intent:, kakaolink: or market: prefixes open the ad's landing
					// URL instead; any other link opens externally. Returning true keeps the
					// WebView from navigating, and an exception returns false so the WebView loads
					// the link itself.
					if (!bGotolinkType) {
						
						String addUrl = adbean.getLanding_url();
				   		if (url.startsWith("intent:") || url.startsWith("kakaolink:") || url.startsWith("market:")) {     					    	        
				   	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addUrl));
				   	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
				   	        mContext.startActivity(intent);							   	        
				   	        
				        } else {    	
				        	getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				   	    }
						return true;
					}
				} catch (Exception e) {
				}
				return false;
			}
			 
			@Override
			public void onPageFinished(WebView view, String url) {				
				// Uses the spinner stored in the field at the time of the callback.
				m_progressBar.setVisibility(View.GONE);

				super.onPageFinished(view, url);
				
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {				
				m_progressBar.setVisibility(View.VISIBLE);
				
				super.onPageStarted(view, url, favicon);
			}
				
		});
		
		myWebView.setOnTouchListener(this);		
		myWebView.setWebChromeClient(new MyWebChromeClient());
			
					
		// Base64 encoding
		String base64 = null;
		try {
			// Base64 lets the HTML pass through loadData without escaping characters such as '#'
			// or '%'.
			base64 = Base64.encodeToString(strURL.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}		
		myWebView.loadData(base64, "text/html; charset=utf-8", "base64");		
		
	}

	/**
	 * 
	 * WebChromeClient
	 */
	public class MyWebChromeClient extends WebChromeClient{

		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {              
	      new AlertDialog.Builder(view.getContext())
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {                                      
	                  public void onClick(DialogInterface dialog, int which) {
	                        // OK confirms the alert, and a cancel by back or outside tap cancels
	                        // it.
	                        result.confirm();
	                  }
	            })
	            .setCancelable(true)
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                  public void onCancel(DialogInterface dialog) {
	                        result.cancel();
	                  }
	            })
	            .create()
	            .show();
			return true;
		}
		
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
		  new AlertDialog.Builder(view.getContext())
		          .setMessage(message)
		          .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {       
		                    public void onClick(DialogInterface dialog, int which) {
		                          // OK returns true to the script; Cancel and dismissal return
		                          // false.
		                          result.confirm();
		                    }
		              })
		              .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
		                          public void onClick(DialogInterface dialog, int which) {
		                                result.cancel();
		                          }
		                    })
		              .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                          public void onCancel(DialogInterface dialog) {
		                                result.cancel();
		                          }
		                    })
		              .create()
		              .show();
		  return true;
		}
	}
	
	/**
	 * On UP, click types 1, 3 and 5 send click statistics, open the player, browser or dialer on
	 * the landing URL, set bGotolinkType and consume the event. Every other event resets the flag
	 * and returns false so the WebView handles it. These intents carry no FLAG_ACTIVITY_NEW_TASK,
	 * so they rely on mContext being an Activity context.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
        switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
            	if (adbean.getClick_action_type().equalsIgnoreCase("1")) { //multimedia Mini IBV Player                                                                                                                                                                                                                            
                	
                	SendClickInfoToServer();
                	
				    Intent intent = new Intent(mContext,MultimediaView_old.class);
				    intent.putExtra("mediaURL", adbean.getLanding_url());
				    mContext.startActivity(intent);
                    
                    bGotolinkType = true;
         
                    return true;
                    
				} else if (adbean.getClick_action_type().equalsIgnoreCase("3")) { //browser
					
					SendClickInfoToServer();
						
                   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adbean.getLanding_url()));
                   mContext.startActivity(intent);

                   bGotolinkType = true;
                   
                   return true;
                   
				} else if (adbean.getClick_action_type().equalsIgnoreCase("5")) { //call
					
					SendClickInfoToServer();
					
                    mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(adbean.getLanding_url())));

                    bGotolinkType = true;
                    
                    return true;
				} 
            }

        bGotolinkType = false;
        
        return false;
    }
	

	
	/**
	 * 
	 * User Age Setting
	 * 
	 * @param age
	 *            user age
	 */	
	public void setUserAge(String age) {
		// User fields are added to the request query, so set them before startEndingAdView.
		mUserAge = age;		
	}

	/**
	 * 
	 * User Gender Getting
	 * 
	 * @return user gender
	 */	
	public String getUserGender() {
		return mUserGender;
	}

	/**
	 * 
	 * User Gender Setting
	 * 
	 * @param gender
	 *            user gender
	 */	
	public void setUserGender(String gender) {
		mUserGender = gender;
	}
	
	/**
	 * Set account of user
	 * 
	 * @param account
	 *            user account
	 */
	public void setAccount(String account) {
		// Sent as u_ml_id in the v2 query.
		mUserAccount = account;
	}

	/**
	 * Set Mail of user
	 * 
	 * @param email
	 *            user mail
	 */
	public void setEmail(String email) {
		// Sent as m2_ml_email in the v2 query.
		mUserMail = email;
	}	
	

	/**
	 * Get account of user
	 * 
	 * @return user account
	 */
	public String getAccount() {
		return mUserAccount;
	}

	/**
	 * Get Mail of user
	 * 
	 * @return user mail
	 */
	public String getMail() {
		return mUserMail;
	}
	
}
