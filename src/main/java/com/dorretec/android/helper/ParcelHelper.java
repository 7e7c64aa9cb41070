package com.dorretec.android.helper;

import android.content.Context;

/**
 * Reads the app's R.styleable by reflection, since the library cannot name the app's R when it is
 * compiled.
 */
public class ParcelHelper {

	private Class<?> mStyleable = null;

	/**
	 * @param packageName
	 *            package of the app's R; empty for the context's package
	 */
	public ParcelHelper(String packageName, Context context) {
		if ("".equals(packageName)) {
			packageName = context.getPackageName();
		}

		try {
			mStyleable = Class.forName(packageName + ".R$styleable");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The attribute array of R.styleable.name
	 */
	public int[] getStyleableArray(String name) {
		try {
			return (int[]) mStyleable.getField(name).get(null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The index of attr in R.styleable.name, that is R.styleable.name_attr
	 */
	public int getStyleableId(String name, String attr) {
		try {
			return mStyleable.getField(name + "_" + attr).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
