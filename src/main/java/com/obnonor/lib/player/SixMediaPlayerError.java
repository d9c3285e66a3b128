/*
 * Two error constants of the player package, compared by identity like any enum.
 */
package com.obnonor.lib.player;

public enum SixMediaPlayerError {
	ERROR_MEDIA_PLAYER,
	ERROR_EXCEPTION
}
