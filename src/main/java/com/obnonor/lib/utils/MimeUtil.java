/*
 * Maps file names to MIME types through Android's MimeTypeMap and classifies MIME strings by the
 * part before the slash.
 */
package com.obnonor.lib.utils;

import android.annotation.SuppressLint;
import android.webkit.MimeTypeMap;

public class MimeUtil {

	@SuppressLint("DefaultLocale")
	public static String getMimeTypeFromFilename(String filename) {
        int lastdot = filename.lastIndexOf(".");
        // Without a dot, lastdot is -1 and the whole name becomes the extension; "photo.JPG" gives
        // "jpg" and then "image/jpeg".
        String extension = filename.substring(lastdot+1);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        if (type == null) {
            // Callers get "Unknown" rather than null, which the is* checks treat as no match.
            type = "Unknown";
        }
        return type;
	}
	
	public static boolean isImage(String mimetype) {
		if (mimetype == null)
			return false;
		return getType(mimetype).equalsIgnoreCase("image");
	}

	public static boolean isAudio(String mimetype) {
		if (mimetype == null)
			return false;
		return getType(mimetype).equalsIgnoreCase("audio");
	}

	public static boolean isVideo(String mimetype) {
		if (mimetype == null)
			return false;
		return getType(mimetype).equalsIgnoreCase("video");
	}
	
	public static boolean isAndroidVideo(String mimetype) {
		if (mimetype == null)
			return false;
		
		if (mimetype.equalsIgnoreCase("video/mp4"))
			return true;
		
		LogUtil.d("Non-Android "+mimetype);
		return false;
	}

	private static String getType(String mimetype) {
		// "image/png" yields "image"; a string without a slash is returned whole.
		int slash = mimetype.indexOf("/");
		if (slash < 0)
			return mimetype;
		else
			return mimetype.substring(0, slash);
	}

}
