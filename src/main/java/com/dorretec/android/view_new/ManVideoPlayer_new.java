/*
 * Plays one video ad described by an AdverPlayInfoBean inside a parent ManVideoPlayer. It lays a
 * countdown or skip label and a click-through button over a black backdrop. initView builds the
 * views and registers this view as the SurfaceHolder callback. surfaceCreated then calls
 * playVideo, which prepares a MediaPlayer asynchronously, and playback starts once both onPrepared
 * and onVideoSizeChanged have fired. A self-reposting runnable polls the position every 150 ms to
 * update the labels, unlock skipping and fire tracking URLs on background threads. Outcomes reach
 * the listeners as the integer codes declared below, and teardown goes through selfDestoryPlayer,
 * which detaches the view and releases the player.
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
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class ManVideoPlayer_new extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	private String mTag = "ManVideoPlayer_new";
	private Context mContext;
	private final String URL_VIDEO = ShareUtil.Domain + "/movie.mezzo";
	private int mVideoWidth, mVideoHeight;
	private boolean mIsPrepared = false;

	public MediaPlayer mMediaPlayer = null; // Mediaplayer 객체
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	/**
	 * Playback starts only when both of these flags are true and mbStartMediaPlay is false.
	 * onVideoSizeChanged sets the first (PlayMulty pre-sets it) and onPrepared sets the second.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private NetWork network = null;
	private String mVideoURI = "";
	private String mclicktracking = "";
	private String mClickthrough = "";
	private String mImps_api = "";
	private String mLogoImgPath = "";

	private Drawable adLogoIcon = null;
	private ProgressBar progressbar_buffer = null;

	/**
	 * Each Handler created with the default constructor is bound to the thread that builds the
	 * view, so runnables posted to it run on that thread.
	 */
	private Handler handler = new Handler();
	private Handler handler_surface = new Handler();
	private Handler mtHandler = new Handler();

	private int mOrientation = Configuration.ORIENTATION_PORTRAIT; // default
	/**
	 * Read by arrangeVideo to size the surface; startVideoPlayback re-applies it through
	 * setVideoMode before starting the player.
	 */
	private int mScreenMode = MODE_WIDE; // default screen mode
	private int mdensity = 0;

	private TextView m_AdCount = null;
	private Runnable mRunnable = null;

	/**
	 * Screen modes for arrangeVideo. NORMAL fits the view width at 4:3, WIDE fits it at 16:9,
	 * STRETCH fills the view, and ORIGNAL keeps the video's own size unless the video exceeds the
	 * view in both dimensions.
	 */
	public static final int MODE_NORMAL = 0x00000000;
	public static final int MODE_WIDE = 0x00000001;
	public static final int MODE_STRETCH = 0x00000002;
	public static final int MODE_ORIGNAL = 0x00000003;

	/**
	 * count holds the highest whole second seen by the polling runnable, and cntnum is reset to 5
	 * each time count advances.
	 */
	private int cntnum = 5;
	private Thread errThrad = null;
	private int count = 0;
	private boolean iserr = false;

	// AD ERROR CODE
	public static final int MAN_PLAYER_SUCCESS = 0x00000000; // 정상
	/**
	 * Codes passed to onManPlayerReceive. Negative values mark failures, 0 marks success, and the
	 * positive codes below report playback events and how playback ended.
	 */
	public static final int NETWORK_ERROR = -100; // 네트워크 연결할 수없는 상태
	public static final int MAN_SERVER_ERROR = -200; // 서버응답오류
	public static final int MAN_API_TYPE_ERROR = -300; // api type이 없거나 잘못 넘어온경우
	public static final int MAN_APP_ID_ERROR = -400; // 매니 앱키 관련 에러
	public static final int MAN_WINDOW_ID_ERROR = -500; // 매니 윈도아이디 관련 에러
	public static final int MAN_ID_BAD = -600; // 해당 앱키, 윈도아이디가 없는 경우
	public static final int MAN_ID_NO_AD = -700; // 해당 타입 광고가 없는경우
	public static final int MAN_ETC_ERROR = -800; // 그 외 에러시
	public static final int MAN_CREATIVE_ERROR = -900; // 광고영상 다운로드 받을 수 없는 경우
	public static final int MAN_PLAYER_FINISH_OTHER_REASON = -1; // 영상동영상 플레이어를 조기 중단 시키는 외부요인(하위 나머지 타입들 제외한 모든것)

	// AD player FINISH CODE
	public static final int MAN_PLAYER_COMPLETE = 1; // 영상을 모두 플레이 했을 경우
	public static final int MAN_PLAYER_SKIP = 2; // skip 버튼을 눌라서 스킵한 경우
	public static final int MAN_PLAYER_ADCLICK = 3; // 영상 있는 클릭 버튼을 누른 경우
	public static final int MAN_PLAYER_INCOMING_CALL = 4; // 통화 발생으로 플레이어가 종료된 경우
	public static final int MAN_PLAYER_DESTORY = 5; // 플레이어가 destory된 경우
	public static final int MAN_PLAYER_AD_START =7; // 미디어 플레이어 start

	/**
	 * Passed as the type argument of getImgSize; only the fact that 1 and 0 differ matters.
	 */
	private int width = 1;
	private int height = 0;
	/**
	 * Skip offset in seconds, parsed from the bean in initView. A value above 0 selects the
	 * countdown runnable in startVideoPlayback; otherwise the second runnable runs.
	 */
	private int m_nlimtSec = 0;
	private int m_nRemainCount = -1;

	private String m_strOsversion = null;
	private String m_strDeviceID = null;
	private final String m_strOS = "3";

	private String mUserAge = "";
	private String mUserGender = "";
	private String mdeviceVersion = "";
	private String mdeviceModel = "";
	private String mdeviceOS = "Android OS";

	private String mWindowID = "";
	private String mAppID = "";

	/**
	 * mbSkipStatus turns true once the playback second reaches m_nlimtSec. mbSkipConStatus turns
	 * true only when setloction has drawn the skip label. The count label's click handler needs
	 * both.
	 */
	private boolean mbSkipStatus = false;
	private boolean mbSkipConStatus=false;
	private boolean mbCheckRequestViewAPI = false;

	/**
	 * Set at the end of a successful startVideoPlayback so that a later prepare or size callback
	 * cannot start playback a second time; PlayMulty clears it.
	 */
	private boolean mbStartMediaPlay = false;
	private boolean mbTouchMode = false;

	/**
	 * Cleared by onResume. While it is false, playVideo creates no new MediaPlayer and
	 * startVideoPlayback posts no polling runnable.
	 */
	private boolean misStart = true;

	private ImageView m_imgLogo = null;
	private TextView m_AdClick = null;

	private ManVideoPlayerListener mManPlayerListner = null;
	private ManVideoPlayerErrorListener mManPlayerErrorListner = null;
	private ManVideoPlayerListenerStart mManPlayerStartListner= null;
	private TelephonyManager tm = null;
	private AdverPlayInfoBean adbean = null;
	private MyPhoneStateListener phoneStateListener = null;
	/**
	 * Finish reason reported by onResume. It starts at -1 and is set to the incoming-call code by
	 * the phone listener or to the complete code by onCompletion.
	 */
	private int m_nResonCode = -1;
	/**
	 * Duration rounded up to whole seconds, e.g. 30500 ms gives 31; doCleanUp resets it to 0.
	 */
	private int m_dComplete = 0;

	/**
	 * Tracking schedule in whole seconds. start_time holds the last second seen by the polling
	 * runnable, and the other three are quartile marks derived in startVideoPlayback.
	 */
	private int start_time = 0;
	private int total_time = 0;
	private int mid_time = 0;
	private int first_time = 0;
	private int third_time = 0;

	private String m_start_api = "";
	private String m_firstq_api = "";
	private String m_midq_api = "";
	private String m_thirdq_api = "";
	private String m_skip_api = "";
	private String m_complete_api = "";
	private int m_adplay_cnt = 0;
	private int mVclick_offset = 0;

	/**
	 * Reads the media URL from the bean's mediafile JSON and takes the three listeners from the
	 * parent player. Any failure there reports MAN_ETC_ERROR and tears down. The NetWork helper is
	 * created after the try, so it exists even on that failure path.
	 */
	public ManVideoPlayer_new(Context context, ManVideoPlayer view, AdverPlayInfoBean adbean) {
		super(context);
		try {
			mContext = context;
			mainPlay = view;
			this.adbean = adbean;
			m_adplay_cnt++;
			mVideoURI = adbean.getMediafiles().getJSONObject("mediafile").getString("mediafile_src");

			mManPlayerListner = mainPlay.gettManVideoPlayerListner();
			mManPlayerErrorListner = mainPlay.getManVideoPlayerErrorListner();
			mManPlayerStartListner=mainPlay.getManVideoPlayerStartListner();

		} catch (Exception e1) {
			if (mManPlayerListner != null && mainPlay != null) {
				mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
			}
			selfDestoryPlayer();
		}

		network = new NetWork(context);
	}

	/**
	 * Layout-inflation constructor. adbean and mainPlay stay null here, while initView and the
	 * playback callbacks read both.
	 */
	public ManVideoPlayer_new(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		network = new NetWork(context);
	}

	/**
	 * Releases playback resources and hides both labels; selfDestoryPlayer calls this after
	 * detaching the view.
	 */
	public void setfinish() {
		finalize();
		finalizeimage();
	}

	/**
	 * Overrides Object.finalize, but setfinish calls it directly. It releases the player, clears
	 * the polling state and stops call-state updates.
	 */
	@Override
	protected void finalize() {
		releaseMediaPlayer();
		doCleanUp();

		if (tm != null && phoneStateListener != null) {
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		}

	}

	/**
	 * Re-selects the ad inside the bean with setAdvalue(cnt) and reloads the media URL from it.
	 * The new URL plays only when playVideo runs again, for example through PlayMulty.
	 */
	public void setMPlayer(int cnt) {
		try {
			adbean.setAdvalue(cnt);

			mVideoURI = adbean.getMediafiles().getJSONObject("mediafile").getString("mediafile_src");
			m_adplay_cnt++;

		} catch (Exception e1) {
			if (mManPlayerListner != null && mainPlay != null) {
				mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
			}
			selfDestoryPlayer();
		}
	}

	/**
	 * A null argument is ignored, so the listener taken from the parent in the constructor is
	 * kept.
	 */
	public void setManVideoPlayerListner(ManVideoPlayerListener mpListner) {
		if (mpListner != null) {
			mManPlayerListner = mpListner;
		}
	}

	public void setManVideoPlayerErrorListner(ManVideoPlayerErrorListener mpErrorListner) {
		if (mpErrorListner != null) {
			mManPlayerErrorListner = mpErrorListner;
		}
	}

	/**
	 * Unlike the other two setters, this one accepts null, which turns the start callback off.
	 */
	public void setManVideoPlayerStartListner(ManVideoPlayerListenerStart listener){
		mManPlayerStartListner= listener;
	}

	/**
	 * Ad duration in seconds, filled only when there is no skip offset. When it exceeds 15,
	 * setloction shows a fixed ending message instead of a seconds count.
	 */
	private int viewOver = 0;
	private ManVideoPlayer mainPlay;
	/**
	 * Builds the overlay and attaches this view to the parent. Playback can begin only after this
	 * method has registered the SurfaceHolder callback and the surface has been created.
	 */
	public void initView() {
		try {
			// -- blackview
			RelativeLayout blayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams bparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			blayout.setLayoutParams(bparams);
			blayout.setBackgroundColor(Color.BLACK);


			// center
			mPreview = new SurfaceView(mContext);
			RelativeLayout.LayoutParams gprogress = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			gprogress.addRule(RelativeLayout.CENTER_IN_PARENT);
			holder = mPreview.getHolder();
			holder.addCallback(this);
			// The push-buffer type is needed for MediaPlayer output on old platforms; newer ones
			// ignore the setting.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mPreview.setFocusable(true);
			mPreview.setFocusableInTouchMode(true);
			mPreview.requestFocus();

			// mprogressbar
			progressbar_buffer = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
			RelativeLayout.LayoutParams pgrams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			pgrams.addRule(RelativeLayout.CENTER_IN_PARENT);


			// ADCOUNT
			RelativeLayout.LayoutParams pgramADcount = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			pgramADcount.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			pgramADcount.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Lifts the count label off the bottom edge; on a 1080 px device getGapDensty(2) gives
			// 48 px.
			pgramADcount.bottomMargin = getGapDensty(2);

			m_AdCount = new TextView(mContext);
			// Fixed ids let the click button be placed ABOVE this label inside the RelativeLayout.
			m_AdCount.setId(1);
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			m_AdCount.setLayoutParams(lparam);
			m_AdCount.setBackgroundColor(Color.parseColor("#99000000"));
			m_AdCount.setTextColor(Color.parseColor("#ffffff"));
			m_AdCount.setPadding(10,0,10,0);

			// Text size comes from the resolution table, e.g. 47 px on a 1080 px device.
			m_AdCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextPx(2));
			m_AdCount.setShadowLayer(3, 0, 0, Color.parseColor("#000000"));
			m_AdCount.setGravity(Gravity.CENTER);
			m_AdCount.setVisibility(View.GONE);
			// Height is the skip-button height less 15 % and 3 px. On a 1080 px device, with
			// integer division, this is 102 - (102*15/100 + 3) = 102 - 18 = 84.
			m_AdCount.setHeight(getImgSize(height, true)
					- (Math.round(getImgSize(height, true) * percent / 100) + 3)
			);

			try {
				// api count time
				if (adbean != null&&adbean.getSkipoffset().length() > 0) {

					// The skip offset string is converted by ShareUtil.getHHtoSec into the seconds
					// value that the countdown compares against. A parse failure leaves m_nlimtSec
					// at 0, so no countdown runs.
					m_nlimtSec = (int) ShareUtil.getHHtoSec(adbean.getSkipoffset());

				}
			} catch (Exception e) {
				m_nlimtSec = 0;
			}

			if (m_nlimtSec > 0) {
				// '광고 ' is three characters, so the span from index 3 to length-1 covers only the
				// digits; for '광고 5초' it covers index 3, the '5'.
				SpannableStringBuilder sps = new SpannableStringBuilder("광고 " + m_nlimtSec + "초");
				sps.setSpan(new AbsoluteSizeSpan(getTextPx(2)), 3, sps.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				m_AdCount.append(sps);
			} else {
				// Without a skip offset, the ad duration is kept in viewOver to choose the ending
				// message.
				if (adbean != null&&adbean.getDuration().length() > 0) {
					viewOver = (int) ShareUtil.getHHtoSec(adbean.getDuration());
				}
			}


			// AD BUTTON
			RelativeLayout.LayoutParams pgramADclick = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			pgramADclick.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			pgramADclick.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			pgramADclick.addRule(RelativeLayout.ABOVE, m_AdCount.getId());
			// Stacks the button above the count label: on a 1080 px device the margin is 30 + 48 +
			// 102 = 180 px from the bottom.
			pgramADclick.bottomMargin = getGapDensty(1) + getGapDensty(2) + getImgSize(height, m_nlimtSec>0);

			m_AdClick = new TextView(mContext);
			m_AdClick.setText("광고정보 더보기");
			SpannableStringBuilder sps = new SpannableStringBuilder("광고정보 더보기");
			// Halves the size of index 4, the space in '광고정보 더보기', which tightens the label.
			sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			m_AdClick.setText(sps);
			m_AdClick.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextPx(2));
			m_AdClick.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
			m_AdClick.setBackgroundColor(Color.parseColor("#99000000"));
			m_AdClick.setMinimumWidth(getImgSize(width,true));
			m_AdClick.setPadding(10,0,10,0);
			m_AdClick.setHeight(getImgSize(height, true));
			m_AdClick.setTextColor(Color.parseColor("#f7f524"));
			m_AdClick.setGravity(Gravity.CENTER);
			m_AdClick.setVisibility(View.GONE);
			m_AdClick.setId(2);
			m_AdClick.setShadowLayer(3, 0, 0, Color.parseColor("#000000"));


			// view tree
			addView(blayout);
			blayout.addView(mPreview, gprogress);
			blayout.addView(m_AdCount, pgramADcount);
			blayout.addView(m_AdClick, pgramADclick);
			blayout.addView(progressbar_buffer, pgrams);
			// Attaching to mainPlay puts the view on screen, which is when surfaceCreated can fire
			// and start playback.
			mainPlay.addView(this);


			m_AdClick.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Sends click tracking and opens the click-through URL. The reason code is
					// recorded on the parent player rather than on this view.
					AdClickOption();
					mainPlay.m_nResonCode = MAN_PLAYER_ADCLICK;

				}
			});


			m_AdCount.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skipping needs both flags, so taps are ignored until the polling runnable
					// has passed the skip offset and setloction has drawn the skip label.
					if (mbSkipStatus&&mbSkipConStatus) {

						if (mManPlayerListner != null && mainPlay != null) {
							mManPlayerListner.onManPlayerReceive(mainPlay, MAN_PLAYER_SKIP);
						}

						if (m_skip_api != null && m_skip_api.length() > 0)
							SendRequestAd_Server(m_skip_api, true);

						selfDestoryPlayer();
					}
				}
			});

			phoneStateListener = new MyPhoneStateListener();

			try {
				// Failures in call-state registration, such as a missing telephony service or
				// permission, are swallowed, and the player then runs without call detection.
				tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e1) {
			}

			// A null bean ends the player here with MAN_PLAYER_FINISH_OTHER_REASON, after the
			// layout has already been built.
			if (adbean == null) {
				if (mManPlayerListner != null && mainPlay != null) {
					mManPlayerListner
							.onManPlayerReceive(mainPlay, MAN_PLAYER_FINISH_OTHER_REASON);
				}
				selfDestoryPlayer();
			}


			// Five-second watchdog. If a player exists but is not playing, and buffering has not
			// reported 100 %, the ad is reported as MAN_CREATIVE_ERROR and torn down.
			handlerErr.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mMediaPlayer != null && mainPlay != null) {
						if (!mMediaPlayer.isPlaying() && Buffper != 100) {
							if (mManPlayerListner != null && mainPlay != null) {
								mManPlayerListner.onManPlayerReceive(mainPlay, MAN_CREATIVE_ERROR);
							}
							selfDestoryPlayer();
						}
					}
				}
			}, 5000);
		} catch (Exception e1) {
			// Any failure while building the layout ends the player with
			// MAN_PLAYER_FINISH_OTHER_REASON.
			if (mManPlayerListner != null && mainPlay != null) {
				mManPlayerListner
						.onManPlayerReceive(mainPlay, MAN_PLAYER_FINISH_OTHER_REASON);
			}
			selfDestoryPlayer();
		}
	}

	public void finalizeimage() {
		if (m_AdCount != null) {
			m_AdCount.setVisibility(GONE);
		}
		if (m_AdClick != null) {
			m_AdClick.setVisibility(GONE);
		}
	}

	private String GetDeviceSerialNumber() {
		return this.m_strDeviceID;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// With no surface or no player there is nothing to size. Otherwise arrangeVideo runs later
		// through the handler and reads the new view width at that time.
		if (holder == null || mMediaPlayer == null)
			return;
		handler_surface.post(new Runnable() {
			public void run() {
				arrangeVideo();
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			return;
		}

		// start playback once the surface exists
		if (mMediaPlayer == null) {
			playVideo();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// Implement MediaPlayer.OnVideoSizeChangedListener
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero width or height means no video or no size yet, so readiness is left unchanged.
		if (width == 0 || height == 0) {

			return;
		}

		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;

		// Whichever of this method and onPrepared arrives second starts playback, and
		// mbStartMediaPlay prevents a second start.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && !mbStartMediaPlay) {
			startVideoPlayback();
		}
	}

	// Implement MediaPlayer.OnPreparedListener
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		mIsPrepared = true;
		mIsVideoReadyToBePlayed = true;

		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && !mbStartMediaPlay) {
			startVideoPlayback();
		}
	}

	private Handler handler1 = new Handler();

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The complete URL may be empty; SendRequestAd_Server drops empty URLs inside its thread.
		m_nResonCode = MAN_PLAYER_COMPLETE;

		SendRequestAd_Server(m_complete_api, true);

		if (mManPlayerListner != null)
			mManPlayerListner.onManPlayerReceive(mainPlay, MAN_PLAYER_COMPLETE);

		selfDestoryPlayer();

	}

	/**
	 * Releases the current player and resets the per-play flags, then posts playVideo so that the
	 * current mVideoURI plays on a fresh player.
	 */
	public void PlayMulty() {

		releaseMediaPlayer();
		mbStartMediaPlay = false;
		// Pre-set so that onPrepared alone is enough to start playback of the next video.
		mIsVideoSizeKnown = true;
		istestMulty = true;
		// Clearing these lets the next play report MAN_PLAYER_AD_START again and fire the second-0
		// tracking check once more.
		sendCallback = false;
		initView = false;

		handler1.post(new Runnable() {
			@Override
			public void run() {
				try {
					mbSkipStatus = false;
					playVideo();
				} catch (Exception e) {
					if (mManPlayerListner != null) {
						mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
					}
					selfDestoryPlayer();
					if (adbean != null && adbean.getError_api().length() > 0) {
						// The error URL contains the ManVideoPlayer.MAN_ERRCODE placeholder. It is
						// replaced with 900 here and with 402 on the polling timeout path.
						String errapi = adbean.getError_api().replace(ManVideoPlayer.MAN_ERRCODE, "900");
						SendRequestAd_Server(errapi, true);

					}
				}
			}
		});

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Forwards the raw what/extra codes to the error listener, then tears the player down.
		if (mManPlayerErrorListner != null)
			mManPlayerErrorListner.onError(mp, what, extra);
		selfDestoryPlayer();

		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Latest buffering percentage, read only by the watchdog posted in initView.
		Buffper = percent;
	}

	// consume all touches
	public boolean onTouchEvent(MotionEvent motionevent) {
		return true;
	}

	/**
	 * Calls reset before release. On success mMediaPlayer is left null, so every caller's null
	 * check treats the player as gone; if reset or release throws, the field keeps its old value.
	 */
	private void releaseMediaPlayer() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
		}
	}

	// attaches a SubtitleController through reflection on API 19+
	static MediaPlayer getMediaPlayer(Context context) {
		MediaPlayer mediaplayer = new MediaPlayer();

		if (Build.VERSION.SDK_INT < 19)
			return mediaplayer;

		// Builds a SubtitleController through its hidden classes, sets its private mHandler, and
		// anchors it to the player with a null anchor. Any reflection failure returns the player
		// without it.
		try {

			Class<?> clsTimeProvider = Class.forName("android.media.MediaTimeProvider");
			Class<?> clsController = Class.forName("android.media.SubtitleController");
			Class<?> clsAnchor = Class.forName("android.media.SubtitleController$Anchor");
			Class<?> clsListener = Class.forName("android.media.SubtitleController$Listener");
			Constructor<?> ctor = clsController.getConstructor(Context.class, clsTimeProvider, clsListener);
			Object controller = ctor.newInstance(context, null, null);
			Field fld = clsController.getDeclaredField("mHandler");
			fld.setAccessible(true);

			try {
				// new Handler() binds to the calling thread's Looper. On a thread without one it
				// throws, the finally block still restores accessibility, and the outer catch
				// returns the plain player.
				fld.set(controller, new Handler());
			} catch (IllegalAccessException illegalaccessexception) {
				return mediaplayer;
			} finally {
				fld.setAccessible(false);
			}

			Method mthd = mediaplayer.getClass().getMethod("setSubtitleAnchor", clsController, clsAnchor);
			mthd.invoke(mediaplayer, controller, null);
		} catch (Exception exception) {
		}
		return mediaplayer;
	}

	/**
	 * Resets the readiness flags and video size so the next prepare starts from scratch. It
	 * cancels the polling runnable on both places it can be queued: mtHandler for the first tick
	 * and mPreview for later ticks.
	 */
	private void doCleanUp() {
		m_dComplete = 0;

		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;

		if (mPreview != null && mRunnable != null) {
			mPreview.removeCallbacks(mRunnable);
		}

		if (mtHandler != null && mRunnable != null) {
			mtHandler.removeCallbacks(mRunnable);
		}
	}

	private int Buffper = 0;
	/**
	 * Set after the second-0 tracking check so that check runs once per play.
	 */
	boolean initView = false;
	/**
	 * Set once MAN_PLAYER_AD_START and the duration have been reported for this play.
	 */
	boolean sendCallback = false;
	private Handler handlerErr = new Handler();

	/**
	 * Starts the player and loads the tracking URLs and click data from the bean. It then sends
	 * the impression, derives the quartile seconds and posts the polling runnable that drives the
	 * overlay.
	 */
	private void startVideoPlayback() {
		if(mManPlayerStartListner!=null) {
			mManPlayerStartListner.onReceiveRunningStart(this, 1);
		}
		try {
			if (progressbar_buffer != null) {
				progressbar_buffer.setVisibility(GONE);
			}
			setVideoMode(mScreenMode);
			mMediaPlayer.start();

			m_start_api = adbean.getStart_api();
			m_firstq_api = adbean.getFirstQuartile_api();
			m_midq_api = adbean.getMidpoint_api();
			m_thirdq_api = adbean.getThirdQuartile_api();
			m_complete_api = adbean.getComplete_api();
			m_skip_api = adbean.getSkip_api();

			mClickthrough = adbean.getVideoclicks().optString("clickthrough");
			try {
				// A missing or unparsable click offset becomes 0, so the click button appears on
				// the first tick.
				mVclick_offset = (int) ShareUtil.getHHtoSec(adbean.getVideoclicks().getString("offset"));
			} catch (Exception e1) {
				mVclick_offset = 0;
			}
			try {
				mclicktracking = adbean.getVideoclicks().getString("clicktracking");
			} catch (Exception e1) {
				mclicktracking = "";
			}

			mImps_api = adbean.getImpression_api();

			if (mImps_api != null && mImps_api.length() > 0) {
				SendRequestAd_Server(mImps_api, true);

			}

			// Quartile marks in whole seconds, using integer division: a 30000 ms ad gives total
			// 30, mid 15, first 7 and third 22.
			total_time = mMediaPlayer.getDuration() / 1000;
			start_time = 0;
			mid_time = total_time / 2;
			first_time = total_time / 2 / 2;
			third_time = mid_time + first_time;
			mbStartMediaPlay = true;
			m_dComplete = (int) Math.ceil(mMediaPlayer.getDuration() * 0.001);

		} catch (Exception e1) {

			if (mManPlayerListner != null) {
				mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
			}
			selfDestoryPlayer();
		}


		// With a skip offset, the first runnable counts down to it; otherwise the second runnable
		// shows remaining time. Neither runnable is posted after onResume has cleared misStart.
		if (m_nlimtSec > 0&&misStart) {
			mRunnable = new Runnable() {

				@Override
				public void run() {
					if (mMediaPlayer != null) {
						try {
							int currentPosition = mMediaPlayer.getCurrentPosition();
							final int second = currentPosition / 1000;

							// Reported once per play, on the first tick where the position has
							// moved past 0.
							if (!sendCallback && currentPosition > 0) {

								if (mManPlayerListner != null) {
									mManPlayerListner.onManPlayerReceive(mainPlay, MAN_PLAYER_AD_START);
									mManPlayerListner.onManPlayerDurationReceive(mainPlay, mMediaPlayer.getDuration());
								}

								sendCallback = true;
							}

							if (count < second) {
								count = second;
								cntnum = 5;
							}
							if (iserr) {

								if (mManPlayerListner != null) {
									mManPlayerListner.onManPlayerReceive(mainPlay, ManVideoPlayer.MAN_VAST_TIMEOUT);
								}
								if (adbean != null && adbean.getError_api().length() > 0) {
									String errapi = adbean.getError_api().replace(ManVideoPlayer.MAN_ERRCODE, "402");

									SendRequestAd_Server(errapi, true);
								}
								selfDestoryPlayer();
							}

							// Tracking is checked once for each new whole second. The initView
							// flag covers second 0, which equals the initial start_time and so
							// would never reach the first branch.
							if (second != start_time) {
								start_time = second;
								sendVastApi(start_time);
							} else {
								if (!initView) {
									initView = true;
									sendVastApi(second);
								}
							}

							// The click button appears once playback reaches the VAST click
							// offset.
							if (second >= mVclick_offset) {
								m_AdClick.setVisibility(View.VISIBLE);
							}

							if (currentPosition > 0) {
								m_AdCount.setVisibility(View.VISIBLE);
							}

							// At the skip offset the label switches to skip mode. Before it,
							// setloction receives the remaining seconds, e.g. offset 5 at second 2
							// shows 3.
							if (second >= m_nlimtSec) {
								mbSkipStatus = true;
								if (m_AdCount != null) {
									setloction(getOrientations(mContext), 0);
								}
								// Removing before posting keeps at most one pending tick on
								// mPreview, so the runnable reposts itself every 150 ms while
								// mMediaPlayer is non-null.
								mPreview.removeCallbacks(mRunnable);
								mPreview.postDelayed(mRunnable, 150);

							} else {
								if (m_nlimtSec > second) {
									int cal = m_nlimtSec - second;
									if (m_AdCount != null && !mbSkipStatus) {
										setloction(getOrientations(mContext), cal);
									}
								}
								mPreview.removeCallbacks(mRunnable);
								mPreview.postDelayed(mRunnable, 150);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mtHandler.postDelayed(mRunnable, 200);


		} else  if (misStart)
		{

			mRunnable = new Runnable() {

				@Override
				public void run() {
					if (mMediaPlayer != null) {
						try {
							int currentPosition = mMediaPlayer.getCurrentPosition();
							final int second = currentPosition / 1000;

							if (!sendCallback && currentPosition > 0) {
								if (mManPlayerListner != null) {
									mManPlayerListner.onManPlayerReceive(mainPlay, MAN_PLAYER_AD_START);
									mManPlayerListner.onManPlayerDurationReceive(mainPlay, mMediaPlayer.getDuration());
								}

								sendCallback = true;
							}

							if (count < second) {
								count = second;
								cntnum = 5;
							}

							if (iserr) {

								if (mManPlayerListner != null) {
									mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);
								}

								mManPlayerListner.onManPlayerReceive(mainPlay, ManVideoPlayer.MAN_VAST_TIMEOUT);

								if (adbean != null && adbean.getError_api().length() > 0) {
									String errapi = adbean.getError_api().replace(ManVideoPlayer.MAN_ERRCODE, "402");
									SendRequestAd_Server(errapi, true);
								}

								selfDestoryPlayer();
							}

							if (second != start_time) {
								start_time = second;
								sendVastApi(start_time);
							} else {
								if (!initView) {
									initView = true;
									sendVastApi(second);
								}
							}

							if (second >= mVclick_offset) {
								m_AdClick.setVisibility(View.VISIBLE);
							}

							// m_nlimtSec is at most 0 here, so this holds from the first tick and
							// skip mode starts at once. When m_nlimtSec is 0, setloction shows an
							// ending message and never sets mbSkipConStatus.
							if (second >= m_nlimtSec) {
								mbSkipStatus = true;
								m_AdCount.setVisibility(View.VISIBLE);
								if (m_AdCount != null) {
									setloction(getOrientations(mContext), 0);
								}
							}

							if (currentPosition > 0) {
								mPreview.removeCallbacks(mRunnable);
								mPreview.postDelayed(mRunnable, 150);
							} else {
								mPreview.removeCallbacks(mRunnable);
								mPreview.postDelayed(mRunnable, 150);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mtHandler.postDelayed(mRunnable, 200);
		}


	}


	/**
	 * Scaling percentage used by the label sizes in initView and setloction.
	 */
	private int percent = 15;
	/**
	 * Once set during second 0, it makes setloction skip any later remaining-time redraw while the
	 * position is still in second 0.
	 */
	private boolean isStart = false;

	/**
	 * Restyles and relabels both overlays for the rotation class from getOrientations, posted to a
	 * Handler on the calling thread. Type "1" shrinks text and height. Type "2" enlarges them only
	 * when the count text still equals getTextPx(2) - 3, which means only once after a type "1"
	 * layout.
	 */
	public void setloction(final String type, final int cal) {
		new Handler().post(new Runnable() {
			public void run() {
				try {

					if ("1".equals(type)) {

						// On a 1080 px device the text becomes 47 - 3 = 44 px and both heights
						// become 102 - 102*5/100 = 97 px.
						m_AdCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextPx(2) - 3);
						m_AdClick.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextPx(2) - 3);
						m_AdClick.setMinimumWidth(getImgSize(width,true));

						m_AdClick.setHeight(
								getImgSize(height, true)
										- Math.round(getImgSize(height, true) * (percent - 10) / 100));

						m_AdCount.setMinimumWidth(getImgSize(width,true));

						m_AdCount.setHeight(
								getImgSize(height, true)
										- Math.round(getImgSize(height, true) * (percent - 10) / 100));

						if (m_nlimtSec > 0 && !mbSkipStatus) {
							// The bold span covers the digits between '광고 ' and the final
							// character, and the half-size span on index 2 shrinks the space.
							SpannableStringBuilder	sps = new SpannableStringBuilder("광고 " + cal + "초");
							sps.setSpan(new StyleSpan(Typeface.BOLD),3,sps.length() -1 ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							m_AdCount.setText(sps);

						} else if (mbSkipStatus) {
							// This branch and the matching one for type "2" are the only places
							// that set mbSkipConStatus, which makes the count label clickable.
							if(m_nlimtSec!=0) {
								mbSkipConStatus=true;
								SpannableStringBuilder sps = new SpannableStringBuilder("광고 건너뛰기");
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								m_AdCount.setText(sps);
							} else if(viewOver>15){
								// The three half-size spans at indices 2, 4 and 8 fall on the
								// spaces of this fixed message.
								SpannableStringBuilder sps = new SpannableStringBuilder("잠시 후 광고가 종료됩니다");
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), 8, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								m_AdCount.setText(sps);
							} else {
								if(mMediaPlayer.getCurrentPosition()/1000  == 0  && isStart == true) {
									return;
								}
								if(mMediaPlayer.getCurrentPosition()/1000  == 0) {
									isStart = true;
								}
								// Remaining whole seconds. For 12 the text begins '12초', len is 2,
								// and the half-size spans land on indices 3, 5 and 9, which are
								// the three spaces.
								int sec = (mMediaPlayer.getDuration() / 1000 - mMediaPlayer.getCurrentPosition() / 1000);
								int len = String.valueOf(sec).length();
								SpannableStringBuilder sps = new SpannableStringBuilder( sec +"초 후 광고가 종료됩니다" );
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), len+1, len+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), len+3, len+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), len+7, len+8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								m_AdCount.setText(sps);
							}
						}
					} else if ("2".equals(type)) {

						final int adcSize = (int) m_AdCount.getTextSize();
						final int adclSize = (int) m_AdClick.getTextSize();
						if (adcSize == getTextPx(2) - 3) {
							// Grows the text by 15 % plus 1 px: 44 px becomes 44 + 6 + 1 = 51 px
							// with integer division.
							m_AdCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, adcSize + Math.round(adcSize * percent / 100) + 1);
							m_AdClick.setTextSize(TypedValue.COMPLEX_UNIT_PX, adclSize + Math.round(adclSize * percent / 100) + 1);

							m_AdClick.setMinimumWidth(
									getImgSize(width, true)
											+ Math.round(getImgSize(width, true) * percent / 100) + 1);

							// On a 1080 px device the heights grow by 8 % to 102 + 8 + 1 = 111 px,
							// and the widths grow by 15 % to 336 + 50 + 1 = 387 px.
							m_AdClick.setHeight(
									getImgSize(height, true)
											+ Math.round(getImgSize(height, true) * (percent - 7) / 100) + 1);

							m_AdCount.setMinimumWidth(
									getImgSize(width, true)
											+ Math.round(getImgSize(width, true) * percent / 100) + 1);

							m_AdCount.setHeight(
									getImgSize(height, true)
											+ Math.round(getImgSize(height, true) * (percent - 7) / 100) + 1);

							m_AdCount.setGravity(Gravity.CENTER);
							m_AdClick.setGravity(Gravity.CENTER);
						}


						if (m_nlimtSec > 0 && !mbSkipStatus) {
							SpannableStringBuilder	sps = new SpannableStringBuilder("광고 " + cal + "초");
							sps.setSpan(new StyleSpan(Typeface.BOLD), 3, sps.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize() / 2), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							m_AdCount.setText(sps);


						} else if (mbSkipStatus) {
							if (m_nlimtSec != 0) {
								mbSkipConStatus = true;
								SpannableStringBuilder sps = new SpannableStringBuilder("광고 건너뛰기");
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize() / 2), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								m_AdCount.setText(sps);
							} else if (viewOver > 15) {
								SpannableStringBuilder sps = new SpannableStringBuilder("잠시 후 광고가 종료됩니다");
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize() / 2), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize() / 2), 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize() / 2), 8, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								m_AdCount.setText(sps);
							} else {
								if(mMediaPlayer.getCurrentPosition()/1000  == 0  && isStart == true) {
									return;
								}
								if(mMediaPlayer.getCurrentPosition()/1000  == 0) {
									isStart = true;
								}
								int sec = (mMediaPlayer.getDuration() / 1000 - mMediaPlayer.getCurrentPosition() / 1000);
								int len = String.valueOf(sec).length();
								SpannableStringBuilder sps = new SpannableStringBuilder( sec +"초 후 광고가 종료됩니다" );
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), len+1, len+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), len+3, len+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								sps.setSpan(new AbsoluteSizeSpan((int) m_AdCount.getTextSize()/2), len+7, len+8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								m_AdCount.setText(sps);
							}
						}
					}

					// Typeface and shadow are reapplied to both labels for either type once the
					// text has been replaced.
					m_AdClick.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
					m_AdClick.setShadowLayer(3, 0, 0, Color.parseColor("#000000"));
					m_AdCount.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
					m_AdCount.setShadowLayer(3, 0, 0, Color.parseColor("#000000"));

				} catch (Exception e) {

				}
			}
		});

	}

	private RelativeLayout.LayoutParams pgram_d = null;

	/**
	 * Fires the tracking URLs due at the current start_time. The start URL fires at second 1, each
	 * progress URL fires when its charge offset matches, and each quartile URL fires at its mark.
	 */
	private void sendVastApi(int sec) {

		if (start_time == 1 && m_start_api != null && m_start_api.length() > 0) {
			SendRequestAd_Server(m_start_api, true);
		}

		try {
			// Progress URLs and charge offsets are paired by index. A missing offset or a parse
			// error ends the loop silently through the catch.
			if (adbean.getProgress_api().size() > 0) {

				for (int i = 0; i < adbean.getProgress_api().size(); i++) {
					if (start_time == (int) ShareUtil.getHHtoSec(adbean.getChargeoffset().get(i))) {
						SendRequestAd_Server(adbean.getProgress_api().get(i), true);
					}
				}
			}
		} catch (Exception e) {
		}

		if (first_time == start_time && m_firstq_api != null && m_firstq_api.length() > 0) {
			SendRequestAd_Server(m_firstq_api, true);
		}

		if (mid_time == start_time && m_midq_api != null && m_midq_api.length() > 0) {
			SendRequestAd_Server(m_midq_api, true);
		}

		if (third_time == start_time && m_thirdq_api != null && m_thirdq_api.length() > 0) {
			SendRequestAd_Server(m_thirdq_api, true);
		}

	}

	boolean istestMulty = false;
	int cnt = 0;

	/**
	 * Needs a non-empty URI and the holder from initView. prepareAsync returns at once, and the
	 * listeners set below receive onPrepared and the size callback that start playback.
	 */
	public void playVideo() {
		if (mVideoURI == null || mVideoURI.length() <= 0)
			return;

		doCleanUp();
		try {
			mIsPrepared = false;

			if (mMediaPlayer == null&&misStart) {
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

			if (mManPlayerListner != null) {
				mManPlayerListner.onManPlayerReceive(mainPlay, MAN_ETC_ERROR);

			}

			selfDestoryPlayer();
		}

	}

	/**
	 * Sizes the surface buffer from the view width. In MODE_WIDE a 1080 px wide view gives 1080 /
	 * 16 * 9 = 67 * 9 = 603 px high, because the division comes first; MODE_NORMAL gives 1080 / 4
	 * * 3 = 810.
	 */
	public void arrangeVideo() {
		if (mMediaPlayer == null)
			return;
		try {
			int w = mMediaPlayer.getVideoWidth();
			int h = mMediaPlayer.getVideoHeight();
			int dw = getWidth();
			int dh = getHeight();
			int holderWidth = 0;
			int holderHeight = 0;

			switch (mScreenMode) {
				case MODE_NORMAL:
					holderWidth = dw;
					holderHeight = dw / 4 * 3;
					break;
				case MODE_WIDE:
					holderWidth = dw;
					holderHeight = dw / 16 * 9;
					break;
				case MODE_STRETCH:
					holderWidth = dw;
					holderHeight = dh;
					break;
				case MODE_ORIGNAL:
					// Falls back to the 4:3 width fit only when the video is larger in both
					// dimensions; otherwise the native size is used even if one side overflows.
					if (w > dw && h > dh) {
						holderWidth = dw;
						holderHeight = dw / 4 * 3;
					} else {
						holderWidth = w;
						holderHeight = h;
					}
					break;
			}

			if (holder != null) {
				holder.setFixedSize(holderWidth, holderHeight);
			}
		} catch (Exception e) {
		}

	}

	public void setOrientationChange(int orientation) {
		mOrientation = orientation;
	}

	/**
	 * The mode is stored even when no player or surface exists, so the next startVideoPlayback
	 * applies it.
	 */
	public void setVideoMode(int mode) {
		mScreenMode = mode;

		if (holder == null || mMediaPlayer == null)
			return;
		handler_surface.post(new Runnable() {
			public void run() {
				arrangeVideo();
			}
		});
	}


	/**
	 * Maps the density bucket to a gap: 10 for low, medium and high, 16 for xhigh, and 20 for
	 * everything else.
	 */
	public int getGapDensty() {
		int density = mContext.getResources().getDisplayMetrics().densityDpi;
		int ngap = 0;

		switch (density) {
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_HIGH:
				ngap = 10;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				ngap = 16;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				ngap = 20;
				break;
			default:
				ngap = 20;
				break;
		}

		return ngap;
	}


	/**
	 * Looks up a pixel gap by the length getDevicePx reports, and type 1 gives the smaller gap.
	 * Other lengths fall through threshold checks in the order 320, 800, 720, 1080, 1440, so 900
	 * ends at 32 (the 720 row) and 300 gives 0.
	 */
	public int getGapDensty(int type) {
		int npx = 0;
		int resol = getDevicePx();

		switch (resol) {
			case 320:
				npx = 16;
				if (type == 1) {
					npx = 10;
				}
				break;
			case 720:
				npx = 32;
				if (type == 1) {
					npx = 20;
				}
				break;
			case 800:
				npx = 24;
				if (type == 1) {
					npx = 15;
				}
				break;
			case 1080:
				npx = 48;
				if (type == 1) {
					npx = 30;
				}
				break;
			case 1440:
				npx = 72;
				if (type == 1) {
					npx = 45;
				}
				break;
			default:
				if (resol > 320) {
					npx = 16;
					if (type == 1) {
						npx = 10;
					}
				}
				if (resol > 800) {
					npx = 24;
					if (type == 1) {
						npx = 15;
					}
				}
				if (resol > 720) {
					npx = 32;
					if (type == 1) {
						npx = 20;
					}
				}
				if (resol > 1080) {
					npx = 48;
					if (type == 1) {
						npx = 30;
					}
				}
				if (resol > 1440) {
					npx = 72;
					if (type == 1) {
						npx = 45;
					}
				}

				break;
		}
		return npx;

	}

	/**
	 * Uses the same lookup scheme as getGapDensty(int) with a smaller table; 1080 gives 34, or 21
	 * for type 1.
	 */
	public int getGapDensty2(int type) {
		int npx = 0;
		int resol = getDevicePx();

		switch (resol) {
			case 320:
				npx = 10;
				if (type == 1) {
					npx = 7;
				}
				break;
			case 720:
				npx = 23;
				if (type == 1) {
					npx = 14;
				}
				break;
			case 800:
				npx = 15;
				if (type == 1) {
					npx = 11;
				}
				break;
			case 1080:
				npx = 34;
				if (type == 1) {
					npx = 21;
				}
				break;
			case 1440:
				npx = 45;
				if (type == 1) {
					npx = 32;
				}
				break;
			default:
				if (resol > 320) {
					npx = 10;
					if (type == 1) {
						npx = 7;
					}
				}
				if (resol > 800) {
					npx = 15;
					if (type == 1) {
						npx = 11;
					}
				}
				if (resol > 720) {
					npx = 23;
					if (type == 1) {
						npx = 14;
					}
				}
				if (resol > 1080) {
					npx = 34;
					if (type == 1) {
						npx = 21;
					}
				}
				if (resol > 1440) {
					npx = 45;
					if (type == 1) {
						npx = 32;
					}
				}

				break;
		}
		return npx;
	}

	/**
	 * Returns overlay button sizes for the measured length. isskip selects the narrower widths,
	 * while heights match for both; e.g. 1080 gives 336 or 606 wide and 102 high. Unlisted lengths
	 * use the threshold order of getGapDensty(int).
	 */
	public int getImgSize(int type, boolean isskip) {
		// type equal to width (1) selects the width, otherwise the height
		int size = 0;
		int resol = getDevicePx();

		switch (resol) {
			case 320:
				if (isskip) {
					size = type == width ? 116 : 44;
				} else {
					size = type == width ? 216 : 44;
				}
				break;
			case 720:
				if (isskip) {
					size = type == width ? 252 : 76;
				} else {
					size = type == width ? 486 : 76;
				}
				break;
			case 800:
				if (isskip) {
					size = type == width ? 175 : 52;
				} else {
					size = type == width ? 314 : 52;
				}
				break;
			case 1080:
				if (isskip) {
					size = type == width ? 336 : 102;
				} else {
					size = type == width ? 606 : 102;
				}
				break;
			case 1440:
				if (isskip) {
					size = type == width ? 446 : 142;
				} else {
					size = type == width ? 886 : 142;
				}
				break;
			default:
				if (resol > 320) {
					if (isskip) {
						size = type == width ? 116 : 44;
					} else {
						size = type == width ? 216 : 44;
					}
				}
				if (resol > 800) {
					if (isskip) {
						size = type == width ? 175 : 52;
					} else {
						size = type == width ? 314 : 52;
					}
				}
				if (resol > 720) {
					if (isskip) {
						size = type == width ? 252 : 76;
					} else {
						size = type == width ? 486 : 76;
					}
				}
				if (resol > 1080) {
					if (isskip) {
						size = type == width ? 336 : 102;
					} else {
						size = type == width ? 606 : 102;
					}
				}
				if (resol > 1440) {
					if (isskip) {
						size = type == width ? 446 : 142;
					} else {
						size = type == width ? 886 : 142;
					}
				}
				break;
		}
		return size;
	}

	/**
	 * Text size in pixels: 1080 gives 47, or 40 for type 1. A length of 2000 passes every
	 * threshold and gets 63.
	 */
	public int getTextPx(int type) {
		int npx = 0;
		int resol = getDevicePx();

		switch (resol) {
			case 320:
				npx = 14;
				if (type == 1) {
					npx = 12;
				}
				break;
			case 720:
				npx = 32;
				if (type == 1) {
					npx = 27;
				}
				break;
			case 800:
				npx = 21;
				if (type == 1) {
					npx = 18;
				}
				break;
			case 1080:
				npx = 47;
				if (type == 1) {
					npx = 40;
				}
				break;
			case 1440:
				npx = 63;
				if (type == 1) {
					npx = 54;
				}
				break;
			default:
				if (resol > 320) {
					npx = 14;
					if (type == 1) {
						npx = 12;
					}
				}
				if (resol > 800) {
					npx = 21;
					if (type == 1) {
						npx = 18;
					}
				}
				if (resol > 720) {
					npx = 32;
					if (type == 1) {
						npx = 27;
					}
				}
				if (resol > 1080) {
					npx = 47;
					if (type == 1) {
						npx = 40;
					}
				}
				if (resol > 1440) {
					npx = 63;
					if (type == 1) {
						npx = 54;
					}
				}
				break;
		}
		return npx;
	}

	/**
	 * Returns the display width when getOrientations reports "1" and the height otherwise, so the
	 * same physical edge is measured in every rotation. This value keys all of the size tables.
	 */
	public int getDevicePx() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		int displayHeight = 0;
		int displayWith = 0;

		if (defaultDisplay != null) {
			displayWith = defaultDisplay.getWidth();
			displayHeight = defaultDisplay.getHeight();
		}

		final String ori = getOrientations(mContext);

		if ("1".equals(ori)) {
			return displayWith;
		} else {
			return displayHeight;
		}

	}

	/**
	 * Maps display rotation to "1" for 0 and 180 degrees and to "2" for 90 and 270; any other
	 * value also yields "1".
	 */
	public static String getOrientations(Context context) {
		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = mWindowManager.getDefaultDisplay();
		switch (mDisplay.getOrientation()) {
			case Surface.ROTATION_0:
				return "1";
			case Surface.ROTATION_90:
				return "2";
			case Surface.ROTATION_180:
				return "1";
			case Surface.ROTATION_270:
				return "2";
		} // end switch
		return "1";
	}


	public Drawable getCountImage(int nCount) {
		AssetManager asset = mContext.getAssets();
		InputStream is = null;
		Drawable d = null;
		try {
			is = asset.open("click_icon.png");
			// The asset is decoded as a 160-dpi image and scaled to the device density, so on a
			// 320-dpi device each side doubles. Any failure returns null.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
			options.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
			options.inScaled = true;
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			d = new BitmapDrawable(bitmap);
			is.close();
			bitmap = null;
		} catch (Exception e) {
		}
		return d;
	}

	/**
	 * Starts a new thread per URL and issues a plain GET with five-second connect and read
	 * timeouts. Reading the response code is what sends the request, and the body is never read.
	 * Null or empty URLs end the thread at once, and failures are only printed.
	 */
	public void SendRequestAd_Server(final String strURL, final boolean bparam) {
		new Thread() {
			public void run() {
				try {

					if (strURL == null || strURL.length() <= 0)
						return;

					Logger.print(Log.INFO, mTag, strURL);

					URL url = new URL(strURL);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					if (connection != null) {
						String header = mdeviceModel + " " + mdeviceVersion + " " + mdeviceOS + " MezzoSDKVer=2.0";
						connection.setRequestProperty("User-Agent", header);
						int nTimeoutMs = 5000;
						connection.setConnectTimeout(nTimeoutMs);
						connection.setReadTimeout(nTimeoutMs);

						connection.getResponseCode();
						connection.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Only records the incoming-call reason; playback continues, and onResume reports the code
	 * later.
	 */
	public class MyPhoneStateListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				m_nResonCode = MAN_PLAYER_INCOMING_CALL;
			}
		}
	}

	/**
	 * Returns the smaller rounded ratio: a 2000 x 1000 image requested at 500 x 500 gives
	 * heightRatio 2 and widthRatio 4, so 2. Images already within bounds get 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Any message sent to this handler redraws the view.
	 */
	private Handler postHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	/**
	 * Detaches from the parent, then releases everything through setfinish. A repeat call finds no
	 * parent and no player, so it only repeats the cleanup resets and the call-state
	 * unregistration.
	 */
	public void selfDestoryPlayer() {
		try {
			if (getParent() != null) {
				((ViewGroup) getParent()).removeView(this);
			}
		} catch (Exception e) {

		}
		setfinish();
	}


	/**
	 * Clears misStart so no new player or polling starts, and ends a player still held. It then
	 * reports m_nResonCode, e.g. 4 after a ringing call or -1 when nothing was recorded.
	 */
	public void onResume() {
		misStart = false;
		if (mMediaPlayer != null) {

			selfDestoryPlayer();
		}
		if (mManPlayerListner != null && mainPlay != null) {
			mManPlayerListner.onManPlayerReceive(mainPlay, m_nResonCode);
		}
	}

	/**
	 * A pause of the host ends the ad rather than pausing it; setPause is the method that only
	 * pauses.
	 */
	public void onPause() {
		if (mMediaPlayer != null) {

			selfDestoryPlayer();
		}
	}

	/**
	 * Stops the GPS trace through traceGPS, then tears down, but only while a player still exists.
	 */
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

	/**
	 * Re-sizes the surface one second later, reading the view width at that time.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (holder == null || mMediaPlayer == null)
			return;

		Runnable runable = new Runnable() {
			public void run() {
				arrangeVideo();
			}
		};
		handler_surface.postDelayed(runable, 1000);
	}


	/**
	 * Sends the click-tracking URL, then opens the click-through URL with ACTION_VIEW.
	 * FLAG_ACTIVITY_NEW_TASK allows the start from a non-Activity context, and a failure to start
	 * an activity is swallowed.
	 */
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
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the whole seconds played, or the skip offset when nothing has played yet or no
	 * player exists.
	 */
	public int getPlayerSecond() {
		int second = 0;
		if (mMediaPlayer != null) {
			int currentPosition = mMediaPlayer.getCurrentPosition();
			second = currentPosition / 1000;
		}
		if (second > 0) {
			return second;
		} else {
			return m_nlimtSec;
		}
	}

	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		} else {
			return false;
		}
	}

	/**
	 * Pauses the player and removes the pending tick from mPreview; setRestart reposts the tick
	 * 150 ms after resuming.
	 */
	public void setPause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			if(mRunnable!=null&&mPreview!=null){
				mPreview.removeCallbacks(mRunnable);
			}

		}
	}

	public void setRestart() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			if(mRunnable!=null&&mPreview!=null) {
				mPreview.removeCallbacks(mRunnable);
				mPreview.postDelayed(mRunnable, 150);
			}
		}
	}

	/**
	 * Position in milliseconds, or -1 when no player exists.
	 */
	public int getVideoCurrentDuration() {
		if(mMediaPlayer!=null) {
			return mMediaPlayer.getCurrentPosition();
		} else {
			return -1;
		}
	}

}
