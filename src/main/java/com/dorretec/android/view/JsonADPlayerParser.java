package com.dorretec.android.view;

import com.dorretec.android.bean.AdverPlayInfoBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser of the VAST video answer: {"ads": [ad, ...]}
 */
public class JsonADPlayerParser {

	public AdverPlayInfoBean getJSONFromData(String data) throws JSONException {
		return new AdverPlayInfoBean(new JSONObject(data).optJSONArray("ads"));
	}
}
