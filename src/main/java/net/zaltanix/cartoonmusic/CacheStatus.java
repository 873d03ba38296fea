/*
 * States of a cache item; NONE is the default of an item not yet known.
 */
package net.zaltanix.cartoonmusic;

public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
