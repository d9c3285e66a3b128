/*
 * Passed to SixDownloaderInterface.download, which can report bytes so far against a total through
 * it.
 */
package com.obnonor.lib.client.downloader;

public interface SixDownloaderProgress {
	public void onProgress(long progress, long total);
}
