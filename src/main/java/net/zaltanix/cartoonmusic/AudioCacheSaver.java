/*
 * Each start command runs on its own new thread, writes the map once and stops its own start id.
 * It sends one broadcast, whose action is the prefix plus SAVED or ERROR, with FILENAME attached.
 * Any IOException or RuntimeException, including a missing map extra, ends in ERROR.
 */
package net.zaltanix.cartoonmusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map given as AUDIO_CACHE into the app's private file FILENAME, in the map's
 * Parcel form, off the main thread.
 */
public class AudioCacheSaver extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String fileName = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
				AudioCacheMap map = intent.getParcelableExtra("net.zaltanix.cartoonmusic.extra.AUDIO_CACHE");
				String result = "ERROR";
				Parcel parcel = Parcel.obtain();
				// MODE_PRIVATE replaces any earlier content of the file.
				try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
					// These bytes must stay in the layout that AudioCacheMap.CREATOR reads back in
					// AudioCacheLoader.
					map.writeToParcel(parcel, 0);
					out.write(parcel.marshall());
					result = "SAVED";
				}
				catch (IOException | RuntimeException e) {
					// reported below as ERROR
				}
				finally {
					parcel.recycle();
				}
				Intent broadcast = new Intent("net.zaltanix.cartoonmusic.AudioCacheSaver.broadcast." + result);
				broadcast.putExtra("net.zaltanix.cartoonmusic.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
