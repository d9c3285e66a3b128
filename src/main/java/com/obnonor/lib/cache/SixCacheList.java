package com.obnonor.lib.cache;

import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

/**
 * Bounded list of ids in recency order, with the oldest at index 0.
 */
public class SixCacheList {

	public SixCacheList(int listSize) {
		this.listSize = listSize;
	}

	volatile ArrayList<String> mList = new ArrayList<String>();
	final private static int PREDEFINED_KILL_UNIT = 3;
	final int listSize;

	/**
	 * A hit also marks the id as youngest.
	 */
	public boolean contains(String id) {

		if (mList.contains(id)) {
			// The data pool holds the real objects
			// Because saving space is very important
			// So I calculate a number of re-arrange operation to 
			// avoid data copy
			setYoungest(id);
			return true;
		}
		else return false;
	}

	synchronized public void add(String id) {
		// A listSize of 0 disables the list, so nothing is ever stored.
		if (listSize == 0)
			return;
		mList.add(id);
		// Three oldest ids are dropped at once. With listSize 10, an 11th add leaves 8.
		if (mList.size() > listSize) {
			LogUtil.v("Pool Full", Integer.toString(mList.size()));
			for (int i=0;i<PREDEFINED_KILL_UNIT; i++) {
				mList.remove(0);
			}
			LogUtil.v("List Clean", Integer.toString(mList.size()));
			System.gc();
		}
	}

	synchronized private void setYoungest(String id) {
		mList.remove(id);
		mList.add(id);
	}
}
