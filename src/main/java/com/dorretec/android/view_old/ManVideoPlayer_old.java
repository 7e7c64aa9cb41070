package com.dorretec.android.view_old;

import android.content.Context;

import com.dorretec.android.bean.AdverPlayInfoBean;
import com.dorretec.android.view.ManVideoPlayer;
import com.dorretec.android.view_new.ManVideoPlayer_new;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player of the older (BBS) video answer: ManVideoPlayer_new playing the ad made from it. The
 * quartile, completion and click calls go out through ManVideoPlayer's getQsec, getCsec and getSec
 * with the second that has played.
 */
public class ManVideoPlayer_old extends ManVideoPlayer_new {

	private ManVideoPlayer mainPlay;
	private String mQsec_api = "";
	private String mCsec_api = "";
	private String mClickURI = "";

	public ManVideoPlayer_old(Context context, ManVideoPlayer view, JSONObject jsonObject) {
		super(context, view, toAdverPlayInfoBean(jsonObject));
		mainPlay = view;
		mQsec_api = jsonObject.optString("qsec_api");
		mCsec_api = jsonObject.optString("csec_api");
		mClickURI = jsonObject.optString("click_url");
	}

	/**
	 * The older answer as a VAST ad: video_url, skip_sec, landing_url, and qsec_api at the
	 * quartiles, csec_api at the end, click_url on a click
	 */
	private static AdverPlayInfoBean toAdverPlayInfoBean(JSONObject jsonObject) {
		AdverPlayInfoBean bean = null;
		try {
			String qsec = jsonObject.optString("qsec_api");
			JSONObject ad = new JSONObject();
			ad.put("mediafiles", new JSONObject().put("mediafile",
					new JSONObject().put("mediafile_src", jsonObject.optString("video_url"))));
			ad.put("videoclicks", new JSONObject().put("clickthrough", jsonObject.optString("landing_url"))
					.put("clicktracking", jsonObject.optString("click_url")));
			ad.put("skipoffset", jsonObject.optString("skip_sec"));
			ad.put("firstQuartile_api", qsec);
			ad.put("midpoint_api", qsec);
			ad.put("thirdQuartile_api", qsec);
			ad.put("complete_api", jsonObject.optString("csec_api"));

			bean = new AdverPlayInfoBean(new JSONArray().put(ad));
			bean.setAdvalue(0);
		} catch (JSONException e) {
		}
		return bean;
	}

	@Override
	public void SendRequestAd_Server(String strURL, boolean bparam) {
		int second = getPlayerSecond();

		if (mQsec_api.length() > 0 && mQsec_api.equals(strURL)) {
			strURL = mainPlay.getQsec(second);
		} else if (mCsec_api.length() > 0 && mCsec_api.equals(strURL)) {
			strURL = mainPlay.getCsec(second);
		} else if (mClickURI.length() > 0 && mClickURI.equals(strURL)) {
			strURL = mainPlay.getSec(second);
		}

		super.SendRequestAd_Server(strURL, bparam);
	}
}
