/*
 * Turns the text of the newer ending ad answer into an AdverTiseInfoBeanv2, copying ten string
 * keys one to one into the setters of the same names.
 */
package com.dorretec.android.view;

import com.dorretec.android.bean.AdverTiseInfoBeanv2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser of the newer (JSON) ending ad answer
 */
public class JsonParser {

	public AdverTiseInfoBeanv2 getJSONFromData(String data) throws JSONException {
		// Throws JSONException when the text is not a JSON object, for example an empty body, so
		// the caller has to handle that case.
		JSONObject json = new JSONObject(data);
		AdverTiseInfoBeanv2 bean = new AdverTiseInfoBeanv2();

		// optString gives "" for a missing key, so an answer of only {"error_code":"5"} leaves
		// every other field empty.
		bean.setError_code(json.optString("error_code"));
		bean.setImg_path(json.optString("img_path"));
		bean.setHtml(json.optString("html"));
		bean.setImpression_api(json.optString("impression_api"));
		bean.setLanding_url(json.optString("landing_url"));
		bean.setClick_option(json.optString("click_option"));
		bean.setClick_api(json.optString("click_api"));
		bean.setClick_tracking_api(json.optString("click_tracking_api"));
		bean.setClick_action_type(json.optString("click_action_type"));
		bean.setEnd_datetime(json.optString("end_datetime"));

		return bean;
	}
}
