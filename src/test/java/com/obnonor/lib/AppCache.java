/*
 * Test subclass of SixExternalCache that supplies the hooks it calls. It provides a task pool, an
 * HTTP downloader per key unless a test sets one, file paths named from the key, and the high and
 * low cost marks. Result keeps what a fetch reports in volatile fields, so a test can poll them
 * from its own thread.
 */
package com.obnonor.lib;

import android.net.Uri;

import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.external.SixExternalCache;
import com.obnonor.lib.client.downloader.SixDownloadTask;
import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.client.downloader.http.SixHttpDownloader;
import com.obnonor.lib.task.SixTaskPool;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

/** The app's part of an external cache: HTTP downloads into a folder, with water marks. */
public class AppCache extends SixExternalCache {
	/**
	 * Public so tests can reach the running download tasks through getList.
	 */
	public final SixTaskPool<SixDownloadTask> pool = new SixTaskPool<SixDownloadTask>(2);
	public SixDownloaderInterface downloader;
	private final File dir;
	private final long high, low;

	public AppCache(File dir, long high, long low) {
		super(RuntimeEnvironment.getApplication());
		this.dir = dir;
		this.high = high;
		this.low = low;
	}

	protected SixTaskPool<SixDownloadTask> _getTaskPool() {
		return pool;
	}

	protected SixDownloaderInterface _getDownloader(String key) {
		// A test sets this field to replace the network, as CacheTest does with a downloader that
		// writes no file.
		if (downloader != null)
			return downloader;
		SixHttpDownloader http = new SixHttpDownloader();
		http.setupByUri(Uri.parse(key));
		return http;
	}

	public String getPath(String key) {
		return new File(dir, key.substring(key.lastIndexOf('/') + 1)).getPath();
	}

	protected long _highestCacheCost() {
		return high;
	}

	protected long _lowCacheCost() {
		return low;
	}

	/** Records what a fetch reports. */
	public static class Result<T> implements SixCacheCallback<String, T> {
		/**
		 * volatile because a download thread writes these fields while the test thread polls them.
		 */
		public volatile T item;
		public volatile String fail;
		public volatile long progress;

		public void onCache(String key, T item) {
			this.item = item;
		}

		public void onFail(String key, String message) {
			fail = message;
		}

		public void onProgress(String key, long progress, long total) {
			// Only the latest progress is kept; total is ignored.
			this.progress = progress;
		}
	}
}
