/*
 * Caches downloaded files on disk as key-to-path entries, with cost counted as the files' total
 * bytes. A miss queues a download task that writes to getPath(key). When that task completes, the
 * base class adds the path and _onAdd counts the file's length. Each add or remove rewrites the
 * key-to-path map into private shared preferences, and the constructor reads that map back.
 */
package com.obnonor.lib.cache.external;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnonor.lib.cache.SixCache;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.client.downloader.SixDownloadTask;
import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;
import com.obnonor.lib.task.SixTaskPool;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;
import java.util.Map;

/**
 * 此類別是為了快取檔案用的, 並用此類別來控制快取的容量等等
 * 
 */
public abstract class SixExternalCache extends SixCache<String, String> {

	protected abstract SixTaskPool<SixDownloadTask> _getTaskPool();
	
	protected abstract SixDownloaderInterface _getDownloader(String key);
	
	public abstract String getPath(String key);

	private final static String SHARED_PREFERENCE_KEY = "SixExternalCache";
	private long cost;
	private SharedPreferences mSharedPreferences;

	public void cancel(String key) {
		_getTaskPool().stop(key);
	}
	
	@SuppressWarnings("unused")
	public SixExternalCache(Context context) {
		// The preferences must be opened before checkout, which returns early while they are null.
		mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);		
		checkout();
	}
	@Override
	protected void _fetch(final String key, final SixCacheCallback<String, String> callback, boolean urgent) {
		// Computed once so the download target and the path reported on completion are the same
		// string.
		final String cachePath = getPath(key);
		SixDownloaderInterface downloader = _getDownloader(key);
		if (downloader == null) {
			callback.onFail(key, "Unable to create downloader");
			return;
		}
		SixDownloadTask newTask = new SixDownloadTask(downloader, key, cachePath);
		newTask.setListener(new SixTaskListener() {
			
			@Override
			public void onProgress(SixTask task, long progress, long total) {
				if (callback!=null)
					callback.onProgress(key, progress, total);
			}
			@SuppressWarnings("unused")
			@Override
			public void onComplete(SixTask task) {
				// The item passed on is the target path, so the base class stores key to path and
				// _onAdd checks that the file exists.
				if (callback != null)
					callback.onCache(key, cachePath);
			}

			@Override
			public void onInterrupted(SixTask task) {
				if (callback != null)
					callback.onFail(key, "Download Interrupted");
			}
		});
		// The task always goes to the front of the queue, whatever urgent is.
		_getTaskPool().enqueueFrontTask(newTask);
	}

	@Override
	protected long _cacheCost() {
		return cost;
	}

	@Override
	protected boolean _onAdd(String item) {
		File fileAdd = new File(item);
		if (fileAdd.exists()) {
			cost += fileAdd.length();
			commit();
			LogUtil.d("Cache File "+fileAdd.getName()+" Added");
			return true;
		}
		return false;
	}

	@Override
	protected boolean _onRemove(String item) {
		File fileRemove = new File(item);
		String fileName = fileRemove.getName();
		// Read before the delete, since length() gives 0 once the file is gone.
		long fileSize = fileRemove.length();
		if (fileRemove.delete()) {
			cost -= fileSize;
			commit();
			LogUtil.d("Cache File "+fileName+" Removed");
			return true;
		}
		// A file deleted from outside is removed already, but its size is gone: the cost is
		// counted again from the files left.
		if (!fileRemove.exists()) {
			// When this runs after the entry has left mPool, the sum covers only the files still
			// kept; for remaining files of 300 and 700 bytes, cost becomes 1000.
			cost = 0;
			for (String path : mPool.values())
				cost += new File(path).length();
			commit();
			return true;
		}
		return false;
	}
	private void checkout() {
		if (mSharedPreferences==null)
			return;
		LogUtil.d("Checkout Shared Preference");
		// Starts from an empty cache; cost is not reset here and still holds its default zero when
		// the constructor calls this.
		mPool.clear();
		ageList.clear();
		for (Map.Entry<String, ?> data: mSharedPreferences.getAll().entrySet()) {
			// Entries are restored through add(), in the order getAll returns them. add() does not
			// call _onAdd, so the size of each file is counted here.
			add(data.getKey(), data.getValue().toString());
			cost += new File(data.getValue().toString()).length();
		}
	}
	private void commit() {
		if (mSharedPreferences==null)
			return;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		LogUtil.d("Commit Shared Preference");
		// The old contents are cleared so keys dropped from mPool do not linger; commit() writes
		// synchronously.
		editor.clear();
		for (Map.Entry<String, String> data: mPool.entrySet()) {
			editor.putString(data.getKey(), data.getValue());
		}
		editor.commit();
	}
}
