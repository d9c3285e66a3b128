package com.obnonor.lib.cache.image;

import android.graphics.drawable.Drawable;

import com.obnonor.lib.cache.SixCache;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.external.SixExternalCache;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;
import com.obnonor.lib.task.SixTaskPool;
import com.obnonor.lib.utils.LogUtil;

/**
 * 繼承SixCache並專門處理網路上圖片的快取, 並且也能防止限制圖片的顯示的最大尺寸
 * <code>SixImageCache</code>
 *
 */
public class SixImageCache extends SixCache<String, Drawable> {

	private SixTaskPool<ImageDecodeTask> mDecodeTaskPool;
	private SixExternalCache mExternalCache;

	private long mImageQuantity;
	/**
	 * Set by each constructor call, so getInstance returns the latest instance built, or null
	 * before any.
	 */
	private static SixImageCache mInstance;
	public static SixImageCache getInstance() {
		return mInstance;
	}
	
	private int mMaxImageSize = PREDEFINED_MAX_IMAGE_SIZE;
	private final static int PREDEFINED_MAX_IMAGE_SIZE = 1000;
	private final static long HIGH_WATER_MARK = 2000000L;
	private final static long LOW_WATER_MARK = 1000000L;

	
	public SixImageCache(SixExternalCache externalCache) {
		mInstance = this;
		mExternalCache = externalCache;
		mDecodeTaskPool = new SixTaskPool<ImageDecodeTask>();
	}
	@Override
	protected void _fetch(final String key, final SixCacheCallback<String, Drawable> callback, boolean urgent) {
		// JUST FOR CACHE LOCAL IMAGE
		if (key.startsWith("file://")) {
			String localUrl = key.substring(7);
			decodeImage(key, localUrl, mMaxImageSize, mMaxImageSize, callback, urgent);
		}
		else {
			// Use a new callback to intercept the result
			mExternalCache.fetch(key, new ExternalCacheCallback(callback, urgent), urgent);			
		}
	}
	@Override
	protected long _cacheCost() {
		LogUtil.e("Cache Cost " +mImageQuantity);
		return mImageQuantity;
	}
	@Override
	protected long _highestCacheCost() {
		return HIGH_WATER_MARK;
	}
	@Override
	protected long _lowCacheCost() {
		return LOW_WATER_MARK;
	}
	@Override
	protected boolean _onAdd(Drawable item) {
		// getIntrinsicWidth and getIntrinsicHeight are -1 for drawables without a size; such items
		// fail the check, and the base class then removes them. Removal runs the same test, so it
		// never subtracts pixels that were not added.
		int width = item.getIntrinsicWidth();
		int height = item.getIntrinsicHeight();
		if (width>0 && height>0) {
			// A 1000 by 1000 image adds 1,000,000. A third such image lifts the cost to 3,000,000,
			// above HIGH_WATER_MARK, so the two oldest are evicted until the cost is no longer
			// above 1,000,000.
			mImageQuantity += width * height;
			return true;
		}
		return false;
	}
	@Override
	protected boolean _onRemove(Drawable item) {
		int width = item.getIntrinsicWidth();
		int height = item.getIntrinsicHeight();
		if (width>0 && height>0) {
			mImageQuantity -= width * height;
			return true;
		}
		return false;
	}
	private void decodeImage(
			final String remoteUri, 
			String localUrl, 
			int width, 
			int height,
			final SixCacheCallback<String, Drawable> callback,
			boolean urgent) {
		ImageDecodeTask imageLoadTask = new ImageDecodeTask(localUrl, width, height, true);
		imageLoadTask.setListener(new SixTaskListener() {
			
			@Override
			public void onProgress(SixTask task, long progress, long total) {
				
				
			}
			
			@Override
			public void onComplete(SixTask task) {
				Drawable drawable = (Drawable)task.item;
				if (callback!=null)
					callback.onCache(remoteUri, drawable);
			}

			@Override
			public void onInterrupted(SixTask task) {
				if (callback!=null)
					callback.onFail(remoteUri, "Decode Interrupted");
			}
		});
		// Urgent decodes jump the queue; the others wait in order.
		if (urgent)
			mDecodeTaskPool.enqueueFrontTask(imageLoadTask);
		else 
			mDecodeTaskPool.enqueueTask(imageLoadTask);
	}
	
	private class ExternalCacheCallback implements SixCacheCallback<String, String>{
		
		SixCacheCallback<String, Drawable> callback;
		boolean urgent;

		public ExternalCacheCallback(SixCacheCallback<String, Drawable> callback, boolean urgent) {
			this.callback = callback;
			this.urgent = urgent;
		}
		
		@Override
		public void onCache(final String key, String item) {
			decodeImage(key, item, mMaxImageSize, mMaxImageSize, callback, urgent);
		}

		@Override
		public void onFail(String key, String message) {
			// Prefixes the message; onProgress below drops download progress, so no progress for
			// network images reaches the caller.
			callback.onFail(key, "External Cache Error: "+message);			
		}

		@Override
		public void onProgress(String key, long progress, long total) {
			// Intercepted
		}
	}
}
