/*
 * Encodes URL paths segment by segment and reads or strips the user-info part before an "@" in a
 * URL.
 */
package com.obnonor.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {

	public static String encodePath(String path) {
		LogUtil.d(path);
		int previousIndexSlash = 0;
		int nextIndexSlash = 0;
		String encodePath = "";
		try {
			nextIndexSlash = path.indexOf("/", previousIndexSlash);
			// The slashes themselves are kept, and empty segments stay, so "a//b/" keeps both the
			// double and the trailing slash.
			while (nextIndexSlash != -1) {
				String item = path.substring(previousIndexSlash, nextIndexSlash);
				String encodedItem = URLEncoder.encode(item, "UTF-8");
				// URLEncoder uses form encoding, which turns spaces into "+". A literal plus is
				// already "%2B", so this turns only spaces into "%20": "my dir/a b" becomes
				// "my%20dir/a%20b".
				encodedItem = encodedItem.replaceAll("\\+", "%20");
				encodePath += (encodedItem + "/");
				previousIndexSlash = nextIndexSlash + 1;
				nextIndexSlash = path.indexOf("/", previousIndexSlash);
			}

			String item = path.substring(previousIndexSlash);
			String encodedItem = URLEncoder.encode(item, "UTF-8");
			encodedItem = encodedItem.replaceAll("\\+", "%20");
			encodePath += encodedItem;
			return encodePath;
		} catch (UnsupportedEncodingException e) {
			LogUtil.e("UnsupportedEncodingException");
		}
		return encodePath;
	}

	public static String getAuth(String url) {
		int indexProtocol = url.indexOf("://");
		if (indexProtocol == -1)
			return null;
		int indexAt = url.indexOf("@", indexProtocol + 3);
		if (indexAt == -1)
			return null;
		return url.substring(indexProtocol + 3, indexAt);
	}

	public static String removeAuth(String url) {
		String auth = getAuth(url);
		if (auth == null)
			return url;
		return url.replace(auth + "@", "");
	}
}
