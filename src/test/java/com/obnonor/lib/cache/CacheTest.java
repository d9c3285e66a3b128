/*
 * Exercises the cache layer on Robolectric with a local HTTP server. It covers the external file
 * cache, eviction by cost between high and low marks, the merging of two fetches for one key, the
 * image cache's downscaling and pixel limit, and the recency list and pool. Downloads and decoding
 * finish on other threads, so each step polls with waitFor before it asserts.
 */
package com.obnonor.lib.cache;

import static com.obnonor.lib.TestUtil.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.obnonor.lib.AppCache;
import com.obnonor.lib.AppCache.Result;
import com.obnonor.lib.cache.image.SixImageCache;
import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.client.downloader.SixDownloaderProgress;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private HttpServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		server = server();
		// Each test gets a new temp folder, so files left by one test never count toward another
		// test's cost.
		dir = Files.createTempDirectory("cache").toFile();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void externalCacheDownloadsOnceAndCancels() throws Exception {
		// A null gate sends all 3000 bytes at once.
		serve(server, "/a.bin", new byte[3000], null);
		// Marks of 1 MiB and 512 KiB are far above these files, so nothing is evicted here.
		AppCache cache = new AppCache(dir, 1 << 20, 1 << 19);
		String key = url(server, "/a.bin");
		final Result<String> result = new Result<String>();
		cache.fetch(key, result, false);
		waitFor(() -> result.item != null);
		// The item is the local path that getPath gives for the key.
		assertEquals(cache.getPath(key), result.item);
		assertEquals(3000, new File(result.item).length());
		// The last progress report equals the full size.
		assertEquals(3000, result.progress);

		// answered from the cache at once, without a download
		Result<String> again = new Result<String>();
		cache.fetch(key, again, false);
		// The check runs with no waitFor, so it holds only if the cache answered inside fetch.
		assertEquals(result.item, again.item);
		// A new instance over the same folder finds the key, so entries last through the files on
		// disk.
		assertTrue(new AppCache(dir, 1 << 20, 1 << 19).contains(key));

		CountDownLatch gate = new CountDownLatch(1);
		// The gate holds back the second half of 200000 bytes, so the download is still running
		// when it is cancelled.
		serve(server, "/slow.bin", new byte[200000], gate);
		String slowKey = url(server, "/slow.bin");
		final Result<String> slow = new Result<String>();
		cache.fetch(slowKey, slow, false);
		// Progress above 0 means the first half has arrived and the slow task is in the pool.
		waitFor(() -> slow.progress > 0);
		// Reads the private mDownloader of the task at index 0, which the test expects to be the
		// slow download.
		Object downloader = ReflectionHelpers.getField(cache.pool.getList().get(0), "mDownloader");
		cache.cancel(slowKey);
		// the stop reaches the downloader on a thread of its own
		waitFor(() -> ReflectionHelpers.<Boolean>getField(downloader, "downloadCancelled"));
		// Opening the gate lets the server finish, so the download call returns and the failure is
		// reported.
		gate.countDown();
		waitFor(() -> slow.fail != null);
		assertEquals("Download Interrupted", slow.fail);
		assertFalse(cache.contains(slowKey));
	}

	@Test
	public void externalCacheCostEvictionAndRefusedItem() throws Exception {
		// Each file costs 1000. The third makes 3000, which is above 2500. The oldest go until the
		// cost is at most 1500: 3000, then 2000, then 1000.
		AppCache cache = new AppCache(dir, 2500, 1500);
		String[] keys = new String[3];
		for (int i = 0; i < 3; i++) {
			serve(server, "/f" + i, new byte[1000], null);
			keys[i] = url(server, "/f" + i);
			final Result<String> result = new Result<String>();
			cache.fetch(keys[i], result, false);
			waitFor(() -> result.item != null);
			// Two files give a cost of 2000, still under 2500, so nothing has been evicted yet.
			if (i == 1)
				assertEquals(2000, ((SixCache<String, String>) cache)._cacheCost());
		}
		// past 2500, the two oldest go, down to 1000
		assertEquals(1000, ((SixCache<String, String>) cache)._cacheCost());
		assertFalse(new File(cache.getPath(keys[0])).exists());
		assertFalse(new File(cache.getPath(keys[1])).exists());
		assertTrue(new File(cache.getPath(keys[2])).exists());
		// Only keys[2] remains, at the head of ageList.
		assertEquals(keys[2], cache.ageList.get(0));

		// a download that reports success but leaves no file
		cache.downloader = new SixDownloaderInterface() {
			public void setupByUri(android.net.Uri uri) {
			}
			// Claims success without writing the destination file.
			public boolean download(String src, String dst, SixDownloaderProgress listener) {
				return true;
			}
			public boolean cancelDownload(String src, String dst) {
				return true;
			}
		};
		final Result<String> refused = new Result<String>();
		cache.fetch(url(server, "/none"), refused, false);
		waitFor(() -> refused.fail != null);
		assertEquals("Unable to Add Item", refused.fail);
		assertNull(refused.item);
		// A refused item leaves no entry for its key.
		assertFalse(cache.contains(url(server, "/none")));

		// a restart counts the files still there; one deleted from outside is evicted all the same
		AppCache restarted = new AppCache(dir, 2500, 1500);
		// The new instance counts the one 1000-byte file still in the folder.
		assertEquals(1000, ((SixCache<String, String>) restarted)._cacheCost());
		// The final 1000 requires the deleted file to stay counted. f3 brings the cost to 2000,
		// and f4 to 3000, above 2500. f2's entry goes, then f3's.
		new File(cache.getPath(keys[2])).delete();
		for (String path : new String[] { "/f3", "/f4" }) {
			serve(server, path, new byte[1000], null);
			final Result<String> result = new Result<String>();
			restarted.fetch(url(server, path), result, false);
			// Waits for either outcome, so a failure shows in assertNull instead of as a timeout.
			waitFor(() -> result.item != null || result.fail != null);
			assertNull(result.fail);
		}
		assertEquals(1000, ((SixCache<String, String>) restarted)._cacheCost());
	}

	@Test
	public void twoFetchesOfOneKeyCountItsCostOnce() {
		// Every deferred load is parked here, so the test chooses when each load completes and in
		// what order.
		final List<SixCacheCallback<String, String>> pending = new ArrayList<SixCacheCallback<String, String>>();
		// Cost is the total length of the cached strings, kept by _onAdd and _onRemove.
		final long[] cost = { 0 };
		SixCache<String, String> cache = new SixCache<String, String>() {
			protected void _fetch(String key, SixCacheCallback<String, String> callback, boolean urgent) {
				pending.add(callback);
			}
			protected long _cacheCost() {
				return cost[0];
			}
			protected long _highestCacheCost() {
				return 10;
			}
			protected long _lowCacheCost() {
				return 5;
			}
			protected boolean _onAdd(String item) {
				cost[0] += item.length();
				return true;
			}
			protected boolean _onRemove(String item) {
				cost[0] -= item.length();
				return true;
			}
		};
		Result<String> first = new Result<String>();
		Result<String> second = new Result<String>();
		cache.fetch("k", first, false);
		// The second fetch comes while the first load is still pending, and pending gets a second
		// callback.
		cache.fetch("k", second, false);
		pending.get(0).onCache("k", "abc");
		// The later load's "abd" is ignored: the cost stays 3, and the second caller got "abc"
		// from the first load.
		pending.get(1).onCache("k", "abd");
		assertEquals(3, cost[0]);
		assertEquals("abc", second.item);
	}

	@Test
	public void imageCacheDecodesFileAndHttpImagesWithinBounds() throws Exception {
		File png = new File(dir, "big.png");
		Files.write(png.toPath(), image(2000, 1500, 0xffff0000, Bitmap.CompressFormat.PNG));
		// A 1200 by 800 JPEG, downloaded through the AppCache.
		serve(server, "/photo.jpg", image(1200, 800, 0xff0000ff, Bitmap.CompressFormat.JPEG), null);
		// Marks of 16 MiB and 8 MiB keep the files from being evicted.
		SixImageCache images = new SixImageCache(new AppCache(dir, 1 << 24, 1 << 23));
		String[] keys = { "file://" + png.getPath(), url(server, "/photo.jpg") };
		for (String key : keys) {
			final Result<Drawable> result = new Result<Drawable>();
			images.fetch(key, result, false);
			waitFor(() -> result.item != null);
			assertTrue(result.item.getIntrinsicWidth() <= 1000 && result.item.getIntrinsicHeight() <= 1000);
			// The same Drawable instance comes back from query, so the decoded image is held in
			// memory.
			assertSame(result.item, images.query(key));
		}
		// Both widths match halving until each side fits in 1000: 2000 by 1500 becomes 1000 by
		// 750, and 1200 by 800 becomes 600 by 400. Scaling to fit 1000 would give the JPEG a width
		// of 1000.
		assertEquals(1000, images.query(keys[0]).getIntrinsicWidth());
		assertEquals(600, images.query(keys[1]).getIntrinsicWidth());
	}

	@Test
	public void imageCacheEvictsOldestPastTwoMillionPixels() throws Exception {
		SixImageCache images = new SixImageCache(null);
		String[] keys = new String[3];
		for (int i = 0; i < 3; i++) {
			File file = new File(dir, i + ".png");
			// Each image is 1000 by 1000, or 1,000,000 pixels. The third brings the total to
			// 3,000,000, and the test expects both older images gone.
			Files.write(file.toPath(), image(1000, 1000, 0xff00ff00, Bitmap.CompressFormat.PNG));
			keys[i] = "file://" + file.getPath();
			final Result<Drawable> result = new Result<Drawable>();
			images.fetch(keys[i], result, false);
			waitFor(() -> result.item != null);
		}
		assertNull(images.query(keys[0]));
		assertNull(images.query(keys[1]));
		assertNotNull(images.query(keys[2]));
	}

	@Test
	public void cacheListAndPoolKeepRecencyAndEvictInBatches() {
		// The list holds up to 5 ids.
		SixCacheList list = new SixCacheList(5);
		for (int i = 0; i < 5; i++)
			list.add("id" + i);
		assertTrue(list.contains("id0")); // now the youngest
		// The sixth id goes past 5. Three ids are evicted at once, leaving 3.
		list.add("id5");
		// the three oldest (id1, id2, id3) go at once
		assertFalse(list.contains("id1") || list.contains("id2") || list.contains("id3"));
		assertTrue(list.contains("id0") && list.contains("id4") && list.contains("id5"));

		// The pool holds up to 12 entries.
		SixCachePool<String> pool = new SixCachePool<String>(12);
		for (int i = 0; i < 12; i++)
			pool.add("k" + i, "v" + i);
		assertEquals("v0", pool.get("k0")); // now the youngest
		// The thirteenth entry goes past 12. Ten are evicted at once, again leaving 3.
		pool.add("k12", "v12");
		// ten oldest (k1 to k10) go at once
		for (int i = 1; i <= 10; i++)
			assertFalse(pool.contains("k" + i));
		assertTrue(pool.contains("k0") && pool.contains("k11") && pool.contains("k12"));
	}
}
