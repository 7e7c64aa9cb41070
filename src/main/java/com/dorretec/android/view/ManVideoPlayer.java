/*
 * A RelativeLayout that asks an ad server for a video ad, picks one of two player classes from the
 * reply, and reports each outcome to the registered listeners as an integer code. Callers first
 * set ids, listeners and targeting values, then call showAd, which checks the network, starts
 * listening for call state and runs SendRequestVideoInfo on a background thread. That thread
 * builds a query from the stored fields, reads the body, and either parses it into an
 * AdverPlayInfoBean (engine-version header "2") or passes the JSON to setAdParam. The matching
 * player is then built on the handler's thread, and m_e_version records which path ran so that
 * isPlaying, getVideoCurrentDuration and onConfigurationChanged forward to the right player.
 * Tracking URLs go out through SendInfotoAdServer, and onPause, onBackPressed, onDestory and a
 * delayed step in onResume tear the players down.
 */
package com.dorretec.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.dorretec.android.bean.AdverPlayInfoBean;
import com.dorretec.android.listner.ManVideoPlayerErrorListener;
import com.dorretec.android.listner.ManVideoPlayerListener;
import com.dorretec.android.listner.ManVideoPlayerListenerStart;
import com.dorretec.android.network.NetWork;
import com.dorretec.android.network.traceGPS;
import com.dorretec.android.share.ShareUtil;
import com.dorretec.android.share.ShareUtilData;
import com.dorretec.android.util.Logger;
import com.dorretec.android.view_new.ManVideoPlayer_new;
import com.dorretec.android.view_old.ManVideoPlayer_old;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ManVideoPlayer extends RelativeLayout 
{
	private String mTag="ManVideoPlayer";
	private Context mContext;
	/**
	 * SendRequestVideoInfo appends "/" + appID + windowID and the query string to this base.
	 */
	private final String URL_VIDEO = ShareUtil.Domain+"/movie.mezzo";
	private NetWork network=null; 
	private String mVideoURI = "";
	private String mClickURI = "";
	private String mQsec_api = "";
	private String mCsec_api = "";
	
	/**
	 * Sent as the m_vcode parameter, and only in requests whose version argument is not 0;
	 * setVcode ignores null or empty input.
	 */
	private String m_vcode="";
	/**
	 * A new random value is generated for every request whose version is not 0 and is sent as
	 * i_request_id.
	 */
	private String uudi_key = "";
	/**
	 * Stays "" until a reply is parsed, then becomes "1" on the JSON path or "2" on the bean path;
	 * the forwarding getters read it.
	 */
	private String m_e_version = "";
	
	/**
	 * Assigned only on the bean path and cleared by onDestory; the error branches check it for
	 * null before reading its error URL.
	 */
	private AdverPlayInfoBean adbean;
	/**
	 * Created on the thread that builds the view, so posted runnables run on that thread's looper.
	 */
	private Handler handler = new Handler();
	
	// 비디오 모드
	private int mScreenMode = 1;
	
	//카테고리
	private String m_Cate = "";
	/**
	 * When m_Cate is empty no category pair is added to the request; otherwise the pair is
	 * m_Cate=m_Cate_content, e.g. ("genre","drama") adds "&genre=drama".
	 */
	private String m_Cate_content = "";
	
	// 광고 Info
	private String a_publisher = "";	//게시사
	private String a_media = "";		//매체
	private String a_section = "";		//지면
	
	// 유저 Account, mail
	private String mUserAccount="";
	private String mUserMail="";
	
	// 이미지 타입
	public static final int TYPE_HTML = 0;
	public static final int TYPE_IMAGE = 1;
	
	// 비디오 모드
	public static final int MODE_NORMAL = 0;
	public static final int MODE_WIDE = 1;
	public static final int MODE_STRETCH = 2;
	public static final int MODE_ORIGNAL = 3;
	
	// 오류 정보
	public static final String MAN_ERRCODE = "[ERRORCODE]";
	/**
	 * Negative codes report request or server failures and 0 reports success, all through
	 * onManPlayerReceive.
	 */
	public static final int MAN_PLAYER_SUCCESS = 0; 				// ACTION 유지
	public static final int NETWORK_ERROR = -100;					// 네트워크 문제
	public static final int MAN_SERVER_ERROR =  -200;				// 서버문제
	public static final int MAN_API_TYPE_ERROR = -300;				// API Type 에러
	public static final int MAN_APP_ID_ERROR = -400;				// app id 에러
	public static final int MAN_WINDOW_ID_ERROR = -500;				// Windows Id 에러
	public static final int MAN_ID_BAD = -600;						// ID불량 (각종문제)
	public static final int MAN_ID_NO_AD = -700;					// No Ad
	public static final int MAN_ETC_ERROR = -800;					// 기타 Exception 에러
	public static final int MAN_CREATIVE_ERROR = -900;				// bbs 소재 에러
	
	// VAST 오류
	public static final int MAN_VAST_ERR_PARSER = 100;				// Vast XML Parsing Error
	/**
	 * These positive codes are also written into the bean's error URL in place of MAN_ERRCODE
	 * before it is sent.
	 */
	public static final int MAN_VAST_NOAD = 101;					// No ad
	public static final int MAN_VAST_ERR_MEDIA_LOCATION = 401; 		// Video URL is unreachable or invalid
	public static final int MAN_VAST_TIMEOUT = 402;  				// caching AD video Timeout = 402 
	
	/**
	 * These values end up in m_nResonCode, which onResume passes to the listener.
	 */
	public static final int MAN_PLAYER_FINISH_OTHER_REASON = -1; 	// ACTION 유지
	public static final int MAN_PLAYER_COMPLETE = 1; 
	public static final int MAN_PLAYER_SKIP = 2; 
	public static final int MAN_PLAYER_ADCLICK = 3;
	public static final int MAN_PLAYER_INCOMING_CALL = 4;
	public static final int MAN_PLAYER_DESTORY = 5;

	public static final int MAN_PLAYER_AD_START = 7;
	public int m_nlimtSec = 0;
	public int m_nRemainCount = -1;
	public int m_nFiveMultiple = 0;
	/**
	 * Sent as both os and d_os_index.
	 */
	private final String m_strOS = "3";
	private String mUserAge = "";
	private String mUserGender = "";
	
	/**
	 * These start empty apart from the OS name, and together they form the User-Agent header of
	 * every request.
	 */
	private String mdeviceVersion = "";
	private String mdeviceModel = "";
	private String mdeviceOS = "Android OS";
	private String mWindowID = "";
	private String mAppID = "";
	
	private ManVideoPlayerListener mManPlayerListner = null;
	private ManVideoPlayerErrorListener mManPlayerErrorListner= null;
	private ManVideoPlayerListenerStart mManPlayerStartListner= null;
	/**
	 * Set to this only when a request starts, so it is null until the first showAd; posted
	 * runnables check it before calling back.
	 */
	private ManVideoPlayer  mMainView;
	private TelephonyManager tm = null;
	private MyPhoneStateListener phoneStateListener = null;
	/**
	 * Starts at -1 and changes only when MyPhoneStateListener sees a ringing call; nothing here
	 * resets it afterwards.
	 */
	public int		m_nResonCode = -1; 
	
	// class
	private ManVideoPlayer_old m_media = null;
	/**
	 * Only one of the two players is built per reply; m_e_version tells which one is live.
	 */
	private ManVideoPlayer_new m_media2 = null;

	private String m_category = "";
	private String m_bjID = "";
	
	/**
	 * Builds the network helper and starts a location lookup only when the saved location flag is
	 * exactly "1".
	 */
	public ManVideoPlayer(Context context) 
	{
		super(context);
		mContext = context;		
		network =new NetWork(context);
		// 위치 사용 설정이 사용함일때만 GPS 동작이됩니다.
		String locFlag = ShareUtil.getPreferences(context,"Loaction", "Loaction");
		if(locFlag != null) {
			if("1".equals(locFlag)) {
				traceGPS.GetDeviceLocation(mContext, false);
			}
		}
	}

	/**
	 * Same setup as the one-argument constructor, used when the view is inflated from XML.
	 */
	public ManVideoPlayer(Context context,AttributeSet attrs){
		super(context,attrs);
		mContext = context;
		network =new NetWork(context);
		// 위치 사용 설정이 사용함일때만 GPS 동작이됩니다.
		String locFlag = ShareUtil.getPreferences(context,"Loaction", "Loaction");
		if(locFlag != null) {
			if("1".equals(locFlag)) {				
				traceGPS.GetDeviceLocation(mContext, false);
			}
		}
	}

	/**
	 * Both values must be set before showAd; they are joined with no separator into the path, so
	 * appID "A1" and windowID "W9" give "/A1W9?...".
	 */
	public void initalize(String appID, String windowID){
		mWindowID  = windowID;
		mAppID = appID;
	}
	
	/**
	 * With no connection the listener gets NETWORK_ERROR at once on the caller's thread and no
	 * request is made.
	 */
	public void showAd() {
		if(network.IsNetWorkConnected())
		{
			// A ringing call is reported at the next onResume; finalize() stops listening.
			tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(phoneStateListener == null)
				phoneStateListener = new MyPhoneStateListener();
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			// The start listener is told 0 before the background request begins.
			if (mManPlayerStartListner != null)
				mManPlayerStartListner.onReceiveRunningStart(this, 0);
			SendRequestVideoInfo(mAppID, mWindowID, ShareUtil.mversion);
		}
		else
		{
			if(mManPlayerListner!=null)
				mManPlayerListner.onManPlayerReceive(this, NETWORK_ERROR);
		}
	}


	/**
	 * Also called directly from onDetachedFromWindow; it unregisters only if a connected showAd
	 * has created both the manager and the listener.
	 */
	@Override
	protected void finalize() {
		if(tm!=null)
			if(phoneStateListener!=null)
			{
				tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
	}
	
	/*	사용자 설정 리스너*/
	public void setManVideoPlayerListner(ManVideoPlayerListener mpListner)
	{
		// A null argument is ignored, so these two setters cannot clear a listener; the
		// start-listener setter below does accept null.
		if(mpListner!=null)
			mManPlayerListner = mpListner;
	}
	public ManVideoPlayerListener gettManVideoPlayerListner()
	{
		return mManPlayerListner;
	}
	public void setManVideoPlayerErrorListner(ManVideoPlayerErrorListener mpErrorListner)
	{
		if(mpErrorListner!=null)
			mManPlayerErrorListner = mpErrorListner;
	}
	public ManVideoPlayerErrorListener getManVideoPlayerErrorListner()
	{
		return mManPlayerErrorListner;
	}	
	public void setManVideoPlayerStartListner(ManVideoPlayerListenerStart listener)
	{
		mManPlayerStartListner = listener;
	}
	public ManVideoPlayerListenerStart getManVideoPlayerStartListner()
	{
		return mManPlayerStartListner;
	}
	
	/**
	 * ** discription 비디오 모드를 설정은PLAY버튼의 오른쪽 상단에 위치한 원하는 비디오 모드를
	 * 해당하는 아이콘을 설정합니다</br>
	 *
	 * @param mode
	 *            nomal(0), wide(1), strech(2), original(3)
	 */
	public void setVideoMode(int mode)
	{
		// Only stored here; the mode is applied when ManVideoPlayer_new is built, so it must be
		// set before the reply arrives.
		mScreenMode = mode;
	}
	
	String ns_model = "SHW-M110S";
	
	/**
	 *  광고 정보 요청 및 오류 처리
	 */
	private void SendRequestVideoInfo(final String appid, final String winID, final int ver)
	{	
		// Error codes and the bean-path success code are reported on this worker thread; the
		// JSON-path success and player creation run on the handler's thread.
		mMainView=this;	
		new Thread(){
			public void run()
			{
				try
				{
					StringBuilder html = new StringBuilder();
					BufferedReader br = null;
					HttpURLConnection  http = null;
					URL url = null;
					String man_ver;
					// With m_Cate "genre" and content "drama", cate is "&genre=drama".
					String cate = m_Cate.equals("") ? "" : "&"+ m_Cate + "=" + m_Cate_content;
					String strParam="";
					String header ="";
					String s_ver = "";
					// 앱 ID가 비어 있으면 e_version 값을 2로 보냅니다.
					if("".equals(appid.trim()) )
						s_ver = "2";
						
					// A version of 0 selects the older parameter set and User-Agent suffix.
					if(ver == 0){ //예전 버전에서 사용했던 url param 구조입니다.
						
						strParam = "/"+appid+winID+"?"+ShareUtil.getGoogleAdvertiseIDParameter2(mContext) +"&os=" + m_strOS +
								ShareUtil.getDeviceInfo(mContext,"4") + "&bj=" + m_bjID + cate;
						header = mdeviceModel + " " + mdeviceVersion + " "+ mdeviceOS + " "+"MezzoSDKVer=1.0";
						
					}else{
						uudi_key = getUUIDKey();
						
						strParam = "/"+appid+winID+"?"+ShareUtilData.getGoogleAdvertiseIDParameter2(mContext) + "&a_publisher="+a_publisher +
								"&a_media="+a_media + 	"&a_section=" + a_section + "&m2_ml_email="+ mUserMail +
								"&u_ml_id="+mUserAccount +
								"&d_os_index="+m_strOS+"&u_age="+mUserAge + "&u_gender="+mUserGender +
								"&d_geo_lat="+traceGPS.m_strlatitude + "&d_geo_lon="+traceGPS.m_strlongitude +
								"&i_video_category="+m_Cate_content+cate+"&i_request_id="+uudi_key+
								ShareUtil.getDeviceInfo2(mContext,"4")+"&m_vcode="+m_vcode;
						
						strParam +=  "&e_version="+s_ver;
						// 앱 ID가 있으면 예전 파라미터도 함께 보냅니다.
						if(!"".equals(appid)){
						strParam += "&" + ShareUtil.getGoogleAdvertiseIDParameter2(mContext) +
								ShareUtil.getDeviceInfo(mContext,"4") +"&os=" + m_strOS +"&age="+mUserAge + "&gender="+mUserGender + 
								cate + "&bj=" + m_bjID +
								"&ratitude="+traceGPS.m_strlatitude + "&longitude="+traceGPS.m_strlongitude ;
						}
						
						header = mdeviceModel + " " + mdeviceVersion + " "+ mdeviceOS + " "+"MezzoSDKVer=2.0";
					}
					Logger.print(Log.INFO, mTag, URL_VIDEO+strParam);
					url = new URL(URL_VIDEO+strParam.trim()); 	 
					http = (HttpURLConnection)url.openConnection(); 
					man_ver = "";

					if(http != null)
					{
						http.setRequestProperty("User-Agent", header);
						// The timeouts must be set before getResponseCode, which is the call that
						// opens the connection.
						http.setConnectTimeout(5000);	// 5초
						http.setReadTimeout(5000);		// 5초
						int resCode = http.getResponseCode();
						// Any status other than 200 reports MAN_SERVER_ERROR and returns without
						// reading the body.
						if(resCode == HttpURLConnection.HTTP_OK)
						{
							// The header may be missing (null); anything other than "2" later
							// selects the JSON path.
							man_ver = http.getHeaderField("MEZZO_ENGINE_VERSION");

							br = new BufferedReader(new InputStreamReader(http.getInputStream()));
							String line = null;

							while((line = br.readLine()) != null){
								html.append(line + "\n");   // 전문 수신
							}

							br.close();
						}
						else
						{
							if(mManPlayerListner!=null)
								mManPlayerListner.onManPlayerReceive(mMainView, 	MAN_SERVER_ERROR);
							http.disconnect();
							return;
						}
					}
					
					http.disconnect();
					JSONObject jsonObject = null;
					String htmlVal = html.toString();
					html.delete(0,htmlVal.length()); // html clear							
					html = null;					
					// An empty body is reported as MAN_SERVER_ERROR.
					if (htmlVal.length() > 0)
					{
						try
						{						
							// The body is parsed as JSON before the version check, so a body that
							// is not JSON reaches the catch below on either path.
							jsonObject=new JSONObject(htmlVal);
							int res;
							if(man_ver != null && "2".equals(man_ver)) // VAST
							{
								m_e_version = "2";
								
								
								Logger.print(Log.INFO, mTag, "man_ver : v2.0"); 
								JsonADPlayerParser parser = new JsonADPlayerParser();
								adbean = parser.getJSONFromData(htmlVal);
								
								// setAdvalue(0) returning -1 means no ad and 0 means usable; any
								// other value falls through to the error-code dispatch.
								res = adbean.setAdvalue(0);
								if(res == -1){	// No AD
									if(mManPlayerListner != null) 
									{
										mManPlayerListner.onManPlayerReceive(mMainView,   MAN_ID_NO_AD);
									}
								    return;
								}
								if(res != 0){
									
									// Each branch reports its code and puts the matching number
									// into the error URL before sending it.
									if(adbean.getErrcode() == MAN_VAST_ERR_PARSER){ // Vast Xml Parser error code
										if(mManPlayerListner != null){
											mManPlayerListner.onManPlayerReceive(mMainView,  MAN_VAST_ERR_PARSER);
										}
										if(adbean != null && adbean.getError_api().length() >0 ){
											SendInfotoAdServer(adbean.getError_api().replace(MAN_ERRCODE, "100"), true); 
										}
										return; 
										
									}
									else if(adbean.getErrcode() == MAN_VAST_NOAD){ // Video ad is not present error code
										if(mManPlayerListner != null){
											mManPlayerListner.onManPlayerReceive(mMainView,  MAN_VAST_NOAD);
										}
										if(adbean != null && adbean.getError_api().length() >0){
											SendInfotoAdServer(adbean.getError_api().replace(MAN_ERRCODE, "101"), true); 
										}
										return; 
										
									}
									else if(adbean.getErrcode() == MAN_VAST_ERR_MEDIA_LOCATION){ //Video URL is unreachable or invalid error code
										if(mManPlayerListner != null){
											mManPlayerListner.onManPlayerReceive(mMainView,  MAN_VAST_ERR_MEDIA_LOCATION);
										}
										if(adbean != null  && adbean.getError_api().length() > 0){
											SendInfotoAdServer(adbean.getError_api().replace(MAN_ERRCODE, "401"), true); 
										}
										return;
									}
									else																// Video parsing error
									{
										// Any other bean error reports MAN_ETC_ERROR to the
										// listener, but the error URL is sent with "900".
										if(mManPlayerListner != null) 
										{
											mManPlayerListner.onManPlayerReceive(mMainView, MAN_ETC_ERROR);
										}
										if(adbean != null && adbean.getError_api().length() > 0)
										{
											SendInfotoAdServer(adbean.getError_api().replace(MAN_ERRCODE, "900"), true); 
										}
										return;
									}
								}
								else
								{
									// A missing mediafile object or mediafile_src key throws into
									// the catch below and is reported as MAN_SERVER_ERROR.
									mVideoURI = adbean.getMediafiles().getJSONObject("mediafile").getString("mediafile_src");
										
									
									// A null or empty media URI ends the request with no callback
									// at all.
									if(mVideoURI != null && mVideoURI.length() > 0) 
									{
										if(mManPlayerListner != null && mMainView != null)
										{
											// Success is reported from this worker thread before
											// the player exists; the player is then built on the
											// handler's thread.
											mManPlayerListner.onManPlayerReceive(mMainView, MAN_PLAYER_SUCCESS);
										}
										
										
										// UI Thread로 수행 (에러 발생하면 개별 처리)
										handler.post(new Runnable() {
											public void run()
											{
												try
												{
													m_media2 = new ManVideoPlayer_new(mContext, mMainView, adbean);
													m_media2.setVideoMode(mScreenMode);
													m_media2.initView();
													
												}
												catch(Exception e)
												{
													if(mManPlayerListner!=null&&mMainView!=null)
														mManPlayerListner.onManPlayerReceive(mMainView, MAN_ETC_ERROR);	
												}
												
											}
						    			});	
									}
								}
							}
							else // BBS
							{
								m_e_version = "1";
								Logger.print(Log.INFO, mTag, "man_ver : v1.0");
								setAdParam(jsonObject);
							}
							
						}
						catch (Exception e )
						{
							// Here the error URL is sent as is, with MAN_ERRCODE not replaced.
							e.printStackTrace();							

							if(mManPlayerListner != null) 
							{
								mManPlayerListner.onManPlayerReceive(mMainView, MAN_SERVER_ERROR);
							}
							
							if(adbean != null && adbean.getError_api().length() > 0)
							{								
								SendInfotoAdServer(adbean.getError_api(), true); 
							}
							return;
						}
					}					
					else
					{
						if(mManPlayerListner!=null)
							mManPlayerListner.onManPlayerReceive(mMainView, MAN_SERVER_ERROR);
						if(adbean != null && adbean.getError_api().length() > 0)
						{							
							SendInfotoAdServer(adbean.getError_api(), true); 
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					if(mManPlayerListner!=null)
						mManPlayerListner.onManPlayerReceive(mMainView, MAN_SERVER_ERROR);
					if(adbean != null && adbean.getError_api().length() > 0)
					{						
						SendInfotoAdServer(adbean.getError_api(), true);						
					}
				}
			}
		}.start();
	}
	/**
	 * A missing error_code key throws JSONException to the caller. "0" stores the tracking URLs
	 * and posts player creation; "1" to "5" map to -300 through -700, and any other value maps to
	 * MAN_SERVER_ERROR. Called from the request thread, so those error callbacks run there.
	 */
	public void setAdParam(JSONObject jsonObject)throws JSONException
	{
		String errorCode = jsonObject.getString("error_code");
		if(errorCode==null||errorCode.length()<=0)
			return;
		if(errorCode.equalsIgnoreCase("0"))
		{
			mQsec_api = jsonObject.optString("qsec_api");
			mCsec_api = jsonObject.optString("csec_api");
			mClickURI = jsonObject.optString("click_url");
			// On success the callback and the player setup run on the handler's thread. An
			// exception there is reported as MAN_ETC_ERROR.
			handler.post(new Runnable() 
			{
				public void run()
				{
					try
					{
						if(mManPlayerListner!=null&& mMainView!=null)
							mManPlayerListner.onManPlayerReceive(mMainView, MAN_PLAYER_SUCCESS);
						m_media = new ManVideoPlayer_old(mContext, mMainView, jsonObject);
						// The first progress ping is sent with sec=0 before the view is set up; if
						// qsec_api is "Q", the URL is "Q&sec=0".
						if(mQsec_api != null && mQsec_api.length() > 0)
							SendInfotoAdServer(getQsec(0), true);
						m_media.initView();
					}
					catch(Exception e)
					{
						if(mManPlayerListner!=null&&mMainView!=null)
							mManPlayerListner.onManPlayerReceive(mMainView, MAN_ETC_ERROR);
					}
					
				}
			});
			
		}
		else if(errorCode.equalsIgnoreCase("1")) 
		{
			if(mManPlayerListner!=null)
				mManPlayerListner.onManPlayerReceive(this, MAN_API_TYPE_ERROR);
		}
		else if(errorCode.equalsIgnoreCase("2")) 
		{
			if(mManPlayerListner!=null)
				mManPlayerListner.onManPlayerReceive(this, MAN_APP_ID_ERROR);
		}
		else if(errorCode.equalsIgnoreCase("3")) 
		{
			if(mManPlayerListner!=null)
				mManPlayerListner.onManPlayerReceive(this, MAN_WINDOW_ID_ERROR);
		}
		else if(errorCode.equalsIgnoreCase("4")) 
		{
			if(mManPlayerListner!=null)
				mManPlayerListner.onManPlayerReceive(this, MAN_ID_BAD);
		}
		else if(errorCode.equalsIgnoreCase("5")) 
		{
			if(mManPlayerListner!=null)
				mManPlayerListner.onManPlayerReceive(this, MAN_ID_NO_AD);
		}		
		else
		{
			if(mManPlayerListner!=null)
				mManPlayerListner.onManPlayerReceive(this, MAN_SERVER_ERROR);
		}
	}
	
	/**
	 * Stops call-state listening, then finishes whichever players were created, before the
	 * superclass detaches.
	 */
	@Override
	protected void onDetachedFromWindow() {
		finalize();
		if(m_media!=null)
			m_media.setfinish();
		if(m_media2!=null)
			m_media2.setfinish();
		
		super.onDetachedFromWindow();
	}

	/**
	 * Sends a GET on a separate thread and ignores the reply; any exception, including a malformed
	 * URL, is swallowed, so failures are never reported.
	 */
	public void SendInfotoAdServer(final String strURL, boolean bparam)
	{
		
		new Thread(){
			public void run()
			{
				try
				{
					HttpURLConnection  http = null;
					URL url = null;
					String header = "";	
					Logger.print(Log.INFO, mTag, strURL);
					url = new URL(strURL.trim());
					http  = (HttpURLConnection)url.openConnection();

					if(http != null)
					{
						 header = mdeviceModel + " " + mdeviceVersion + " "+ mdeviceOS + " "+"MezzoSDKVer=2.0";
						http.setRequestProperty("User-Agent", header);
						http.setConnectTimeout(5000);	// 5초
						http.setReadTimeout(5000);		// 5초
						// Reading the status code is what sends the request; the body is never
						// read.
						http.getResponseCode();
					}
					
					http.disconnect();
					
				 }catch (Exception ex) {
				  }
				
			}
		}.start();
	}
	
		/**
		 * Only the ringing state changes the reason code; idle and off-hook leave it as it was.
		 */
		public class MyPhoneStateListener extends PhoneStateListener
		{
			public void onCallStateChanged(int state, String incomingNumber)
			{
				if(state==TelephonyManager.CALL_STATE_RINGING)
				{
					m_nResonCode = MAN_PLAYER_INCOMING_CALL;
				}	
			}
		}
			
			/**
			 * When this view has a parent, each existing player's removeView runs first; then each
			 * existing player's selfDestoryPlayer runs, whether or not the view is attached.
			 */
			private void selfDestoryPlayer() {

				if(this.getParent()!=null) {
					if(m_media!=null) {
						m_media.removeView(m_media);
					}
					if(m_media2!=null) {
						m_media2.removeView(m_media2);
					}
				}
				
				if(m_media!=null) {
					m_media.selfDestoryPlayer();
				}
				if(m_media2!=null) {
					m_media2.selfDestoryPlayer();
				}
			}

		/**
		 * Reports the current reason code, which is -1 unless a ringing call was seen, then tears
		 * down the players after a 100 ms delay on a handler bound to the calling thread.
		 */
		public void onResume() {
			
			if(mManPlayerListner!=null) {
				mManPlayerListner.onManPlayerReceive(this, m_nResonCode);
			}
			
			
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					selfDestoryPlayer();
				}
				
			}, 100);			
		}
		
		public void onPause() {
			selfDestoryPlayer();
		}
		
		/**
		 * Besides tearing down the players, drops the bean and stops location tracing.
		 */
		public void onDestory() {
			selfDestoryPlayer();
			adbean = null;
			traceGPS.GpsTraceStop();
		}
		
		public void onBackPressed() {			
			selfDestoryPlayer();
		}
		
		/*~*UUID Key*/
		public String getUniqueKey()
		{
			// Each call returns a fresh random key in the form "&s_key=<uuid>".
			return "&s_key="+UUID.randomUUID().toString();
		}

		/**
		 * These three helpers assume the stored URL already has a query string because they append
		 * with '&'; with mQsec_api "Q", getQsec(5) returns "Q&sec=5".
		 */
		public String getQsec(int second)
		{
			return mQsec_api + "&sec=" + second;
		}
		public String getCsec(int second)
		{
			return mCsec_api + "&sec=" + second;
		}
		public String getSec(int second)
		{
			return mClickURI + "&sec=" + second;
		}
		
		/**
		 * Returns true only when the player matching m_e_version exists and reports that it is
		 * playing; otherwise false.
		 */
		public boolean isPlaying()
		{
			if(m_media != null && m_e_version.equals("1")){
				return m_media.isPlaying();
			}else if(m_media2 != null && m_e_version.equals("2")){
				return m_media2.isPlaying();
			}
			return false;
		}
		
		/*~*카테고리 설정 */
		public void setCateContent(String cate, String content)
		{
			// Both values are read when the next request is built.
			m_Cate = cate;
			m_Cate_content = content;
		}
		/*~*광고매체사 정보 */
		public String getA_publisher() {
			return a_publisher;
		}
		public String getA_media() {
			return a_media;
		}
		
		public String getA_section(){
			return a_section;
		}

		/**
		 * Publisher and media are also saved through ShareUtil, while section is kept only in this
		 * view.
		 */
		public void setAD_Infomation(String publisher, String media, String section)
		{
			a_publisher = publisher;
			a_media = media;
			a_section = section;
			ShareUtil.setAD_Infomation(mContext,a_publisher, a_media);
		}
		/**
		 * A fresh random UUID on every call; SendRequestVideoInfo stores it in uudi_key.
		 */
		public String getUUIDKey()
		{
			return UUID.randomUUID().toString();
		}
		
		/*~*유저 나이 설정 */
		public void setUserAge(String mUserAge) {
			this.mUserAge = mUserAge;
		}	
		public String getUserAge(){
			return mUserAge;
		}
		
		/*~유저 성별 설정 */
		public String getUserGender()
		{
			return mUserGender;
		}
		public void setUserGender(String mUserGender) {
			this.mUserGender = mUserGender;
		}
		
		/*~유저 계정, 메일 설정 */
		public void setAccount(String account) {
			mUserAccount = account;
		}		
		public void setEmail(String email)
		{
			mUserMail = email;
		}
		public String getAccount() {
			return mUserAccount;
		}		
		public String getMail()
		{
			return mUserMail;
		}	
		
		/*  v code 설정값 추가 */
		public void setVcode(String code) {
			// Null or empty codes are ignored and the previous value is kept.
			if(code != null && code.length()>0)
				m_vcode = code;			
		}
		
		/*  GPS 작업 설정 */
		public void setLoaction(boolean enable) {			
			// Only saves the "1"/"0" flag; the constructors read it, so it affects views created
			// later, not this one.
			String flag = "";
			if(enable) {
				flag = "1";
			}else {
				flag = "0";
			}
			ShareUtil.savePreferences(mContext, "Loaction", "Loaction",flag);	
		}
		
		/**
		 * Null or empty ids are ignored, so an empty bj parameter is sent only if none was ever
		 * set.
		 */
		public void setBJID(String BJ_ID)
		{
			if(BJ_ID != null && BJ_ID.length()>0)
				m_bjID = BJ_ID;
		}
		
		
		/*~* API 용 */
		public int getVideoCurrentDuration()
		{
			// Returns -1 when no player matching m_e_version exists.
			if(m_media != null && m_e_version.equals("1")){
				return m_media.getVideoCurrentDuration();
			}else if(m_media2 != null && m_e_version.equals("2")){
				return m_media2.getVideoCurrentDuration();
			}			
			return -1;
		}
		
		
		// 화면 전환시 
		public void onConfigurationChanged(Configuration newConfig) {
			
			
			// Forwards only to the player matching m_e_version and does nothing before a reply has
			// been parsed.
			if(m_media != null && m_e_version.equals("1")){
				m_media.onConfigurationChanged(newConfig);
			}else if(m_media2 != null && m_e_version.equals("2")){
				m_media2.onConfigurationChanged(newConfig);
			}
			
		}
}
