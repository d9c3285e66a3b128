/*
 * Streams the "uri" of one JSON item through Android's MediaPlayer. Each state-changing call is
 * posted as a Runnable to a Handler, so they run in the order posted on the thread that built this
 * object; that thread therefore needs a Looper. mStatus mirrors the player state for the isX
 * queries and is set by those runnables and by the prepared, completion and error callbacks.
 * setItem queues a reset, the item swap and a start. The prepared callback then begins playback,
 * and most steps notify the listener. The volume calls do nothing.
 */
package com.obnonor.lib.player.streaming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.webkit.URLUtil;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamingMusicPlayer  implements SixMediaPlayerInterface {
	
	private Context mContext = null;
	/**
	 * Null after release.
	 */
	private MediaPlayer mMediaPlayer;
	private Handler mMediaPlayerHandler;
	/**
	 * Set by the runnables and callbacks, never read back from MediaPlayer.
	 */
	private SixMediaPlayerStatus mStatus;
	private JSONObject mItem;
	
	public StreamingMusicPlayer()
	{
		this.init();
	}
	
	public StreamingMusicPlayer(Context ctx)
	{
		this.mContext = ctx;
		this.init();
	}
	
	private void init()
	{
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnErrorListener(onMediaPlayerError);
		mMediaPlayer.setOnPreparedListener(onMediaPlayerPrepared);
		mMediaPlayer.setOnCompletionListener(onMediaPlayerComplete);
		mMediaPlayerHandler = new Handler();
		mStatus = SixMediaPlayerStatus.INIT;
	}
	
	public void release()
	{
		mMediaPlayerHandler.removeCallbacksAndMessages(null); // they would use the released player
		if(mMediaPlayer!=null)
		{
			mMediaPlayer.release();
			mMediaPlayer=null;
		}
	}
	
	
	// - - - - Implement Listener Interface - - - -
	
	private SixMediaPlayerListener mListener = null;
	
	public SixMediaPlayerListener getListener() {
		return mListener;
	}

	public void setListener(SixMediaPlayerListener listener) {
		this.mListener = listener;
	}
	
	// - - - - Implement main Interface - - - -
	
	public void setItem(JSONObject item) {
		// Dropping pending starts means rapid calls play only the last item: setItem(A) then
		// setItem(B) queue reset, SetSong(A), reset, SetSong(B), start.
		mMediaPlayerHandler.removeCallbacks(startPlayer);
		mMediaPlayerHandler.post(resetPlayer);
		mMediaPlayerHandler.post(new SetSong(item));
		mMediaPlayerHandler.post(startPlayer);
	}
	
	public void setUri(String uri) {
		try {
			JSONObject jsonItem = new JSONObject();
			// A bare URI becomes an item that uses it as both name and uri.
			jsonItem.put("name", uri);
			jsonItem.put("uri", uri);
			setItem(jsonItem);
		} catch (JSONException e) {
			e.printStackTrace();
			if(mListener!=null)
			{
				mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "JSON Exception");
			}
		}
	}
	
	public void restart() {
		// Replays the current mItem from the start; resetPlayer keeps the looping flag.
		mMediaPlayerHandler.post(resetPlayer);
		mMediaPlayerHandler.post(startPlayer);
	}

	public void resume() {
		mMediaPlayerHandler.post(resumePlayer);
	}

	public void pause() {
		mMediaPlayerHandler.post(pausePlayer);
	}

	public void stop() {
		// Resets to INIT but keeps mItem, so restart can play it again.
		mMediaPlayerHandler.post(resetPlayer);
	}
	
	public void seekTo(int msec) {
		// The value goes to MediaPlayer.seekTo, which takes milliseconds.
		mMediaPlayerHandler.post(new PlayerSeekTo(msec));
	}

	public JSONObject getItem() {
		return mItem;
	}

	public boolean isPlaying() {
		if(mStatus==SixMediaPlayerStatus.PLAYING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isPaused() {
		if(mStatus==SixMediaPlayerStatus.PAUSED)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isPreparing() {
		if(mStatus==SixMediaPlayerStatus.PREPARING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isCompleted() {
		if(mStatus==SixMediaPlayerStatus.COMPLETED)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Whole seconds, truncated (215400 ms gives 215), or -1 unless playing or paused.
	 */
	private int _getDuration() {
		if(this.isPlaying()||this.isPaused())
		{ 
			return mMediaPlayer.getDuration()/1000;
		}
		else
		{
			return -1;
		}
	}
	private int _getProgress() {
		if(this.isPlaying()||this.isPaused())
		{ 
			return mMediaPlayer.getCurrentPosition()/1000;
		}
		else
		{
			return -1;
		}
	}

	public void getProgress() {
		if(mListener!=null)
		{
			// No buffer level is tracked; the duration fills the buffered slot.
			mListener.onProgress(_getProgress(), _getDuration(), _getDuration());
		}
	}

	
	public int getVolume() {
		// Volume is not tracked: this always returns 0, and setVolume ignores its argument.
		return 0;
	}

	public void setVolume(int volPercent) {
		
	}
	
	public boolean isLooping() {
		// Reads the player directly, so a setLooping still waiting in the queue is not reflected
		// yet.
		return mMediaPlayer!=null && mMediaPlayer.isLooping();
	}

	public void setLooping(boolean loop) {
		if(loop)
		{
			mMediaPlayerHandler.post(setLooping);
		}
		else
		{
			mMediaPlayerHandler.post(setNonLooping);
		}
	}

	// - - - - Media Player - - - -	
	
	private MediaPlayer.OnErrorListener onMediaPlayerError = new MediaPlayer.OnErrorListener() {

		public boolean onError(MediaPlayer mp, int what, int extra) {
			if(mListener!=null)
			{
				// The error code becomes the message text. Returning true marks the error handled;
				// MediaPlayer calls the completion listener only when false is returned.
				mListener.onError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, what+"");
				return true;
			}
			else
			{
				return false;
			}
		}
		
	};
	
	private MediaPlayer.OnPreparedListener onMediaPlayerPrepared = new MediaPlayer.OnPreparedListener() {

		public void onPrepared(MediaPlayer mp) {
			// Called once prepareAsync finishes, so playback begins here, not in startPlayer.
			mStatus = SixMediaPlayerStatus.PLAYING;
			mMediaPlayer.start();
			if(mListener!=null)
			{
				mListener.onPlayerUpdate();
			}
		}
		
	};
	
	private MediaPlayer.OnCompletionListener onMediaPlayerComplete = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			mStatus = SixMediaPlayerStatus.COMPLETED;
			if(mListener!=null)
			{
				mListener.onPlayerComplete();
			}
		}
		
	};
	
	// - - - - - - -
	
	private class SetSong implements Runnable
	{
		JSONObject rItem;
		
		public  SetSong(JSONObject item)
		{
			rItem = item;
		}
		
		public void run() {
			mStatus = SixMediaPlayerStatus.INIT;
			resetPlayer.run();
			// mItem changes only when this runs, so getItem returns the previous item until the
			// queue reaches this step.
			mItem = rItem;
			
			if(mListener!=null)
			{
				mListener.onPlayerUpdate();
			}
		}

	}
	
	private Runnable resetPlayer = new Runnable() {

		public void run() {
			// reset returns MediaPlayer to its idle state, so the looping flag is saved and
			// reapplied to keep loop mode across track changes.
			boolean looping = mMediaPlayer.isLooping();
			
			mStatus = SixMediaPlayerStatus.INIT;
			mMediaPlayer.reset();
			mMediaPlayer.setLooping(looping);
		}
		
	};
	
	@SuppressLint("NewApi")
	private Runnable startPlayer = new Runnable() {

		public void run() {
			// Stays PREPARING until onPrepared sets PLAYING, or becomes ERROR below.
			mStatus = SixMediaPlayerStatus.PREPARING;
			
			try {
				String path = mItem.optString("uri");
				if(URLUtil.isHttpUrl(path))
				{
					String auth = UrlUtil.getAuth(path);
					int currentapiVersion = android.os.Build.VERSION.SDK_INT;

					// credentials in the URL are sent as a Basic auth header instead (needs API 14)
					if(mContext!=null && auth!=null && currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						Uri uri = Uri.parse(UrlUtil.removeAuth(path));

						Map<String, String> header = new HashMap<String, String>();
						// The header value is "Basic " plus the Base64 of the credential bytes
						// with no line breaks, as HTTP Basic auth expects.
						header.put("Authorization", "Basic "+Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
						mMediaPlayer.setDataSource(mContext, uri, header);
					}
					else
					{
						// Without a context, credentials or API 14, the URL is passed on
						// unchanged.
						mMediaPlayer.setDataSource(path);
					}
				}
				else
				{
					mMediaPlayer.setDataSource(path);
				}

				// Returns at once; preparation finishes asynchronously in onMediaPlayerPrepared.
				mMediaPlayer.prepareAsync();
				
				if(mListener!=null)
				{
					mListener.onPlayerUpdate();
				}
			} catch (IllegalArgumentException e) {
				// Failures end in ERROR and are reported to the listener.
				e.printStackTrace();
				mStatus = SixMediaPlayerStatus.ERROR;
				if(mListener!=null)
				{
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "Illegal Argument Exception");
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mStatus = SixMediaPlayerStatus.ERROR;
				if(mListener!=null)
				{
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "Illegal State Exception");
				}
			} catch (IOException e) {
				e.printStackTrace();
				mStatus = SixMediaPlayerStatus.ERROR;
				if(mListener!=null)
				{
					mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "IO Exception");
				}
			}
		}
		
	};
	
	private Runnable resumePlayer = new Runnable() {

		public void run() {
			// Sets PLAYING and starts without checking the current state.
			mStatus = SixMediaPlayerStatus.PLAYING;
			mMediaPlayer.start();
			
			if(mListener!=null)
			{
				mListener.onPlayerUpdate();
			}
		}
		
	};
	
	private Runnable pausePlayer = new Runnable() {

		public void run() {
			mStatus = SixMediaPlayerStatus.PAUSED;
			mMediaPlayer.pause();
			
			if(mListener!=null)
			{
				mListener.onPlayerUpdate();
			}
		}
		
	};
	
	private class PlayerSeekTo implements Runnable
	{
		private int mPosition;
		
		public PlayerSeekTo(int position)
		{
			mPosition = position;
		}
		
		public void run() {
			mMediaPlayer.seekTo(mPosition);
			
			if(mListener!=null)
			{
				// The update is sent right after the seek is issued, not when the seek completes.
				mListener.onPlayerUpdate();
			}
		}

	}
	
	/**
	 * Looping changes are queued like other calls, so they take effect in order after any reset
	 * posted earlier.
	 */
	private Runnable setLooping = new Runnable() {

		public void run() {
			mMediaPlayer.setLooping(true);
		}
		
	};
	
	private Runnable setNonLooping = new Runnable() {

		public void run() {
			mMediaPlayer.setLooping(false);
		}
		
	};
}
