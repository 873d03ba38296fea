/*
 * Each test runs a real HttpServer on a free loopback port and sends DOWNLOAD, DELETE or cancel
 * commands to an AudioCacheService. It runs the FileDownloader that the service starts, then
 * checks the relayed broadcasts, the item's state and the file on disk. Every path gets the same
 * short body, but the path's ending picks the reply. .html comes as text/html, missing.mp3 as 404,
 * and slow.mp3 streams for up to 10 seconds. requests counts every request handled.
 */
package net.zaltanix.cartoonmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	static final byte[] AUDIO = "ID3 not really audio".getBytes();
	final Broadcasts broadcasts = Broadcasts.listen();
	final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
	final AtomicInteger requests = new AtomicInteger();
	final HttpServer server;

	public DownloadTest() throws IOException {
		// Port 0 lets the system pick a free port; url reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				String path = exchange.getRequestURI().getPath();
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// A length of 0 makes HttpServer send a chunked body of open length, so slow.mp3
				// can keep writing. Other paths declare exactly AUDIO's length.
				exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, path.endsWith("slow.mp3") ? 0 : AUDIO.length);
				OutputStream body = exchange.getResponseBody();
				body.write(AUDIO);
				body.flush();
				// slow.mp3 goes on sending until the client stops reading, or 10 seconds
				for (int i = 0; path.endsWith("slow.mp3") && i < 200; i++) {
					try {
						Thread.sleep(50);
						body.write(AUDIO);
						body.flush();
					}
					catch (InterruptedException | IOException e) {
						// Sending stops at the first failed write or interrupt.
						break;
					}
				}
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// stop(0) closes at once without waiting for exchanges still running, such as a slow.mp3
		// stream.
		server.stop(0);
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	Intent command(String action, String fromUri) {
		// AUTOPLAY is always true here, so a test can see it passed through to DOWNLOADED.
		return new Intent("net.zaltanix.cartoonmusic.AudioCache.action." + action)
				.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri)
				.putExtra("net.zaltanix.cartoonmusic.extra.AUTOPLAY", true);
	}

	String download(String name) throws Exception {
		service.onStartCommand(command("DOWNLOAD", url(name)), 0, 1);
		// The service only queues the FileDownloader start; this runs it, and its worker thread
		// then makes the request.
		Broadcasts.runStarted(FileDownloader.class);
		return url(name);
	}

	@Test
	public void downloadStoresServedAudioInCache() throws Exception {
		String uri = download("song.mp3");
		Intent downloaded = broadcasts.await("DOWNLOADED");
		assertTrue(downloaded.getBooleanExtra("net.zaltanix.cartoonmusic.extra.AUTOPLAY", false));
		assertEquals(uri, broadcasts.find("DOWNLOADING").getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI"));
		String path = service.getItemPath(uri);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheStatus.DOWNLOADED, service.getItemState(uri));
		assertTrue(service.isCached(uri));
		// The test expects the broadcast just before the last one to be the STATUS_CHANGE to
		// DOWNLOADED.
		assertEquals("DOWNLOADED", broadcasts.received.get(broadcasts.received.size() - 2).getStringExtra("net.zaltanix.cartoonmusic.extra.STATUS"));
	}

	@Test
	public void cachedAudioIsNotDownloadedAgain() throws Exception {
		String uri = download("song.mp3");
		broadcasts.await("DOWNLOADED");
		service.onStartCommand(command("DOWNLOAD", uri), 0, 2);
		assertEquals(uri, broadcasts.await("ALREADY_IN_CACHE").getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI"));
		assertNull(shadowOf(Broadcasts.app()).getNextStartedService());
		// No FileDownloader was started, and the server saw only the first download's request.
		assertEquals(1, requests.get());
		assertEquals(CacheStatus.READY, service.getItemState(uri));
	}

	@Test
	public void cancelStopsRunningDownloadAndRemovesPartFile() throws Exception {
		String uri = url("slow.mp3");
		service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
		ServiceController<FileDownloader> downloader = Broadcasts.runStarted(FileDownloader.class);
		// slow.mp3 keeps the body open, so the download is still running when DOWNLOADING arrives
		// and the cancel follows.
		broadcasts.await("DOWNLOADING");
		assertEquals(CacheStatus.DOWNLOADING, service.getItemState(uri));
		service.cancelDownload(uri);
		Intent cancel = shadowOf(Broadcasts.app()).getNextStartedService();
		assertEquals("net.zaltanix.cartoonmusic.FileDownloader.action.CANCEL", cancel.getAction());
		// The CANCEL goes to the same FileDownloader instance, because only its running map lists
		// this download; a new instance would find nothing.
		downloader.get().onStartCommand(cancel, 0, 2);
		// Delivers the CANCELLED broadcast to the service so it can set the state.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheStatus.CANCELLED, service.getItemState(uri));
		// The part file at the item's path was removed by the cancel.
		assertFalse(new File(service.getItemPath(uri)).exists());
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String uri = download("song.mp3");
		broadcasts.await("DOWNLOADED");
		service.onStartCommand(command("DELETE", uri), 0, 2);
		assertEquals(uri, broadcasts.await("DELETED").getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI"));
		assertFalse(new File(service.getItemPath(uri)).exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheStatus.READY, service.getItemState(uri));
	}

	@Test
	public void httpErrorAndHtmlReplyEndInError() throws Exception {
		for (String name : new String[] { "missing.mp3", "page.html" }) {
			String uri = download(name);
			broadcasts.await("ERROR");
			// Cleared so the next name's await cannot match this ERROR.
			broadcasts.received.clear();
			// missing.mp3 fails on its 404 status. page.html fails on its text/html type, which
			// the test expects the service to pass as unacceptable.
			assertEquals(CacheStatus.ERROR, service.getItemState(uri));
			assertFalse(new File(service.getItemPath(uri)).exists());
		}
	}

	@Test
	public void emptyUriStartsNothingAndGoneFileIsMarkedAtOnce() throws Exception {
		service.onStartCommand(command("DOWNLOAD", ""), 0, 1);
		// An empty URI starts no FileDownloader.
		assertNull(shadowOf(Broadcasts.app()).getNextStartedService());

		String uri = url("gone.mp3");
		service.setItemCached(uri, true);
		// The item is marked cached with a path, but no file was ever written there.
		service.setItemPath(uri, service.createItemPath(uri));
		service.onStartCommand(command("DELETE", uri), 0, 2);
		// This is checked at once, with no looper run, so the service is expected to mark the item
		// without waiting on a background delete.
		assertFalse(service.isCached(uri));
		assertEquals(CacheStatus.READY, service.getItemState(uri));
	}
}
