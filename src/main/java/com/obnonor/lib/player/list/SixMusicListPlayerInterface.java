/*
 * Adds list playback to the single-item player contract: a JSON array with a current index,
 * previous/next navigation, and loop and shuffle toggles with their queries.
 */
package com.obnonor.lib.player.list;

import com.obnonor.lib.player.SixMediaPlayerInterface;

import org.json.JSONArray;

public interface SixMusicListPlayerInterface extends SixMediaPlayerInterface {
	
	/**
	 * startIdx is the index of the item played first.
	 */
	public void setList(JSONArray list, int startIdx);
	
	public void playPreviousSong();
	public void playNextSong();
	
	public void toggleLoopMode();
	public void toggleRandomMode();
	public JSONArray getList();
	public int	getItemSn();
	
	public boolean isInNoLoopMode();
	public boolean isInAlbumLoopMode();
	public boolean isInSongLoopMode();
	public boolean isInRandomMode();
	
	public boolean hasPreviousSong();
	public boolean hasNextSong();
	
}
