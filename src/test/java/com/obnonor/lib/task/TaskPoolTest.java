/*
 * Checks SixTaskPool scheduling with Job tasks that spin until the shared gate latch opens or the
 * pool stops them. The jobs record three things from several pool threads: start order, the most
 * jobs running at once, and interruptions. The tests cover queue order, limits on how many tasks
 * wait, refusal of duplicate names, stop, retry and remove, a task that throws, heavy queuing, and
 * the HTTP downloader writing and cancelling files. A job cannot finish while the gate is closed,
 * so each test opens the gate, or swaps in a new one, at the point where queued work should move
 * on.
 */
package com.obnonor.lib.task;

import static com.obnonor.lib.TestUtil.*;
import static org.junit.Assert.*;

import android.net.Uri;

import com.obnonor.lib.client.downloader.SixDownloadTask;
import com.obnonor.lib.client.downloader.http.SixHttpDownloader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskPoolTest {
	private final List<String> started = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> interrupted = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger running = new AtomicInteger();
	private volatile int mostRunning;
	/**
	 * Volatile because one test swaps in a new latch while pool threads are reading the field.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(1);

	/** Runs until the gate opens or it is stopped. */
	private class Job extends SixTask {
		Job(String name) {
			super(name);
			setListener(new SixTaskListener() {
				public void onComplete(SixTask task) {
				}
				public void onProgress(SixTask task, long numItems, long totalItems) {
				}
				public void onInterrupted(SixTask task) {
					interrupted.add(task.getName());
				}
			});
		}

		public boolean exec() {
			started.add(getName());
			mostRunning = Math.max(mostRunning, running.incrementAndGet());
			// A busy wait with yield that ends when the pool sets stopped or the gate opens. The
			// return is false for a stopped job.
			while (!stopped && gate.getCount() > 0)
				Thread.yield();
			running.decrementAndGet();
			return !stopped;
		}

		public boolean onStop() {
			return true;
		}
	}

	private SixTask.SixTaskState stateOf(SixTaskPool<Job> pool, String name) {
		// Looks a job's state up by name in the pool's list and returns null when no job of that
		// name is listed.
		for (Job job : pool.getList())
			if (job.getName().equals(name))
				return job.state;
		return null;
	}

	@Test
	public void oneThreadRunsTasksInQueueOrderFrontFirst() throws Exception {
		SixTaskPool<Job> pool = new SixTaskPool<Job>(1);
		final AtomicInteger changes = new AtomicInteger();
		pool.setListener(new SixTaskPoolListener() {
			public void onTaskPoolChanged() {
				changes.incrementAndGet();
			}
		});
		pool.enqueueTask(new Job("a"));
		pool.enqueueTask(new Job("b"));
		pool.enqueueTask(new Job("c"));
		// "d" goes to the front while "a" runs, so the order is a, d, b, c; each of the four
		// enqueues counts one change.
		pool.enqueueFrontTask(new Job("d"));
		assertEquals(4, changes.get());
		// The single thread starts only "a", which spins until the gate opens; after that the rest
		// run one at a time.
		waitFor(() -> started.size() == 1);
		gate.countDown();
		waitFor(() -> started.size() == 4);
		waitFor(() -> !pool.isExecuting());
		assertEquals(List.of("a", "d", "b", "c"), started);
		assertEquals(1, mostRunning);
		// Each job that ends adds one more change to the four from queuing, for eight in all.
		waitFor(() -> changes.get() == 8);
	}

	@Test
	public void poolRefusesDuplicatesAndOverflowAndStopsRetriesRemoves() throws Exception {
		// One thread and at most two waiting: "run" executes, two wait, and "full" is refused.
		// Names already in the pool are refused too, even for the front of the queue.
		SixTaskPool<Job> pool = new SixTaskPool<Job>(1, 2);
		// Keeps finished and stopped tasks listed, so their names stay taken and their states stay
		// readable.
		pool.setKeepResout(true);
		assertTrue(pool.enqueueTask(new Job("run")));
		assertTrue(pool.enqueueTask(new Job("wait1")));
		assertTrue(pool.enqueueTask(new Job("wait2")));
		assertFalse(pool.enqueueTask(new Job("full")));
		assertFalse(pool.enqueueTask(new Job("run")));
		assertFalse(pool.enqueueFrontTask(new Job("wait1")));
		assertEquals(SixTask.SixTaskState.EXECUTING, stateOf(pool, "run"));
		assertEquals(SixTask.SixTaskState.WAITING, stateOf(pool, "wait2"));

		pool.remove("wait2");
		assertNull(stateOf(pool, "wait2"));

		waitFor(() -> started.contains("run"));
		pool.stop("run");
		waitFor(() -> stateOf(pool, "run") == SixTask.SixTaskState.STOPPED);
		// The stop fires onInterrupted exactly once.
		assertEquals(List.of("run"), interrupted);
		assertFalse(pool.enqueueTask(new Job("run"))); // kept, so still refused

		gate.countDown();
		waitFor(() -> stateOf(pool, "wait1") == SixTask.SixTaskState.COMPLETED);
		// retry runs the kept, stopped task again; it completes and adds no second interruption.
		pool.retry("run");
		waitFor(() -> stateOf(pool, "run") == SixTask.SixTaskState.COMPLETED); // runs again, flag cleared
		assertEquals(List.of("run", "wait1", "run"), started);
		assertEquals(List.of("run"), interrupted);

		// a task removed while running is kept nowhere, and its name is free again
		gate = new CountDownLatch(1);
		final AtomicInteger changes = new AtomicInteger();
		pool.setListener(() -> changes.incrementAndGet());
		pool.enqueueTask(new Job("removed"));
		waitFor(() -> started.size() == 4);
		pool.remove("removed");
		// Waits for the third change after the enqueue so that the removed job's end is handled
		// before its state is read.
		waitFor(() -> changes.get() == 3);
		assertNull(stateOf(pool, "removed"));
		assertTrue(pool.enqueueTask(new Job("removed")));
	}

	@Test
	public void throwingTaskFreesItsSlotAndPoolStaysWholeUnderLoad() throws Exception {
		SixTaskPool<Job> pool = new SixTaskPool<Job>(1);
		pool.setKeepResout(true);
		// Throwing from exec leaves the task in ERROR with one onInterrupted call, and the thread
		// is free again for "after".
		pool.enqueueTask(new Job("throws") {
			public boolean exec() {
				throw new IllegalStateException("broken");
			}
		});
		gate.countDown();
		pool.enqueueTask(new Job("after"));
		waitFor(() -> stateOf(pool, "after") == SixTask.SixTaskState.COMPLETED);
		assertEquals(SixTask.SixTaskState.ERROR, stateOf(pool, "throws"));
		assertEquals(List.of("throws"), interrupted);

		// tasks end on their own threads while more are queued and listed
		SixTaskPool<Job> busy = new SixTaskPool<Job>(4);
		// Four threads end jobs while 2000 more are queued and the list is read between enqueues;
		// the gate is already open.
		for (int i = 0; i < 2000; i++) {
			busy.enqueueTask(new Job("j" + i));
			busy.getList();
		}
		waitFor(() -> !busy.isExecuting());
		// 2000 jobs plus "after"; the throwing job overrides exec and so never adds its name.
		assertEquals(2001, started.size());
	}

	@Test
	public void httpDownloadTaskWritesWholeFileAndCancelDeletesPartialFile() throws Exception {
		HttpServer server = server();
		byte[] body = new byte[50000];
		// The last byte is non-zero, so a file cut short fails the array comparison.
		body[49999] = 7;
		serve(server, "/whole", body, null);
		CountDownLatch slowGate = new CountDownLatch(1);
		serve(server, "/slow", new byte[200000], slowGate);
		File dir = Files.createTempDirectory("download").toFile();

		SixTaskPool<SixDownloadTask> pool = new SixTaskPool<SixDownloadTask>();
		pool.setKeepResout(true);
		SixHttpDownloader downloader = new SixHttpDownloader();
		downloader.setupByUri(Uri.parse(url(server, "/whole")));
		final File whole = new File(dir, "whole");
		final SixDownloadTask task = new SixDownloadTask(downloader, url(server, "/whole"), whole.getPath());
		final AtomicLong total = new AtomicLong();
		task.setListener(new SixTaskListener() {
			public void onComplete(SixTask t) {
			}
			public void onProgress(SixTask t, long progress, long all) {
				total.set(all);
			}
			public void onInterrupted(SixTask t) {
			}
		});
		pool.enqueueTask(task);
		waitFor(() -> pool.getList().get(0).state == SixTask.SixTaskState.COMPLETED);
		assertArrayEquals(body, Files.readAllBytes(whole.toPath()));
		// Progress and the reported total both equal the body length.
		assertEquals(50000, task.getProgress());
		assertEquals(50000, total.get());

		final SixHttpDownloader slow = new SixHttpDownloader();
		slow.setupByUri(Uri.parse(url(server, "/slow")));
		final File partial = new File(dir, "partial");
		final boolean[] result = { true };
		// download runs on its own thread because it blocks while the server holds back the rest
		// of the body.
		Thread thread = new Thread(() -> result[0] = slow.download(null, partial.getPath(), null));
		thread.start();
		waitFor(() -> partial.length() > 0);
		// Cancels once part of the file is on disk. Then download returns false and the partial
		// file is deleted.
		slow.cancelDownload(null, partial.getPath());
		slowGate.countDown();
		thread.join(10000);
		assertFalse(result[0]);
		assertFalse(partial.exists());

		// an unreachable server gives false
		SixHttpDownloader unreachable = new SixHttpDownloader();
		unreachable.setupByUri(Uri.parse("http://127.0.0.1:" + freePort() + "/x"));
		assertFalse(unreachable.download(null, new File(dir, "x").getPath(), null));
		server.stop(0);
	}
}
