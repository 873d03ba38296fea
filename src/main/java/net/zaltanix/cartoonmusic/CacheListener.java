/*
 * Called with an item's source URI and the state it was just given.
 */
package net.zaltanix.cartoonmusic;

public interface CacheListener {
	void onStatusChange(String fromUri, CacheStatus state);
}
