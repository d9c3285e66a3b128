/*
 * Checks MjView and MJStreamController against a local HTTP server that sends a
 * multipart/x-mixed-replace stream of two JPEG frames: a red one 40x30 and a blue one 60x40. setUp
 * registers /cam, which demands Basic auth only when the request has a query string, and /broken,
 * which always answers 500. tearDown stops the server after each test. Each view test points a
 * fresh MjView at one path and then checks one of three things: the drawable it ends up showing,
 * the message start() throws, or that its reading thread has gone. The controller and exception
 * tests need no server; they feed bytes directly or build exceptions by hand.
 */
package com.obnonor.lib.gui;

import static com.obnonor.lib.TestUtil.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.gui.mjview.MjConnectionException;
import com.obnonor.lib.gui.mjview.MjView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MjViewTest {
	/**
	 * The two frames differ in width (40 and 60), so the drawable's intrinsic width tells which
	 * frame the view is showing; 60 means the second, last frame arrived.
	 */
	private final byte[] red = image(40, 30, Color.RED, Bitmap.CompressFormat.JPEG);
	private final byte[] blue = image(60, 40, Color.BLUE, Bitmap.CompressFormat.JPEG);
	private HttpServer camera;

	/** Two frames, then the connection stays open until the view closes it. */
	@Before
	public void setUp() throws IOException {
		camera = server();
		camera.createContext("/cam", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());
			// The credentials are checked only when a query is present, so "/cam" streams to
			// anyone and "/cam?auth" needs exactly admin:secret. Any other header gets a 401 with
			// a challenge and no body, because length -1 means no body.
			if (exchange.getRequestURI().getQuery() != null && !expected.equals(auth)) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
			exchange.getResponseHeaders().add("Connection", "close");
			// A length of 0 sends a body of unknown length; the handler writes both frames and
			// returns without closing the exchange, so the connection stays open.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(multipart("frame", red, blue));
			out.flush();
		});
		camera.createContext("/broken", exchange -> exchange.sendResponseHeaders(500, -1));
	}

	@After
	public void tearDown() {
		camera.stop(0);
	}

	/**
	 * Each frame is preceded by "--boundary" and a part header and followed by CRLF, and one more
	 * opening boundary line comes last. Two frames give three boundary lines, the last with no
	 * part behind it.
	 */
	private static byte[] multipart(String boundary, byte[]... frames) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] frame : frames) {
			body.write(("--" + boundary + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes());
			body.write(frame);
			body.write("\r\n".getBytes());
		}
		body.write(("--" + boundary + "\r\n").getBytes());
		return body.toByteArray();
	}

	private static boolean updateThreadRuns() {
		// Finds the view's reading thread among all live threads by the end of its class name; the
		// tests wait for it to vanish after stop() or after the stream ends.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("UpdateMjImage"));
	}

	private void showsLastFrame(MjView view) throws Exception {
		assertTrue(view.start());
		// Waits for width 60 because the red frame comes first and may be shown for a moment
		// before the blue one replaces it.
		waitFor(() -> view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() == 60);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(40, shown.getHeight());
		// JPEG is lossy, so the centre pixel is checked against ranges rather than exactly
		// Color.BLUE.
		assertTrue(Color.blue(shown.getPixel(30, 20)) > 200 && Color.red(shown.getPixel(30, 20)) < 50);
		view.stop();
		waitFor(() -> !updateThreadRuns());
	}

	@Test
	public void mjViewShowsStreamUntilStopped() throws Exception {
		MjView view = new MjView(RuntimeEnvironment.getApplication());
		view.setUrl(url(camera, "/cam"));
		showsLastFrame(view);
	}

	@Test
	public void mjViewStopsReadingWhenTheStreamEnds() throws Exception {
		// /once closes the exchange right after the frames, so the view must see the end of the
		// stream and let its reading thread finish without a stop() call.
		camera.createContext("/once", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(multipart("frame", red, blue));
			exchange.close();
		});
		MjView view = new MjView(RuntimeEnvironment.getApplication());
		view.setUrl(url(camera, "/once"));
		assertTrue(view.start());
		waitFor(() -> view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() == 60);
		waitFor(() -> !updateThreadRuns());
	}

	@Test
	public void mjViewSendsBasicAuth() throws Exception {
		MjView view = new MjView(RuntimeEnvironment.getApplication());
		view.setUrl(url(camera, "/cam?auth"));
		view.setAuth("admin", "secret");
		showsLastFrame(view);
	}

	private static String startError(String url, String password) {
		MjView view = new MjView(RuntimeEnvironment.getApplication());
		view.setUrl(url);
		view.setAuth("admin", password);
		try {
			view.start();
			return "started";
		} catch (MjConnectionException e) {
			return e.getMessage();
		}
	}

	@Test
	public void mjViewStartReportsConnectionErrors() throws Exception {
		// A wrong password gets a 401 and this message. The 500 from /broken still throws, but
		// with a null message. startError returns "started" only when start() throws nothing.
		assertEquals("Error authencation", startError(url(camera, "/cam?auth"), "wrong"));
		assertNull(startError(url(camera, "/broken"), "secret"));
		// With the server stopped the connection is refused, which gives the third message;
		// tearDown stops the server once more.
		camera.stop(0);
		assertEquals("Error building connection", startError(url(camera, "/cam"), "secret"));
	}

	@Test
	public void streamControllerSplitsRawHttpStream() throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// The raw input begins with the status line and headers before the multipart body, and the
		// controller is given only "--" as its marker. It still returns the two frame bodies in
		// order.
		raw.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=b\r\n\r\n".getBytes());
		raw.write(multipart("b", red, blue));
		MJStreamController controller = new MJStreamController(new ByteArrayInputStream(raw.toByteArray()), "--");
		byte[] first = controller.getMJSequence();
		assertEquals(40, BitmapFactory.decodeByteArray(first, 0, first.length).getWidth());
		byte[] second = controller.getMJSequence();
		assertEquals(60, BitmapFactory.decodeByteArray(second, 0, second.length).getWidth());
		// The trailing boundary has no part behind it, so this read returns null; a further read
		// on the exhausted input throws.
		assertNull(controller.getMJSequence());
		try {
			controller.getMJSequence();
			fail();
		} catch (DecoderException e) {
			assertEquals("Unexpected end of stream", e.getMessage());
		}
	}

	@Test
	public void boundaryAndExceptionTexts() {
		assertEquals("frame", MJStreamController.getBoundaryString("multipart/x-mixed-replace; boundary=frame"));
		assertNull(MJStreamController.getBoundaryString("image/jpeg"));
		// Parameters after the boundary are cut off at the next semicolon.
		assertEquals("frame", MJStreamController.getBoundaryString("multipart/x-mixed-replace; boundary=frame; rate=5"));

		Class<?> where = MjView.class;
		// toString is the class, then ": ", then one of three texts: the cause's message,
		// "(Code)n" for a code above zero, or a fixed text for the Type. The no-argument
		// MjConnectionException prints an empty string.
		assertEquals(where + ": boom", new DecoderException(new IOException("boom"), where).toString());
		assertEquals(where + ": (Code)7", new DecoderException(DecoderException.Type.UNKNOWN, 7, where).toString());
		assertEquals(where + ": Read header failed", new DecoderException(DecoderException.Type.READ_HEADER_FAILED, where).toString());
		assertEquals(where + ": boom", new MjConnectionException(new IOException("boom"), where).toString());
		assertEquals(where + ": (Code)7", new MjConnectionException(MjConnectionException.Type.UNKNOWN_ERROR, 7, where).toString());
		assertEquals(where + ": Wrong parameter", new MjConnectionException(MjConnectionException.Type.BAD_PARAMETER, where).toString());
		assertEquals("", new MjConnectionException().toString());
		// a cause without a message, and a code that is not above zero
		assertEquals(where + ": java.lang.NullPointerException", new DecoderException(new NullPointerException(), where).toString());
		assertEquals(where + ": java.lang.NullPointerException", new MjConnectionException(new NullPointerException(), where).toString());
		assertEquals(where + ": Unknown error", new DecoderException(DecoderException.Type.UNKNOWN, 0, where).toString());
		assertEquals(where + ": Unknown error", new MjConnectionException(MjConnectionException.Type.UNKNOWN_ERROR, 0, where).toString());
	}
}
