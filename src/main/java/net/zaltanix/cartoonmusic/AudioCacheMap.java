/*
 * Getters never add items: for an unknown URI they return a fresh empty CacheItem. Every setter
 * goes through item and creates the entry on first use. Only setItemState and setItemDetails
 * notify the listener; path, progress and cached-flag changes pass silently. createFromParcel
 * fills items by direct field writes, so loading fires no notifications, and the listener is not
 * part of the Parcel form.
 */
package net.zaltanix.cartoonmusic;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache: one item per source URI. It travels between the service, the saver and the loader
 * as a Parcelable, and its Parcel form is also the cache file's format.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so writeToParcel writes items, and createFromParcel restores them,
	 * in the order their URIs were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	/** The item of a URI; a setter on an unknown URI creates it. */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	private void changed(String fromUri, CacheStatus state) {
		if (listener != null) {
			listener.onStatusChange(fromUri, state);
		}
	}

	@Override
	public void setListener(CacheListener value) { listener = value; }

	@Override
	public String getCacheDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/net.zaltanix.cartoonmusic/cache";
	}

	@Override
	public CacheItem getCacheItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The fresh item is not stored, so changing its fields does not change the map, and
		// containsItem stays false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setItemProgress(String fromUri, int position) {
		item(fromUri).position = position;
	}

	@Override
	public void setItemDetails(String fromUri, int position, CacheStatus state) {
		CacheItem item = item(fromUri);
		item.position = position;
		item.state = state;
		changed(fromUri, state);
	}

	@Override
	public void setItemState(String fromUri, CacheStatus state) {
		item(fromUri).state = state;
		changed(fromUri, state);
	}

	@Override
	public void setItemPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	@Override
	public void setItemCached(String fromUri, boolean cached) {
		item(fromUri).cached = cached;
	}

	@Override
	public boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return getCacheItem(fromUri).cached;
	}

	@Override
	public CacheStatus getItemState(String fromUri) {
		return getCacheItem(fromUri).state;
	}

	@Override
	public String getItemPath(String fromUri) {
		return getCacheItem(fromUri).path;
	}

	@Override
	public String getItemSource(String toPath) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// This is a linear scan that returns the first match in insertion order. An item whose
			// path was never set has the default path "", so getItemSource("") returns its URI.
			if (entry.getValue().path.equals(toPath)) {
				return entry.getKey();
			}
		}
		return "";
	}

	/** The file is named by the SHA-256 of the URI: one name per URI. */
	@Override
	public String createItemPath(String fromUri) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(fromUri.getBytes(StandardCharsets.UTF_8));
			// The 32-byte digest becomes 64 hex digits. %064x pads with leading zeros, so a digest
			// whose first byte is 0x00 still gives a 64-character name starting with "00".
			// BigInteger(1, …) reads the bytes as positive, so no minus sign appears.
			return getCacheDirectory() + "/" + String.format("%064x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException e) {
			// SHA-256 is a required MessageDigest algorithm on the Java platform, so this path is
			// not expected to run.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count comes first, then five fields per item in this exact order. createFromParcel
		// reads the same order, so a change here must be matched there and makes files written
		// before unreadable.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			// The state is stored by its enum name. On reading, valueOf throws for a name that no
			// longer exists, which AudioCacheLoader turns into ERROR.
			out.writeString(item.state.name());
			out.writeInt(item.position);
			out.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				// A URI that repeats in the data reuses the same item, so its later fields
				// overwrite the earlier ones.
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.state = CacheStatus.valueOf(in.readString());
				item.position = in.readInt();
				item.cached = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
