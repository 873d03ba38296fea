/*
 * Cache operations keyed by source URI: reading and setting an item's state, progress position,
 * file path and cached flag; finding the URI of a file path; naming a file for a URI; and setting
 * the listener for state changes.
 */
package net.zaltanix.cartoonmusic;

public interface AudioCacheStore {
	void setListener(CacheListener value);
	String getCacheDirectory();
	CacheItem getCacheItem(String fromUri);
	void setItemProgress(String fromUri, int position);
	void setItemDetails(String fromUri, int position, CacheStatus state);
	void setItemState(String fromUri, CacheStatus state);
	void setItemPath(String fromUri, String path);
	void setItemCached(String fromUri, boolean cached);
	boolean containsItem(String fromUri);
	boolean isCached(String fromUri);
	CacheStatus getItemState(String fromUri);
	String getItemPath(String fromUri);
	String getItemSource(String toPath);
	String createItemPath(String fromUri);
}
