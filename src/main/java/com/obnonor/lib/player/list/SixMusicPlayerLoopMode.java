/*
 * Three loop settings for the list player; a switch over them should cover all three.
 */
package com.obnonor.lib.player.list;

public enum SixMusicPlayerLoopMode {
	SINGLE_SONG,
	SINGLE_ALBUM,
	LOOP_ALBUM
}
