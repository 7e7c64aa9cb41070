/*
 * Plain holder that is filled field by field with the values of the older answer. Every field
 * starts as an empty string, and error_code, version and rotatetime have setters only, so they can
 * be written but not read back through this class.
 */
package com.dorretec.android.bean;

/**
 * Ending ad of the older (XML) answer
 */
public class AdverTiseInfoBean {

	/**
	 * The empty-string defaults mean a getter returns null only when a setter was given null.
	 */
	private String error_code = "";
	private String version = "";
	private String rotatetime = "";
	private String clickurl = "";
	private String enddatetime = "";
	private String cmpno = "";
	private String adsno = "";
	private String imgno = "";
	private String clicktype = "";
	private String house = "";
	private String imgpath = "";
	private String pars_filename = "";

	public void setError_code(String error_code) {
		this.error_code = error_code;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setRotatetime(String rotatetime) {
		this.rotatetime = rotatetime;
	}

	public String getClickurl() {
		return clickurl;
	}

	public void setClickurl(String clickurl) {
		this.clickurl = clickurl;
	}

	public String getEnddatetime() {
		return enddatetime;
	}

	public void setEnddatetime(String enddatetime) {
		this.enddatetime = enddatetime;
	}

	public String getCmpno() {
		return cmpno;
	}

	public void setCmpno(String cmpno) {
		this.cmpno = cmpno;
	}

	public String getAdsno() {
		return adsno;
	}

	public void setAdsno(String adsno) {
		this.adsno = adsno;
	}

	public String getImgno() {
		return imgno;
	}

	public void setImgno(String imgno) {
		this.imgno = imgno;
	}

	public String getClicktype() {
		return clicktype;
	}

	public void setClicktype(String clicktype) {
		this.clicktype = clicktype;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getImgpath() {
		return imgpath;
	}

	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}

	public String getPars_filename() {
		return pars_filename;
	}

	/**
	 * Keeps the file name after the last '/' of the image path
	 */
	public void setPars_filename(String path) {
		// When there is no '/', lastIndexOf gives -1 and the +1 makes the substring start at 0, so
		// "ad.png" stays whole and ".../img/ad.png" gives "ad.png". A null path throws
		// NullPointerException.
		pars_filename = path.substring(path.lastIndexOf('/') + 1);
	}
}
