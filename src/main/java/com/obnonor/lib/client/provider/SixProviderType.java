/*
 * Integer codes for the kinds of provider, numbered from 0 in declaration order.
 */
package com.obnonor.lib.client.provider;

public class SixProviderType {
	public static final int FTP = 0;
	public static final int DROPBOX = FTP+1;
	public static final int UPNP = DROPBOX+1;
	public static final int SDCARD = UPNP+1;
}
