/*
 * Checks the media players on Robolectric's ShadowMediaPlayer and ShadowVideoView. HeaderShadow
 * records the headers handed to setDataSource, and setUp makes every source 200 s long with a 1 s
 * prepare. The tests move the main looper forward with idle() or idleFor, so that queued player
 * commands and the shadow's prepare run at known points. The shared listener turns progress,
 * errors and completions into strings in events, which each test compares in order. shadowPlayer
 * reaches the shadow through the private mMediaPlayer field. The cached-player tests also run
 * local HTTP servers and an AppCache in a temporary folder.
 */
package com.obnonor.lib.player;

import static com.obnonor.lib.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import com.obnonor.lib.AppCache;
import com.obnonor.lib.player.cached.CachedMusicPlayer;
import com.obnonor.lib.player.list.SixMusicListPlayer;
import com.obnonor.lib.player.streaming.StreamingMusicPlayer;
import com.obnonor.lib.player.streaming.StreamingVideoPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.HeaderShadow.class)
public class PlayerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();

	/** Keeps the headers that the player hands to MediaPlayer. */
	@Implements(MediaPlayer.class)
	public static class HeaderShadow extends ShadowMediaPlayer {
		/**
		 * Static because Robolectric makes one shadow per MediaPlayer; it holds the map from
		 * whichever player called setDataSource last.
		 */
		static Map<String, String> headers;

		@Implementation
		protected void setDataSource(Context context, Uri uri, Map<String, String> given) throws IOException {
			headers = given;
			super.setDataSource(context, uri, given);
		}
	}

	private final SixMediaPlayerListener listener = new SixMediaPlayerListener() {
		public void onPlayerUpdate() {
		}
		public void onPlayerComplete() {
			events.add("complete");
		}
		public void onProgress(int current, int total, int buffered) {
			// The player reports seconds here. A seek to 61000 ms on a 200000 ms source arrives as
			// "61/200", and a player with no item reports "-1/-1".
			events.add(current + "/" + total);
		}
		public void onVolume(int volume, int maxVolume) {
		}
		public void onError(SixMediaPlayerError error, String message) {
			// The error's enum name, a space, then the message, for example "ERROR_MEDIA_PLAYER
			// 1".
			events.add(error + " " + message);
		}
	};

	@Before
	public void setUp() {
		// every source lasts 200 s and takes 1 s to prepare
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(200000, 1000));
	}

	private static void idle() {
		// Runs only the main-looper tasks that are already due, without moving the clock, so the 1
		// s prepare stays pending until idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowMediaPlayer shadowPlayer(Object player) {
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer"));
	}

	@Test
	public void streamingMusicPlayerPlaysWithBasicAuth() {
		StreamingMusicPlayer player = new StreamingMusicPlayer(app);
		player.setListener(listener);
		// Credentials in the URI are taken out of the source URI and sent as a Basic Authorization
		// header instead, as the next assertions check.
		player.setUri("http://user:pw@127.0.0.1/song.mp3");
		idle();
		assertTrue(player.isPreparing());
		ShadowMediaPlayer shadow = shadowPlayer(player);
		assertEquals(Uri.parse("http://127.0.0.1/song.mp3"), shadow.getSourceUri());
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes()), HeaderShadow.headers.get("Authorization"));
		// One second of looper time completes the shadow's prepare, and the player then starts
		// playback by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());

		player.pause();
		player.seekTo(61000);
		idle();
		assertTrue(player.isPaused());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
		// getProgress answers through onProgress rather than by returning a value, so the result
		// is read from events.
		player.getProgress();
		assertEquals(List.of("61/200"), events);
		player.resume();
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		// Error code 1 is reported with its code as the message; the completion that follows still
		// leaves the player completed.
		shadow.invokeErrorListener(1, 0);
		shadow.invokeCompletionListener();
		assertEquals(List.of("61/200", "ERROR_MEDIA_PLAYER 1", "complete"), events);
		assertTrue(player.isCompleted());

		// looping set before stop() and a new item stays set after the reset
		player.setLooping(true);
		player.stop();
		idle();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadow.getState());
		player.setUri("http://127.0.0.1/other.mp3");
		idle();
		assertTrue(player.isLooping());
		assertEquals(DataSource.toDataSource("http://127.0.0.1/other.mp3"), shadow.getDataSource());

		// stop() of a playing item leaves the player as before any item
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(player.isPlaying());
		player.stop();
		idle();
		assertFalse(player.isPlaying());
		player.getProgress();
		assertEquals("-1/-1", events.get(events.size() - 1));

		// an address that fails is reported; a release drops the commands still queued
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/gone.mp3"), new IOException());
		player.setUri("http://127.0.0.1/gone.mp3");
		idle();
		assertEquals("ERROR_EXCEPTION IO Exception", events.get(events.size() - 1));
		assertFalse(player.isPreparing());
		player.setUri("http://127.0.0.1/other.mp3");
		// The release comes before the looper runs the setUri command queued just before it, so
		// that command is dropped and looping reads false.
		player.release();
		idle();
		assertFalse(player.isLooping());
	}

	@Test
	public void streamingVideoPlayerDrivesVideoView() {
		VideoView view = new VideoView(app);
		StreamingVideoPlayer player = new StreamingVideoPlayer(view, app);
		player.setListener(listener);
		player.setUri("http://127.0.0.1/clip.mp4");
		idle();
		ShadowVideoView shadow = shadowOf(view);
		assertEquals("http://127.0.0.1/clip.mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertTrue(player.isPreparing());
		// ShadowVideoView does not call the prepared listener itself, so the test calls it, with a
		// null player.
		shadow.getOnPreparedListener().onPrepared(null);
		assertTrue(player.isPlaying());
		player.pause();
		idle();
		assertTrue(player.isPaused());
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		player.resume();
		idle();
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertTrue(player.isPlaying());
		shadow.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isCompleted());
		assertEquals(List.of("complete"), events);
		player.stop();
		idle();
		// stop() clears the completed state.
		assertFalse(player.isCompleted());
	}

	@Test
	public void cachedMusicPlayerPlaysFilesAndCachedDownloads() throws Exception {
		File dir = Files.createTempDirectory("music").toFile();
		File local = new File(dir, "local.mp3");
		Files.write(local.toPath(), new byte[10]);
		HttpServer server = server();
		CountDownLatch gate = new CountDownLatch(1);
		// big.mp3 is tied to gate, which opens only after the test has checked that the file plays
		// while it is not yet in the cache.
		serve(server, "/big.mp3", new byte[600000], gate);
		serve(server, "/small.mp3", new byte[100000], null);
		AppCache cache = new AppCache(new File(dir, "cache"), 1 << 24, 1 << 23);
		new File(dir, "cache").mkdir();
		CachedMusicPlayer player = new CachedMusicPlayer(app, cache);
		player.setListener(listener);
		ShadowMediaPlayer shadow = shadowPlayer(player);

		player.setUri("file://" + local.getPath());
		idle();
		assertEquals(DataSource.toDataSource(local.getPath()), shadow.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		assertTrue(player.isPlaying());
		player.stop();
		idle();
		assertFalse(player.isPlaying());
		player.getProgress();
		assertEquals(List.of("-1/-1"), events);

		// a file under 256 KiB is played once it is whole
		String small = url(server, "/small.mp3");
		player.setUri(small);
		// The small file is played from its cache path, and by then the cache holds it whole.
		waitFor(() -> DataSource.toDataSource(cache.getPath(small)).equals(shadow.getDataSource()));
		assertTrue(cache.contains(small));

		// played from the cache once the first 300000 bytes are there, before the rest
		String big = url(server, "/big.mp3");
		player.setUri(big);
		waitFor(() -> DataSource.toDataSource(cache.getPath(big)).equals(shadow.getDataSource()));
		// The big file is already playing from its cache path while the cache does not yet count
		// it as present.
		assertFalse(cache.contains(big));

		// a file set while that download runs cancels it, and its end is the end of the track
		player.setUri("file://" + local.getPath());
		idle();
		// The local file's completion is the end of the track, so "complete" follows the earlier
		// "-1/-1".
		shadow.invokeCompletionListener();
		assertEquals(List.of("-1/-1", "complete"), events);
		gate.countDown();

		// a download that fails ends the wait for it in an error
		player.setUri("http://127.0.0.1:" + freePort() + "/gone.mp3");
		waitFor(() -> events.size() == 3);
		assertEquals("ERROR_EXCEPTION Download Interrupted", events.get(2));
		assertFalse(player.isPreparing());
		server.stop(0);
	}

	@Test
	public void cachedMusicPlayerRetriesStallsThenReportsBufferShort() throws Exception {
		File dir = Files.createTempDirectory("music").toFile();
		HttpServer server = server();
		CountDownLatch gate = new CountDownLatch(1);
		serve(server, "/long.mp3", new byte[600000], gate);
		AppCache cache = new AppCache(dir, 1 << 24, 1 << 23);
		CachedMusicPlayer player = new CachedMusicPlayer(app, cache);
		player.setListener(listener);
		ShadowMediaPlayer shadow = shadowPlayer(player);
		String key = url(server, "/long.mp3");
		player.setUri(key);
		// Waits until the partial cached file has been set as the source and is playing.
		waitFor(() -> shadow.getDataSource() != null && shadow.getState() == ShadowMediaPlayer.State.STARTED);

		// half is there: a stall at 60 s seeks back there, three times; the fourth is an error
		for (int stall = 1; stall <= 4; stall++) {
			// Each pass fakes the partial file running out at 60 s. In the first three passes the
			// player seeks back to 60000 and keeps playing; the fourth gives "Buffer Short", the
			// only event.
			shadow.setCurrentPosition(60000);
			shadow.invokeCompletionListener();
			idle();
			if (stall < 4) {
				assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
				assertEquals(60000, shadow.getCurrentPositionRaw());
			}
		}
		assertEquals(List.of("ERROR_MEDIA_PLAYER Buffer Short"), events);

		// the retries and a restart left the download running: once whole, a completion is the end
		player.restart();
		idle();
		gate.countDown();
		waitFor(() -> cache.contains(key));
		shadow.invokeCompletionListener();
		assertEquals("complete", events.get(1));
		server.stop(0);
	}

	/**
	 * Gives the list service a StreamingMusicPlayer built with no context; the field is
	 * package-visible so the tests can reach its shadow.
	 */
	public static class ListPlayer extends SixMusicListPlayer {
		final StreamingMusicPlayer player = new StreamingMusicPlayer();

		protected SixMediaPlayerInterface getMusicPlayer() {
			return player;
		}
	}

	private int playing(ListPlayer list) {
		idle();
		String uri = list.getItem().optString("uri");
		assertEquals(DataSource.toDataSource(uri), shadowPlayer(list.player).getDataSource());
		return Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1));
	}

	private ListPlayer listPlayer(int start) throws Exception {
		ListPlayer list = Robolectric.buildService(ListPlayer.class).create().get();
		list.setListener(listener);
		JSONArray items = new JSONArray();
		for (int i = 0; i < 3; i++)
			items.put(new JSONObject().put("uri", "http://127.0.0.1/" + i));
		// Three items, ".../0" to ".../2", and playback begins at the given index.
		list.setList(items, start);
		return list;
	}

	@Test
	public void listPlayerPlaysAndAdvances() throws Exception {
		ListPlayer list = listPlayer(1);
		assertEquals(1, playing(list));
		// A completion in the default mode moves on to the next item.
		shadowPlayer(list.player).invokeCompletionListener();
		assertEquals(2, playing(list));
		list.playPreviousSong();
		assertEquals(1, playing(list));
		list.playNextSong();
		assertEquals(2, playing(list));
	}

	@Test
	public void listPlayerLoopAndRandomModes() throws Exception {
		ListPlayer list = listPlayer(2);
		playing(list);
		// SINGLE_ALBUM: the end of the list completes, the first item has no previous
		shadowPlayer(list.player).invokeCompletionListener();
		assertEquals(List.of("complete"), events);
		// Restarting the list at index 0 makes the first item current, which has no previous item
		// in this mode.
		list.setList(list.getList(), 0);
		assertFalse(list.hasPreviousSong());

		list.toggleLoopMode();
		assertTrue(list.isInAlbumLoopMode());
		// In album loop mode, previous from the first item wraps round to the last, index 2.
		list.playPreviousSong();
		assertEquals(2, playing(list));
		// setItem plays a one-item list from its start, which LOOP_ALBUM plays again
		JSONArray items = list.getList();
		list.setItem(new JSONObject().put("uri", "http://127.0.0.1/7"));
		// setItem replaces the list with one item at index 0.
		assertEquals(0, list.getItemSn());
		shadowPlayer(list.player).invokeCompletionListener();
		assertEquals(7, playing(list));
		assertEquals(List.of("complete"), events);
		list.setList(items, 2);
		// Next from the last item wraps to index 0.
		list.playNextSong();
		assertEquals(0, playing(list));

		list.toggleLoopMode();
		idle();
		assertTrue(list.isInSongLoopMode());
		// After the second toggle the song-loop mode sets looping on the player once the looper
		// has run.
		assertTrue(list.isLooping());

		list.toggleRandomMode();
		// In random mode a next step never picks the current item again; thirty draws from three
		// items check this.
		for (int i = 0; i < 30; i++) {
			int before = list.getItemSn();
			list.playNextSong();
			assertNotEquals(before, playing(list));
		}
		// a one-item list plays its item again
		list.setItem(new JSONObject().put("uri", "http://127.0.0.1/7"));
		// With only one item, random next and previous both replay that item.
		list.playNextSong();
		assertEquals(7, playing(list));
		list.playPreviousSong();
		assertEquals(7, playing(list));
	}
}
