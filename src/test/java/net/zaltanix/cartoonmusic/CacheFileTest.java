/*
 * Saving and loading go through the service's SAVE_CACHE and LOAD_CACHE commands. A test runs each
 * started AudioCacheSaver or AudioCacheLoader by hand with runStarted, then waits for the
 * service's SAVED or LOADED relay naming the same file. Clearing received after each step keeps a
 * later await from matching an earlier broadcast.
 */
package net.zaltanix.cartoonmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
	static final String EXTRA_FILENAME = "net.zaltanix.cartoonmusic.extra.FILENAME";
	/**
	 * JUnit creates a new instance for each test, so each test gets its own registered recorder.
	 */
	final Broadcasts broadcasts = Broadcasts.listen();

	static AudioCacheService newService() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	static Intent command(String action, String fileName) {
		return new Intent("net.zaltanix.cartoonmusic.AudioCache.action." + action).putExtra(EXTRA_FILENAME, fileName);
	}

	void save(AudioCacheService service, String fileName) throws Exception {
		service.onStartCommand(command("SAVE_CACHE", fileName), 0, 1);
		Broadcasts.runStarted(AudioCacheSaver.class);
		assertEquals(fileName, broadcasts.await("SAVED").getStringExtra(EXTRA_FILENAME));
		broadcasts.received.clear();
	}

	void runLoader(String fileName) throws Exception {
		Broadcasts.runStarted(AudioCacheLoader.class);
		assertEquals(fileName, broadcasts.await("LOADED").getStringExtra(EXTRA_FILENAME));
		broadcasts.received.clear();
	}

	@Test
	public void savedCacheLoadsIntoFreshService() throws Exception {
		AudioCacheService saved = newService();
		saved.setItemPath("a", "/cache/a");
		saved.setItemState("a", CacheStatus.DOWNLOADED);
		saved.setItemState("b", CacheStatus.ERROR);
		save(saved, "songs.dat");
		// getFileStreamPath points at the private file that openFileOutput wrote.
		assertTrue(Broadcasts.app().getFileStreamPath("songs.dat").length() > 0);

		AudioCacheService loaded = newService();
		loaded.onStartCommand(command("LOAD_CACHE", "songs.dat"), 0, 1);
		runLoader("songs.dat");
		assertEquals("/cache/a", loaded.getItemPath("a"));
		assertEquals(CacheStatus.DOWNLOADED, loaded.getItemState("a"));
		assertEquals(CacheStatus.ERROR, loaded.getItemState("b"));
		// The loaded map must still report changes: setting b to READY has to produce a
		// STATUS_CHANGE carrying READY.
		loaded.setItemState("b", CacheStatus.READY);
		assertEquals("READY", broadcasts.await("STATUS_CHANGE").getStringExtra("net.zaltanix.cartoonmusic.extra.STATUS"));
	}

	@Test
	public void playAudioSavesCurrentFileBeforeLoadingAnother() throws Exception {
		AudioCacheService service = newService();
		service.setItemState("a", CacheStatus.READY);
		// a.dat holds only a; b.dat, saved after b was set, holds both a and b.
		save(service, "a.dat");
		service.setItemState("b", CacheStatus.READY);
		save(service, "b.dat");

		service.playAudio("a.dat");
		runLoader("a.dat");
		// Loading a.dat replaced the service's items, so b is gone.
		assertFalse(service.containsItem("b"));
		service.playAudio("b.dat");
		Broadcasts.runStarted(AudioCacheSaver.class);
		// Right after the saver is taken, no loader is queued yet. The test expects the loader of
		// b.dat to start only once the save of a.dat has been reported.
		assertNull(shadowOf(Broadcasts.app()).peekNextStartedService());
		assertEquals("a.dat", broadcasts.await("SAVED").getStringExtra(EXTRA_FILENAME));
		runLoader("b.dat");
		assertTrue(service.containsItem("b"));
	}

	@Test
	public void loadingMissingDefaultFileEndsInError() throws Exception {
		newService().onStartCommand(new Intent("net.zaltanix.cartoonmusic.AudioCache.action.LOAD_CACHE"), 0, 1);
		Intent loader = shadowOf(Broadcasts.app()).peekNextStartedService();
		// Without a FILENAME extra the loader is given this default name. No such file exists, so
		// openFileInput fails and the loader broadcasts ERROR.
		assertEquals("net.zaltanix.cartoonmusic_cache.dat", loader.getStringExtra(EXTRA_FILENAME));
		Broadcasts.runStarted(AudioCacheLoader.class);
		broadcasts.await("ERROR");
		assertNull(broadcasts.find("LOADED"));
	}
}
