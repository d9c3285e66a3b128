/*
 * Downloader contract: setupByUri() prepares the source before download(), and cancelDownload()
 * stops a running download.
 */
package com.obnonor.lib.client.downloader;

import android.net.Uri;

public interface SixDownloaderInterface {
	// init by uri
	public void setupByUri(Uri uri);

	public boolean download(String src, String dst, SixDownloaderProgress listener);
	public boolean cancelDownload(String src, String dst);
	
}
