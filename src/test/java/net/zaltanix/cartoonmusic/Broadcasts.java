/*
 * A test builds one recorder with listen, which registers it for every listed AudioCache action.
 * Robolectric only records startService calls, so a test takes each started intent and runs it
 * with runStarted. It then calls await, which keeps the main looper turning so broadcasts sent
 * from worker threads reach onReceive. Tests clear received between steps so find and await do not
 * match an older intent.
 */
package net.zaltanix.cartoonmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Test helper: records the AudioCache broadcasts and runs the services that the app starts. */
final class Broadcasts extends BroadcastReceiver {
	/**
	 * Actions are this prefix plus a suffix; find and await take only the suffix.
	 */
	static final String PREFIX = "net.zaltanix.cartoonmusic.AudioCache.broadcast.";
	final List<Intent> received = new ArrayList<Intent>();

	static Broadcasts listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ERROR", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED" }) {
			filter.addAction(PREFIX + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Broadcasts broadcasts = new Broadcasts();
		app().registerReceiver(broadcasts, filter, Context.RECEIVER_NOT_EXPORTED);
		return broadcasts;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	Intent find(String action) {
		for (Intent intent : received) {
			if (intent.getAction().equals(PREFIX + action)) {
				return intent;
			}
		}
		return null;
	}

	/** Runs the main looper until the background work of a started service has sent its result. */
	Intent await(String action) throws InterruptedException {
		// Polls every 10 ms for up to 10 seconds of wall-clock time.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Each idle runs the tasks queued on the main looper, which is where pending
			// broadcasts are delivered to onReceive.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = find(action);
			if (intent != null) {
				return intent;
			}
		}
		fail("no broadcast " + action + " in " + received);
		// fail throws, so this return is never reached; it only satisfies the compiler.
		return null;
	}

	/** Runs the service that the app started last, from the intent it started it with. */
	static <T extends Service> ServiceController<T> runStarted(Class<T> service) {
		// getNextStartedService removes the intent from the queue, unlike peekNextStartedService,
		// so each call takes the next started service.
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		// Builds a new service instance from that intent, then runs onCreate and onStartCommand
		// with flags 0 and start id 1.
		return Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}
}
