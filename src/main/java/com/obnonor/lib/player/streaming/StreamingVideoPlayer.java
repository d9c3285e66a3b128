/*
 * Wraps an Android VideoView behind SixMediaPlayerInterface and turns each control call into a
 * Runnable posted on one Handler, so commands run in the order they were made, on the thread that
 * built the player. mStatus is the shared state. The posted Runnables set it to INIT, PREPARING,
 * PAUSED or PLAYING, and the VideoView's prepared and completion callbacks move it to PLAYING and
 * COMPLETED. The listener gets onPlayerUpdate after most changes, onError for media or JSON
 * failures, and onPlayerComplete at the end. Progress and duration are reported in whole seconds,
 * and only while playing or paused.
 */
package com.obnonor.lib.player.streaming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.VideoView;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamingVideoPlayer implements SixMediaPlayerInterface {

	private JSONObject mItem;
	private VideoView mVideoView;
	
	private Handler mMediaPlayerHandler;
	
	private SixMediaPlayerStatus mStatus;
	private SixMediaPlayerListener mListener = null;
	
	private Context mContext;
	
	public StreamingVideoPlayer(VideoView view) {
		mVideoView = view;
		mContext = null;
		init();
	}
	
	public StreamingVideoPlayer(VideoView view, Context ctx) {
		mVideoView = view;
		mContext = ctx;
		init();
	}
	
	private void init() {
		LogUtil.e("init");
		// These callbacks are registered once, so every later playback on this view reports into
		// this player's status and listener.
		mVideoView.setOnErrorListener(onMediaPlayerError);
		mVideoView.setOnPreparedListener(onMediaPlayerPrepared);
		mVideoView.setOnCompletionListener(onMediaPlayerComplete);
		
    	// A Handler made with no Looper binds to the constructing thread's Looper, so the player
    	// must be built on a thread that has one, and every posted command runs there, one at a
    	// time.
    	mMediaPlayerHandler = new Handler();
    	mStatus = SixMediaPlayerStatus.INIT;
			
	}
	
	@Override
	public void release() {

	}

	@Override
	public SixMediaPlayerListener getListener() {
		return mListener;
	}

	@Override
	public void setListener(SixMediaPlayerListener listener) {
		mListener = listener;
	}

	@Override
	public void setItem(JSONObject item) {
		
		// A pending start is dropped before the new sequence is queued. startPlayer reads mItem
		// only when it runs. For two setItem calls in a row, the second call removes the first
		// start and queues reset, SetSong(B), start, so one start runs, after B is set.
		mMediaPlayerHandler.removeCallbacks(startPlayer);
		mMediaPlayerHandler.post(resetPlayer);
		mMediaPlayerHandler.post(new SetSong(item));
		mMediaPlayerHandler.post(startPlayer);
	}

	@Override
	public void setUri(String uri) {
		
		try {
			JSONObject jsonItem = new JSONObject();
			// The uri is stored under both keys, but only "uri" is read by startPlayer; on failure
			// nothing is queued and the listener gets ERROR_EXCEPTION.
			jsonItem.put("name", uri);
			jsonItem.put("uri", uri);
			setItem(jsonItem);
		} catch (JSONException e) {
			e.printStackTrace();
			if(mListener != null) {
				mListener.onError(SixMediaPlayerError.ERROR_EXCEPTION, "JSON Exception");
			}
		}
	}

	@Override
	public void restart() {
		// mItem is kept, so this replays the current item from the start.
		mMediaPlayerHandler.post(resetPlayer);
		mMediaPlayerHandler.post(startPlayer);
	}

	@Override
	public void resume() {
		mMediaPlayerHandler.post(resumePlayer);
	}

	@Override
	public void pause() {

		mMediaPlayerHandler.post(pausePlayer);
	}

	@Override
	public void stop() {
		// Only resets, which leaves the status at INIT without notifying the listener.
		mMediaPlayerHandler.post(resetPlayer);
	}

	@Override
	public void seekTo(int pos) {
		// The value goes unchanged to VideoView.seekTo, which takes milliseconds, while progress
		// is reported in seconds; the status is not changed.
		mMediaPlayerHandler.post(new PlayerSeekTo(pos));
	}

	@Override
	public JSONObject getItem() {
		return mItem;
	}

	@Override
	public boolean isPlaying() {
		// Reflects the last recorded status, not a live query of the VideoView.
		if(mStatus == SixMediaPlayerStatus.PLAYING)
			return true;
		return false;
	}

	@Override
	public boolean isPaused() {
		if(mStatus == SixMediaPlayerStatus.PAUSED)
			return true;
		return false;
	}

	@Override
	public boolean isPreparing() {
		if(mStatus == SixMediaPlayerStatus.PREPARING)
			return true;
		return false;
	}

	@Override
	public boolean isCompleted() {
		if(mStatus == SixMediaPlayerStatus.COMPLETED)
			return true;
		return false;
	}
	
	private int _getDuration() {
        if(isPlaying() || isPaused()) {
            // Integer division truncates milliseconds, so 90500 ms gives 90; PREPARING, COMPLETED
            // and INIT all give -1.
            return mVideoView.getDuration()/1000;
        }
        return -1;
    }

    private int _getProgress() {
        if(isPlaying() || isPaused()) {
            return mVideoView.getCurrentPosition()/1000;
        }
        return -1;
    }

	@Override
	public int getVolume() {
		return 0;
	}

	@Override
	public void setVolume(int vol) {
		
	}

	@Override
	public boolean isLooping() {
		return false;
	}

	@Override
	public void setLooping(boolean loop) {
		
	}
    
    /**
     * Captures the item at call time so the queued step installs the item passed to that
     * particular setItem.
     */
    private class SetSong implements Runnable {
        JSONObject rItem;
        public SetSong(JSONObject item) {
        	rItem = item;
        }

        @Override
        public void run() {
            mStatus = SixMediaPlayerStatus.INIT;
            // Run directly rather than posted, so playback stops in this same step before mItem
            // changes.
            resetPlayer.run();
            mItem = rItem;
            if(mListener != null) {
    			mListener.onPlayerUpdate();
    		}
        }
    }

    private Runnable resetPlayer = new Runnable() {

        @Override
        public void run() {
        	mStatus = SixMediaPlayerStatus.INIT;
        	mVideoView.stopPlayback();
        }
    };
    
    private Runnable startPlayer = new Runnable() {

        @Override
        @SuppressLint("NewApi")
		public void run() {
            // PREPARING holds until onMediaPlayerPrepared moves the status to PLAYING.
            mStatus = SixMediaPlayerStatus.PREPARING;
            
            if(mListener != null) {
            	mListener.onPlayerUpdate();
    		}
            String path = "";
            try {
            	path = mItem.optString("uri");
            	LogUtil.e("setDataSource " + path);
            	mVideoView.setVideoPath(path);
            	// start is requested right after setting the path; VideoView keeps the request and
            	// begins once preparation ends.
            	mVideoView.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };
    
    private Runnable resumePlayer = new Runnable() {

        @Override
        public void run() {
            mVideoView.start(); // resume() would open the video again
            // Set at once, without waiting for any media callback.
            mStatus = SixMediaPlayerStatus.PLAYING;
            
            if(mListener != null) {
    			mListener.onPlayerUpdate();
    		}
        }
    };

    private Runnable pausePlayer = new Runnable() {

        @Override
        public void run() {
        	mVideoView.pause();
            
            // Set to PAUSED whatever the status was before.
            mStatus = SixMediaPlayerStatus.PAUSED;
            
            if(mListener != null) {
    			mListener.onPlayerUpdate();
    		}
        }
    };
    
    private class PlayerSeekTo implements Runnable {
        private int mPosition;

        public PlayerSeekTo(int pos) {
            mPosition = pos;
        }

        @Override
        public void run() {
        	mVideoView.seekTo(mPosition);
            if(mListener != null) {
    			mListener.onPlayerUpdate();
    		}
        }
    }

	@Override
	public void getProgress() {
		if(mListener != null) {
			// Both values are in seconds, or -1 when neither playing nor paused; the duration is
			// passed as both the second and third arguments.
			mListener.onProgress(_getProgress(), _getDuration(), _getDuration());
		}
	}
	

	private MediaPlayer.OnErrorListener onMediaPlayerError = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if(mListener != null) {
                mListener.onError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, ""+what);
                // Returning true marks the error handled. With no listener, false lets MediaPlayer
                // go on to call the completion listener, which then marks the player COMPLETED.
                return true;
            }
            return false;
        }
    };
	
    private MediaPlayer.OnPreparedListener onMediaPlayerPrepared = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // PLAYING is set here because start was already requested before preparation finished.
            mStatus = SixMediaPlayerStatus.PLAYING;
            if(mListener != null) {
                mListener.onPlayerUpdate();
            }
        }
    };

    private MediaPlayer.OnCompletionListener onMediaPlayerComplete = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // From COMPLETED, isPlaying is false and progress reports -1 until a new start.
            mStatus = SixMediaPlayerStatus.COMPLETED;

            if(mListener != null) {
                mListener.onPlayerComplete();
            }
        }
    };

}
