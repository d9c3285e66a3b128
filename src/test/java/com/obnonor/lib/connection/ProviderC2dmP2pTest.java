/*
 * Tests three areas. First, the sdcard provider's connect, listing, directory moves and error
 * messages, against a temp folder or Robolectric's external storage. Second, a C2dmReceiver
 * subclass handling the four broadcast shapes. Third, the p2p service, socket and reader
 * exchanging framed strings and bitmaps over loopback. expect waits for one event and then clears
 * the list, so each step sees only the events since the last expect.
 */
package com.obnonor.lib.connection;

import static com.obnonor.lib.TestUtil.freePort;
import static com.obnonor.lib.TestUtil.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import com.obnonor.lib.client.provider.SixProviderException;
import com.obnonor.lib.client.provider.SixProviderListener;
import com.obnonor.lib.client.provider.sdcard.SixSdcardProvider;
import com.obnonor.lib.connection.c2dm.C2dmReceiver;
import com.obnonor.lib.connection.p2p.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ProviderC2dmP2pTest {
	/**
	 * Each provider callback adds a short text such as "cd /music/", so events are compared as
	 * strings.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * One entry per onList call. assertTrue(listEnd) requires every list to arrive in a single
	 * call.
	 */
	private final List<JSONObject> lists = new ArrayList<JSONObject>();

	private SixSdcardProvider provider(JSONObject info) {
		SixSdcardProvider provider = new SixSdcardProvider();
		provider.setInfo(info);
		provider.setListener(new SixProviderListener() {
			public void onConnected() {
				events.add("connected");
			}
			public void onDisconnected() {
				events.add("disconnected");
			}
			public void onList(JSONObject listObject, boolean listEnd) {
				assertTrue(listEnd);
				lists.add(listObject);
			}
			public void onChangeDirectory(String directory) {
				events.add("cd " + directory);
			}
			public void onError(String message) {
				events.add("error " + message);
			}
		});
		return provider;
	}

	private void expect(String event) throws InterruptedException {
		waitFor(() -> events.contains(event));
		// Clearing also removes earlier events, so a later expect cannot pass on a stale one.
		events.clear();
	}

	private JSONObject entry(JSONObject list, String name) {
		JSONArray items = list.optJSONArray("list");
		for (int i = 0; i < items.length(); i++)
			if (items.optJSONObject(i).optString("name").equals(name))
				return items.optJSONObject(i);
		// Returns null when no entry has that name.
		return null;
	}

	@Test
	public void sdcardProviderBrowsesFolders() throws Exception {
		File root = Files.createTempDirectory("sdcard").toFile();
		// The root holds four entries: a folder containing one file, plus an mp3, a jpg and a txt.
		new File(root, "music").mkdir();
		Files.write(new File(root, "music/inside.txt").toPath(), new byte[1]);
		File song = new File(root, "song.mp3");
		Files.write(song.toPath(), new byte[1]);
		Files.write(new File(root, "pic.jpg").toPath(), new byte[1]);
		Files.write(new File(root, "note.txt").toPath(), new byte[1]);
		// The shadow serves these tags for that exact absolute path.
		ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");

		// The "root" key sends the provider to the temp folder. Empty info uses external storage
		// instead, as sdcardProviderReportsErrors shows.
		SixSdcardProvider provider = provider(new JSONObject().put("root", root.getPath()));
		provider.connect();
		expect("connected");
		provider.list(true);
		waitFor(() -> lists.size() == 1);
		JSONObject top = lists.get(0);
		// inside.txt is not among the four, so listing goes one level deep.
		assertEquals(4, top.getJSONArray("list").length());
		assertTrue(top.getBoolean("isRoot"));
		assertTrue(entry(top, "music").getBoolean("isDirectory"));
		assertEquals("file://" + song.getAbsolutePath(), entry(top, "song.mp3").getString("uri"));
		assertEquals("image/jpeg", entry(top, "pic.jpg").getString("mime"));
		assertEquals("text/plain", entry(top, "note.txt").getString("mime"));
		JSONObject audio = entry(top, "song.mp3");
		assertEquals("audio/mpeg", audio.getString("mime"));
		// The keys must match the provider's output exactly as written, including "Artis".
		assertEquals("Album", audio.getString("AlbumName"));
		assertEquals("Artist", audio.getString("Artis"));
		assertEquals("128000", audio.getString("bitrate"));

		provider.changeDirectory("music");
		// Directories are reported relative to the root, with leading and trailing slashes.
		expect("cd /music/");
		provider.list(true);
		waitFor(() -> lists.size() == 2);
		assertNotNull(entry(lists.get(1), "inside.txt"));
		assertFalse(lists.get(1).has("isRoot"));
		provider.parentDirectory();
		expect("cd /");
		// printWorkingDirectory reports through the same onChangeDirectory callback.
		provider.printWorkingDirectory();
		expect("cd /");
		provider.disconnect();
		expect("disconnected");

		// connecting again waits for the old connection's end, however slow
		SixSdcardProvider slow = new SixSdcardProvider() {
			// The 300 ms delay before the real disconnect makes the overlap with the next connect
			// visible.
			protected void _disconnect() throws SixProviderException {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				super._disconnect();
			}
		};
		slow.setInfo(new JSONObject().put("root", root.getPath()));
		// Sharing the listener keeps events and lists growing in the same collections; lists
		// already holds two.
		slow.setListener(provider.getListener());
		slow.connect();
		expect("connected");
		// Connecting while connected must give disconnected, then connected, and nothing else, as
		// the exact equality below checks.
		slow.connect();
		waitFor(() -> events.equals(List.of("disconnected", "connected")));
		slow.list(true);
		// A third list shows the new connection works.
		waitFor(() -> lists.size() == 3);
	}

	@Test
	public void sdcardProviderReportsErrors() throws Exception {
		File root = Files.createTempDirectory("sdcard").toFile();
		Files.write(new File(root, "file.txt").toPath(), new byte[1]);
		SixSdcardProvider provider = provider(new JSONObject().put("root", root.getPath()));
		// Listing before connect produces an error, not a list.
		provider.list(true);
		expect("error The provider is not connected");
		provider.connect();
		expect("connected");
		provider.changeDirectory("missing");
		// The message texts, quotes and capitals included, must match the provider's exactly.
		expect("error \"missing\" not Exist");
		provider.changeDirectory("file.txt");
		expect("error \"file.txt\" is Not Directory");
		provider.parentDirectory();
		expect("error Already at root directory");
		provider.printWorkingDirectory();
		expect("cd /");
		// an audio file that can't be read is listed without tags; a folder gone is an error
		File broken = new File(root, "broken.mp3");
		Files.write(broken.toPath(), new byte[1]);
		// The shadow throws when this file's tags are read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IllegalArgumentException());
		File gone = new File(root, "gone");
		gone.mkdir();
		provider.list(true);
		waitFor(() -> lists.size() == 1);
		// remove(0) empties lists again, so later waits count from zero.
		assertEquals("audio/mpeg", entry(lists.remove(0), "broken.mp3").getString("mime"));
		provider.changeDirectory("gone");
		expect("cd /gone/");
		// The folder is deleted while it is the current directory, so the next list fails on the
		// path.
		gone.delete();
		provider.list(true);
		expect("error \"/gone/\" not Readable");

		// Empty info means no root. The first connect finds Robolectric's external storage not
		// mounted.
		SixSdcardProvider sdcard = provider(new JSONObject());
		sdcard.connect();
		expect("error External Storage is Removed");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file is written straight into the shadow external storage folder.
		Files.write(new File(Environment.getExternalStorageDirectory(), "on-sdcard.txt").toPath(), new byte[1]);
		sdcard.connect();
		expect("connected");
		sdcard.list(true);
		waitFor(() -> lists.size() == 1);
		assertNotNull(entry(lists.get(0), "on-sdcard.txt"));
	}

	/**
	 * Records which callback each broadcast reached, as text.
	 */
	public static class Receiver extends C2dmReceiver {
		final List<String> calls = new ArrayList<String>();
		public void onRegistered(Intent intent) {
			calls.add("registered " + intent.getStringExtra("registration_id"));
		}
		public void onUnRegistered(Intent intent) {
			calls.add("unregistered");
		}
		public void onRegisterFailed(Intent intent) {
			calls.add("failed " + intent.getStringExtra("error"));
		}
		public void onDataReceived(Intent intent) {
			calls.add("data " + intent.getStringExtra("message"));
		}
	}

	@Test
	public void c2dmIntentsReachTheirCallbacks() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Receiver receiver = new Receiver();
		IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.REGISTRATION");
		filter.addAction("com.google.android.c2dm.intent.RECEIVE");
		// Recent Android versions require an export flag when registering for broadcasts from
		// outside the app.
		context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		String registration = "com.google.android.c2dm.intent.REGISTRATION";
		// As the final assertion shows, the extras pick the callback: registration_id leads to
		// onRegistered, unregistered to onUnRegistered, and error to onRegisterFailed.
		context.sendBroadcast(new Intent(registration).putExtra("registration_id", "id1"));
		context.sendBroadcast(new Intent(registration).putExtra("unregistered", "app"));
		context.sendBroadcast(new Intent(registration).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hi"));
		// Broadcasts are delivered on the main looper, which waitFor idles.
		waitFor(() -> receiver.calls.size() == 4);
		assertEquals(List.of("registered id1", "unregistered", "failed SERVICE_NOT_AVAILABLE", "data hi"), receiver.calls);
	}

	/**
	 * The port is static so the test can pick it before Robolectric builds the service, which
	 * reads it through getPort.
	 */
	public static class Server extends P2pServerService {
		static int port;
		protected int getPort() {
			return port;
		}
	}

	private static class Recorder extends P2pSocketListener {
		/**
		 * Synchronized because the test thread reads these lists while callbacks add to them.
		 */
		final List<P2pSocket> hosts = Collections.synchronizedList(new ArrayList<P2pSocket>());
		final List<P2pData> data = Collections.synchronizedList(new ArrayList<P2pData>());
		public void onDataReceived(P2pSocket host, P2pData received) {
			hosts.add(host);
			data.add(received);
		}
	}

	@Test
	public void p2pSocketsSendStringsAndImagesBothWays() throws Exception {
		Server.port = freePort();
		ServiceController<Server> controller = Robolectric.buildService(Server.class).create();
		Server service = controller.get();
		Recorder atServer = new Recorder();
		service.setListener(atServer);
		Recorder atClient = new Recorder();
		// The constructor connects to the service's port; atClient gets what the server sends
		// back.
		P2pSocket client = new P2pSocket(InetAddress.getByName("127.0.0.1"), Server.port, atClient);
		Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		assertTrue(client.sendString("hello"));
		assertTrue(client.sendImage(image));
		// An empty string still goes out as a frame of length 0 and arrives as "".
		assertTrue(client.sendString(""));
		waitFor(() -> atServer.data.size() == 3);
		assertEquals("hello", atServer.data.get(0).getString());
		// The image arrives decoded, with its height of 20 kept.
		assertEquals(20, atServer.data.get(1).getImage().getHeight());
		assertEquals("", atServer.data.get(2).getString());
		P2pSocket serverSide = atServer.hosts.get(0);
		// Both frames from one connection name the same P2pSocket, so the server keeps one socket
		// per connection.
		assertSame(serverSide, atServer.hosts.get(1));

		serverSide.sendString("hi there");
		serverSide.sendImage(image);
		waitFor(() -> atClient.data.size() == 2);
		// The client's listener is handed the client socket itself.
		assertSame(client, atClient.hosts.get(0));
		assertTrue(atClient.data.get(0).isString());
		assertEquals("hi there", atClient.data.get(0).getString());
		assertTrue(atClient.data.get(1).isImage());
		assertEquals(30, atClient.data.get(1).getImage().getWidth());

		// a second connection from the same host leaves the first one working
		P2pSocket second = new P2pSocket(InetAddress.getByName("127.0.0.1"), Server.port, new Recorder());
		assertTrue(second.sendString("second"));
		waitFor(() -> atServer.data.size() == 4);
		assertTrue(client.sendString("still there?"));
		waitFor(() -> atServer.data.size() == 5);
		// The fifth frame, from the first client, still names serverSide, so the second connection
		// did not replace it.
		assertSame(serverSide, atServer.hosts.get(4));
		serverSide.sendString("yes");
		waitFor(() -> atClient.data.size() == 3);
		assertEquals("yes", atClient.data.get(2).getString());
		// destroy closes both, so neither reaches the server's listener
		controller.destroy();
		// The send results are ignored; after destroy, these frames must not reach the server.
		client.sendString("after");
		second.sendString("after");
		// The wait and the idle give any stray delivery a chance to appear before the count is
		// checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, atServer.data.size());
		client.close();
		second.close();

		// with its port taken, the service has no server, and destroying it is fine
		try (ServerSocket taken = new ServerSocket(0)) {
			// The port is held by taken, so the service cannot bind it.
			Server.port = taken.getLocalPort();
			Robolectric.buildService(Server.class).create().destroy();
		}
	}

	@Test
	public void p2pReaderStopsAtWrongPrefixOrUnknownType() throws Exception {
		// There are two bad headers: an int other than PREFIX, and PREFIX followed by a type
		// ordinal that is not in DataType.
		for (int[] head : new int[][] { { 1234, 7 }, { P2pProtocol.PREFIX, 99 } }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(head[0]);
			out.writeInt(head[1]);
			// Length 1 with the single byte 'x', so the bad frame is well formed apart from its
			// header.
			out.writeInt(1);
			out.write('x');
			// a good frame after the bad one is not read
			out.writeInt(P2pProtocol.PREFIX);
			out.writeInt(P2pData.DataType.STRING.ordinal());
			out.writeInt(1);
			out.write('y');
			Recorder listener = new Recorder();
			// run is called on the test thread with a null socket. It returns once it stops
			// reading the stream.
			new P2pSocketReader(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), listener).run();
			// Idling runs any delivery that was posted, so the empty check is meaningful.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(listener.data.isEmpty());
		}
	}
}
