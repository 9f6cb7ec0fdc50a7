/*
 * Runs as an Android service that keeps a registry of audio items keyed by URI and passes each
 * item-level call to a delegate store, answering with neutral defaults when that delegate is null.
 * Downloads, cache saves and cache loads are each handed to another service started with an
 * Intent. Their results come back as broadcasts, which three nested receivers registered in
 * onCreate turn into status changes on the registry and into this service's own broadcasts.
 * Switching registry files is a chain: the current file is saved first, and the saver receiver
 * then loads the name held in pendingFileName.
 */
package com.prisazo;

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
 *  Keeps a registry of cached audio files. Files that are not cached yet are
 *  downloaded through FileDownloader; the registry itself is saved and
 *  loaded through AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	
    private final Handler handler = new Handler();    
	
    CacheListener listener;
	
	// Cache files
	String cacheFileName = "";
	/**
	 * File to load once the save in progress ends; cleared when that load starts or when
	 * switchCache asks for the current file again.
	 */
	String pendingFileName = "";
	
    // Receivers and their registration status
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
	/**
	 * savingFileName and loadingFileName are compared with the FILENAME extra of saver and loader
	 * replies, so only the reply for the request in progress is acted on; they also stop a second
	 * request for the same name while one runs.
	 */
	boolean saving;
	String savingFileName;
	boolean loading;
	String loadingFileName;
	
	/**
	 * Delegate store behind every accessor below; it becomes null in onDestroy, which is why each
	 * accessor checks it first.
	 */
	AudioCacheStore cache;
	
	public AudioCacheService() {
		// onCreate keeps this map unless it is null or EMPTY_CACHE.
		cache = new AudioCacheMap();
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
    
	@Override
	public final CacheItem getItem(String uri) {
		if (cache != null)
			return cache.getItem(uri);
		else
			return CacheItem.empty();
	}
	
	@Override
	public final String getPath(String uri) {
		if (cache != null)
			return cache.getPath(uri);
		else
			return "";
	}
	
	@Override
	public final boolean contains(String uri) {
		if (cache != null)
			return cache.contains(uri);
		else
			return false;
	}
	
	@Override
	public final boolean isCached(String uri) {
		if (cache != null)
			return cache.isCached(uri);
		else
			return false;
	}
	
	@Override
	public final CacheStatus getStatus(String uri) {
		if (cache != null)
			return cache.getStatus(uri);
		else
			return CacheStatus.NONE;
	}
	
	@Override
	public final String getFileName(String uri) {
		if (cache != null)
			return cache.getFileName(uri);
		else
			return "";
	}
	
	@Override
	public final void setPath(String uri, String path) {
		if (cache != null)
			cache.setPath(uri, path);
	}
	
    /**
     * @return The cache's directory
     * 
     */
	@Override
	public final String getCacheDirectory() {
		if (cache != null)
			return cache.getCacheDirectory();
		else
			return "";
	}
	
	@Override
	public final String getTempPath(String uri) {
		if (cache != null)
			return cache.getTempPath(uri);
		else
			return "";
	}
    
	@Override
	public final void setCached(String uri, boolean cached) {
		if (cache != null)
			cache.setCached(uri, cached);
	}
	
	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (cache != null)
			cache.setStatus(uri, status);
	}
	
    /**
     * Returns true when the file is already on disk (status READY, ALREADY_IN_CACHE broadcast) or
     * when a download was started. Returns false for a null store, a null or empty uri, or no
     * network. Example: overwrite false and isCached true but the file removed from disk, so the
     * check falls through to a fresh download.
     */
    public final boolean requestDownload(final String uri, boolean overwrite, boolean autoplay) {
	    	
    	if (cache != null && uri != null && uri.length() > 0) {
    		if (overwrite == false && cache.isCached(uri)) {   			
        			String cachePath = cache.getPath(uri);    			
        			File cacheFile = new File(cachePath);
        			if (cacheFile.exists()) {
        				cache.setStatus(uri, CacheStatus.READY);        				    				
        				broadcastAlreadyInCache(uri, cachePath, autoplay);
        				return true;
        			}
    		}
	    	// The network is checked only after the cached shortcut, so files already on disk are
	    	// served offline.
	    	if (NetworkChecker.isConnected() == true) {	    		
				cache.setStatus(uri, CacheStatus.QUEUED);
				
				// Create the cache directory if necessary
				File dir = new File(cache.getCacheDirectory());
				// The result of mkdirs is ignored; it is also false when the directory already
				// exists.
				dir.mkdirs();
				String localName = cache.getTempPath(uri);
				
				// Starts a download of the designated media file in the
				// cache directory
				cache.setPath(uri, localName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.prisazo.extra.FROM_URI", uri);
				intent.putExtra("com.prisazo.extra.TO_PATH", cache.getPath(uri));
				intent.putExtra("com.prisazo.extra.ACCEPT_HEADER", "audio/*");
				// Accept all audio files
				intent.putExtra("com.prisazo.extra.AUTOPLAY", autoplay);
				// The downloader always gets false here; the overwrite argument only decides
				// whether the cached shortcut above is skipped.
				intent.putExtra("com.prisazo.extra.OVERWRITE", false);
				// Unacceptable formats
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.prisazo.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				return true;
	    	}
    	}	    	
	    return false;    	
    }
	
    /**
     * Returns false for invalid input, no network, or an item not marked cached, and true
     * otherwise. A present file is deleted by DeleteFileTask, with DeleteCallback handling
     * completion. A file already gone is marked uncached and READY at once, with no broadcast. An
     * empty stored path also returns true without doing anything.
     */
    public final boolean deleteCachedFile(final String uri) {    	
	    	if (cache == null || uri == null || uri.length() <=0)    			
	    		return false;
	    	if (NetworkChecker.isConnected() == false)
	    		return false;
	    	
	    	if (cache.isCached(uri)) {			
	    		String localName = cache.getPath(uri);    		
			if (localName != null && localName.length() > 0) {
				if ((new File(localName)).exists()) {
					DeleteFileTask deleteTask = new DeleteFileTask(new DeleteCallback(this, uri, localName));
					deleteTask.execute(localName);
				}
				else {
					cache.setCached(uri, false);
					cache.setStatus(uri, CacheStatus.READY);    					
				}
			}
	    	}
	    	else
	    		return false;
	    	
	    return true;    	
    }
	
    @Override
    public final void setProgress(final String uri, final int progress) {
    	if (cache != null) {
    		cache.setProgress(uri, progress);
    	}
    }
    
    @Override
    public final void setStatus(final String uri, final int progress, final CacheStatus status) {
    	if (cache != null) {
    		cache.setStatus(uri, progress, status);
    	}
    }
    
    public final void cancelDownload(final String uri) {
    	if (cache == null || uri == null || uri.length() <= 0) {
    		return;
    	}
		
    	CacheStatus status = cache.getStatus(uri);
    	
		// Only a DOWNLOADING item gets a CANCEL request; the status change arrives later through
		// the downloader's CANCELLED broadcast.
		if (status == CacheStatus.DOWNLOADING) {	
			Intent intent = new Intent("com.prisazo.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
			intent.putExtra("com.prisazo.extra.FROM_URI", uri);
			startService(intent);
		}
    }
    
    /**
     * Loads a cache from the cache file indicated by the given name
     * 
     * @param fileName The source cache file
     */
    final void loadCache(final String fileName) {
		// A request for the file already being loaded is ignored, so repeated LOAD_CACHE intents
		// start one loader.
		if (fileName == null || fileName.length() <= 0 ||
			cache == null || fileName.equals(loadingFileName)) {
			return;
		}
        	    	
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.prisazo.extra.FILENAME", fileName);
		// The flags are set before the loader starts so that its reply matches loadingFileName in
		// the loader receiver.
		loading = true;
		loadingFileName = fileName;
		startService(intent);
		// Clears the pending name when it is the one now loading, so the saver receiver does not
		// start the same load again.
		if (fileName.equals(pendingFileName))
			pendingFileName = "";
    }
    
    /**
     * Saves the current cache to its file, then loads the replacing cache.
     * The new cache is indicated by parameter fileName.
     * 
     * @param fileName The name of the replacing cache file
     */
    public final void switchCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		
    	// With no current file there is nothing to save, so the new file is loaded directly.
    	if (cacheFileName == null || cacheFileName.length() == 0) {
    		loadCache(fileName);
    	}
    	else if (fileName.equals(cacheFileName) == false) {
    		// The load itself happens in the saver receiver after SAVED, CANCELLED or ERROR for
    		// this save.
    		pendingFileName = fileName;
    		saveCache(cacheFileName);
    	}
    	else {
    		// Asking for the file already in use cancels any earlier pending switch.
    		pendingFileName = "";
    	}
    	
    }
	
    private void saveCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null
			|| fileName.equals(savingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the delegate to be an AudioCacheMap; any other AudioCacheStore would
		// throw ClassCastException here.
		intent.putExtra("com.prisazo.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.prisazo.extra.FILENAME", fileName);
		saving = true;
		savingFileName = fileName;
		startService(intent);
    }
	
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new CacheBinder that holds this service.
        return new CacheBinder(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
			// Returning true makes the system call onRebind for later binds instead of onBind.
			return true;
    }    
        
    @Override
    public void onCreate() {
    	
    	// NetworkChecker's static context is set here, before requestDownload or deleteCachedFile
    	// can query it.
    	NetworkChecker.context = getApplicationContext();
    	if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
    		cache = new AudioCacheMap();    	
    	// Attaches the listener to the map kept from the constructor; a map loaded later gets its
    	// own listener in the loader receiver.
    	cache.setListener(new CacheMapListener(this));

    	// Register receiver to receive the downloader's
    	// broadcasts
        if (downloaderReceiver == null) {
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("com.prisazo.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.prisazo.FileDownloader.broadcast.DOWNLOADING");
    		filter.addAction("com.prisazo.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.prisazo.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver(this);
    		if (downloaderReceiver != null)
    			registerAppReceiver(downloaderReceiver, filter);
    	}
        
    	// Register receiver to receive the cache writer's broadcasts
        if (saverReceiver == null) {
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("com.prisazo.AudioCacheSaver.broadcast.SAVED");
    		filter.addAction("com.prisazo.AudioCacheSaver.broadcast.CANCELLED");
    		filter.addAction("com.prisazo.AudioCacheSaver.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheSaverReceiver(this);
    		if (saverReceiver != null) {
    			registerAppReceiver(saverReceiver, filter);
    			// Save state is reset whenever the saver receiver is registered, so no stale name
    			// blocks the first save.
    			saving = false;
    			savingFileName = "";
    		}
    	}
        
    	// Register receiver to receive the cache loader's broadcasts
        if (loaderReceiver == null) {
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("com.prisazo.AudioCacheLoader.broadcast.LOADED");
    		filter.addAction("com.prisazo.AudioCacheLoader.broadcast.CANCELLED");
    		filter.addAction("com.prisazo.AudioCacheLoader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver(this);
    		if (loaderReceiver != null) {
    			registerAppReceiver(loaderReceiver, filter);
    			loading = false;
    			loadingFileName = "";
    		}
    	}
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
    	// From API 33 a receiver registered at runtime must state whether it is exported;
    	// RECEIVER_NOT_EXPORTED keeps these three from receiving other apps' broadcasts.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else {
    		registerReceiver(receiver, filter);
    	}
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
    	
        // Dispatches on the action; START and SET_ITEM only make sure the service is running.
        final String action = intent.getAction(); 
    	
		if (action.equals("com.prisazo.AudioCache.action.START"))
			; // Nothing to do
		else if (action.equals("com.prisazo.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				// The same default file name is used for both save and load, so a default save can
				// be read back by a default load.
				fileName = "com.prisazo_cache.dat";
			}
			saveCache(fileName);
		}
		else if (action.equals("com.prisazo.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.prisazo_cache.dat";
			}
			loadCache(fileName);
		}
		else if (action.equals("com.prisazo.AudioCache.action.SET_ITEM")) {
			// Not handled
		}
		else if (action.equals("com.prisazo.AudioCache.action.DOWNLOAD")) {
			final String uri = intent.getStringExtra("com.prisazo.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.prisazo.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.prisazo.extra.AUTOPLAY", false);
			// The boolean result is dropped, so a refused download sends no broadcast.
			requestDownload(uri, overwrite, autoplay);
		}
		else if (action.equals("com.prisazo.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.prisazo.extra.FROM_URI");
			deleteCachedFile(uri);
		}
    	
		// START_NOT_STICKY: the system does not recreate the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	
    	// Unregister the file downloader's broadcast receiver
        if (downloaderReceiver != null) {
    		// Receivers go first, so replies from the save started below never reach this
    		// instance.
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
        
    	// Unregister the cache saver's broadcast receiver
        if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		savingFileName = "";
    	}
        
    	// Unregister the cache loader's broadcast receiver
        if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFileName = "";
    	}
        
        // Must run before cache is set to null, because saveCache returns early on a null store;
        // it also does nothing when no load ever set cacheFileName.
        saveCache(cacheFileName);
        
        if (cache != null) {
        	// Detaches the listener so the store no longer calls back into this service.
        	cache.setListener(null);
        }
        cache = null;
    }
    
	/**
	 * The text goes in the FILE extra. broadcastError(uri, message) puts the text in
	 * ERROR_MESSAGE and the key in FILE.
	 */
	final void broadcastError(final String message) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.FILE", message);
		sendBroadcast(intent);
	}

	/**
	 * Same broadcast as broadcastError(message) with an empty FILE extra.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(final String uri, final CacheStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name, so receivers can rebuild it with
		// CacheStatus.valueOf.
		intent.putExtra("com.prisazo.extra.STATUS", status.name());
		intent.putExtra("com.prisazo.extra.FILE", uri);
		sendBroadcast(intent);
	}
 	 
	final void broadcastDownloading(final String originalUri, final String localPath) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.FROM_URI", originalUri);
		intent.putExtra("com.prisazo.extra.TO_PATH", localPath);
		sendBroadcast(intent);
	}
	
	/**
	 * AUTOPLAY is passed through from the downloader's broadcast, which got it from
	 * requestDownload.
	 */
	final void broadcastDownloaded(final String originalUri, final String localPath, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.FROM_URI", originalUri);
		intent.putExtra("com.prisazo.extra.TO_PATH", localPath);
		intent.putExtra("com.prisazo.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(final String uri, final String localPath) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.FROM_URI", uri);
		intent.putExtra("com.prisazo.extra.TO_PATH", localPath);
		sendBroadcast(intent);
	}
	
	final void broadcastError(final String uri, final String message) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.prisazo.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Used for both save and load cancellations; only the FILENAME extra tells them apart.
	 */
	final void broadcastCancelled(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Carries the same extras as DOWNLOADED under a different action, so listeners can treat a
	 * cache hit like a finished download.
	 */
	final void broadcastAlreadyInCache(final String originalUri, final String localPath, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction("com.prisazo.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisazo.extra.FROM_URI", originalUri);
		intent.putExtra("com.prisazo.extra.TO_PATH", localPath);
		intent.putExtra("com.prisazo.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	/**
	 * Maps downloader broadcasts onto the registry. Any URI the current registry does not contain
	 * is ignored, for example after another cache file has been loaded.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
		
			String uri;
			String localPath;
			final String action = intent.getAction();
			
			if ("com.prisazo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				uri = intent.getStringExtra("com.prisazo.extra.FROM_URI");			
				if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
					localPath = intent.getStringExtra("com.prisazo.extra.TO_PATH");
					service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
				
					service.broadcastDownloading(uri, localPath);
				}
			}
			// Marks the item cached before setting DOWNLOADED, so anything reacting to the status
			// change already sees isCached true.
			if ("com.prisazo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				uri = intent.getStringExtra("com.prisazo.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
					localPath = intent.getStringExtra("com.prisazo.extra.TO_PATH");
					service.cache.setCached(uri, true);					
					service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
				
					boolean autoplay = intent.getBooleanExtra("com.prisazo.extra.AUTOPLAY", false);
				
					service.broadcastDownloaded(uri, localPath, autoplay);				
				}			
			}
			else if ("com.prisazo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				uri = intent.getStringExtra("com.prisazo.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
					// A cancellation only updates the status; this service sends no broadcast of
					// its own for it.
					service.cache.setStatus(uri, CacheStatus.CANCELLED);
				}			
			}
			else if ("com.prisazo.FileDownloader.broadcast.ERROR".equals(action)) {
				uri = intent.getStringExtra("com.prisazo.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
					service.cache.setStatus(uri, CacheStatus.ERROR);
					// The downloader's message goes out through broadcastError(message), which
					// puts it in FILE rather than the item's URI.
					String message = intent.getStringExtra("com.prisazo.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						service.broadcastError(message);
					}
					else {
						service.broadcastError();					
					}
				}			
			}

		}

	}
	
	/**
	 * All three outcomes clear the save state and then start the pending load, so a switch goes on
	 * even when the save failed or was cancelled.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
		
			String fileName;		
			final String action = intent.getAction();										
			if ("com.prisazo.AudioCacheSaver.broadcast.SAVED".equals(action)) {			
				fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
				
				// Replies for any other file name are ignored, so a late reply from an earlier
				// save changes nothing.
				if (fileName != null && fileName.equals(service.savingFileName)) {			
					service.broadcastSaved(fileName);
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						// loadCache has already cleared the pending name when it matched; this
						// clears it in every case.
						service.pendingFileName = "";
					}				
				}
			}
			// Saving was cancelled, broadcast it
			else if ("com.prisazo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
				if (fileName != null && fileName.equals(service.savingFileName)) {			
					service.broadcastCancelled(fileName);
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}			
			}
			// If there is a problem saving the cache, broadcast it
			else if ("com.prisazo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
				if (fileName != null && fileName.equals(service.savingFileName)) {							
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
	 * Only LOADED replaces the registry and sets cacheFileName; CANCELLED and ERROR keep the old
	 * registry and the old file name.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
		
			final String action = intent.getAction();												
			if ("com.prisazo.AudioCacheLoader.broadcast.LOADED".equals(action)) {			
				String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
				if (fileName != null && fileName.equals(service.loadingFileName)) {			
					service.cacheFileName = fileName;
					// The registry object is replaced by the one unparcelled from the loader, so
					// the listener has to be attached again below.
					service.cache = (AudioCacheMap) intent.getParcelableExtra("com.prisazo.extra.AUDIO_CACHE");
					if (fileName.equals(service.pendingFileName)) {
						service.pendingFileName = "";	
					}
		    		service.cache.setListener(new CacheMapListener(service));
				
					service.broadcastLoaded(fileName);
					// The loading state is cleared only after LOADED is broadcast.
					service.loading = false;
					service.loadingFileName = "";
				}
			}
			// Loading was cancelled, broadcast it
			else if ("com.prisazo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
				if (fileName != null && fileName.equals(service.loadingFileName)) {			
				
					service.broadcastCancelled(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}			
			}
			// If there is a problem loading the cache, broadcast it
			else if ("com.prisazo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
				if (fileName != null && fileName.equals(service.loadingFileName)) {			
					// A load error is reported with an empty FILE extra, without the file name.
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}			
			}

		}

	}
	
}
