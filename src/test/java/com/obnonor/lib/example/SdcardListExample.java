/*
 * Builds a temp folder with a subfolder and two files, points SixSdcardProvider at it, and prints
 * one line per entry. Listing starts inside onConnected, because a list before connect only
 * reports an error. The test thread then idles the main looper until onList reports the end, or
 * about five seconds pass.
 */
package com.obnonor.lib.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnonor.lib.client.provider.SixProviderListener;
import com.obnonor.lib.client.provider.sdcard.SixSdcardProvider;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: an app lists a folder with SixSdcardProvider and prints each entry.
 * Robolectric is its Android host. Run it with: mvn -q test -Dtest=SdcardListExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdcardListExample {

	/**
	 * volatile because the callback sets it and the polling loop reads it.
	 */
	private volatile boolean listed;

	@Test
	public void listFolder() throws Exception {
		File root = Files.createTempDirectory("example").toFile();
		new File(root, "photos").mkdir();
		Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes());
		Files.write(new File(root, "song.mp3").toPath(), new byte[16]);

		final SixSdcardProvider provider = new SixSdcardProvider();
		provider.setInfo(new JSONObject().put("root", root.getAbsolutePath()));
		provider.setListener(new SixProviderListener() {
			public void onConnected() {
				provider.list(true);
			}
			public void onDisconnected() {
			}
			public void onList(JSONObject listObject, boolean listEnd) {
				JSONArray entries = listObject.optJSONArray("list");
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.optJSONObject(i);
					// Folders print only their name; files also print their mime type and uri.
					System.out.println(entry.optBoolean("isDirectory")
							? "folder " + entry.optString("name")
							: "file   " + entry.optString("name") + "  " + entry.optString("mime") + "  " + entry.optString("uri"));
				}
				// listEnd is assigned, not OR'd, so the last call decides whether the loop stops.
				listed = listEnd;
			}
			public void onChangeDirectory(String directory) {
			}
			public void onError(String message) {
				System.out.println("error  " + message);
			}
		});
		provider.connect();

		// The provider works on its own threads and answers on the main looper.
		for (int i = 0; i < 500 && !listed; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs whether or not the listing finished.
		provider.disconnect();
	}
}
