/*
 * Player states in declared order; reordering them changes every ordinal from INIT onward.
 */
package com.obnonor.lib.player;

public enum SixMediaPlayerStatus {
	INIT,
	PREPARING,
	PLAYING,
	PAUSED,
	COMPLETED,
	ERROR
}
