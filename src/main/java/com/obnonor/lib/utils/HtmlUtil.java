/*
 * Static HTML escaping helper built on Android's TextUtils.htmlEncode.
 */
package com.obnonor.lib.utils;

import android.text.TextUtils;

public class HtmlUtil {

	/**
	 * Escapes the text so that it shows as written inside an HTML page; null shows as "null".
	 */
	public static String toHtml(String text) {
		// String.valueOf keeps htmlEncode from ever receiving null.
		return TextUtils.htmlEncode(String.valueOf(text));
	}
}
