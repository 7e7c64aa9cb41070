package com.dorretec.android.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dorretec.android.bean.AdverTiseInfoBean;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URLEncoder;

public class ShareUtil {

	/**
	 * Base URL of the ad server, such as "http://host:port". The host app sets it before it makes
	 * a view.
	 */
	public static String Domain = "";

	/**
	 * Request format: 0 the older parameters, otherwise the newer ones
	 */
	public static int mversion = 1;

	/**
	 * Interstitial media type: 0 HTML, otherwise image
	 */
	public static int C_MEDIA_TYPE = 0;

	public static String getPreferences(Context context, String file, String key) {
		SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}

	public static void savePreferences(Context context, String file, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		pref.edit().putString(key, value).commit();
	}

	/**
	 * Save A_Publisher, A_Media values
	 */
	public static void setAD_Infomation(Context context, String publisher, String media) {
		savePreferences(context, "AD_Infomation", "a_publisher", publisher);
		savePreferences(context, "AD_Infomation", "a_media", media);
	}

	/**
	 * The advertising ID, empty where Play services is absent or on the main thread
	 */
	static String getAdvertisingId(Context context) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The advertising ID pair at the start of a query
	 */
	public static String getGoogleAdvertiseIDParameter2(Context context) {
		return "adid=" + getAdvertisingId(context);
	}

	/**
	 * The advertising ID pair after '&'
	 */
	public static String getGoogleAdvertiseIDParameter(Context context) {
		return "&" + getGoogleAdvertiseIDParameter2(context);
	}

	/**
	 * Device pairs, older names
	 */
	public static String getDeviceInfo(Context context, String os) {
		return "&sdk_type=" + os + "&model=" + encode(Build.MODEL) + "&osver=" + encode(Build.VERSION.RELEASE)
				+ "&pkg=" + context.getPackageName();
	}

	/**
	 * Device pairs, newer names
	 */
	public static String getDeviceInfo2(Context context, String os) {
		return "&d_sdk_type=" + os + "&d_model=" + encode(Build.MODEL) + "&d_os_ver=" + encode(Build.VERSION.RELEASE)
				+ "&a_package=" + context.getPackageName();
	}

	/**
	 * The click redirect URL of an older ending ad
	 */
	public static String getClickRandURL(Context context, String appid, AdverTiseInfoBean bean, String os) {
		return Domain + "/click.mezzo/" + appid + "?cmp_no=" + bean.getCmpno() + "&ads_no=" + bean.getAdsno()
				+ "&img_no=" + bean.getImgno() + "&house=" + bean.getHouse() + "&click_url=" + encode(bean.getClickurl())
				+ getGoogleAdvertiseIDParameter(context) + getDeviceInfo(context, os);
	}

	/**
	 * Seconds of a time such as "HH:MM:SS", "MM:SS", "SS" or "HH:MM:SS.mmm"; the fraction is dropped.
	 */
	public static long getHHtoSec(String time) {
		long sec = 0;
		for (String part : time.trim().split(":")) {
			sec = sec * 60 + (long) Double.parseDouble(part);
		}
		return sec;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
