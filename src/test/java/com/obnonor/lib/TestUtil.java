/*
 * Shared helpers for Robolectric tests: polling that idles the main looper, a loopback HttpServer
 * and a free port, a handler that can stall mid-body, and encoded bitmap bytes.
 */
package com.obnonor.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public class TestUtil {

	/** Idles the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is ten seconds from the first call.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Callbacks posted to the main looper run only when it is idled. The condition is
			// rechecked after each idle, every 5 ms.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails the test with "timed out" once the deadline has passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** A started HTTP server on 127.0.0.1 with a free port. */
	public static HttpServer server() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool means a handler blocked on its gate does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** A port on 127.0.0.1 that nothing listens on. */
	public static int freePort() throws IOException {
		// The socket closes before the method returns, so the port is free but nothing holds it.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	public static String url(HttpServer server, String path) {
		// Builds the URL from the port actually bound, not the 0 that was asked for.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Serves body at path; with a gate, half of it, then the rest once the gate opens. */
	public static void serve(HttpServer server, String path, final byte[] body, final CountDownLatch gate) {
		server.createContext(path, new HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
				// Content-Length is the full size from the start, so the client waits for every
				// byte even while only half has been sent.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				// With a gate and a 200000-byte body, 100000 bytes go out now and 100000 after
				// countDown.
				int half = gate == null ? body.length : body.length / 2;
				out.write(body, 0, half);
				// The flush pushes the first half out, so the client sees progress before the gate
				// opens.
				out.flush();
				try {
					if (gate != null)
						gate.await();
					out.write(body, half, body.length - half);
					out.close();
				} catch (Exception e) {
					// If waiting or writing fails, the exchange is closed, and the client gets a
					// short body.
					exchange.close();
				}
			}
		});
	}

	public static byte[] image(int width, int height, int color, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 matters only for JPEG; PNG is lossless and ignores it.
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}
}
