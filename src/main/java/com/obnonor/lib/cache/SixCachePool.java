package com.obnonor.lib.cache;

import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 記憶體中的快取池, 超過容量時移除最舊的資料
 * <code>SixCachePool</code> 
 */
public class SixCachePool<T> {

	/**
	 * poolSize is the entry count above which eviction starts.
	 */
	public SixCachePool(int poolSize) {
		this.poolSize = poolSize;
	}

	volatile HashMap<String, T> mPool = new HashMap<String, T>();
	volatile ArrayList<String> ageList = new ArrayList<String>();

	final private static int PREDEFINED_KILL_UNIT = 10;
	final int poolSize;

	/**
	 * A key mapped to null counts as absent.
	 */
	public boolean contains(String id) {
		if (mPool.get(id) != null)
			return true;
		else
			return false;
	}
	/**
	 * This refreshes the id's age only when it is in the pool, so a miss adds no key.
	 */
	public T get(String id) {
		T data = mPool.get(id);
		// The data pool holds the real objects
		// Because saving space is very important
		// So I calculate a number of re-arrange operation to 
		// avoid data copy
		if (mPool.containsKey(id))
			setYoungest(id);
		return data;
	}

	synchronized public void add(String id, T data) {
		mPool.put(id, data);
		setYoungest(id);
		// Over poolSize, ten entries are evicted oldest first. With poolSize 50, a 51st add leaves
		// 41.
		if (mPool.size() > poolSize) {
			LogUtil.v(
					"Pool Full", 
					Integer.toString(
							mPool.size())
							+", "
							+ Integer.toString(ageList.size()));
			for (int i=0;i<PREDEFINED_KILL_UNIT; i++) {
				T killee = null;
				// Age keys with no stored value are skipped until a non-null item is removed.
				while (killee == null)
					killee = mPool.remove(ageList.remove(0));
			}
			LogUtil.v(
					"Pool Clean", 
					Integer.toString(
							mPool.size())
							+", "
							+ Integer.toString(ageList.size()));
			System.gc();
		}
	}

	synchronized private void setYoungest(String id) {
		ageList.remove(id);
		ageList.add(id);
	}
}
