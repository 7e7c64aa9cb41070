/*
 * Holder for the newer ending ad, which JsonParser fills from the answer keys of the same names.
 * Every field starts empty. pars_filename is the only field not copied from the answer: its setter
 * derives it from an image path.
 */
package com.dorretec.android.bean;

/**
 * Ending ad of the newer (JSON) answer
 */
public class AdverTiseInfoBeanv2 {

	private String error_code = "";
	private String img_path = "";
	private String html = "";
	private String impression_api = "";
	private String landing_url = "";
	private String click_option = "";
	private String click_api = "";
	private String click_tracking_api = "";
	private String click_action_type = "";
	/**
	 * The answer's end_datetime text is kept as given. Nothing in this class converts it or
	 * compares it with a clock.
	 */
	private String end_datetime = "";
	private String pars_filename = "";

	public String getError_code() {
		return error_code;
	}

	public void setError_code(String error_code) {
		this.error_code = error_code;
	}

	public String getImg_path() {
		return img_path;
	}

	public void setImg_path(String img_path) {
		this.img_path = img_path;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getImpression_api() {
		return impression_api;
	}

	public void setImpression_api(String impression_api) {
		this.impression_api = impression_api;
	}

	public String getLanding_url() {
		return landing_url;
	}

	public void setLanding_url(String landing_url) {
		this.landing_url = landing_url;
	}

	public String getClick_option() {
		return click_option;
	}

	public void setClick_option(String click_option) {
		this.click_option = click_option;
	}

	public String getClick_api() {
		return click_api;
	}

	public void setClick_api(String click_api) {
		this.click_api = click_api;
	}

	public String getClick_tracking_api() {
		return click_tracking_api;
	}

	public void setClick_tracking_api(String click_tracking_api) {
		this.click_tracking_api = click_tracking_api;
	}

	public String getClick_action_type() {
		return click_action_type;
	}

	public void setClick_action_type(String click_action_type) {
		this.click_action_type = click_action_type;
	}

	public String getEnd_datetime() {
		return end_datetime;
	}

	public void setEnd_datetime(String end_datetime) {
		this.end_datetime = end_datetime;
	}

	public String getPars_filename() {
		return pars_filename;
	}

	/**
	 * Keeps the file name after the last '/' of the image path
	 */
	public void setPars_filename(String path) {
		pars_filename = path.substring(path.lastIndexOf('/') + 1);
	}
}
