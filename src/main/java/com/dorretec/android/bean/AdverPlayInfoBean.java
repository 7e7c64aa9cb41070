/*
 * Holds the JSON array of video ads. setAdvalue copies one ad's fields into flat members, so the
 * player can read tracking URLs, the skip offset and the media and click objects through the
 * getters. Until setAdvalue succeeds, the getters give empty strings, null objects and empty
 * lists. Calling it again for another index replaces every field together.
 */
package com.dorretec.android.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Video ads of the VAST answer. setAdvalue picks the ad that the getters give.
 */
public class AdverPlayInfoBean {

	private JSONArray ads = null;

	private int errcode = 0;
	private String error_api = "";
	private String impression_api = "";
	private String skipoffset = "";
	private String duration = "";
	private String start_api = "";
	private String firstQuartile_api = "";
	private String midpoint_api = "";
	private String thirdQuartile_api = "";
	private String complete_api = "";
	private String skip_api = "";
	private JSONObject mediafiles = null;
	private JSONObject videoclicks = null;
	private List<String> progress_api = new ArrayList<String>();
	private List<String> chargeoffset = new ArrayList<String>();

	public AdverPlayInfoBean(JSONArray ads) {
		this.ads = ads;
	}

	/**
	 * Takes ad n of the answer
	 * 
	 * @return -1 when there is none, 0 when it can play, else its error code
	 */
	public int setAdvalue(int n) {
		// optJSONObject gives null for an index out of range or for an entry that is not an
		// object, so both an empty array and n = 5 on a three-ad array return -1 here.
		JSONObject ad = (ads != null) ? ads.optJSONObject(n) : null;
		if (ad == null) {
			return -1;
		}

		// The opt calls read a missing key as 0 or as an empty string, so an ad with no errcode
		// returns 0 and counts as playable.
		errcode = ad.optInt("errcode");
		error_api = ad.optString("error_api");
		impression_api = ad.optString("impression_api");
		skipoffset = ad.optString("skipoffset");
		duration = ad.optString("duration");
		start_api = ad.optString("start_api");
		firstQuartile_api = ad.optString("firstQuartile_api");
		midpoint_api = ad.optString("midpoint_api");
		thirdQuartile_api = ad.optString("thirdQuartile_api");
		complete_api = ad.optString("complete_api");
		skip_api = ad.optString("skip_api");
		mediafiles = ad.optJSONObject("mediafiles");
		videoclicks = ad.optJSONObject("videoclicks");
		// Both lists are rebuilt on each call, and an absent array becomes an empty list rather
		// than null.
		progress_api = toList(ad.optJSONArray("progress_api"));
		chargeoffset = toList(ad.optJSONArray("chargeoffset"));

		return errcode;
	}

	/**
	 * Each element is turned into its string form, so [5, 10] gives "5" and "10". A null array
	 * gives an empty list.
	 */
	private List<String> toList(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	public int getErrcode() {
		return errcode;
	}

	public String getError_api() {
		return error_api;
	}

	public String getImpression_api() {
		return impression_api;
	}

	public String getSkipoffset() {
		return skipoffset;
	}

	public String getDuration() {
		return duration;
	}

	public String getStart_api() {
		return start_api;
	}

	public String getFirstQuartile_api() {
		return firstQuartile_api;
	}

	public String getMidpoint_api() {
		return midpoint_api;
	}

	public String getThirdQuartile_api() {
		return thirdQuartile_api;
	}

	public String getComplete_api() {
		return complete_api;
	}

	public String getSkip_api() {
		return skip_api;
	}

	/**
	 * mediafile.mediafile_src is the video
	 */
	public JSONObject getMediafiles() {
		return mediafiles;
	}

	/**
	 * clickthrough, clicktracking and offset of the click button
	 */
	public JSONObject getVideoclicks() {
		return videoclicks;
	}

	/**
	 * Progress calls, each made at the second that getChargeoffset gives at the same index
	 */
	public List<String> getProgress_api() {
		return progress_api;
	}

	public List<String> getChargeoffset() {
		return chargeoffset;
	}
}
