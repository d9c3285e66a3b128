package com.obnonor.lib.player.cached;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.webkit.URLUtil;

import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.external.SixExternalCache;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays an item either from a local file URI or from a file the external cache is still
 * downloading. All player work is posted to one handler, so it runs in post order on one thread.
 */
public class CachedMusicPlayer implements SixMediaPlayerInterface {
	/**
	 * Bytes that must arrive before a streamed file is first opened: 1024 * 256 = 262144.
	 */
	private static final int PREPARE_BUFFER_SIZE = 1024 * 256;
	/**
	 * Milliseconds, because it is subtracted from MediaPlayer durations and positions.
	 */
	private static final int SAFE_BUFFER_MARGIN = 5000;
	private SixMediaPlayerStatus mStatus;
	private 			MediaPlayer 			mMediaPlayer;
	private				JSONObject				mItem;
	private				SixMediaPlayerListener	mListener = null;
	private				DownloadListener		mDownloadListener;
	private				boolean					waitingForBuffering;
	private				SixExternalCache		mExternalCache;
	private				Handler					mMediaPlayerHandler;
	private				File					cacheFile;
	private				int						mRetryNumber;
	private				int						mRetryTime;
	
	/**
	 * Receives cache events for the current download. percentage is a fraction from 0 to 1 and
	 * becomes exactly 1 once the file is fully cached.
	 */
	private class DownloadListener implements SixCacheCallback<String, String> {
		double percentage = 0;
		public double getProgress() {
			return percentage;
		}
		
		@Override
		public void onCache(String id, String result) {
			LogUtil.d("DownloadListener.onComplete on " + id + " : " + result);
			percentage = 1;
			// A file that finishes before passing the threshold is started here instead. Clearing
			// the flag first makes sure only one start is posted per item. The download of an
			// earlier item starts nothing.
			if (waitingForBuffering && mDownloadListener == this) {
				waitingForBuffering = false;
				mMediaPlayerHandler.post(startPlayer);
			}
			return;
		}
		
		@Override
		public void onFail(String id, final String message) {
			LogUtil.d("DownloadListener.onFail on " + id + " : " + message);
			mMediaPlayerHandler.post(new Runnable() {
				@Override
				public void run() {
					// Only playback still waiting for this download ends in an error. resetPlayer
					// clears the flag before its cancel, and a new item replaces this listener.
					if (waitingForBuffering && mDownloadListener == DownloadListener.this) {
						waitingForBuffering = false;
						mStatus = SixMediaPlayerStatus.ERROR;
						if(mListener != null)
							mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, message);
					}
				}
			});
			return;
		}
		
		@Override
		public void onProgress(String id, long current, long total) {
			LogUtil.v("DownloadListener.onProgress " + current + " / " + total);
			// Playback starts as soon as more than 262144 bytes are on disk, without waiting for
			// the whole file.
			if (current > PREPARE_BUFFER_SIZE) {
				if (waitingForBuffering && mDownloadListener == this) {
					waitingForBuffering = false;
					mMediaPlayerHandler.post(startPlayer);
				}
			}
			percentage = ((double)current)/total;
		}
	}
	
	@Override
	public void getProgress() {
		if(mListener != null)
			mListener.onProgress(_getProgress(), _getDuration(), _getDuration());
	}
	
	/**
	 * default constructor
	 * 
	 * initializes the media player with the events of on complete, on error and on prepared.
	 * also initializes the media player to the music stream
	 */
	public CachedMusicPlayer(SixExternalCache externalCache) {
		mExternalCache = externalCache;
		init();
	}
	
	public CachedMusicPlayer(Context context, SixExternalCache externalCache) {
		mExternalCache = externalCache;
		init();
	}
	
	private void init() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnErrorListener(onMediaPlayerError);
		mMediaPlayer.setOnPreparedListener(onMediaPlayerPrepared);
		mMediaPlayer.setOnCompletionListener(onMediaPlayerComplete);
		// The handler binds to the looper of the constructing thread, so the player must be built
		// on a thread that has one.
		mMediaPlayerHandler = new Handler();
		mStatus = SixMediaPlayerStatus.INIT;
	}
	
	/**
	 * release media player
	 */
	public void release() {
		// Queued work would use the released player, and the download is no longer wanted.
		mMediaPlayerHandler.removeCallbacksAndMessages(null);
		if (mItem != null)
			mExternalCache.cancel(mItem.optString("uri"));
		if(mMediaPlayer != null)
			mMediaPlayer.release();
	}
	
	/**
	 * @return 		SixMediaPlayerListener
	 */
	public SixMediaPlayerListener getListener() {
		return mListener;
	}
	
	/**
	 * @param 		SixMediaPlayerListener	(parameter in will be the listener)
	 */
	public void setListener(SixMediaPlayerListener listener) {
		mListener = listener;
	}
	
	/**
	 * @param 		JSONObject (parameter in will be the object)
	 */
	public void setItem(JSONObject item) {
		// Drops a pending start for the previous item, so the old file cannot begin after the new
		// item is queued.
		mMediaPlayerHandler.removeCallbacks(startPlayer);
		mMediaPlayerHandler.post(resetPlayer);
		mMediaPlayerHandler.post(new SetSong(item));
	}
	
	private class SetSong implements Runnable {
		JSONObject rItem;
		public SetSong(JSONObject item) {
			rItem = item;
		}
		
		@Override
		public void run() {
			mStatus = SixMediaPlayerStatus.INIT;
			// This runs before mItem is replaced because resetPlayer reads mItem to cancel the
			// previous item's download.
			resetPlayer.run();
			mItem = rItem;
			// mRetryTime is -1, which no position equals, so the first stall of a new item always
			// counts as 1. The restarts of PlayerSeekTo's retries keep the count.
			mRetryNumber = 0;
			mRetryTime = -1;
			try {
				String uri = mItem.getString("uri");
				mStatus = SixMediaPlayerStatus.PREPARING;
				
				// try reading raw file
				if (URLUtil.isFileUrl(uri)) {
					String file = uri.substring(7);
					cacheFile = new File(file);
					mDownloadListener = null; // no download: its end is the end of the track
					mMediaPlayerHandler.post(startPlayer);
				}
				// Otherwise, using external cache system
				else {
					// The target path is known before fetching, so startPlayer can open the partly
					// written file.
					String path = mExternalCache.getPath(uri);
					cacheFile = new File(path);
					waitingForBuffering = true;
					mDownloadListener = new DownloadListener();
					mExternalCache.fetch(uri, mDownloadListener, true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(mListener != null)
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "JSON Exception");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				if(mListener != null)
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "Illegal Argument Exception");
			} catch (SecurityException e) {
				e.printStackTrace();
				if(mListener != null)
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "Security Exception");    
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if(mListener != null)
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "Illegal State Exception");
			}
			
			if(mListener != null)
				mListener.onPlayerUpdate();
		}
	} 
	
	/**
	 * @param 		String (parameter in will be the name and URL)
	 */
	public void setUri(String url) {
		try {
			JSONObject item = new JSONObject();
			item.put("name", url);
			item.put("uri", url);
			setItem(item);
		} catch (JSONException e) {
			e.printStackTrace();
			if(mListener != null)
				mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "JSON Exception");
		}
	}
	
	/**
	 * restart the player
	 * 
	 */
	public void restart() {
		// Reopens the same cacheFile from the start without fetching it again. Only the
		// MediaPlayer is reset, so a download still running goes on.
		mMediaPlayerHandler.post(resetMediaPlayer);
		mMediaPlayerHandler.post(startPlayer);
	}
	
	/**
	 * resume the player
	 * 
	 */
	public void resume() {
		mMediaPlayerHandler.post(resumePlayer);
	}
	
	/**
	 * pause the player
	 * 
	 */
	public void pause() {
		mMediaPlayerHandler.post(pausePlayer);
	}
	
	/**
	 * stop the player
	 * 
	 */
	public void stop() {
		mMediaPlayerHandler.post(resetPlayer);
	}
	
	/**
	 * seek the player to position
	 * 
	 */
	public void seekTo(int position) {
		mMediaPlayerHandler.post(new PlayerSeekTo(position));
	}
	
	
	/**
	 * get the control item
	 * 
	 * @return     			JSONObject
	 */
	public JSONObject getItem() {
		return mItem;
	}
	
	/**
	 * check if it is playing
	 * 
	 * @return     			TRUE / FALSE (boolean)
	 */
	public boolean isPlaying() {
		if(mStatus == SixMediaPlayerStatus.PLAYING)
			return true;
		return false;
	}
	
	/**
	 * check if it is paused
	 * 
	 * @return     			TRUE / FALSE (boolean)
	 */
	public boolean isPaused() {
		if(mStatus == SixMediaPlayerStatus.PAUSED)
			return true;
		return false;
	}
	
	/**
	 * check if it is preparing the control 
	 * 
	 * @return     			TRUE / FALSE (boolean)
	 */
	public boolean isPreparing() {
		if(mStatus == SixMediaPlayerStatus.PREPARING)
			return true;
		return false;
	}
	
	/**
	 * check if it is completed
	 * 
	 * @return     			TRUE / FALSE (boolean)
	 */
	public boolean isCompleted() {
		if(mStatus == SixMediaPlayerStatus.COMPLETED)
			return true;
		return false;
	}
	
	/**
	 * get the duration of the player
	 * 
	 * @return     			int number (-1 = error)
	 */
	private int _getDuration() {
		// Duration and progress are reported in whole seconds, and only while playing or paused.
		// Any other state gives -1.
		if(isPlaying() || isPaused())
			return mMediaPlayer.getDuration() / 1000;
		return -1;
	}
	
	/**
	 * get the progress
	 * 
	 * @return     			int number (-1 = error)
	 */
	private int _getProgress() {
		if(isPlaying() || isPaused())
			return mMediaPlayer.getCurrentPosition() / 1000;
		return -1;
	}
	
	/**
	 * get the volume, not supported
	 * 
	 * @return     			always 0
	 */
	public int getVolume() {
		return 0;
	}
	
	/**
	 * check the loop status
	 * 
	 * @return     			TRUE / FALSE (boolean)
	 */
	public boolean isLooping() {
		return mMediaPlayer.isLooping();
	}
	
	/**
	 * set the looping status, set it to be true and it will keep on looping
	 * 
	 */
	public void setLooping(boolean looping) {
		if(looping) {
			mMediaPlayerHandler.post(setLooping);
		} else {
			mMediaPlayerHandler.post(setNonLooping);
		}
	}
	
	/**
	 * [Media Player] on error method
	 * 
	 * calls when the player encountered an error
	 * 
	 * @return     			TRUE / FALSE (boolean)
	 */
	private OnErrorListener onMediaPlayerError = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled. Returning false makes MediaPlayer call
			// the completion listener as well.
			if(mListener != null) {
				mListener.onError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, what + "");
				return true;
			} else return false;
		}
	};
	
	/**
	 * [Media Player] on prepared method
	 * 
	 * calls when the player is prepared and ready to start playing
	 * 
	 */
	private OnPreparedListener onMediaPlayerPrepared = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mStatus = SixMediaPlayerStatus.PLAYING;
			mMediaPlayer.start();
			if(mListener != null)
				mListener.onPlayerUpdate();
		}
	};
	
	/**
	 * [Media Player] on complete method
	 * 
	 * calls when the player is completed
	 * 
	 */
	private OnCompletionListener onMediaPlayerComplete = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Completion before the download has finished means playback ran past the bytes
			// written so far. It is not the end of the track.
			if(mDownloadListener!=null && mDownloadListener.getProgress() < 1) {
				LogUtil.d("onCompletion Error");
				int currentPosition = mp.getCurrentPosition();
				// Counts completions at the same position. For example, stopping three times at
				// 60000 ms gives counts 1, 2 and 3, each retried by a seek. A fourth stop there
				// reports "Buffer Short".
				if(currentPosition == mRetryTime) {
					mRetryNumber += 1;
				} else {
					mRetryNumber = 1;
				}
				mRetryTime = currentPosition;
				if(mRetryNumber > 3) {
					mRetryNumber = 0;
					mStatus = SixMediaPlayerStatus.ERROR;
					if(mListener != null)
						mListener.onError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Buffer Short");
				} else {
					// Seeking through PlayerSeekTo reopens the file so the newly written bytes
					// become visible.
					mMediaPlayerHandler.post(new PlayerSeekTo(currentPosition));
				}
				return;
			}
			mStatus = SixMediaPlayerStatus.COMPLETED;
			if(mListener != null)
				mListener.onPlayerComplete();
		}
	};
	
	/**
	 * start the player
	 * 
	 */
	private Runnable startPlayer = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				mMediaPlayer.setDataSource(cacheFile.getAbsolutePath());
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				if(mListener != null)
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "Illegal Argument Exception");
			} catch (SecurityException e) {
				e.printStackTrace();
				if(mListener != null)
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "Security Exception");
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if(mListener != null)
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "Illegal State Exception");
			} catch (IOException e) {
				e.printStackTrace();
				if(mListener != null)
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "IO Exception");
			}
		}
	};
	
	/**
	 * resume the player
	 * 
	 */
	private Runnable resumePlayer = new Runnable() {
		@Override
		public void run() {
			mStatus = SixMediaPlayerStatus.PLAYING;
			mMediaPlayer.start();
			if(mListener != null)
				mListener.onPlayerUpdate();
		}
	};
	
	/**
	 * pause the player
	 * 
	 */
	private Runnable pausePlayer = new Runnable() {
		@Override
		public void run() {
			mStatus = SixMediaPlayerStatus.PAUSED;
			mMediaPlayer.pause();
			if(mListener != null)
				mListener.onPlayerUpdate();
		}
	};
	
	/**
	 * reset the player
	 * 
	 */
	private Runnable resetPlayer = new Runnable() {
		@Override
		public void run() {
			waitingForBuffering = false; // no start is waited for, and a cancel is no error
			try {
				if (mItem!=null) {
					String uri = mItem.getString("uri");
					mExternalCache.cancel(uri);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mStatus = SixMediaPlayerStatus.INIT;
			resetMediaPlayer.run();
		}
	};
	
	/**
	 * reset the media player alone, leaving the download as it is
	 * 
	 */
	private Runnable resetMediaPlayer = new Runnable() {
		@Override
		public void run() {
			// reset() clears the looping flag, so it is read first and restored afterwards.
			boolean loop = mMediaPlayer.isLooping();
			mMediaPlayer.reset();
			mMediaPlayer.setLooping(loop);
		}
	};
	
	
	/**
	 * seek the player to specific position
	 * 
	 */
	private class PlayerSeekTo implements Runnable {
		private int mPosition;
		public PlayerSeekTo(int position) {
			mPosition = position;
		}
		
		@Override
		public void run() {
			// While the download is incomplete, the player is reset and restarted to pick up the
			// bytes written since the last open. The seek target is then capped.
			if(mDownloadListener!=null && mDownloadListener.getProgress()!=1){
				// Only the MediaPlayer is reset: resetPlayer would also cancel the download that
				// the retry waits for.
				resetMediaPlayer.run();
				startPlayer.run();
				
				// The cap is the downloaded share of the duration minus the margin. For example, a
				// duration of 200000 ms at 0.5 gives 200000 * 0.5 - 5000 = 95000.
				int safePosition = (int) (mMediaPlayer.getDuration() * mDownloadListener.getProgress() - SAFE_BUFFER_MARGIN);
				if(mPosition>safePosition){
					mMediaPlayer.seekTo(safePosition);
				}
				else{
					mMediaPlayer.seekTo(mPosition);
				}
			}
			else{
				mMediaPlayer.seekTo(mPosition);
			}
			
			if(mListener != null)
				mListener.onPlayerUpdate();
		}
	}
	
	/**
	 * set looping
	 * 
	 */
	private Runnable setLooping = new Runnable() {
		@Override
		public void run() {
			mMediaPlayer.setLooping(true);
		}
	};
	
	/**
	 * set not looping
	 * 
	 */
	private Runnable setNonLooping = new Runnable() {
		@Override
		public void run() {
			mMediaPlayer.setLooping(false);
		}
	};
	
	/**
	 * set volume, not supported
	 *
	 */
	@Override
	public void setVolume(int volume) {
		
	}
}
