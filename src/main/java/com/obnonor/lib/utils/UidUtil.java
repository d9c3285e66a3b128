/*
 * On the first setup, generates a random UUID and stores its text form in a private preferences
 * file. Every later setup parses the stored text instead. getDeviceUuid returns the static field
 * that setup fills.
 */
package com.obnonor.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This device's id: made once, then kept in SharedPreferences so every start of the app reads the
 * same one.
 */
public class UidUtil {
	private static final String SHARED_PREFERENCE_KEY = "UidUtil";
	private static final String UUID_KEY = "uuid";
	private static UUID mDeviceUuid;

	public static void setup(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
		String uuid = preferences.getString(UUID_KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before setup returns.
			preferences.edit().putString(UUID_KEY, uuid).commit();
		}
		// The same parse runs on new and stored text, so the field always holds the stored value.
		mDeviceUuid = UUID.fromString(uuid);
	}

	/**
	 * null until setup has run.
	 */
	public static UUID getDeviceUuid() {
		return mDeviceUuid;
	}
}
