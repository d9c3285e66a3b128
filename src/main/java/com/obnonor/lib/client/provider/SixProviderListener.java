package com.obnonor.lib.client.provider;

import org.json.JSONObject;

public interface SixProviderListener {
	
	// Provider Callbacks will be called in UI thread
	public void onConnected();
	public void onDisconnected();
	/**
	 * listObject is one chunk; listEnd is true on the last one.
	 */
	public void onList(JSONObject listObject, boolean listEnd);
	public void onChangeDirectory(String directory);
	public void onError(String message);
}
