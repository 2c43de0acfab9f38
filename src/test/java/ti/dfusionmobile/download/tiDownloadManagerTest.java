/*
 * Runs a loopback HTTP server with three paths and drives the download manager the way the engine
 * does, calling the manager the renderer registered through ShadowEngineLibrary.call. It then
 * polls the event log for the download's outcome, because each download runs on its own thread.
 * The big and small bodies are fixed by seeded Random, and the downloaded bytes are compared with
 * them.
 */
package ti.dfusionmobile.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ShadowEngineLibrary;
import ti.dfusionmobile.ComponentTestBase;

/** Downloads made for the engine through the download manager the renderer registers. */
public class tiDownloadManagerTest extends ComponentTestBase {

	private final byte[] big = new byte[20000];
	private final byte[] small = new byte[3000];
	/**
	 * Starts with no permits; each release lets one /slow response send its remainder.
	 */
	private final Semaphore slowResponseRest = new Semaphore(0);
	private HttpServer server;

	@Before
	public void serveFiles() throws Exception {
		new Random(1).nextBytes(big);
		new Random(2).nextBytes(small);
		// Port 0 takes any free port, and url reads back the one bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/big", exchange -> {
			exchange.sendResponseHeaders(200, big.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(big);
			}
		});
		server.createContext("/small", exchange -> {
			exchange.sendResponseHeaders(200, small.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(small);
			}
		});
		// sends a first part, then the rest once the test lets it
		server.createContext("/slow", exchange -> {
			// A length of 0 makes the response chunked, so the client can read the first part
			// while the rest is still held back.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(small);
				out.flush();
				// If no permit comes within 20 s, the remainder is written anyway.
				slowResponseRest.tryAcquire(20, TimeUnit.SECONDS);
				out.write(big);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// A cached pool keeps a blocked /slow handler from holding up the other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// One drawn turn registers the download manager before any test calls it.
		startAndDraw(1);
	}

	@After
	public void stopServer() {
		// Frees any /slow handler still waiting, so stop does not wait on it.
		slowResponseRest.release(10);
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static void engineCall(String method, Object... args) throws Exception {
		ShadowEngineLibrary.call(ShadowEngineLibrary.downloadManager, method, args);
	}

	private static void awaitEvent(String event) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!ShadowEngineLibrary.events.contains(event)) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("no " + event + " in " + ShadowEngineLibrary.events);
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadsReachTheEngineWholeWithTheirOwnIds() throws Exception {
		engineCall("startDownload", 1, url("/big"));
		engineCall("startDownload", 2, url("/small"));
		awaitEvent("finished 1 0");
		awaitEvent("finished 2 0");

		// Data is collected per id, and the last progress equals the full length because progress
		// reports the running total.
		assertArrayEquals(big, ShadowEngineLibrary.downloads.get(1).toByteArray());
		assertArrayEquals(small, ShadowEngineLibrary.downloads.get(2).toByteArray());
		assertTrue(ShadowEngineLibrary.events.contains("started 1 " + big.length));
		assertTrue(ShadowEngineLibrary.events.contains("progress 1 " + big.length));
		assertTrue(ShadowEngineLibrary.events.contains("progress 2 " + small.length));
	}

	@Test
	public void httpAndIoErrorsEndInFailed() throws Exception {
		int refusedPort;
		// The socket is closed right away, so connecting to its port is refused. That raises an
		// IOException and reports DOWNLOAD_ERROR_IO, while /missing gets 404, a status of 400 or
		// more, which is reported as is.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			refusedPort = socket.getLocalPort();
		}
		engineCall("startDownload", 3, url("/missing"));
		engineCall("startDownload", 4, "http://127.0.0.1:" + refusedPort + "/big");

		awaitEvent("failed 3 404");
		awaitEvent("failed 4 " + tiDownloadManager.DOWNLOAD_ERROR_IO);
	}

	private static void assertNoDataAfterCancel(int id) {
		// Gives -1 if the event is absent, so callers wait for it first.
		int canceled = ShadowEngineLibrary.events.indexOf("canceled " + id + " 0");
		assertFalse(ShadowEngineLibrary.events.subList(canceled, ShadowEngineLibrary.events.size()).stream()
				.anyMatch(e -> e.startsWith("data " + id + " ")));
	}

	@Test
	public void cancelAndTerminateEndRunningDownloads() throws Exception {
		engineCall("startDownload", 5, url("/slow"));
		// Waiting for the first part makes the cancel land mid-download; releasing the rest then
		// lets the blocked read return, and the loop sees the cancel.
		awaitEvent("progress 5 " + small.length);
		engineCall("cancelDownload", 5);
		slowResponseRest.release();
		awaitEvent("canceled 5 0");
		assertNoDataAfterCancel(5);

		engineCall("startDownload", 6, url("/slow"));
		awaitEvent("progress 6 " + small.length);
		// terminate ends the running download too, and it is reported as canceled, just as a
		// cancel by id is.
		component.terminate();
		slowResponseRest.release();
		awaitEvent("canceled 6 0");
		assertNoDataAfterCancel(6);
	}
}
