/*
 * Declares the callbacks a player can make for updates, completion, progress, volume and errors.
 */
package com.obnonor.lib.player;

public interface SixMediaPlayerListener {
	public void onPlayerUpdate();
	public void onPlayerComplete();
	public void onProgress(int current, int total, int buffered);
	public void onVolume(int volume, int maxVolume);
	public void onError(SixMediaPlayerError error, String message);
}
