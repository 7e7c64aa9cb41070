/*
 * Plays a single video ad on a SurfaceView that it places inside a host ManVideoPlayer. It draws a
 * countdown or skip label and a click-through label over the video, reports outcomes to the host's
 * listeners, and requests tracking URLs as playback passes set points. The constructor reads the
 * media URL and listeners from the host, and initView builds the overlay and attaches the view to
 * the host. Surface creation calls playVideo, which prepares the player asynchronously; whichever
 * of onPrepared or onVideoSizeChanged arrives second calls startVideoPlayback. That method starts
 * a self-reposting tick that drives the labels and sendVastApi, and every ending path runs through
 * selfDestoryPlayer.
 */
package com.dorretec.android.view_new;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorretec.android.bean.AdverPlayInfoBean;
import com.dorretec.android.listner.ManVideoPlayerErrorListener;
import com.dorretec.android.listner.ManVideoPlayerListener;
import com.dorretec.android.listner.ManVideoPlayerListenerStart;
import com.dorretec.android.network.NetWork;
import com.dorretec.android.network.traceGPS;
import com.dorretec.android.share.ShareUtil;
import com.dorretec.android.util.Logger;
import com.dorretec.android.view.ManVideoPlayer;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implements the MediaPlayer and SurfaceHolder callbacks itself, so one instance receives every
 * player and surface event; playVideo and initView register it.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class ManVideoPlayer_new_chg extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	private String mTag = "ManVideoPlayer_new";

	private Context mContext;
	private final String URL_VIDEO = ShareUtil.Domain + "/movie.mezzo";

	// Video Size
	private int mVideoWidth;
	private int mVideoHeight;

	// Media Player
	private boolean mIsPrepared=false;
	
	// Null means no player exists. releaseMediaPlayer sets it back to null, and the lifecycle
	// methods, arrangeVideo and the tick all test it before touching the player.
	public MediaPlayer mMediaPlayer = null;

	private SurfaceView mPreview;
	private SurfaceHolder holder;

	// Together with mIsVideoReadyToBePlayed, gates startVideoPlayback; doCleanUp clears both, so
	// each new prepare needs both callbacks again.
	private boolean mIsVideoSizeKnown = false;

	// Video is ready
	private boolean mIsVideoReadyToBePlayed = false;
	private NetWork network = null;

	private String mVideoURI = "";
	private String mclicktracking = "";
	private String mClickthrough = "";
	private String mImps_api = "";

	private String mLogoImgPath = "";
	private Drawable adLogoIcon = null;
	
	private ProgressBar progressbar_buffer = null;
	
	// Posts arrangeVideo to a later turn of the main loop, after a size or mode change has been
	// applied.
	private Handler handler_surface = new Handler();
	// Carries only the first tick, 200 ms after start; later ticks are posted on mPreview, so
	// doCleanUp removes mRunnable from both queues.
	private Handler mtHandler = new Handler();
	
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	// Defaults to MODE_WIDE, so arrangeVideo sizes the surface 16:9 unless setVideoMode picks
	// another mode.
	private int mScreenMode = MODE_WIDE;
	private int mdensity = 0;
	private TextView m_AdCount = null;

	// The polling tick built in startVideoPlayback; it reposts itself every 150 ms while a player
	// exists.
	private Runnable mRunnable = null;

	// Screen modes read by arrangeVideo: 4:3 of the width, 16:9 of the width, the full view, or
	// the video's own size.
	public static final int MODE_NORMAL = 0;
	public static final int MODE_WIDE = 1;
	public static final int MODE_STRETCH = 2;
	public static final int MODE_ORIGNAL = 3;

	// Return code
	public static final int MAN_PLAYER_SUCCESS = 0;
	
	// Return code - True Result code 
	public static final int NETWORK_ERROR  =-100;
	public static final int MAN_SERVER_ERROR = -200;
	public static final int MAN_API_TYPE_ERROR = -300;
	public static final int MAN_APP_ID_ERROR = -400;
	public static final int MAN_WINDOW_ID_ERROR = -500;
	public static final int MAN_ID_BAD = -600;
	public static final int MAN_ID_NO_AD = -700;
	public static final int MAN_ETC_ERROR = -800;
	
	public static final int MAN_CREATIVE_ERROR = -900;
	

	// Finish Code
	public static final int MAN_PLAYER_FINISH_OTHER_REASON = -1;
	public static final int MAN_PLAYER_COMPLETE = 1;
	public static final int MAN_PLAYER_SKIP = 2;
	public static final int MAN_PLAYER_ADCLICK = 3;
	public static final int MAN_PLAYER_INCOMING_CALL = 4;
	public static final int MAN_PLAYER_DESTORY = 5;
	public static final int MAN_PLAYER_AD_START = 7;

	// Selector values rather than sizes: getImgSize compares its type argument with width, so
	// passing width (1) yields a width and passing height (0) yields a height.
	private int width = 1;
	private int height = 0;

	// Skip offset in seconds. A value above 0 selects the countdown-and-skip tick; it stays 0 when
	// the bean has no offset or parsing fails.
	private int m_nlimtSec = 0;
	private String m_strOsversion = null;
	private String m_strDeviceID = null;
	private final String m_strOS = "3";
	private String mUserAge = "";
	private String mUserGender = "";
	private String mdeviceVersion = "";
	private String mdeviceModel ="";
	private String mdeviceOS = "Android OS";
	private String mWindowID ="";
	private String mAppID= "";
	// Set once playback reaches m_nlimtSec; the skip click does nothing until then.
	private boolean mbSkipStatus = false;
	private boolean mbCheckRequestViewAPI = false;
	// Stops a second start when both onPrepared and onVideoSizeChanged see all gates open.
	private boolean mbStartMediaPlay = false;
	private boolean mbTouchMode = false;
	
	private ImageView m_imgLogo = null;
	private TextView m_AdClick = null;
	
	private ManVideoPlayerListener mManPlayerListner = null;
	private ManVideoPlayerErrorListener mManPlayerErrorListner = null;
	private ManVideoPlayerListenerStart mManPlayerStartListner = null;
	private TelephonyManager tm = null;
	private AdverPlayInfoBean adbean = null;

	private MyPhoneStateListener phoneStateListener = null;
	// Starts at -1 (other reason). onCompletion sets it to complete and a ringing call sets it to
	// incoming call; onResume reports it.
	private int m_nResonCode = -1;
	// Clip length in whole seconds, rounded up, set in startVideoPlayback; the no-skip tick counts
	// down from it.
	private int m_dComplete = 0;
	
	
	// start_time is the last whole second the tick saw; the other four are quartile seconds that
	// sendVastApi compares against start_time.
	private int start_time = 0;
	private int total_time = 0;
	private int mid_time = 0;
	private int first_time = 0;
	private int third_time = 0;
	
	private String m_start_api= "";
	private String m_firstq_api = "";
	private String m_midq_api = "";
	private String m_thirdq_api = "";
	private String m_skip_api = "";
	private String m_complete_api = "";
	private int m_adplay_cnt = 0;
	// Second at which the click-through label appears; 0 when the bean gives no readable offset.
	private int mVclick_offset = 0;
	// Lets the first tick send sendVastApi for second 0, which the change test alone would skip
	// because start_time already starts at 0.
	private boolean initView = false;
	// Last buffering percent, read by the five-second check after playback starts.
	private int Buffper = 0; 
	private ManVideoPlayer mainPlay = null;
	

    // Reads the media URL from the bean's mediafile JSON and fetches the three listeners from the
    // host. Any exception reports MAN_ETC_ERROR, if a listener has been fetched by then, and tears
    // the view down. The network helper is created in every case.
    public ManVideoPlayer_new_chg(Context context, ManVideoPlayer view,AdverPlayInfoBean adbean ) {
        super(context);
        this.mContext = context;
        this.mainPlay = view;
        this.adbean = adbean;

        try{
        m_adplay_cnt++;
        mVideoURI = adbean.getMediafiles().getJSONObject("mediafile").getString("mediafile_src");
        mManPlayerListner = mainPlay.gettManVideoPlayerListner();
		mManPlayerErrorListner =  mainPlay.getManVideoPlayerErrorListner();
		mManPlayerStartListner = mainPlay.getManVideoPlayerStartListner();
        }catch(Exception e1){
    	if (mManPlayerListner != null)
			mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
		
		selfDestoryPlayer();
		e1.printStackTrace();
        }
        network = new NetWork(context);
    }
	
	// Layout-inflation constructor. It leaves adbean and mainPlay unset, and initView and playback
	// read both.
	public ManVideoPlayer_new_chg(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        network = new NetWork(context);
    }
	
	// Releases the player, clears playback state and the phone listener through finalize, then
	// recycles the label backgrounds.
	public void setfinish(){
		finalize(); 
        finalizeimage();
	}
	
	// The same cleanup runs when setfinish calls it and when the garbage collector does.
	// LISTEN_NONE unregisters the call-state listener added in initView.
	@Override
	protected void finalize(){

			releaseMediaPlayer();
			doCleanUp();
			
			if(tm != null){
				if(phoneStateListener != null)
					tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);	
			}
	}
	
	// Passes cnt to the bean and rereads the media URL, so the next playVideo uses whatever entry
	// the bean now exposes. A failure reports MAN_ETC_ERROR and tears the view down.
	public void setMPlayer(int cnt){
		try{
      adbean.setAdvalue(cnt);
      mVideoURI = adbean.getMediafiles().getJSONObject("mediafile").getString("mediafile_src");
		}catch(Exception e1){
    	if (mManPlayerListner != null)
			mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
		selfDestoryPlayer();
      }
	}

	/**
	 * <pre>
	 * User setting to Listner function
	 * User를 Main View에 Player Listner를 Setting한다.
	 * 
	 * return code는..
	 ** ManVideoPlayer.MAN_PLAYER_COMPLETE
	 ** ManVideoPlayer.MAN_PLAYER_SKIP
	 ** ManVideoPlayer.MAN_PLAYER_ADCLICK
	 ** ManVideoPlayer.MAN_PLAYER_INCOMING_CALL
	 ** ManVideoPlayer.MAN_PLAYER_DESTORY
	 ** ManVideoPlayer.MAN_PLAYER_FINISH_OTHER_REASON
	 * </pre>
	 * 
	 * @param mpListner
	 * @return void
	 */
	public void setManVideoPlayerListner(
			ManVideoPlayerListener mpListner) {
		// A null argument keeps the current listener.
		if (mpListner != null)
			mManPlayerListner = mpListner;
	}
	
	public void setManVideoPlayerErrorListner(
		ManVideoPlayerErrorListener mpErrorListner) {
		// A null argument keeps the current error listener.
		if (mpErrorListner != null)
			mManPlayerErrorListner = mpErrorListner;
	}
	
	public void setManVideoPlayerStartListner(
		ManVideoPlayerListenerStart listener) {
		// Unlike the other setters, accepts null, which turns the start notification off.
		mManPlayerStartListner = listener;
	}
	

	// Builds a black full-size layout holding the centered surface, the count label at the bottom
	// right, the click label above it and a centered spinner, then adds itself to the host. It
	// needs the bean and host from the three-argument constructor and must run before playback,
	// because the ticks use both labels.
	@SuppressWarnings("deprecation")
	public void initView() {
		RelativeLayout blayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams bparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		blayout.setLayoutParams(bparams);
		blayout.setBackgroundColor(Color.BLACK);
		
		mPreview = new SurfaceView(mContext);
		RelativeLayout.LayoutParams gprogress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		gprogress.addRule(CENTER_IN_PARENT);
		holder = mPreview.getHolder();
		holder.addCallback(this);
		// SURFACE_TYPE_PUSH_BUFFERS is needed for video on older platform versions and ignored on
		// newer ones.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		

		mPreview.setFocusable(true);
		mPreview.setFocusableInTouchMode(true);
		mPreview.requestFocus();
		
		progressbar_buffer = new ProgressBar(mContext,null,android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams pgrams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		pgrams.addRule(CENTER_IN_PARENT);
		
		RelativeLayout.LayoutParams pgramADcount = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		pgramADcount.addRule(ALIGN_PARENT_BOTTOM);
		pgramADcount.addRule(ALIGN_PARENT_RIGHT);
		pgramADcount.bottomMargin = getGapDensty(2);
		m_AdCount = new TextView(mContext);
		// The id lets the click label's ABOVE rule refer to this label.
		m_AdCount.setId(1);
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		m_AdCount.setLayoutParams(lparam);
		
		m_AdCount.setBackgroundDrawable(getCountImage(5));
		m_AdCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextPx(1));
		
		// The bean's skip offset is turned into seconds by ShareUtil.getHHtoSec; an empty or
		// unparsable value leaves skip mode off.
		try{ 
			if(adbean.getSkipoffset().length() > 0)
				m_nlimtSec = (int)ShareUtil.getHHtoSec(adbean.getSkipoffset());
		}catch(Exception e){
			m_nlimtSec = 0;
		}
		
		System.out.println("m_nlimtSec :" +m_nlimtSec);
		
		if(m_nlimtSec > 0){
			// The span enlarges only the digits with the type-2 text size. For m_nlimtSec 5 it
			// covers index 0 to 1, leaving the unit suffix at the normal size.
			SpannableStringBuilder sps = new SpannableStringBuilder(String.valueOf(m_nlimtSec) +"초");
			sps.setSpan(new AbsoluteSizeSpan(getTextPx(2)), 0, String.valueOf(m_nlimtSec).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			m_AdCount.append(sps);
		}else {
			// Without a skip offset, the starting text depends on the clip duration. Durations
			// above 15 or at most 13 seconds get one message; 14 or 15 seconds get the text the
			// no-skip tick shows 15 seconds before the end.
			int viewOver = 0;
			if(adbean.getDuration().length() > 0)
				viewOver = (int)ShareUtil.getHHtoSec(adbean.getDuration());
			if(viewOver > 15) 
				m_AdCount.setText("잠시 후 광고가 종료됩니다");
			else if(viewOver > 13)
				m_AdCount.setText("15초 내에 광고가 종료됩니다");
			else
				m_AdCount.setText("잠시 후 광고가 종료됩니다");
			}
		
		m_AdCount.setPadding(5,0,5,0);
		// Skip mode uses the narrower width table in getImgSize.
		m_AdCount.setMinimumWidth(getImgSize(width,m_nlimtSec > 0));
		m_AdCount.setHeight(getImgSize(height,m_nlimtSec > 0));
		
		m_AdCount.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		m_AdCount.setBackgroundDrawable(getCountImage(5));
		m_AdCount.setTextColor(Color.parseColor("#ffffff"));
		m_AdCount.setGravity(Gravity.CENTER);
		// Stays hidden until a tick sees a playback position above 0.
		m_AdCount.setVisibility(View.GONE);
		m_AdCount.setShadowLayer(4, 0, 0, Color.parseColor("#000000"));
		
		RelativeLayout.LayoutParams pgramADclick = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		pgramADclick.addRule(ALIGN_PARENT_RIGHT);
		pgramADclick.addRule(ALIGN_PARENT_BOTTOM);
		pgramADclick.addRule(ABOVE,m_AdCount.getId());
		// The margin clears the count label: small gap plus large gap plus the count label's
		// height. On an XHIGH screen in skip mode this is 8 + 40 + 52 = 100 px.
		pgramADclick.bottomMargin = getGapDensty(1) +getGapDensty(2) + getImgSize(height,m_nlimtSec > 0);
		
		m_AdClick = new TextView(mContext);
		m_AdClick.setText("자세히보기 >");
		
		m_AdClick.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextPx(1));
		m_AdClick.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		m_AdClick.setWidth(getImgSize(width,true));
		m_AdClick.setHeight(getImgSize(height,true));
		m_AdClick.setPadding(5,0,5,0);
		m_AdClick.setTextColor(Color.parseColor("#f7f524"));
		m_AdClick.setGravity(Gravity.CENTER);
		m_AdClick.setBackgroundDrawable(getCountImage(5));
		m_AdClick.setVisibility(View.GONE);
		m_AdClick.setId(2);
		m_AdClick.setShadowLayer(4, 0, 0, Color.parseColor("#000000"));

		
		blayout.addView(mPreview,gprogress);
		
		blayout.addView(m_AdCount,pgramADcount);
		blayout.addView(m_AdClick,pgramADclick);
		
		blayout.addView(progressbar_buffer,pgrams);
		this.addView(blayout);
		// Attaching to the host is what later lets selfDestoryPlayer remove the view from its
		// parent.
		mainPlay.addView(this);
		
		// Tracks the click and opens the click-through, then stores the click reason on the host;
		// playback itself keeps running.
		m_AdClick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AdClickOption();
				mainPlay.m_nResonCode = MAN_PLAYER_ADCLICK;
			}
		});
		
		// Only after the skip point does a click report the skip, request the skip URL if there is
		// one, and tear down the player.
		m_AdCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mbSkipStatus) {
					if(mManPlayerListner != null)
						mManPlayerListner.onManPlayerReceive(mainPlay, MAN_PLAYER_SKIP);
					if(m_skip_api != null && m_skip_api.length() > 0)
						SendRequestAd_Server(m_skip_api, true);
					selfDestoryPlayer();
				}
			}
		});

		// Call-state updates only record a reason code. Exceptions from the service lookup or
		// registration are swallowed, so tm can stay null; finalize checks it before
		// unregistering.
		phoneStateListener = new MyPhoneStateListener();
		try {
			tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			;
		}
	}
	
	// Each label's background came from its own getCountImage decode, so recycling one bitmap does
	// not touch the other. The labels are hidden afterwards because a recycled bitmap cannot be
	// drawn.
	public void finalizeimage(){
		
		if (m_AdCount != null){
			Drawable d = m_AdCount.getBackground();
			if (d != null) {
				if( d instanceof BitmapDrawable){
					Bitmap b = ((BitmapDrawable)d).getBitmap();
					if (b != null){
						b.recycle();
					}
				}
				d.setCallback(null);
			}
			m_AdCount.setVisibility(View.GONE);
		}
		    

	    if (m_AdClick != null) {
	        Drawable d = m_AdClick.getBackground();

	        if (d != null) {
	            if( d instanceof BitmapDrawable){
					Bitmap b = ((BitmapDrawable)d).getBitmap();
					if (b != null){
						b.recycle();
					}
				}
	            d.setCallback(null);
	        }
	        m_AdClick.setVisibility(View.GONE);
	    }
	    
	}
	

	
	private String GetDeviceSerialNumber() {
		return m_strDeviceID;
	}

	// Reflows the surface only when both surface and player exist. The post runs arrangeVideo
	// after this layout pass, so getWidth and getHeight return the new size.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(holder != null && mMediaPlayer!= null){ 
		handler_surface.post(new Runnable() {
			  @Override 
			  public void run() { 
				  arrangeVideo();
			  } 
		  });
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {

	}

	public void surfaceCreated(SurfaceHolder surfaceholder) {
		// Start playback once the surface exists and no player is running yet.
		if (holder != null && mMediaPlayer == null) {
			playVideo();
		}
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {

	}

	// A zero width or height is ignored and leaves the size unknown. With the player already
	// prepared, this callback starts playback.
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

		if (width == 0 || height == 0) {
			return;
		}

		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;

		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && !mbStartMediaPlay) {
			startVideoPlayback();
		}  
	}

	// Sets both ready flags. If the size is already known, this callback starts playback;
	// otherwise onVideoSizeChanged does.
	public void onPrepared(MediaPlayer mediaplayer) {
		mIsPrepared = true;
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && !mbStartMediaPlay) {
			startVideoPlayback();
		}
	}
	private Handler handler1 = new Handler();
	
	// Requests the complete URL, reports completion and tears down, in that order, so the ping
	// goes out even though the player is released right after.
	public void onCompletion(MediaPlayer mediaplayer) {
		
		m_nResonCode =MAN_PLAYER_COMPLETE;
		SendRequestAd_Server(m_complete_api,true);
		if (mManPlayerListner != null)
			mManPlayerListner.onManPlayerReceive(mainPlay, MAN_PLAYER_COMPLETE);
		selfDestoryPlayer();
	}
	

	
	// Replays through a fresh player. Releasing first makes playVideo create a new MediaPlayer.
	// Clearing sendCallback and initView makes the start callbacks and the second-0 trackers fire
	// again. The work is posted, so playVideo runs on a later turn of the main loop. A failure
	// reports MAN_ETC_ERROR and requests the bean's error URL with its MAN_ERRCODE placeholder
	// replaced by 900.
	public void PlayMulty(){
		releaseMediaPlayer();
		mbStartMediaPlay = false;
		mIsVideoSizeKnown = true;
		istestMulty = true;
		sendCallback = false;
		initView = false;
		handler1.post(new Runnable() {
		    @Override
		    public void run() {
			
		    	try{
		        	mbSkipStatus = false;
		        	playVideo();
		        	
				} catch(Exception e){
					if(mManPlayerListner != null)
						mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
					selfDestoryPlayer();
					if(adbean != null && adbean.getError_api().length() >0){
						SendRequestAd_Server(adbean.getError_api().replace(ManVideoPlayer.MAN_ERRCODE, "900"),true);
					}
				}
		    }
		});
	}

	// Passes what and extra to the error listener, then tears the player down.
	public boolean onError(final MediaPlayer mp, int what, int extra) {
		
		if(mManPlayerErrorListner != null){
			mManPlayerErrorListner.onError(mp,  what,extra);
		}
		selfDestoryPlayer();
		
		return false;
	}

	// Only stores the percent; the five-second check in startVideoPlayback reads it.
	public void onBufferingUpdate(MediaPlayer mp, final int percent) {
		Buffper = percent;
	}

	// Returning true consumes every touch on the player area, so touches do not reach views
	// underneath it in the host.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return true;
	}

	// Resets before releasing, and nulls the field so every null check treats the player as gone.
	// Exceptions are only logged.
	private void releaseMediaPlayer() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	static MediaPlayer getMediaPlayer (Context context) { 
		MediaPlayer mediaplayer = new MediaPlayer(); 
		// Subtitle controller workaround only applies from API level 19 on
		if(Build.VERSION.SDK_INT < 19) 
		return mediaplayer; 
		// Reflection equivalent of MediaPlayer.setSubtitleAnchor(subtitleController, null); 
		try { 
		Class<?> cMediaTimeProvider = Class.forName("android.media.MediaTimeProvider"); 
		Class<?> cSubtitleController = Class.forName("android.media.SubtitleController"); 
		Class<?> iSubtitleControllerAnchor = Class.forName("android.media.SubtitleController$Anchor"); 
		Class<?> iSubtitleControllerListener = Class.forName("android.media.SubtitleController$Listener"); 
		Constructor constructor = cSubtitleController.getConstructor(new Class[]{Context.class, cMediaTimeProvider, iSubtitleControllerListener}); 
		Object subtitleInstance = constructor.newInstance(context, null, null); 
		// Fills the controller's private mHandler with a Handler on the calling thread's looper
		// before the controller is attached.
		Field f = cSubtitleController.getDeclaredField("mHandler"); 
		f.setAccessible(true); 
		try { 
	     f.set(subtitleInstance, new Handler()); 
		} 
		catch (IllegalAccessException e) {return mediaplayer;} 
		finally {f.setAccessible(false);} 
		Method setsubtitleanchor = mediaplayer.getClass().getMethod("setSubtitleAnchor", cSubtitleController, iSubtitleControllerAnchor); 
		setsubtitleanchor.invoke(mediaplayer, subtitleInstance, null); 
		} 
		// Fall back to the plain MediaPlayer
		catch (Exception e) {} 
		return mediaplayer; 
	} 

	// Clears the size and ready gates so startVideoPlayback waits for fresh callbacks, and removes
	// the tick from both handlers it can be queued on.
	private void doCleanUp() {

		m_dComplete = 0; 
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
		
		if(mPreview != null)
			mPreview.removeCallbacks(mRunnable);
		 
		if(mtHandler != null)
			mtHandler.removeCallbacks(mRunnable);
	}
	
	// Shared by both tick variants; set after the first tick with a position above 0 sends the
	// start and duration callbacks.
	boolean sendCallback =false;
	private Handler handlerErr = new Handler();
	// Notifies the start listener with 1, hides the spinner, applies the screen mode and starts
	// the player. It then copies the tracking URLs and click data from the bean. Any failure there
	// reports MAN_ETC_ERROR and tears down before the quartiles are computed.
	private void startVideoPlayback() {
		
		if(mManPlayerStartListner != null)
			mManPlayerStartListner.onReceiveRunningStart(this,1);

		try {
			if(progressbar_buffer != null)
				progressbar_buffer.setVisibility(GONE);
			setVideoMode(mScreenMode);
			mMediaPlayer.start();
			// Give up on the creative if it has not fully buffered after five seconds
			handlerErr.postDelayed(new Runnable(){
				public void run() {
					// After five seconds, anything short of a fully buffered clip ends the ad. The
					// error goes out only while a player and listener exist, but teardown happens
					// either way.
					if(Buffper != 100){
						if(mMediaPlayer != null && mManPlayerListner != null) 
							mManPlayerListner.onManPlayerReceive(mainPlay, MAN_CREATIVE_ERROR);
                        selfDestoryPlayer();
					}
				}
            }, (1000 * 5));

			m_start_api = adbean.getStart_api();
			m_firstq_api = adbean.getFirstQuartile_api();
			m_midq_api = adbean.getMidpoint_api();
			m_thirdq_api = adbean.getThirdQuartile_api();
			m_complete_api = adbean.getComplete_api();
			m_skip_api = adbean.getSkip_api();
			// optString returns an empty string when clickthrough is absent, which AdClickOption
			// treats as no link.
			mClickthrough = adbean.getVideoclicks().optString("clickthrough");
			
			try{
				// An unreadable offset becomes 0, so the click label appears on the first tick.
				mVclick_offset = (int)ShareUtil.getHHtoSec(adbean.getVideoclicks().getString("offset"));
			}catch(Exception e1){
				mVclick_offset = 0;
			}
			
			try{
			mclicktracking= adbean.getVideoclicks().getString("clicktracking");
			}catch(Exception e1){
				mclicktracking = "";
			}
			mImps_api = adbean.getImpression_api();
		} catch (Exception e) {
			if(mManPlayerListner != null)
				mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
			
			selfDestoryPlayer();
			return;
		}
		
		// Integer seconds from the duration. For 30500 ms: total 30, mid 15, first 7, third 22.
		// For a clip under 4 s the first quartile is 0 and fires on the first tick.
		start_time = 0;
		total_time = mMediaPlayer.getDuration()/1000;
		mid_time = total_time/2;
		first_time = (total_time/2)/2;
		third_time = mid_time + first_time;
		
		mbStartMediaPlay = true;

		// Rounds up: 30500 ms gives 31.
		m_dComplete = (int)Math.ceil(mMediaPlayer.getDuration() * 0.001);
		
		// Skip-mode tick. Every 150 ms it reads the position, fires callbacks and trackers, shows
		// the labels, and either counts down or, once the skip second is reached, shows the skip
		// text and enables skipping.
		if(m_nlimtSec > 0){
			mRunnable = new Runnable() {
	            public void run() {
	            	if(mMediaPlayer != null){
	            		try{
	                    int currentPosition=mMediaPlayer.getCurrentPosition();
	                    int second=currentPosition/1000;
	                    int cal = m_nlimtSec - second;
	                    	
	                    // The start and duration callbacks go out once, on the first tick with a
	                    // position above 0. PlayMulty resets sendCallback, so a replayed clip sends them
	                    // again.
	                    if(currentPosition > 0 && !sendCallback){
	                    	if(mManPlayerListner != null) {
	                    		mManPlayerListner.onManPlayerReceive(mainPlay, MAN_PLAYER_AD_START);

	                    		mManPlayerListner.onManPlayerDurationReceive(mainPlay, mMediaPlayer.getDuration());
	                    	}
							sendCallback = true;
	                    }
	                    
	                    // Fires trackers once per whole second, when the second changes. For
	                    // second 0 on the first tick, start_time is already 0, so the initView
	                    // flag covers it.
	                    if(second != start_time){
	                    	
	                    	start_time = second;
	                    	sendVastApi(start_time);
	                    }else {
							if (!initView) {
								initView = true;
								sendVastApi(second);
							}
						}
	                    
	                    if(currentPosition > 0)
	                    	m_AdCount.setVisibility(View.VISIBLE);
	                    if(second >= mVclick_offset)
	            			m_AdClick.setVisibility(View.VISIBLE);
	                    
	                    // From the skip second on, the label keeps the skip text and polling
	                    // continues so that later quartile and complete trackers still fire.
	                    if( second >= m_nlimtSec){
	                    	mbSkipStatus = true;
	                    	if(m_AdCount != null){
	                    		m_AdCount.setText("광고 건너뛰기");
	                    		m_AdCount.setMinimumWidth(getImgSize(width,m_nlimtSec > 0));
	        				}
	                    	
	                    	mPreview.removeCallbacks(mRunnable);
	                    	mPreview.postDelayed(mRunnable, 150);   
	                    }else{
	                    	// Countdown text: with m_nlimtSec 5 at second 2, cal is 3. The span
	                    	// covers all but the last character, so two-digit counts are enlarged
	                    	// too.
	                    	if(m_nlimtSec > second && m_AdCount != null && !mbSkipStatus){
	                    		SpannableStringBuilder sps = new SpannableStringBuilder(String.valueOf(cal)+"초");
	        					sps.setSpan(new AbsoluteSizeSpan(getTextPx(2)), 0, sps.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        					m_AdCount.setText(sps);
	        					m_AdCount.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
	                    	}  
	                    	mPreview.removeCallbacks(mRunnable);
	                    	mPreview.postDelayed(mRunnable, 150);
	                    }
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
	            }
	        }};
	        // The first tick goes through mtHandler; each tick reposts itself on mPreview.
	        mtHandler.postDelayed(mRunnable,200);
		}else{
			// No-skip tick. It does the same tracking but shows the end message instead of a
			// countdown, switching text when m_dComplete minus the current second is exactly 15.
			mRunnable = new Runnable() {
	            public void run() {
	            	if(mMediaPlayer != null){
	            		try{
	            			int nCount = m_dComplete;
		                    int currentPosition=mMediaPlayer.getCurrentPosition();
		                    int second=currentPosition/1000;
		                   
		                    if(currentPosition > 0 && !sendCallback){
		                    	if(mManPlayerListner != null) {
		                    		mManPlayerListner.onManPlayerReceive(mainPlay, MAN_PLAYER_AD_START);
		                    		mManPlayerListner.onManPlayerDurationReceive(mainPlay, mMediaPlayer.getDuration());
		                    	}
								sendCallback = true;
		                    }
		                    
		                    if(second != start_time){
		                    	start_time = second;
		                    	sendVastApi(start_time);
		                    }else {
								if (!initView) {
									initView = true;
									sendVastApi(second);
								}
							}
                         
		                    if(second >= mVclick_offset)
		            			m_AdClick.setVisibility(View.VISIBLE);
		                    
		                    if(currentPosition > 0){
		                    	m_AdCount.setVisibility(View.VISIBLE);
		                    	// Fifteen seconds before the end of the clip
		                    	if((nCount - second) == 15){
		                    		m_AdCount.setText("15초 내에 광고가 종료됩니다");
		                    		// Widened by 10 px for the longer message.
		                    		m_AdCount.setWidth(getImgSize(width,m_nlimtSec > 0) +10);
		                    	}
		                    	
		                    	mPreview.removeCallbacks(mRunnable);
		                    	mPreview.postDelayed(mRunnable, 150); 
		                    }else {
		                    	mPreview.removeCallbacks(mRunnable);
		                    	mPreview.postDelayed(mRunnable, 150);
		                    }
	            		}catch(Exception e){
	            			e.printStackTrace();
	            		}
	            
	            }
	        }};
	        mtHandler.postDelayed(mRunnable,200);
		}

	}
	
	// Every call site passes a value equal to start_time, and the body reads start_time. Each
	// tracker fires on the tick where start_time first matches its second.
	private void sendVastApi (int sec){
		// At second 1 the impression URL is requested first, then the start URL. The impression is
		// sent only when a start URL exists.
		if (start_time == 1){
			if(m_start_api != null && m_start_api.length() > 0){
				if(mImps_api != null && mImps_api.length() > 0)
					SendRequestAd_Server(mImps_api,true);
				SendRequestAd_Server(m_start_api,true);
			}
		}
		
		try{
		// Pairs each progress URL with the charge offset at the same index. Any exception, such as
		// a shorter offset list, ends the loop silently.
		if(adbean.getProgress_api().size() > 0){
			for(int i = 0; i < adbean.getProgress_api().size(); i++){
				if(start_time == (int)ShareUtil.getHHtoSec(adbean.getChargeoffset().get(i)))
					SendRequestAd_Server(adbean.getProgress_api().get(i),true);
			}
		}
		}catch(Exception e){
		}
		
		if(first_time == start_time && m_firstq_api != null && m_firstq_api.length() > 0)
			SendRequestAd_Server(m_firstq_api,true);
		
		if(mid_time == start_time && m_midq_api != null && m_midq_api.length() > 0)
			SendRequestAd_Server(m_midq_api,true);
		
		if(third_time == start_time && m_thirdq_api != null && m_thirdq_api.length() > 0)
		SendRequestAd_Server(m_thirdq_api,true);
		
	}
	

	boolean istestMulty =false;
	int cnt = 0;
	// An empty URL returns without feedback. Otherwise the method clears state, creates a player
	// if needed, binds it to the surface and prepares asynchronously. The listeners are set right
	// after prepareAsync; the player delivers events through the looper of the thread that built
	// it here, so onPrepared still reaches them.
	public void playVideo() {

		if (mVideoURI == null || mVideoURI.length() <= 0) {
			return;
		}
		
		doCleanUp();
		
		
		try {
			
			mIsPrepared=false;
			if (mMediaPlayer == null) {
				mMediaPlayer = getMediaPlayer(mContext);
			}
			
			mPreview.setVisibility(View.VISIBLE);
			mMediaPlayer.setDataSource(mVideoURI.trim());
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepareAsync();

			mMediaPlayer.setOnBufferingUpdateListener(this);
		    mMediaPlayer.setOnCompletionListener(this);
		    mMediaPlayer.setOnPreparedListener(this);
		    mMediaPlayer.setOnErrorListener(this);
		    mMediaPlayer.setOnVideoSizeChangedListener(this);
		    mMediaPlayer.setScreenOnWhilePlaying(true);
		} catch (Exception e) {
			if(mManPlayerListner != null)
				mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
			
			selfDestoryPlayer();
		}
	}

	// Sets the surface's fixed size from the mode, using integer division. For a 1080 px wide
	// view, MODE_WIDE gives 1080 x 603 ((1080/16)*9 = 67*9) and MODE_NORMAL gives 1080 x 810. An
	// unknown mode leaves 0 x 0, and exceptions are swallowed.
	public void arrangeVideo() {

		if (mMediaPlayer != null) {
			try {
				int w = mMediaPlayer.getVideoWidth();
				int h = mMediaPlayer.getVideoHeight();
				int dw = this.getWidth();
				int dh = this.getHeight();
				int holderWidth = 0;
				int holderHeight = 0;
	
	
				switch (mScreenMode) {
					case MODE_NORMAL: {
						holderWidth = dw;
						holderHeight = ((dw / 4) * 3);
						break;
					}
					case MODE_WIDE: {
						holderWidth = dw;
						holderHeight = ((dw / 16) * 9);
						break;
					}
					case MODE_STRETCH: {
						holderWidth = dw;
						holderHeight = dh;
						break;
					}
					case MODE_ORIGNAL: {
						// The original size is kept unless the video exceeds the view in both
						// dimensions; then a 4:3 box of the view width is used.
						if (w > dw && h > dh) {
							holderWidth = dw;
							holderHeight = ((dw / 4) * 3);
						}else {
							holderWidth = w;
							holderHeight = h;
						}
						break;
					}
				}
	
				if (holder != null) {
	
					holder.setFixedSize(holderWidth, holderHeight);
				}
			}catch (Exception e){}
		}
	}
	

	public void setOrientationChange(int orientation) {
		mOrientation = orientation;
	}
	// Stores the mode. The reflow runs only once surface and player exist; otherwise
	// startVideoPlayback applies the stored mode when playback starts.
	public void setVideoMode(int mode) {
		mScreenMode = mode;

		if(holder != null && mMediaPlayer!= null){ 
			handler_surface.post(new Runnable() {
				  @Override 
				  public void run() { 
					  arrangeVideo(); 
				      } 
					});
		}
	}
	
	
	// Pixel gap by screen density: type 1 is the small gap, anything else the large one. Unlisted
	// densities use the 420 dpi threshold. For example, 480 dpi with type 2 gives 60.
	public int getGapDensty(int type){
		int npx = 0;
		
		int density = mContext.getResources().getDisplayMetrics().densityDpi;
		switch (density) {
			case DisplayMetrics.DENSITY_LOW: 
			case DisplayMetrics.DENSITY_MEDIUM: 
			case DisplayMetrics.DENSITY_HIGH: npx = (type == 1 ? 6 : 28); break;
			case DisplayMetrics.DENSITY_XHIGH: npx = (type == 1 ? 8 : 40); break;
			case DisplayMetrics.DENSITY_XXHIGH: npx = (type == 1 ?12 : 60); break;
			case DisplayMetrics.DENSITY_560: npx = (type == 1 ?16 : 80); break;
			case DisplayMetrics.DENSITY_XXXHIGH: npx =(type == 1 ?16 : 80); break;
			default: 
				 if(DisplayMetrics.DENSITY_420 <= density) 
					npx = (type == 1 ? 12 : 60);
				 else 
					npx =(type == 1 ? 8 : 40);
				 break;
		}
		
		return npx;
	}
	
	// Label size in pixels by density, with type selecting width or height. Skip mode uses a
	// narrower width: at XHIGH it is 175 px against 314, and the height is 52 either way.
	public int getImgSize(int type,boolean isskip){

		int size = 0;
		int density = mContext.getResources().getDisplayMetrics().densityDpi;
		switch (density) {
			case DisplayMetrics.DENSITY_LOW: 
			case DisplayMetrics.DENSITY_MEDIUM: 
			case DisplayMetrics.DENSITY_HIGH: 
				if(isskip)
					size = (type == width ? 116 : 44); 
				else
					size = (type == width ? 216 : 44);
				break;
			case DisplayMetrics.DENSITY_XHIGH: 
				if(isskip)
					size = (type == width ? 175 : 52); 
				else
					size = (type == width ? 314 : 52);
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				if(isskip)
					size = (type == width ? 252 : 76); 
				else
					size = (type == width ? 486 : 76);
				break;
			case DisplayMetrics.DENSITY_560:
				if(isskip)
					size = (type == width ? 336 : 102); 
				else
					size = (type == width ? 610 : 102);
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				if(isskip)
					size = (type == width ? 336 : 102); 
				else
					size = (type == width ?606 : 102);break;
			default: 
				if(DisplayMetrics.DENSITY_420 <= density) {
					if(isskip)
						size = (type == width ? 252 : 76);
					else
						size = (type == width ? 486 : 76);
				}else {
					if(isskip)
						size = (type == width ? 175 : 52); 
					else
						size = (type == width ?304 : 52);
				}
			break;
		}
		return size;
	}
	
	// Text size in pixels by density. Type 1 is the label text and the other type the larger
	// countdown digits: 24 and 34 at XHIGH.
	public int getTextPx(int type) {

		int npx = 0;

		int density = mContext.getResources().getDisplayMetrics().densityDpi;
		switch (density) {
			case DisplayMetrics.DENSITY_LOW: 
			case DisplayMetrics.DENSITY_MEDIUM: 
			case DisplayMetrics.DENSITY_HIGH: npx = (type == 1 ? 16 : 24); break;
			case DisplayMetrics.DENSITY_XHIGH: npx = (type == 1 ? 24 : 34); break;
			case DisplayMetrics.DENSITY_XXHIGH: npx = (type == 1 ? 35 : 48); break;
			case DisplayMetrics.DENSITY_560: npx = (type == 1 ? 47 : 64); break;
			case DisplayMetrics.DENSITY_XXXHIGH: npx = (type == 1 ? 47 : 64); break;
			default: 
				 if(DisplayMetrics.DENSITY_420 <= density) 
					 npx = (type == 1 ? 35 : 48);
				 else 
					 npx =(type == 1 ? 24 : 34);
				 break;
		}
		return npx;
	}
	
	
	// Decodes the label background from assets, scaled from medium density to the device density,
	// so a 320 dpi screen gets it at double size. Each call decodes a new bitmap, and on failure
	// it returns null.
	public Drawable getCountImage(int nCount) {
	
		AssetManager asset = mContext.getAssets();
		InputStream is = null;
		Drawable d = null;
	
		try {
			is = asset.open("click_icon.png");
		
			BitmapFactory.Options  options = new BitmapFactory.Options();
			options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
			options.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
			options.inScaled = true;
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			d = new BitmapDrawable(bitmap);
			is.close();
			bitmap = null;
			}catch(Exception e){}
		
		return d;
	}
	

	// Starts a new thread for each URL: a request with a User-Agent built from the device fields
	// and a fixed SDK tag, and 5 s connect and read timeouts. Reading the response code makes the
	// request go out; the body is never read. Null or empty URLs do nothing, and failures are only
	// logged.
	public void SendRequestAd_Server(final String strURL, final boolean bparam) {
		new Thread(){
			public void run() {
				try{
					if (strURL != null && strURL.length() > 0) {
						Logger.print(Log.INFO, mTag, strURL);
						
						final URL url = new URL(strURL);
						final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						if (conn != null) {
							String header = mdeviceModel +' ' + mdeviceVersion + ' ' +mdeviceOS +" MezzoSDKVer=2.0";
							conn.setRequestProperty("User-Agent", header);
							conn.setConnectTimeout(5000);
							conn.setReadTimeout(5000);
	
							conn.getResponseCode();
	
							conn.disconnect();
						}
					}
				}catch(Exception e){e.printStackTrace();}
			}
		}.start();

		
	}
	
	// Only records the incoming-call reason when the phone rings; playback is not touched here,
	// and onResume later reports the code.
	public class MyPhoneStateListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				m_nResonCode=MAN_PLAYER_INCOMING_CALL; 
			}
		}
	}
	
	// Downloads and decodes the logo on a background thread, stores it in adLogoIcon and messages
	// postHandler so invalidate runs on the handler's thread. An empty URL does nothing; a null
	// URL throws before the thread starts.
	public void getLogoIconImage(final String url) {
		if (url.length() > 0) {
			
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						final URL url1 = new URL(url);
						final InputStream is = (InputStream) url1.getContent();

						BitmapFactory.Options  options = new BitmapFactory.Options();
						options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
						options.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
						options.inScaled = true;
						
						
						final Bitmap bitmap = BitmapFactory.decodeStream(is, null,
								options);

						if (bitmap != null) {
							adLogoIcon = new BitmapDrawable(bitmap);
							final Message msg = postHandler.obtainMessage();
							postHandler.sendMessage(msg);
						}
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}
	
	// Picks the smaller of the rounded height and width ratios. For a 2000 x 1000 image with a 500
	// x 500 request, the ratios are 2 and 4, giving 2. If both dimensions fit, it returns 1.
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float)height / (float)reqHeight);
			final int widthRatio = Math.round((float)width / (float)reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
	
	// Created with the view, so invalidate runs on that thread's looper rather than on the
	// download thread.
	private Handler postHandler = new Handler() {
		public void handleMessage(Message msg)
		{
				invalidate();
		}	
	};
	
	// The single teardown path used by completion, errors, skip, buffering failure and the
	// lifecycle methods. It detaches from the parent, ignoring failures, then releases the player
	// and recycles the label bitmaps.
	public void selfDestoryPlayer() {
		try {
			if (this.getParent() != null) {
				((ViewGroup) this.getParent()).removeView(this);
				
			}
		} catch (Exception e) {;}
		setfinish();

	}
	
	// Tears down any remaining player, then reports the stored reason code whether or not a player
	// existed: for example, incoming call after a ringing interruption, or -1 by default.
	public void onResume() {
		if (mMediaPlayer != null){
			selfDestoryPlayer();
		}

		if (mManPlayerListner != null)
			mManPlayerListner.onManPlayerReceive(mainPlay, m_nResonCode);
	}

	// Pausing the host ends the ad instead of pausing it; setPause and setRestart are the
	// resumable pair.
	public void onPause() {
		if (mMediaPlayer != null) {
			selfDestoryPlayer();
		}
	}
	
	// Stops GPS tracing only when a player still exists.
	public void onDestory() {
		if (mMediaPlayer != null) {
			traceGPS.GpsTraceStop();
			
			selfDestoryPlayer();
		}
	}
	  
	public void onBackPressed() {
		if (mMediaPlayer != null) {

			selfDestoryPlayer();
		}
	}
	
	// Waits one second before reflowing, giving the view time to be re-laid out, since
	// arrangeVideo reads getWidth and getHeight.
	public void onConfigurationChanged(Configuration newConfig) {
		if(holder != null && mMediaPlayer != null){ 
			Runnable runable = new Runnable() { 
				@Override
				public void run() { 
					arrangeVideo(); 
				} 
			};
			handler_surface.postDelayed(runable, 1000);
		}

	}
	
	// Requests click tracking first, then opens the click-through with a browser intent.
	// FLAG_ACTIVITY_NEW_TASK is set because mContext need not be an Activity; failures to launch
	// are swallowed.
	private void AdClickOption() {
		if (mclicktracking != null && mclicktracking.length() > 0) {
			SendRequestAd_Server(mclicktracking, true);
		}
		if (mClickthrough != null && mClickthrough.length() > 0) {
			try {
				playSoundEffect(SoundEffectConstants.CLICK);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClickthrough));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} catch(Exception ex){}
		}
	}
	
	// Falls back to the skip limit when there is no player or playback is still in its first
	// second. For example, 800 ms with m_nlimtSec 5 returns 5.
	public int getPlayerSecond(){
		int second = 0;
		
		if (mMediaPlayer != null) {
			int currentPosition = mMediaPlayer.getCurrentPosition();
			second = currentPosition / 1000;
		}
		
		if(second > 0)
			return second;
		else
			return m_nlimtSec;
	}
	
	public boolean isPlaying () {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}
	
	// Pauses and stops ticks queued on mPreview, so trackers and labels freeze until setRestart.
	public void setPause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			if(mRunnable != null){
			if(mPreview != null)
				mPreview.removeCallbacks(mRunnable);
			}
		}

	}

	// Resumes and restarts the tick after 150 ms, removing any queued copy first so only one tick
	// runs.
	public void setRestart() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			if(mRunnable != null){
			if(mPreview != null){
				mPreview.removeCallbacks(mRunnable);
				mPreview.postDelayed(mRunnable, 150);
			}
			}
		}
	}

	// Position in milliseconds, or -1 when there is no player.
	public int getVideoCurrentDuration(){
		int duration = -1;
		if (mMediaPlayer != null){
			duration = mMediaPlayer.getCurrentPosition();
		}
		return duration;	
	}

	
}
