/*
 * Two play-order settings for the list player: sequential or random.
 */
package com.obnonor.lib.player.list;

public enum SixMusicPlayerRandomMode {
	SEQUENTIAL,
	RANDOM
}
