/*
 * Checks the cache through a bound AudioCacheService, with its client listener and STATUS_CHANGE
 * broadcasts. It also checks a bare AudioCacheMap, including the Parcel round trip that the cache
 * file relies on. URI is a loopback address used only as a key; nothing here connects to it.
 */
package net.zaltanix.cartoonmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {
	static final String URI = "http://127.0.0.1/a.mp3";

	@Test
	public void boundClientReadsAndChangesCacheAndHearsEachChange() throws Exception {
		Broadcasts broadcasts = Broadcasts.listen();
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// The binder from onBind gives the test the service as a bound client would get it.
		AudioCacheService service = ((AudioCacheBinder) controller.get().onBind(new Intent())).getService();
		final List<String> heard = new ArrayList<String>();
		service.setListener(new CacheListener() {
			@Override
			public void onStatusChange(String fromUri, CacheStatus state) {
				heard.add(fromUri + " " + state);
			}
		});
		service.setItemState(URI, CacheStatus.QUEUED);
		service.setItemPath(URI, "/cache/a");
		service.setItemCached(URI, true);
		// setItemPath, setItemCached and setItemProgress call no listener. Only setItemState and
		// setItemDetails report a change, so heard ends with exactly two entries.
		service.setItemProgress(URI, 7);
		service.setItemDetails(URI, 9, CacheStatus.READY);
		assertEquals(CacheStatus.READY, service.getItemState(URI));
		assertEquals("/cache/a", service.getItemPath(URI));
		assertEquals(9, service.getCacheItem(URI).position);
		assertTrue(service.isCached(URI) && service.containsItem(URI));
		assertEquals(URI, service.getItemSource("/cache/a"));
		assertEquals("[" + URI + " QUEUED, " + URI + " READY]", heard.toString());
		Intent change = broadcasts.await("STATUS_CHANGE");
		// FILE carries the source URI and STATUS the state's name. await returns the first match,
		// which is the QUEUED change.
		assertEquals(URI, change.getStringExtra("net.zaltanix.cartoonmusic.extra.FILE"));
		assertEquals("QUEUED", change.getStringExtra("net.zaltanix.cartoonmusic.extra.STATUS"));

		// After destroy, the service is expected to answer as an empty cache, with "" even for the
		// cache directory.
		controller.destroy();
		assertEquals(CacheStatus.NONE, service.getItemState(URI));
		assertEquals("", service.getItemPath(URI));
		assertEquals("", service.getItemSource("/cache/a"));
		assertEquals("", service.getCacheDirectory());
		assertFalse(service.isCached(URI) || service.containsItem(URI));
	}

	@Test
	public void mapCreatesItemsOnSetAndKnowsPathsAndDefaults() {
		AudioCacheMap map = new AudioCacheMap();
		assertEquals(CacheStatus.NONE, map.getItemState(URI));
		assertEquals("", map.getItemPath(URI));
		assertFalse(map.isCached(URI) || map.containsItem(URI));
		// This is asked before any item exists. An item's default path is also "", so after the
		// next line this call would return URI.
		assertEquals("", map.getItemSource(""));
		map.setItemCached(URI, true);
		assertTrue(map.containsItem(URI));
		// setItemCached creates the item without touching its state, which stays NONE.
		assertEquals(CacheStatus.NONE, map.getItemState(URI));

		String path = map.createItemPath(URI);
		assertTrue(path.startsWith(map.getCacheDirectory() + "/"));
		// The same URI always gives the same name, and adding one character to the URI gives
		// another name.
		assertEquals(path, map.createItemPath(URI));
		assertNotEquals(path, map.createItemPath(URI + "?"));
		map.setItemPath(URI, path);
		assertEquals(URI, map.getItemSource(path));
		assertEquals("", map.getItemSource(path + "x"));
	}

	@Test
	public void parcelRoundTripKeepsEveryField() {
		AudioCacheMap map = new AudioCacheMap();
		map.setItemDetails(URI, 42, CacheStatus.DOWNLOADED);
		map.setItemPath(URI, "/cache/a");
		map.setItemCached(URI, true);
		map.setItemState("b", CacheStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the read position at the end, so it must be rewound to 0 before
		// reading, as AudioCacheLoader does.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		CacheItem item = copy.getCacheItem(URI);
		assertEquals("/cache/a 42 DOWNLOADED true", item.path + " " + item.position + " " + item.state + " " + item.cached);
		assertEquals(CacheStatus.ERROR, copy.getItemState("b"));
		// b was only given a state, so its cached flag keeps the default false through the round
		// trip.
		assertFalse(copy.isCached("b"));
	}
}
