package com.obnonor.lib.cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generic LRU cache. mPool holds the items and ageList holds their keys, oldest at index 0.
 * Subclasses define how items are fetched and what they cost.
 */
public abstract class SixCache<K, T> {

	protected long highWaterMark;
	protected long lowWaterMark;
	
	protected volatile HashMap<K, T> mPool = new HashMap<K, T>();
	protected volatile ArrayList<K> ageList = new ArrayList<K>();


	/**
	 * Only checks presence. Unlike query and fetch, this does not refresh the key's age.
	 */
	public boolean contains(K key) {
		return mPool.containsKey(key);
	}
	public T query(K key) {
		if (contains(key)) {
			setYoungest(key);
			return mPool.get(key);
		}
		return null;
	}

	
	// 先從小Cache取資料, 接下來再嘗試從大Cache取, 要處理加入Cache塞滿的狀態
	public void fetch(final K key, final SixCacheCallback<K, T> callback, boolean urgent) {
		// A hit refreshes the key's age and answers right away, without calling _fetch.
		if (contains(key)) {
			setYoungest(key);
			if (callback != null)
				callback.onCache(key, mPool.get(key));
		}
		else {
			fetchAndCache(key, callback, urgent);
		}
	}
	private void fetchAndCache(
			final K key, 
			final SixCacheCallback<K, T> callback, 
			boolean urgent) {
		_fetch(key, new SixCacheCallback<K, T>() {

			@Override
			public void onProgress(K key, long progress, long total) {
				if (callback!=null)
					callback.onProgress(key, progress, total);
			}

			@SuppressWarnings("unused")
			@Override
			public void onCache(K key, T item) {
				// Post Insert Check
				// 1. New Insertion Failed (Item is Removed Again)
				// 2. Insertion Succeeded but Cache Size Nearly Full 
				//	  --> Remove Eldest to Pool-Low State (Assume Nothing is Null)
				// 3. Insertion Succeeded and Cache Size Not Full (Return Result Directly)
				// A fetch of the same key that ended first has cached it already. Its item stays,
				// so the cost is counted once.
				if (contains(key)) {
					setYoungest(key);
					if (callback!=null)
						callback.onCache(key, mPool.get(key));
					return;
				}
				add(key, item);
				// 加入物件後的處理
				if (!_onAdd(item)) {
					// If _onAdd rejects the item, the key is taken out of the pool and age list
					// again before the failure is reported.
					remove(key);
					if (callback!=null)
						callback.onFail(key, "Unable to Add Item");
					return;
				}
				// Eviction runs in batches. Once cost passes the high mark, the oldest entries are
				// dropped until cost is at or below the low mark.
				if (_cacheCost() > _highestCacheCost()) {
					while (_cacheCost() > _lowCacheCost()) {
						T killee = null;	// 從ageList中找出最老者,但有可能是NULL
						// Age keys with no non-null item in the pool are skipped. The loop keeps
						// taking the next oldest key until it removes a real item.
						while (killee == null)
							killee = mPool.remove(ageList.remove(0));
						if (!_onRemove(killee)) {
							if (callback!=null)
								callback.onFail(key, "Unable to Remove Item");
							return;
						}
					}
				}
				System.gc();
				if (callback!=null)
					callback.onCache(key, item);
			}

			@Override
			public void onFail(K key, String message) {
				if (callback!=null)
					callback.onFail(key, message);
			}
		}, urgent);
	}

	protected abstract void _fetch(K key, SixCacheCallback<K, T> callback, boolean urgent);
	protected abstract long _cacheCost();
	protected abstract long _highestCacheCost();
	protected abstract long _lowCacheCost();
	// 加入物件後的處理
	protected abstract boolean _onAdd(T item);
	// 刪除物件前的處理
	protected abstract boolean _onRemove(T item);


	// The data pool holds the real objects
	// Because saving space is very important
	// So I calculate a number of re-arrange operation to 
	// avoid data copy
	synchronized protected void setYoungest(K key) {
		// Removing then appending moves the key to the end, so index 0 always holds the least
		// recently used key.
		ageList.remove(key);
		ageList.add(key);
	}


	public void add(K key, T item) {
		mPool.put(key, item);
		setYoungest(key);
	}
	public void remove(K key) {
		ageList.remove(key);
		T killee = mPool.remove(key);
		if (killee != null)
			_onRemove(killee);
	}
	/**
	 * Each stored item goes through _onRemove before both structures are cleared.
	 */
	public void flush() {
		for (T killee: mPool.values()) {
			if (killee != null)
				_onRemove(killee);
		}
		mPool.clear();
		ageList.clear();
	}
}
