/*
 * Frame marker; a reader stops at a frame that lacks it, and reads nothing after it.
 */
package com.obnonor.lib.connection.p2p;

/**
 * A frame is PREFIX, the data type's ordinal, the data length, then the data, each number an int.
 */
public interface P2pProtocol {
	public static final int PREFIX = 0x50325044;
}
