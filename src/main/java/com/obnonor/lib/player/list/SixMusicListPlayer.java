/*
 * Plays a JSON array of items one at a time, with loop and shuffle rules, as an Android Service
 * that returns no binder. Playback itself is done by an inner player that the subclass supplies
 * through getMusicPlayer(), and most calls here are passed straight to it. This class keeps the
 * list, the current index mItemSn and the two modes. Events from the inner player go through
 * mMusicPlayerListener, which forwards them to the outside listener. Completion is the exception:
 * it moves on to the next item whenever hasNextSong allows. That auto-advance only works after
 * setListener has been called with a non-null listener, since only then is the relay attached to
 * the inner player.
 */
package com.obnonor.lib.player.list;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SixMusicListPlayer extends Service implements SixMusicListPlayerInterface {
		
	/**
	 * Starts in SINGLE_ALBUM, the only loop mode in which navigation stops at the ends of the
	 * list.
	 */
	private SixMusicPlayerLoopMode mLoopMode = SixMusicPlayerLoopMode.SINGLE_ALBUM;
	private SixMusicPlayerRandomMode mRandomMode = SixMusicPlayerRandomMode.SEQUENTIAL;
	
	/**
	 * Set by setItem (as a one-element array) or by setList; the navigation methods read its
	 * length.
	 */
	private JSONArray mList;
	private Random mRandom = new Random();
	/**
	 * Index into mList of the item last handed to the inner player; playCurrentItem reports an
	 * index with no object as a JSON error.
	 */
	private int mItemSn;
	
    @Override
    public void onDestroy() {
    	// Frees the inner player before the service itself is torn down.
    	release();
    	super.onDestroy();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Listener and looping state are set on whatever this returns, so returning a new object per
	 * call would lose that state.
	 */
	protected abstract SixMediaPlayerInterface getMusicPlayer();
	
	// - - - - Implement super interface - - - -
	
	public void release()
	{
		if(getMusicPlayer()!=null)
		{
			getMusicPlayer().release();
		}
	}
	
	// - - - - Implement listener interface - - - -
	
	private SixMediaPlayerListener mListener = null;
	
	/**
	 * Relay installed on the inner player; it forwards every event except completion, which it
	 * turns into auto-advance.
	 */
	private SixMediaPlayerListener mMusicPlayerListener = new SixMediaPlayerListener() {

		@Override
		public void onPlayerUpdate() {
			if(mListener!=null)
			{
				mListener.onPlayerUpdate();
			}
		}

		@Override
		public void onError(SixMediaPlayerError code, String msg) {
			if(mListener!=null)
			{
				mListener.onError(code, msg);
			}
		}

		@Override
		public void onPlayerComplete() {
			// Completion is swallowed while another item can follow. In random mode or any loop
			// mode hasNextSong is always true, so the outer listener hears completion only at the
			// last item in sequential SINGLE_ALBUM mode.
			if(hasNextSong())
			{
				playNextSong();
			}
			else
			{
				if(mListener!=null)
				{
					mListener.onPlayerComplete();
				}
			}
		}

		@Override
		public void onProgress(int current, int total, int buffered) {
			if(mListener!=null)
			{
				mListener.onProgress(current, total, buffered);
			}
		}

		@Override
		public void onVolume(int cVol, int maxVol) {
			if(mListener!=null)
			{
				mListener.onVolume(cVol, maxVol);
			}
		}
		
	};
	
	public SixMediaPlayerListener getListener() {
		return mListener;
	}

	public void setListener(SixMediaPlayerListener listener) {
		// A null listener also detaches the relay, which stops auto-advance on completion.
		if(listener!=null)
		{
			this.mListener = listener;
			getMusicPlayer().setListener(mMusicPlayerListener);
		}
		else
		{
			this.mListener = null;
			getMusicPlayer().setListener(null);
		}
	}

	
	// - - - - Implement interface - - - -

	public void setItem(JSONObject item) {
		// Wraps the single item as a one-element list at index 0, so next/previous still work on
		// it.
		mList = new JSONArray();
		mList.put(item);
		mItemSn = 0;
		getMusicPlayer().setItem(item);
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
				mListener.onError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "JSON Exception");
			}
		}
	}
	
	
	public void restart() {
		getMusicPlayer().restart();
	}

	public void resume() {
		getMusicPlayer().resume();
	}

	public void pause() {
		getMusicPlayer().pause();
	}

	public void stop() {
		getMusicPlayer().stop();
	}

	public void seekTo(int sec) {
		getMusicPlayer().seekTo(sec);
	}

	public JSONObject getItem() {
		return getMusicPlayer().getItem();
	}

	public boolean isPlaying() {
		return getMusicPlayer().isPlaying();
	}

	public boolean isPaused() {
		return getMusicPlayer().isPaused();
	}

	public boolean isPreparing() {
		return getMusicPlayer().isPreparing();
	}

	public boolean isCompleted() {
		return getMusicPlayer().isCompleted();
	}

	/**
	 * The result arrives through the listener's onProgress, not as a return value.
	 */
	public void getProgress() {
		getMusicPlayer().getProgress();
	}

	public int getVolume() {
		return getMusicPlayer().getVolume();
	}

	public void setVolume(int volPercent) {
		getMusicPlayer().setVolume(volPercent);
	}

	public void setList(JSONArray list, int sn)
	{
		// Plays at once; sn is not range-checked here.
		mList = list;
		mItemSn = sn;
		playCurrentItem();
	}
	
	/**
	 * True in random mode or either looping mode; in sequential SINGLE_ALBUM mode only when not at
	 * index 0, so playPreviousSong stops there.
	 */
	public boolean hasPreviousSong() {
		if(isInRandomMode())
		{
			return true;
		}
		
		if(!isInNoLoopMode())
		{
			return true;
		}
		else if(mItemSn>0) 
		{
			return true;
		}
		
		return false;
	}
	
	public boolean hasNextSong() {
		if(isInRandomMode())
		{
			return true;
		}
		
		if(!isInNoLoopMode())
		{
			return true;
		}
		else if(mItemSn<mList.length()-1) 
		{
			return true;
		}
		
		return false;
	}
	
	public void playPreviousSong() {
		if(hasPreviousSong())
		{
			int next = -1;	
			
			if(isInRandomMode())
			{
				// pick a random index other than the current one
				next = mRandom.nextInt(Math.max(mList.length()-1, 1));
				
				// nextInt(n-1) gives 0..n-2, and shifting values at or above the current index up
				// by one skips it. For n=5 and current 2, draws 0 and 1 stay, while 2 and 3 become
				// 3 and 4. A one-item list has no other index, so its item is played again.
				if(next>=mItemSn && mList.length()>1)
				{
					next += 1;	
				}
			}
			else
			{
				if(mItemSn==0)
				{
					// Wrapping from first to last is reachable only when looping; for example, 4
					// items at index 0 go to 3.
					next = mList.length()-1;
				}
				else
				{
					next = mItemSn-1;
				}
			}
			
			mItemSn = next;
			playCurrentItem();
		}
		else
		{
			// With no previous item, playback stops and the index is left unchanged.
			stop();
		}
	}
	public void playNextSong() {
		if(hasNextSong())
		{
			int next = -1;
			if(isInRandomMode())
			{
				// pick a random index other than the current one
				next = mRandom.nextInt(Math.max(mList.length()-1, 1));
				
				// Uses the same skip-the-current shift as playPreviousSong; for example, with 3
				// items at index 2, nextInt(2) gives 0 or 1, both below 2, so neither is shifted.
				if(next>=mItemSn && mList.length()>1)
				{
					next += 1;	
				}
			}
			else
			{
				// Wraps from the last item back to index 0 in album-loop mode.
				if(mItemSn==mList.length()-1)
				{
					next = 0;
				}
				else
				{
					next = mItemSn+1;
				}
			}
			mItemSn = next;
			playCurrentItem();
		}
		else
		{
			stop();
		}
	}
	
	/**
	 * Cycles SINGLE_ALBUM -> LOOP_ALBUM -> SINGLE_SONG -> SINGLE_ALBUM. Only SINGLE_SONG outside
	 * random mode makes the inner player loop the track.
	 */
	public void toggleLoopMode()
	{
		switch(mLoopMode)
		{
			case SINGLE_SONG:
				mLoopMode = SixMusicPlayerLoopMode.SINGLE_ALBUM;
				// Leaving SINGLE_SONG always turns inner looping off, whatever the random mode.
				getMusicPlayer().setLooping(false);
				break;
			case SINGLE_ALBUM:
				mLoopMode = SixMusicPlayerLoopMode.LOOP_ALBUM;
				break;
			case LOOP_ALBUM:
				mLoopMode = SixMusicPlayerLoopMode.SINGLE_SONG;
				// Random mode keeps looping off until it is left.
				if(!isInRandomMode())
				{
					getMusicPlayer().setLooping(true);
				}
				break;
		}
		
		// Mode changes are reported as a player update so a UI can refresh.
		if(mListener!=null)
		{
			mListener.onPlayerUpdate();
		}
	}
	
	public void toggleRandomMode()
	{
		if(isInRandomMode())
		{
			mRandomMode = SixMusicPlayerRandomMode.SEQUENTIAL;
			
			// Inner looping follows SINGLE_SONG only in sequential mode. Entering random turns it
			// off so completion fires and a random item follows; leaving random turns it back on.
			if(isInSongLoopMode())
			{
				setLooping(true);
			}
		}
		else
		{
			mRandomMode = SixMusicPlayerRandomMode.RANDOM;
			
			if(isInSongLoopMode())
			{
				setLooping(false);
			}
		}
		
		if(mListener!=null)
		{
			mListener.onPlayerUpdate();
		}
	}
	
	public JSONArray getList()
	{
		return mList;
	}
	
	public int	getItemSn()
	{
		return mItemSn;
	}
	
	public boolean isInNoLoopMode()
	{
		if(mLoopMode==SixMusicPlayerLoopMode.SINGLE_ALBUM)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isInAlbumLoopMode()
	{
		if(mLoopMode==SixMusicPlayerLoopMode.LOOP_ALBUM)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isInSongLoopMode()
	{
		if(mLoopMode==SixMusicPlayerLoopMode.SINGLE_SONG)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isInRandomMode()
	{
		if(mRandomMode==SixMusicPlayerRandomMode.RANDOM)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isLooping() {
		return getMusicPlayer().isLooping();
	}

	@Override
	public void setLooping(boolean loop) {
		getMusicPlayer().setLooping(loop);
	}
	
	private void playCurrentItem()
	{
		try {
			// getJSONObject throws for an out-of-range index or a non-object entry; that is
			// reported as a JSON error and the inner player keeps its item.
			JSONObject item = mList.getJSONObject(mItemSn);
			getMusicPlayer().setItem(item);
		} catch (JSONException e) {
			e.printStackTrace();
			if(mListener!=null)
			{
				mListener.onError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "JSON Exception");
			}
		}
	}
}
