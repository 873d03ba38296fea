/*
 * Hands a bound client the AudioCacheService instance it was created with.
 */
package net.zaltanix.cartoonmusic;

import android.os.Binder;

public class AudioCacheBinder extends Binder {
	final AudioCacheService service;

	public AudioCacheBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
