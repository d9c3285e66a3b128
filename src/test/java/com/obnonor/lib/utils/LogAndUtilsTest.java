package com.obnonor.lib.utils;

import static com.obnonor.lib.TestUtil.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obnonor.lib.utils.remotelog.LogRemote;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogAndUtilsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Saved so that tearDown can restore the default handler after a test replaces it.
	 */
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
	private Tomcat tomcat;
	private File webdav;

	/** A WebDAV server on 127.0.0.1 whose /webdav/log/ folder takes the uploads. */
	@Before
	public void setUp() throws Exception {
		webdav = Files.createTempDirectory("webdav").toFile();
		new File(webdav, "log").mkdir();
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setHostname("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back through getLocalPort once
		// Tomcat has started.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		org.apache.catalina.Context context = tomcat.addContext("/webdav", webdav.getPath());
		Wrapper dav = Tomcat.addServlet(context, "dav", new WebdavServlet());
		// WebdavServlet refuses writes unless readonly is false, and the uploads need writes.
		dav.addInitParameter("readonly", "false");
		dav.addInitParameter("listings", "true");
		context.addServletMappingDecoded("/*", "dav");
		tomcat.start();
		System.setProperty("com.obnonor.lib.logserver.address", "127.0.0.1");
		System.setProperty("com.obnonor.lib.logserver.port", "" + tomcat.getConnector().getLocalPort());
		LogUtil.setup(LogUtil.DebugLevel.DEBUG, "test");
	}

	@After
	public void tearDown() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(handler);
		tomcat.stop();
		tomcat.destroy();
	}

	private String uploadedLog() throws Exception {
		// Expects exactly one uploaded file for this package and device.
		File folder = new File(webdav, "log/" + app.getPackageName() + "/" + UidUtil.getDeviceUuid());
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()));
	}

	@Test
	public void remoteLogIsWrittenAsHtmlAndUploaded() throws Exception {
		LogRemote.start(app);
		File local = app.getExternalFilesDir("log");
		// start() creates one local log file.
		assertEquals(1, local.listFiles().length);
		LogUtil.d("Tag", "a <b> & c");
		LogUtil.e("failed");
		LogRemote.end(true);
		String html = uploadedLog();
		// The message is HTML-escaped, tag and message are joined by " :", and the level picks the
		// element, such as logd or loge.
		assertTrue(html.contains("<td><logd>Tag :a &lt;b&gt; &amp; c</logd></td>"));
		assertTrue(html.contains("<td><loge>failed</loge></td>"));
		assertTrue(html.endsWith("</table>\n</body>\n</html>\n"));
		// A successful upload deletes the local file.
		assertEquals(0, local.listFiles().length);
	}

	@Test
	public void uncaughtExceptionIsLoggedUploadedAndHandedOn() throws Exception {
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// Records what reaches the default handler; LogRemote's handler must log the crash, upload
		// it and then pass the exception on to this handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		LogRemote.start(app);
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crashed here");
		});
		thread.start();
		thread.join();
		assertEquals("crashed here", handedOn.get(0).getMessage());
		assertTrue(uploadedLog().contains("<loge>crashed here</loge>"));
	}

	@Test
	public void failedUploadKeepsLocalLog() throws Exception {
		// a plain file stands where the package's folder would be, so the server refuses the log
		Files.write(new File(webdav, "log/" + app.getPackageName()).toPath(), new byte[0]);
		LogRemote.start(app);
		LogRemote.end(true);
		// A refused upload keeps the local file. A second run against a port with no server keeps
		// its own file too, leaving two.
		assertEquals(1, app.getExternalFilesDir("log").listFiles().length);
		System.setProperty("com.obnonor.lib.logserver.port", "" + freePort());
		LogRemote.start(app);
		LogRemote.end(true);
		assertEquals(2, app.getExternalFilesDir("log").listFiles().length);
		for (File log : app.getExternalFilesDir("log").listFiles())
			log.delete();
	}

	private String written(LogUtil.DebugLevel level) {
		LogUtil.setup(level, "levels");
		ShadowLog.clear();
		LogUtil.v("v");
		LogUtil.d("d");
		LogUtil.i("i", "i");
		LogUtil.w("w");
		LogUtil.e("e");
		// Android's log priorities run from VERBOSE as 2 to ERROR as 6, so indexing this string
		// turns each entry into one letter.
		return ShadowLog.getLogsForTag("levels").stream().map(item -> "" + "??vdiwe".charAt(item.type)).collect(Collectors.joining());
	}

	@Test
	public void logLevelsChooseWhatIsWritten() {
		// Each level writes its own entries and every level above it.
		assertEquals("vdiwe", written(LogUtil.DebugLevel.VERBOSE));
		assertEquals("diwe", written(LogUtil.DebugLevel.DEBUG));
		assertEquals("iwe", written(LogUtil.DebugLevel.INFO));
		assertEquals("we", written(LogUtil.DebugLevel.WARNING));
		assertEquals("e", written(LogUtil.DebugLevel.ERROR));
	}

	@Test
	public void imageUtilConvertsAndResizes() throws Exception {
		Bitmap red = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Bitmap back = ImageUtil.Bytes2Bimap(ImageUtil.Bitmap2Bytes(red));
		assertEquals(Color.RED, back.getPixel(5, 5));
		assertEquals(30, back.getWidth());

		File file = Files.createTempFile("image", ".png").toFile();
		Files.write(file.toPath(), image(1000, 800, Color.GREEN, Bitmap.CompressFormat.PNG));
		// Asking for an exact size gives 200x100 even though the 1000x800 source has another
		// aspect ratio.
		Bitmap exact = ImageUtil.ResizeBitmap(file.getPath(), 200, 100);
		assertEquals(200, exact.getWidth());
		assertEquals(100, exact.getHeight());
		// rough: the power-of-two sample size that fits 200x200 is 8
		Bitmap sampled = ImageUtil.ResizeBitmap(file.getPath(), 200, 200, true);
		// 1000/8 is 125 and 800/8 is 100; a sample size of 4 would give 250x200, which is too wide
		// for 200.
		assertEquals(125, sampled.getWidth());
		assertEquals(100, sampled.getHeight());
		// unreadable: Robolectric's legacy graphics make up a bitmap for a missing file, so the
		// image is asked of a server that is not there
		assertNull(ImageUtil.ResizeBitmap("http://127.0.0.1:" + freePort() + "/missing.png", 200, 200));

		HttpServer server = server();
		serve(server, "/pic.png", image(90, 60, Color.BLUE, Bitmap.CompressFormat.PNG), null);
		// Loads the image from the URL and scales 90x60 to 45x30. The server stops before the
		// checks, so the drawable must already be fully loaded.
		Drawable drawable = ImageUtil.ResizeDrawable(url(server, "/pic.png"), 45, 30);
		server.stop(0);
		assertEquals(45, drawable.getIntrinsicWidth());
		Bitmap drawn = ImageUtil.DrawableToBitmap(drawable);
		assertEquals(30, drawn.getHeight());
		assertSame(BitmapDrawable.class, drawable.getClass());
	}

	@Test
	public void mimeAndUrlUtils() {
		assertEquals("audio/mpeg", MimeUtil.getMimeTypeFromFilename("Song.MP3"));
		assertEquals("Unknown", MimeUtil.getMimeTypeFromFilename("notes.nothing"));
		assertTrue(MimeUtil.isImage(MimeUtil.getMimeTypeFromFilename("a.jpg")));
		assertTrue(MimeUtil.isAudio("audio/ogg"));
		assertTrue(MimeUtil.isVideo("video/x-matroska"));
		assertFalse(MimeUtil.isAndroidVideo("video/x-matroska"));
		assertTrue(MimeUtil.isAndroidVideo(MimeUtil.getMimeTypeFromFilename("clip.mp4")));
		assertFalse(MimeUtil.isImage("Unknown") || MimeUtil.isAudio(null));

		// A space becomes %20 and a plus becomes %2B, while the slashes stay.
		assertEquals("a%20b/c%2Bd/", UrlUtil.encodePath("a b/c+d/"));
		assertEquals("user:pw", UrlUtil.getAuth("http://user:pw@host/x"));
		assertNull(UrlUtil.getAuth("http://host/x"));
		// Only the "user:pw@" part is dropped from the address.
		assertEquals("http://host/x", UrlUtil.removeAuth("http://user:pw@host/x"));
	}
}
