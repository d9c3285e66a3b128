/*
 * Declares the three per-key callbacks a cache fetch answers with; AppCache.Result records each
 * into a field.
 */
package com.obnonor.lib.cache;

/**
 * Result of a cache fetch: the item, a failure message, or the progress of its loading.
 */
public interface SixCacheCallback<K, T> {
	public void onCache(K key, T item);
	public void onFail(K key, String message);
	public void onProgress(K key, long progress, long total);
}
