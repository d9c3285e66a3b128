/*
 * Declares the contract for a media player: a JSON item and URI to play, playback control, state
 * queries, volume, looping and one listener.
 */
package com.obnonor.lib.player;

import org.json.JSONObject;

public interface SixMediaPlayerInterface {
	public JSONObject getItem();
	public void setItem(JSONObject item);
	public void setUri(String uri);
	public void restart();
	public void resume();
	public void pause();
	public void stop();
	public void release();
	public void seekTo(int second);
	public boolean isPlaying();
	public boolean isPaused();
	public boolean isPreparing();
	public boolean isCompleted();
	/**
	 * Returns void, so progress values cannot reach callers through this call's result.
	 */
	public void getProgress();
	public int getVolume();
	public void setVolume(int volume);
	public boolean isLooping();
	public void setLooping(boolean looping);
	public SixMediaPlayerListener getListener();
	public void setListener(SixMediaPlayerListener listener);
}
