package net.zaltanix.cartoonmusic;

/**
 * The end of a cached file's delete: the item is marked not cached and READY, or an error is
 * broadcast.
 */
public class DeleteCallback {
	final AudioCacheService service;
	final String            fromUri;
	final String            toPath;

	public DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	public void onDeleted(boolean deleted) {
		if (deleted) {
			// Cached is cleared before the state is set to READY.
			service.setItemCached(fromUri, false);
			service.setItemState(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, toPath);
		}
		else {
			// The item is left as it was: still cached, state unchanged.
			service.broadcastErrorMessage(toPath, "Unable to delete " + toPath);
		}
	}
}
