package net.zaltanix.cartoonmusic;

/**
 * Attached to the service's cache: each state change is broadcast and passed on to the
 * listener that a bound client set.
 */
public class CacheChangeListener implements CacheListener {
	final AudioCacheService service;

	public CacheChangeListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String fromUri, CacheStatus state) {
		// The broadcast is sent even when no client listener is set; the client hears it after the
		// broadcast.
		service.broadcastStatusChange(fromUri, state);
		if (service.listener != null) {
			service.listener.onStatusChange(fromUri, state);
		}
	}
}
