/*
 * Each start command runs on its own new thread, so loads can overlap. Each thread sends one
 * broadcast and stops only its own start id. Failing to open, read or parse the file gives ERROR
 * instead of LOADED, and either way FILENAME is echoed so a receiver can match the result to its
 * request. START_NOT_STICKY means a load killed with the process is not restarted.
 */
package net.zaltanix.cartoonmusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, written by AudioCacheSaver, back into an AudioCacheMap
 * off the main thread, and broadcasts it as AUDIO_CACHE.
 */
public class AudioCacheLoader extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String fileName = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
				// The intent starts as ERROR and becomes LOADED only after the map has been
				// parsed, so any exception leaves it as ERROR.
				Intent broadcast = new Intent("net.zaltanix.cartoonmusic.AudioCacheLoader.broadcast.ERROR");
				Parcel parcel = Parcel.obtain();
				try (FileInputStream in = openFileInput(fileName)) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, count);
					}
					byte[] data = bytes.toByteArray();
					parcel.unmarshall(data, 0, data.length);
					// unmarshall leaves the read position at the end of the data, so
					// createFromParcel needs this rewind.
					parcel.setDataPosition(0);
					AudioCacheMap map = AudioCacheMap.CREATOR.createFromParcel(parcel);
					broadcast.setAction("net.zaltanix.cartoonmusic.AudioCacheLoader.broadcast.LOADED");
					broadcast.putExtra("net.zaltanix.cartoonmusic.extra.AUDIO_CACHE", map);
				}
				catch (IOException | RuntimeException e) {
					// reported as ERROR
				}
				finally {
					parcel.recycle();
				}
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
