/*
 * Runs one download as a task: exec() passes src and dst to the downloader with a callback that
 * stores the latest progress and total and forwards them to the listener, if set. onStop() cancels
 * the same src/dst pair.
 */
package com.obnonor.lib.client.downloader;

import com.obnonor.lib.task.SixTask;

public class SixDownloadTask extends SixTask {
	private SixDownloaderInterface mDownloader;
	private long mProgress;
	private long mDuration;
	
	// src, dst
	private String mSrc;
	private String mDst;
	
	// caller set the params at constructor
	public SixDownloadTask(SixDownloaderInterface downloader, String src, String dst) {
		super(src);
		mDownloader = downloader;
		mSrc = src;
		mDst = dst;
	}

	@Override
	public boolean exec() {
		return mDownloader.download(mSrc, mDst, new SixDownloaderProgress() {
			@Override
			public void onProgress(long progress, long total) {
				// Stores the total the downloader reports, not a time. The HTTP downloader reports
				// it as a content length in bytes.
				mDuration = total;
				mProgress = progress;
				if (mListener != null) {
					mListener.onProgress(SixDownloadTask.this, progress, total);
				}
			}
		});
	}

	@Override
	public boolean onStop() {
		return mDownloader.cancelDownload(mSrc, mDst);
	}

	public long getDuration() {
		return mDuration;
	}
	public long getProgress() {
		return mProgress;
	}
}
