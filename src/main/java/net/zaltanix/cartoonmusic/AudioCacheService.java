/*
 * Keeps the app's audio download cache as an Android service. It holds an in-memory
 * AudioCacheStore, forwards the item and path calls to it, and hands slow work to other services:
 * AudioCacheSaver and AudioCacheLoader for the cache file, and FileDownloader for audio files.
 * Requests go out as startService intents. Outcomes come back as broadcasts caught by three inner
 * receivers registered in onCreate, which update the store and flags and then re-broadcast
 * AudioCache.* actions to the rest of the app. The service methods and the receivers share the
 * saving, loading, file-name and pending fields, which enforce one order: switching cache files
 * saves the current file first and loads the next only after the saver replies.
 */
package net.zaltanix.cartoonmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegation, so holders of this service (such as AudioCacheBinder)
 * can use it as the store. The data itself lives in cache, which can be swapped at runtime.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	private final Handler           handler           = new Handler();
	/**
	 * Replaced outright when the loader reports LOADED, and set to null in onDestroy. It is
	 * package-private so the inner receivers can swap it. saveCacheFile casts it to AudioCacheMap
	 * to put it in an intent, so it must stay that type.
	 */
	AudioCacheStore       cache             = new AudioCacheMap();
	private AudioCacheSaverReceiver       saverReceiver      = null;
	private AudioCacheLoaderReceiver       loaderReceiver      = null;
	private FileDownloaderReceiver downloaderReceiver = null;
	boolean                     saving;
	boolean                     loading;
	/**
	 * Name of the file a save is running for, or empty when idle. saveCacheFile drops a second
	 * request for this name, and the saver receiver acts only on replies carrying it.
	 */
	String                  savingFileName;
	/**
	 * Name of the file a load is running for, or empty when idle. loadCache drops a repeat request
	 * for it, and the loader receiver ignores replies for any other name.
	 */
	String                  loadingFileName;
	/**
	 * File the current map came from. It is set only when a load succeeds and is empty until then,
	 * which makes playAudio load directly instead of saving first.
	 */
	String              cacheFileName      = "";
	/**
	 * File to load once the save started by playAudio replies; empty when nothing waits.
	 */
	String              pendingFileName      = "";
	CacheListener listener;
	
	@Override
	public final void setListener(CacheListener value) { listener = value; } 
	
	/**
	 * These broadcasts are implicit and carry CATEGORY_DEFAULT, so a listener's IntentFilter must
	 * list that category to match. The file name goes in FILENAME, while the error broadcasts use
	 * FILE.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Sent for both a cancelled load and a cancelled save, so listeners cannot tell the two apart
	 * by action.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Uses the same ERROR action as broadcastError and broadcastErrorMessage, with the file name
	 * in FILE.
	 */
	final void broadcastFileError(String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FILE", fileName);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	/**
	 * Passes the map as a parcelable extra to AudioCacheSaver. The saver's SAVED, CANCELLED or
	 * ERROR reply is matched against savingFileName by AudioCacheSaverReceiver. A null cache, an
	 * empty name, or the name already being saved does nothing.
	 */
	private void saveCacheFile(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) { 
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("net.zaltanix.cartoonmusic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("net.zaltanix.cartoonmusic.extra.FILENAME", fileName);
			// The flags are set together with the request, so a repeat call made before the reply
			// arrives is caught by the guard above.
			saving = true;
			savingFileName = fileName;
			startService(intent);
		} 
	}
	/**
	 * Asks AudioCacheLoader to read fileName. The loaded map arrives later in a LOADED broadcast
	 * and replaces cache only if its name still equals loadingFileName. A request for the file
	 * already loading is ignored.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) { 
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("net.zaltanix.cartoonmusic.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			// Once the pending file's load has begun it no longer waits, so it is cleared.
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		} 
	}
	// Switches to another cache file; the current one is saved first and the new one loaded once saving ends.
	public final void playAudio(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			// With no file loaded yet there is nothing to save, so the load starts at once.
			if (cacheFileName == null || cacheFileName.length() == 0) {
				loadCache(fileName);
			}
			else if (!fileName.equals(cacheFileName)) {
				pendingFileName = fileName;
				saveCacheFile(cacheFileName);
			}
			else {
				// Asking for the file already loaded drops any switch still waiting.
				pendingFileName = "";
			}
		}
	}
	/**
	 * Sends CANCEL to FileDownloader only while the item is DOWNLOADING; a QUEUED item, or one in
	 * any other state, is left as it is. The CANCELLED state is set later, when the downloader's
	 * broadcast arrives.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheStatus state = cache.getItemState(fromUri);
			if (state == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("net.zaltanix.cartoonmusic.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				intent.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri);
				this.startService(intent);
			}
		}
	}
	
	/**
	 * Returns true when the file is already on disk or a download was handed to FileDownloader.
	 * Returns false for a null cache, a null or empty URI, or no network. overwrite only decides
	 * whether the on-disk check below runs.
	 */
	public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoEnqueue) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isCached(fromUri)) {
				String itemPath = cache.getItemPath(fromUri);
				File file = new File(itemPath);
				// Resets the state to READY and reports ALREADY_IN_CACHE with the stored path,
				// passing autoEnqueue through unchanged as AUTOPLAY.
				if (file.exists()) {
					cache.setItemState(fromUri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri);
					intent.putExtra("net.zaltanix.cartoonmusic.extra.TO_PATH", itemPath);
					intent.putExtra("net.zaltanix.cartoonmusic.extra.AUTOPLAY", autoEnqueue);
					sendBroadcast(intent);
					return true;
				}
			}
			// A cached entry whose file is missing is downloaded again
			if (NetworkUtil.isAvailable()) {
				cache.setItemState(fromUri, CacheStatus.QUEUED);
				// Makes sure the directory exists before a path inside it is passed on; mkdirs
				// just returns false when it already exists.
				new File(cache.getCacheDirectory()).mkdirs();
				String toPath = cache.createItemPath(fromUri);
				// The path is stored in the map first, and the intent then reads it back from the
				// map.
				cache.setItemPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri);
				intent.putExtra("net.zaltanix.cartoonmusic.extra.TO_PATH", cache.getItemPath(fromUri));
				intent.putExtra("net.zaltanix.cartoonmusic.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("net.zaltanix.cartoonmusic.extra.AUTOPLAY", autoEnqueue);
				intent.putExtra("net.zaltanix.cartoonmusic.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("net.zaltanix.cartoonmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true whenever the item is marked cached, whether or not anything was removed. An
	 * existing file is handed to CacheFileTask with a DeleteCallback holding the URI and path. A
	 * missing file is settled at once by marking the item uncached and READY. A stored path that
	 * is empty changes nothing.
	 */
	public final boolean deleteAudio(String fromUri) {
		boolean valid = false;
		if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) { 
				valid = true;
				String toPath = cache.getItemPath(fromUri);
				if (toPath != null && toPath.length() > 0) {
					File file = new File(toPath);
					if (file.exists()) {
						new CacheFileTask(new DeleteCallback(this, fromUri, toPath)).execute(toPath);
					}
					else {
						cache.setItemCached(fromUri, false);
						cache.setItemState(fromUri, CacheStatus.READY);
					}
				}
		}
		return valid;
	}

    /**
     * These delegating methods fall back when cache is null, as after onDestroy: an empty string,
     * CacheItem.empty(), false or CacheStatus.NONE, while the setters do nothing.
     */
    @Override
    public final String getCacheDirectory() {
    	return cache != null ? cache.getCacheDirectory() : "";
    }
		
    @Override
    public final CacheItem getCacheItem(String fromUri) {
    	return (cache != null) ? cache.getCacheItem(fromUri) : CacheItem.empty();
    }
    
	@Override
	public final void setItemProgress(String fromUri, int position) {
		if (cache != null)
			cache.setItemProgress(fromUri, position);
	}
	
	@Override
	public final void setItemDetails(String fromUri, int position, CacheStatus state) {
		if (cache != null)
			cache.setItemDetails(fromUri, position, state);
	}
	
	@Override
	public final void setItemState(String fromUri, CacheStatus state) {
		if (cache != null)
    		cache.setItemState(fromUri, state);
	}
	
    @Override
    public final void setItemPath(String fromUri, String path) {
    	if (cache != null)
    		cache.setItemPath(fromUri, path);
    }
    
    @Override
    public final void setItemCached(String fromUri, boolean cached) {
    	if (cache != null)
    		cache.setItemCached(fromUri, cached);
   }
    
    @Override
    public final boolean containsItem(String toPath) {
    	return cache != null ? cache.containsItem(toPath) : false;
    }
    
	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}
	
    @Override
    public final CacheStatus getItemState(String fromUri) {
    	return cache != null ? cache.getItemState(fromUri) : CacheStatus.NONE;
    }
    
	@Override
	public final String getItemPath(String fromUri) {
		return cache != null ? cache.getItemPath(fromUri) : "";
	}
	
    @Override
    public final String getItemSource(String toPath) {
    	return cache != null ? cache.getItemSource(toPath) : "";
    }

	@Override
	public final String createItemPath(String fromUri) {
		return cache != null ? cache.createItemPath(fromUri) : "";
	}
	
    @Override
    public IBinder onBind(Intent intent) {
    	return new AudioCacheBinder(this);
    }
	
    @Override
	public void onCreate() {
		// A null map or the shared AudioCacheMap.EMPTY is replaced with a fresh map, so the
		// listener below is never attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The loader receiver attaches a new CacheChangeListener each time it swaps a loaded map
		// in.
		cache.setListener(new CacheChangeListener(this));
		if (downloaderReceiver == null) {
	        // Listens for the four FileDownloader outcomes. A filter with CATEGORY_DEFAULT still
	        // matches broadcasts sent without any category.
	        IntentFilter filter = new IntentFilter("net.zaltanix.cartoonmusic.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("net.zaltanix.cartoonmusic.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("net.zaltanix.cartoonmusic.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("net.zaltanix.cartoonmusic.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver(this);
	        if (downloaderReceiver != null) {
	            registerAppReceiver(downloaderReceiver, filter);
	        }
		}
		if (saverReceiver == null) {
	        IntentFilter filter = new IntentFilter("net.zaltanix.cartoonmusic.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.zaltanix.cartoonmusic.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.zaltanix.cartoonmusic.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver(this);
	        if (saverReceiver != null) {
	            registerAppReceiver(saverReceiver, filter);
	            // Clearing the save state here means a save recorded earlier cannot block
	            // saveCacheFile.
	            saving = false;
	            savingFileName = "";
	        }
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.zaltanix.cartoonmusic.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.zaltanix.cartoonmusic.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.zaltanix.cartoonmusic.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver(this);
	        if (loaderReceiver != null) {
	            registerAppReceiver(loaderReceiver, filter);
	            loading = false;
	            loadingFileName = "";
	        }
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the flag limits these receivers to broadcasts from this app. Earlier
		// releases have no such parameter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

    @Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
	    // Must run before cache is set to null, since saveCacheFile does nothing with a null
	    // cache. An empty cacheFileName skips the save.
	    saveCacheFile(cacheFileName);
	    if (cache != null) {
	    	cache.setListener(null);
	    }
	    cache = null;
	}

    @Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    String action = intent.getAction();
	    if (action.equals("net.zaltanix.cartoonmusic.AudioCache.action.START")) {
	    }
	    else if (action.equals("net.zaltanix.cartoonmusic.AudioCache.action.SAVE_CACHE")) {
		    String fileName = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
		    if (fileName == null || fileName.length() == 0) {
		    	// SAVE_CACHE and LOAD_CACHE both fall back to this default name when FILENAME is
		    	// missing or empty.
		    	fileName = "net.zaltanix.cartoonmusic_cache.dat";
		    }
		    saveCacheFile(fileName);
	    }
	    else if (action.equals("net.zaltanix.cartoonmusic.AudioCache.action.LOAD_CACHE") ) {
		    String fileName = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
		    if (fileName == null || fileName.length() == 0) {
		    	fileName = "net.zaltanix.cartoonmusic_cache.dat";
		    }
		    loadCache(fileName);
	    }
	    else if (action.equals("net.zaltanix.cartoonmusic.AudioCache.action.SET_ITEM") ) {
	    }
	    else if (action.equals("net.zaltanix.cartoonmusic.AudioCache.action.DOWNLOAD")) {
	    	String fromUri = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI");
	    	boolean overwrite = intent.getBooleanExtra("net.zaltanix.cartoonmusic.extra.OVERWRITE", false);
	    	boolean autoEnqueue = intent.getBooleanExtra("net.zaltanix.cartoonmusic.extra.AUTOPLAY", false);
	    	// The result is ignored. Callers learn the outcome only from later broadcasts, and
	    	// nothing is sent when it returns false.
	    	downloadAudio(fromUri, overwrite, autoEnqueue);
	    }
	    else if (action.equals("net.zaltanix.cartoonmusic.AudioCache.action.DELETE")) {
	    	String fromUri = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI");
	    	deleteAudio(fromUri);
	    }
		// The system does not restart this service after killing it.
		return START_NOT_STICKY;
	}

    /**
     * Accepts only replies whose FILENAME equals loadingFileName, so answers for a superseded load
     * are ignored. Each handled reply ends the load by clearing loading and loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	final AudioCacheService service;

    	public AudioCacheLoaderReceiver(AudioCacheService service) {
    		super();
    		this.service = service;
    	}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.zaltanix.cartoonmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String intentFile = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
				if (intentFile != null && intentFile.equals(service.loadingFileName)) {
					// cacheFileName changes only on a successful load; cancelled or failed loads
					// keep the previous file.
					service.cacheFileName = intentFile;
					// The loaded map replaces the old one outright and must be an AudioCacheMap or
					// the cast throws. It gets its own CacheChangeListener before LOADED is
					// broadcast.
					service.cache = (AudioCacheMap)(intent.getParcelableExtra("net.zaltanix.cartoonmusic.extra.AUDIO_CACHE"));
					if (intentFile.equals(service.pendingFileName)) {
						service.pendingFileName = "";
					}
					service.cache.setListener(new CacheChangeListener(service));
				    service.broadcastLoaded(intentFile);
					service.loading = false;
					service.loadingFileName = "";
				}
			}
			else if ("net.zaltanix.cartoonmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String intentFile = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
				if (intentFile != null && intentFile.equals(service.loadingFileName)) {
				    service.broadcastCancelled(intentFile);
					service.loading = false;
					service.loadingFileName = "";
				}
			}
			else if ("net.zaltanix.cartoonmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String intentFile = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
				if (intentFile != null && intentFile.equals(service.loadingFileName)) {
					// A load error goes out as the generic ERROR broadcast with an empty FILE.
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}
		}
    	
    }

    /**
     * Every outcome (SAVED, CANCELLED or ERROR) ends the save and then starts loading
     * pendingFileName if one waits, so a failed save still completes playAudio's switch. Replies
     * for any name other than savingFileName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	final AudioCacheService service;

    	public AudioCacheSaverReceiver(AudioCacheService service) {
    		super();
    		this.service = service;
    	}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.zaltanix.cartoonmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String intentFile = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
				if (intentFile != null && intentFile.equals(service.savingFileName)) {
				    // savingFileName equals intentFile here and is read before being cleared
				    // below.
				    service.broadcastSaved(service.savingFileName);
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						// loadCache clears this itself when it starts. Clearing it here also
						// covers a refused load, such as when that file is already loading or
						// cache is null.
						service.pendingFileName = "";
					}
				}
			}
			else if ("net.zaltanix.cartoonmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String intentFile = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
				if (intentFile != null && intentFile.equals(service.savingFileName)) {
				    service.broadcastCancelled(service.savingFileName);
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
			else if ("net.zaltanix.cartoonmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String intentFile = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FILENAME");
				if (intentFile != null && intentFile.equals(service.savingFileName)) {
				    service.broadcastError();
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
		}
    	
    }
	/**
	 * Maps FileDownloader outcomes onto item states, only for URIs the map already contains; other
	 * URIs are dropped without a broadcast. DOWNLOADING and DOWNLOADED are re-broadcast under
	 * AudioCache actions, ERROR becomes an error broadcast, and CANCELLED only changes the state.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
    	
		final AudioCacheService service;

    	public FileDownloaderReceiver(AudioCacheService service) {
    		super();
    		this.service = service;
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("net.zaltanix.cartoonmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.TO_PATH");
						service.cache.setItemState(fromUri, CacheStatus.DOWNLOADING);
					    service.broadcastDownloading(fromUri, toPath);
				    }
				}
			}
			
			if ("net.zaltanix.cartoonmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.TO_PATH");
						// An item is flagged cached only here, after the downloader reports
						// success. downloadAudio later trusts this flag only if the file still
						// exists.
						service.cache.setItemCached(fromUri, true);
						service.cache.setItemState(fromUri, CacheStatus.DOWNLOADED);
						boolean autoEnqueue = intent.getBooleanExtra("net.zaltanix.cartoonmusic.extra.AUTOPLAY", false);
						service.broadcastDownloaded(fromUri, toPath, autoEnqueue);
				    }
				}
			}
			
			else if ("net.zaltanix.cartoonmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.containsItem(fromUri)) {
						service.cache.setItemState(fromUri, CacheStatus.CANCELLED);
						
				    }
				}
			}
			
			else if ("net.zaltanix.cartoonmusic.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.containsItem(fromUri)) {
						service.cache.setItemState(fromUri, CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) { 
							// A non-empty ERROR_MESSAGE is passed on with the URI in FILE;
							// otherwise the generic ERROR with an empty FILE is sent.
							service.broadcastErrorMessage(fromUri, errorMessage);
						}
						else {
							service.broadcastError();
						}
				    }
				}
			}
		}
    }

	/**
	 * The state travels as its enum name in STATUS, so a receiver can turn it back with
	 * CacheStatus.valueOf. The URI goes in FILE.
	 */
	final void broadcastStatusChange(String fromUri, CacheStatus state) {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.STATUS", state.name());
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	
	/**
	 * autoEnqueue is the AUTOPLAY flag that came with the download request and back from
	 * FileDownloader.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoEnqueue) {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.TO_PATH", toPath);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.AUTOPLAY", autoEnqueue);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * An error with no file: FILE is set to an empty string rather than left out.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FILE", "");
		sendBroadcast(intent);
	}
	
    /**
     * Same ERROR action as broadcastError, adding ERROR_MESSAGE and putting the item in FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("net.zaltanix.cartoonmusic.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.ERROR_MESSAGE", message);
		intent.putExtra("net.zaltanix.cartoonmusic.extra.FILE", file);
		sendBroadcast(intent);
	}
    
}
