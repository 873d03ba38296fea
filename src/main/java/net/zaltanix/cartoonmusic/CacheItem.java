package net.zaltanix.cartoonmusic;

/**
 * One cached audio entry, kept in the map under its source URI.
 */
public class CacheItem {
	/**
	 * Defaults mean an unknown entry: empty path, NONE, position 0, not cached.
	 */
	public String      path     = "";
	public CacheStatus state    = CacheStatus.NONE;
	public int         position;
	public boolean     cached;

	/** The entry of a URI that the cache does not know. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
