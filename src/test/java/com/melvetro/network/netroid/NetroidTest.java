package com.melvetro.network.netroid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.melvetro.network.netroid.request.ImageRequest;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.image.NetworkImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP library against a local server that the JVM proxy setting routes every http:// call to. */
@RunWith(RobolectricTestRunner.class)
public class NetroidTest {

	/**
	 * Served for every .png path; the cache test expects a bitmap 1 px wide from it.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	private HttpServer server;
	/**
	 * Synchronized because the server's pool threads add entries while the test thread reads them.
	 */
	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets slow.do's sleep run without blocking other exchanges.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// For example "POST /x/fail.do {}", where the body is the empty JSONObject sent.
			hits.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			byte[] answer = path.endsWith(".png") ? PNG : "{\"res\":\"0\"}".getBytes(UTF_8);
			if (path.endsWith("slow.do")) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					// An interrupted sleep ends the exchange with no response.
					return;
				}
			}
			exchange.sendResponseHeaders(path.endsWith("fail.do") ? 500 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// Any request that honours these properties comes here, whatever host its URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		// Cleared so that later tests do not go through a proxy that has been stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 10 s and fails with "timed out" after that.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Without this, listener calls posted to the main looper would never run under
			// Robolectric.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void httpErrorAndTimeoutReachErrorCallbackAfterRetries() throws Exception {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		// The image test passes a DiskCache here, and this test passes null.
		RequestQueue queue = Netroid.newRequestQueue(RuntimeEnvironment.getApplication(), null);
		for (String url : new String[] { "http://203.0.113.10/x/fail.do", "http://203.0.113.10/x/slow.do" }) {
			JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(), new Listener() {
				@Override
				public void onSuccess(Object response) {
					calls.add("success");
				}

				@Override
				public void onError(NetroidError error) {
					calls.add("error");
				}
			});
			// Volley-style arguments: a 300 ms first timeout, well under slow.do's 1500 ms, two
			// retries and a 0.5 backoff.
			request.setRetryPolicy(new DefaultRetryPolicy(300, 2, 0.5F));
			queue.add(request);
		}
		waitFor(() -> calls.size() == 2);
		// Both entries are "error", so the order in which they arrive does not matter.
		assertEquals("[error, error]", calls.toString());
		// Three hits means the first try plus two retries.
		assertEquals(3, Collections.frequency(hits, "POST /x/fail.do {}"));
		assertEquals(3, Collections.frequency(hits, "POST /x/slow.do {}"));
	}

	@Test
	public void imageIsFetchedOnceThenServedFromCache() throws Exception {
		// Both rounds share this directory, so the second can read what the first stored.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar");
		NetworkImageView[] views = new NetworkImageView[2];
		for (int i = 0; i < 2; i++) {
			// Each round gets a new queue and a new memory cache, so the second image cannot come
			// from the first round's memory.
			RequestQueue queue = Netroid.newRequestQueue(RuntimeEnvironment.getApplication(), new com.melvetro.network.netroid.cache.DiskCache(dir, 1 << 20));
			SelfImageLoader loader = new SelfImageLoader(queue, new com.melvetro.network.netroid.cache.BitmapImageCache(1 << 20), null, null) {
				@Override
				public void makeRequest(ImageRequest request) {
					// A 30-day expiry keeps the first round's disk entry fresh for the second
					// round.
					request.setCacheExpireTime(TimeUnit.DAYS, 30);
				}
			};
			views[i] = new NetworkImageView(RuntimeEnvironment.getApplication(), null);
			views[i].setImageUrl("http://images.example/ResourceServer/picture/images/a.png", loader);
			final NetworkImageView view = views[i];
			waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		}
		// A single server hit over both rounds means the second image came from the disk cache.
		assertEquals(1, hits.size());
		assertEquals(1, ((BitmapDrawable) views[1].getDrawable()).getBitmap().getWidth());
	}
}
