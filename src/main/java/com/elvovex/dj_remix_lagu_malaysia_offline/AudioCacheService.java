/*
 * Runs the app's audio cache as a bound and started Android service: each audio URL maps to a
 * downloaded file, and these records are kept in named cache files. downloadItem marks a URL
 * QUEUED in the current AudioCacheMap and starts FileDownloader with the open cache file's name as
 * a tag. FileDownloaderReceiver then updates the item's status, shows progress, and lowers an
 * active-download count; when that count reaches zero, the service saves if anything changed and
 * leaves the foreground. Loading, saving and updating other cache files happen in separate
 * services that report back through the loader, saver and updater receivers. The static cacheMaps
 * registry passes maps between these services by file name. Change and save timestamps decide
 * whether a save is needed.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries and updates go to the current map, _cacheMap. When _cacheMap is null, as it is
 * after onDestroy, the methods return empty, false or "" defaults.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

	/**
	 * Registry of maps keyed by cache file name. It is static, so it is shared by every service
	 * instance. It stays null until the first registerCacheMap call with a non-empty name, and
	 * until then getCacheMap returns null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Lazily created by getNotificationBuilder and reused, so progress updates change the same
	 * builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set in onCreate. Every broadcast method dereferences it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Registered in onCreate and unregistered in onDestroy, like the other three receivers. The
	 * null check in onCreate keeps each of them registered at most once.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * URLs whose download this service started or saw as DOWNLOADING. Every removal site sets the
	 * set back to null once it is empty, which is why isPending and the receivers test for null
	 * first.
	 */
	private Set<String> _pendingUrls;
	private AudioCacheSaverReceiver _saverReceiver;
	/**
	 * Set only when the saver confirms SAVED, to the time that save started, so a change made
	 * while it ran still counts. A cancelled or failed save leaves hasChanges true, so the next
	 * saveIfChanged tries again.
	 */
	private long _lastSaveTime;
	/**
	 * Stamped in startSave just before the saver starts. The saver receiver copies it into
	 * _lastSaveTime only on SAVED.
	 */
	private long _saveStartTime;
	/**
	 * Stamped by _itemListener on every item status change and by the loader receiver after a load
	 * or merge. hasChanges compares it with _lastSaveTime.
	 */
	private long _lastChangeTime;
    private AudioCacheLoaderReceiver _loaderReceiver;
    private AudioCacheUpdaterReceiver _updaterReceiver;
	/**
	 * Empty until a cache file is opened. It tags download and cancel intents so results can be
	 * matched to the open file, and it is the default name for the SAVE_CACHE and LOAD_CACHE
	 * actions.
	 */
	private String currentName="";
	/**
	 * A cache file name waiting to be loaded. The saver receiver loads it once the running save
	 * ends in any way. loadFile and the loader receiver clear it when that name is loaded.
	 */
	private String pendingName="";

	/**
	 * The capacity given to every AudioCacheMap this service creates: the field initializer,
	 * selectCache and onCreate.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Java runs field initializers in source order, so this listener must stay above the _cacheMap
	 * initializer, which passes it to the map's constructor. The map reports each eviction with
	 * whether deleting the file worked, and the listener turns that into a DELETED or an ERROR
	 * broadcast.
	 */
	private AudioCacheMap.EvictionListener _mapListener = new AudioCacheMap.EvictionListener() {
		@Override public void onEvicted(String url, String fileName, boolean success) {
			if (success) {
				broadcastDeleted(url, fileName);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, fileName));
			}
		}
	};

    /**
     * Each call adds one active download and posts the shared download notification as the
     * foreground notification. The terminal handlers in the receivers subtract one each. Example:
     * two downloads started give a count of 2; the first DOWNLOADED brings it to 1 and the service
     * stays in the foreground; the second brings it to 0, which triggers saveIfChanged and
     * stopForeground.
     */
    private void showForeground(Notification notification) {
        _activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry for that name; otherwise the
     * entry is replaced.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap){
		if (filename != null && filename.length() > 0){
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null){
				if (cacheMap != null){
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when the registry was never created, or when nothing
	 * is registered under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename){
		if (filename != null && filename.length() > 0){
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

	/**
	 * Stores the flag "notfound_" plus the name in the private "AudioCacheService" preferences.
	 * mergeCacheFile reads this flag to skip that file. apply() writes asynchronously. A null or
	 * empty name is ignored.
	 */
	private static void markNotFound(Context context, String filename){
		if (filename != null && filename.length() > 0){
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null){
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Does nothing for an empty name, a null map, or a name already being saved. The map is
	 * registered before the saver starts because the intent carries only the file name. The start
	 * time is stamped before the start, so any change made during the save counts as newer.
	 * ContextCompat starts the saver as a foreground service on API 26 and later, and as a normal
	 * service below that.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap){
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(_savingFileName)){
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);
			intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME", filename);
			_savingFileName = filename;
			_saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * If nothing is registered under the name, a fresh empty map is created, registered and made
	 * current, and the loader is asked to fill it; its LOADED result later calls back here with
	 * useExisting true. If a map is registered, it is adopted and given this service's two
	 * listeners. With useExisting set, the previous current map's items are first merged into it,
	 * unless both are the same object.
	 */
	private void selectCache(String filename, boolean useExisting){
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null){
			_cacheMap = new AudioCacheMap(getDefaultCapacity(), _mapListener);
			_cacheMap.statusListener = _itemListener;
			registerCacheMap(filename, _cacheMap);
			loadFile(filename);
		} else {
			cacheMap.evictionListener = _mapListener;
			cacheMap.statusListener = _itemListener;
			if (useExisting && _cacheMap != null && cacheMap != _cacheMap){
				cacheMap.mergeFrom(_cacheMap);
			}
			_cacheMap = cacheMap;
		}
		currentName = filename;
	}

	/**
	 * Saves the current map under currentName. startSave ignores the call when currentName is
	 * still empty or a save of that name is already running.
	 */
	private void saveIfChanged(){
		if (hasChanges()){
			startSave(currentName, _cacheMap);
		}
	}

	/**
	 * Tells listeners that the URL's file already exists at fileName, so no download was started.
	 */
	private void broadcastAlreadyInCache(String url, String fileName){
		final Intent intent = new Intent();
		intent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI", url);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the "audio_cache" channel, which onCreate creates on API 26 and later. It is an
	 * ongoing, silent-after-first-alert notification without a timestamp. Because the builder is
	 * reused, the content text and progress from the last update stay set until overwritten;
	 * downloadItem resets the text to "" before going foreground.
	 */
	private NotificationCompat.Builder getNotificationBuilder(){
		if (notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
                    .setShowWhen(false);
		}
		return notificationBuilder;
	}

    /**
     * An ArraySet ignores duplicates, so a URL added here by downloadItem and again on DOWNLOADING
     * is stored once.
     */
    private void addPendingUrl(String url){
        if (_pendingUrls == null){
            _pendingUrls = new ArraySet<String>();
        }
        _pendingUrls.add(url);
    }

	/**
	 * A generic error: the FILE extra is empty, and no message is attached.
	 */
	void broadcastError(){
		final Intent intent = new Intent();
		intent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * False for a null URL and whenever the set is null, which means it is empty.
	 */
	boolean isPending(String url){
		return (_pendingUrls != null && url != null && _pendingUrls.contains(url));
	}

	/**
	 * Sent after a cache file finishes loading, or after another file has been merged into the
	 * current one.
	 */
	void broadcastLoaded(String filename){
		final Intent intent = new Intent();
		intent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a save or load of this file is cancelled.
	 */
	void broadcastCancelled(String filename){
		final Intent intent = new Intent();
		intent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for the current map and also for downloads the updater recorded in another cache file.
	 */
	void broadcastDownloaded(String url, String fileName){
		final Intent intent = new Intent();
		intent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI", url);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by the eviction listener and by deleteItem's callback after the file is removed.
	 */
	void broadcastDeleted(String url, String fileName){
		final Intent intent = new Intent();
		intent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI", url);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same action as broadcastError, but with the message and the URL it concerns.
	 */
	void broadcastErrorMessage(String url, String error){
		final Intent intent = new Intent();
		intent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Name of the save in flight, or "" when there is none. startSave refuses a second save of the
	 * same name until the saver receiver clears it.
	 */
	private String _savingFileName;
    /**
     * Name of the load in flight, or "" when there is none. loadFile refuses to start that name
     * again until the loader receiver clears it.
     */
    private String _loadingFileName;
	/**
	 * Foreground downloads not yet finished. Each decrement clamps it at 0, and reaching 0
	 * triggers the save and stopForeground.
	 */
	private int _activeDownloads;
	/**
	 * Starts as an empty map with only the eviction listener. onCreate replaces it when needed and
	 * attaches _itemListener.
	 */
	private AudioCacheMap _cacheMap = new AudioCacheMap(getDefaultCapacity(), _mapListener);
	/**
	 * Optional external listener, called after the local STATUS_CHANGE broadcast.
	 */
	private AudioCacheControl.StatusListener listener;
	/**
	 * Stamps the change time before broadcasting, so hasChanges already sees the change when a
	 * receiver reacts. The status is sent as its enum name.
	 */
	private AudioCacheControl.StatusListener _itemListener = new StatusListener() {
		@Override public void onStatusChanged(String url, CacheItem.CacheStatus status) {
            _lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.STATUS", status.name());
            intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * Returns true when the URL is already pending, when it is cached and its file exists, or when
	 * a download was started. Returns false for a null or empty URL, a null map, or when offline.
	 * Example: a cached URL whose file was deleted from disk skips the early return, is set to
	 * QUEUED, gets a new generated file name, and is downloaded again.
	 */
	@Override public boolean downloadItem(String url, final boolean overWriteIfExists, final boolean autoPlay, final PendingIntent autoPlayIntent) {
		if (isPending(url)){
			return true;
		}
		if (_cacheMap != null && url != null && url.length() > 0){
			File fileData;
			// overWriteIfExists only decides whether this cached check is skipped.
			if (!overWriteIfExists && _cacheMap.isItemCached(url)){
				String fileName = _cacheMap.getItemPath(url);
				fileData = new File(fileName);
				if (fileData.exists()) {
					_cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(url, fileName);
					return true;
				}
			}

			// When offline, the method returns false and leaves the item's status unchanged.
			if (ConnectivityUtils.isOnline()) {
				_cacheMap.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
				// Creates the cache directory if it is missing. The result of mkdirs is not
				// checked.
				fileData = new File(_cacheMap.getDirectory());
				fileData.mkdirs();
				String fileName = _cacheMap.generateFileName(url);
				_cacheMap.setItemPath(url, fileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI", url);
				// TO_PATH is read back from the map after setItemPath, so it carries the path as
				// the map stores it.
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TO_PATH", _cacheMap.getItemPath(url));
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUTOPLAY", autoPlay);
				// This tag lets the receivers tell a result for the open cache file (forCurrentFile)
				// from one that must go to the updater.
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUDIO_CACHE_FILENAME", currentName);
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// The downloader always receives false here, whatever overWriteIfExists was.
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.example.dj_remix_lagu_malaysia_offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				// Order: the downloader is started, then showForeground raises the active count,
				// and then the URL is marked pending. From then on, repeated calls for this URL
				// return true at the isPending check without starting another download.
				startService(intent);
				showForeground(getNotificationBuilder().setContentText("").build());
				addPendingUrl(url);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no current map.
	 */
	@Override public CacheItem getItem(String url) {
		if (_cacheMap != null){
			return _cacheMap.getItem(url);
		}
		return CacheItem.empty();
	}

	@Override public String getCacheDirectory() {
		if (_cacheMap != null){
			return _cacheMap.getDirectory();
		}
		return "";
	}

	@Override public String getItemFileName(String url) {
		if (_cacheMap != null){
			return _cacheMap.getItemFileName(url);
		}
		return "";
	}

	@Override public String getItemPath(String url) {
		if (_cacheMap != null){
			return _cacheMap.getItemPath(url);
		}
		return "";
	}

	@Override public boolean isItemCached(String url) {
		if (_cacheMap != null){
			return _cacheMap.isItemCached(url);
		}
		return false;
	}

	@Override public boolean containsItem(String url) {
		if (_cacheMap != null){
			return _cacheMap.containsItem(url);
		}
		return false;
	}

	/**
	 * A name already being loaded is not requested twice. pendingName is cleared when its load
	 * actually starts.
	 */
	void loadFile(String filename){
		if (filename != null && filename.length() > 0 && !filename.equals(_loadingFileName)){
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME", filename);
			_loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingName)){
				pendingName = "";
			}
		}
	}

	/**
	 * filename must not be null, because length() is called on it. The merge is skipped for a file
	 * marked not found and for the file already open. The loader's answer arrives in
	 * AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
	 */
	public void mergeCacheFile(String filename){
		if (filename.length() > 0){
			boolean notFound = false;
			if (filename.length() > 0){
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null){
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			// ask the loader to merge the saved cache into the current one and delete it afterwards
			if (!notFound && !filename.equals(currentName)){
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME", filename);
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Reopening the current file does nothing. The first open, when currentName is empty, merges
	 * the items gathered so far into the opened file's map. Later switches save the current map
	 * under its own name and then switch without merging. If _cacheMap is null, the method goes
	 * straight to selectCache without merging.
	 */
	public void openCacheFile(String filename){
		if (filename.length() > 0){
			if (_cacheMap != null){
				if (filename.equals(currentName)){
					return;
				}
				if (currentName == null || currentName.length() <= 0){
					selectCache(filename, true);
					return;
				}
				// save the current cache before switching to the new file
				registerCacheMap(currentName, _cacheMap);
				requestSave(currentName);
			}
			// The previous map stays registered under its old name, so reopening that file adopts
			// it from the registry instead of loading it again.
			selectCache(filename, false);
		}
	}

	@Override public void setItemPinned(String url, boolean pinned) {
		if (_cacheMap != null){
			_cacheMap.setItemPinned(url, pinned);
		}
	}

	/**
	 * Returns true whenever the URL is cached, including when its path is empty and nothing is
	 * done. Returns false when offline, for an empty URL, or when the URL is not cached. An
	 * existing file is deleted off the calling thread by FileDeleteTask, and the callback unpins
	 * the item, sets it READY and broadcasts. A missing file only resets the item, with no
	 * broadcast.
	 */
	@Override public boolean deleteItem(final String url) {
		if (_cacheMap != null && url != null && url.length() > 0 && ConnectivityUtils.isOnline()) {
			if (_cacheMap.isItemCached(url)){
				final String fileName = _cacheMap.getItemPath(url);
				if (fileName != null && fileName.length() > 0){
					if (new File(fileName).exists()){
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override public void onDeleteResult(boolean success) {
								if (success) {
									_cacheMap.setItemPinned(url, false);
									_cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
									broadcastDeleted(url, fileName);
								} else {
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, fileName));
								}
							}
						});
						task.execute(fileName);
					} else {
						_cacheMap.setItemPinned(url, false);
						_cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast, tagged
	 * with currentName, then reaches FileDownloaderReceiver, which lowers the active count.
	 */
	@Override public void cancelDownload(String url) {
		if (_cacheMap != null && url != null && url.length() > 0){
			final CacheItem.CacheStatus status = _cacheMap.getItemStatus(url);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				final Intent intent = new Intent("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI", url);
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUDIO_CACHE_FILENAME", currentName);
				startService(intent);
			}
		}
	}

	/**
	 * Shorthand for downloadItem with no overwrite and no autoplay.
	 */
	@Override public boolean download(String url) {
		return downloadItem(url, false, false, null);
	}

	@Override public void setItemStatus(String url, CacheItem.CacheStatus status) {
		if (_cacheMap != null){
			_cacheMap.setItemStatus(url, status);
		}
	}

	@Override public void setItemSizeAndStatus(String url, int size, CacheItem.CacheStatus status) {
		if (_cacheMap != null){
			_cacheMap.setItemSizeAndStatus(url, size, status);
		}
	}

	@Override public void setItemSize(String url, int size) {
		if (_cacheMap != null){
			_cacheMap.setItemSize(url, size);
		}
	}

	/**
	 * Acts only on results for the name in _savingFileName, so a stale result for another name is
	 * ignored. Each of SAVED, CANCELLED and ERROR clears _savingFileName so that name can be saved
	 * again, then starts loading pendingName if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME");
				if (filename != null && filename.equals(_savingFileName)) {
					_lastSaveTime = _saveStartTime;
					final Intent resultIntent = new Intent();
					resultIntent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(resultIntent);	_savingFileName = "";
					if (pendingName != null && pendingName.length() > 0){
						loadFile(pendingName);
						pendingName = "";
					}
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME");
				if (filename != null && filename.equals(_savingFileName)) {
					broadcastCancelled(filename);
					_savingFileName = "";
					if (pendingName != null && pendingName.length() > 0){
						loadFile(pendingName);
						pendingName = "";
					}
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME");
				if (filename != null && filename.equals(_savingFileName)) {
					broadcastError();
					_savingFileName = "";
					if (pendingName != null && pendingName.length() > 0){
						loadFile(pendingName);
						pendingName = "";
					}
				}
			}
		}
	}

	/**
	 * Always saves the current map, even under a name that differs from currentName, as with
	 * SAVE_CACHE given an explicit FILENAME.
	 */
	private void requestSave(String fileName){
        startSave(fileName, _cacheMap);
    }

	/**
	 * Handles the updater's results for downloads recorded into a cache file other than the open
	 * one. Only pending keys were counted by showForeground, so only they lower the active count.
	 * SAVED also fires the autoplay intent and broadcasts DOWNLOADED, whether the key was pending
	 * or not.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)){
				final String key = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.KEY");
				if (key != null && key.length() > 0){
					final String fileName = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.PATH");
					final boolean autoPlay = intent.getBooleanExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUTOPLAY", false);
					if (autoPlay){
						final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null){
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) { }
						}
					}

					// The active count is lowered only here, for pending keys. Reaching 0 saves
					// the current map if it changed and leaves the foreground.
					if (isPending(key)) {
						if (_pendingUrls != null){
							_pendingUrls.remove(key);
							if (_pendingUrls.isEmpty()){
								_pendingUrls = null;
							}
						}

						broadcastDownloaded(key, fileName);
						_activeDownloads--;
						if (_activeDownloads <= 0) {
							_activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, fileName);
					}
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.KEY");
				if (key != null && key.length() > 0){
					if (isPending(key)) {
						if (_pendingUrls != null){
							_pendingUrls.remove(key);
							if (_pendingUrls.isEmpty()){
								_pendingUrls = null;
							}
						}

						_activeDownloads--;
						if (_activeDownloads <= 0) {
							_activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.KEY");
				if (key != null && key.length() > 0){
					if (isPending(key)) {
						if (_pendingUrls != null){
							_pendingUrls.remove(key);
							if (_pendingUrls.isEmpty()){
								_pendingUrls = null;
							}
						}
						_activeDownloads--;
						if (_activeDownloads <= 0) {
							_activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * forCurrentFile is true when the broadcast is tagged with the open cache file. Without that tag,
	 * an event is applied only if the current map already contains the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Each downloader event is applied to the current map only when it is tagged with the open
		 * file or the map already contains the URL. Terminal events remove the URL from the
		 * pending set and lower the active count when the download was counted.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUDIO_CACHE_FILENAME");
			final boolean forCurrentFile = filename != null && filename.equals(currentName);
			// This if stands apart from the else-if chain below. An action matches only one of the
			// strings, so the effect is the same as a single chain.
			if ("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI");
				if (url != null && url.length() > 0) {
                    if (forCurrentFile || _cacheMap.containsItem(url)){
                        final String fileName = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TO_PATH");
                        _cacheMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // Marking the URL pending here means a later terminal event still lowers
                        // the count after the user has switched to another cache file.
                        addPendingUrl(url);
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI", url);
                        resultIntent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TO_PATH", fileName);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
				}
			}

			if ("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI");
				if (url != null && url.length() > 0) {
                    if (forCurrentFile || _cacheMap.containsItem(url)) {
                        final String fileName = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TO_PATH");

                        // Example: a download starts while "a" is open, and the user then opens
                        // "b". DOWNLOADED arrives tagged "a", so forCurrentFile is false, but the
                        // URL is still pending from downloadItem and the count is lowered. If the
                        // URL is neither tagged current nor pending, the count is left alone.
                        boolean countedAsActive = true;
                        // A finished download is pinned.
                        _cacheMap.setItemPinned(url, true);
                        _cacheMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUTOPLAY", false);
                        if (autoPlay){
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null){
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        if (!forCurrentFile && !isPending(url)){
                            countedAsActive = false;
                        }

                        // The URL is removed from the pending set even when the download was not
                        // counted, so a later updater SAVED for it only broadcasts.
                        if (_pendingUrls != null){
                            _pendingUrls.remove(url);
                            if (_pendingUrls.isEmpty()){
                                _pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, fileName);
                        if (countedAsActive) {
                            _activeDownloads--;
                            if (_activeDownloads <= 0) {
                                _activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, let the updater record it there
                    if (!forCurrentFile) {
                        final String fileName = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TO_PATH");
                        // Forwarding needs the cache file tag, the URL and the target path. All
                        // original extras are copied, and the cache file name, KEY and PATH are
                        // set explicitly for the updater.
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && fileName != null && !fileName.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.example.dj_remix_lagu_malaysia_offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.KEY", url);
                            updaterIntent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.PATH", fileName);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI");
				if (url != null && url.length() > 0) {
                    if (forCurrentFile || _cacheMap.containsItem(url)) {
                        final long bytesDownloaded = intent
                                .getLongExtra("com.example.dj_remix_lagu_malaysia_offline.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TOTAL_BYTES", 0);
                        final String fileName = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.TO_PATH");
                        String title = "";
                        if (fileName != null) {
                            int slashIndex = fileName.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = fileName.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                title = fileName.substring(slashIndex + 1);
                            } else {
                                title = fileName;
                            }
                        }

                        final Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                                .build();

                        // Uses the foreground notification's id, so this updates that notification
                        // instead of posting a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI");
				if (url != null && url.length() > 0) {
                    // The status becomes CANCELLED for any matching URL. The count is lowered only
                    // when the event is tagged with the open file or the URL is pending. Example:
                    // an untagged, non-pending URL contained in the map only changes status.
                    if (forCurrentFile || _cacheMap.containsItem(url)) {
                        _cacheMap.setItemStatus(url, CacheItem.CacheStatus.CANCELLED);
                        if (forCurrentFile || isPending(url)) {
                            if (_pendingUrls != null) {
                                _pendingUrls.remove(url);
                                if (_pendingUrls.isEmpty()) {
                                    _pendingUrls = null;
                                }
                            }
                            _activeDownloads--;
                            if (_activeDownloads <= 0) {
                                _activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI");
				if (url != null && url.length() > 0) {
                    if (forCurrentFile || _cacheMap.containsItem(url)) {
                        _cacheMap.setItemStatus(url, CacheItem.CacheStatus.ERROR);
                        final String error = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.ERROR_MESSAGE", error);
                            resultIntent.putExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILE", url);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPending(url)) {
                            if (_pendingUrls != null) {
                                _pendingUrls.remove(url);
                                if (_pendingUrls.isEmpty()) {
                                    _pendingUrls = null;
                                }
                            }
                            _activeDownloads--;
                            if (_activeDownloads <= 0) {
                                _activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
				}
			}
		}
	}

	/**
	 * Handles the loader's results. LOADED for the open file adopts the loaded map. LOADED with
	 * MERGE_AND_DELETE folds another file's map into the current data and removes that file.
	 * CANCELLED, FILE_NOT_FOUND and ERROR for a plain load report an error, or the cancellation,
	 * and clear _loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.example.dj_remix_lagu_malaysia_offline.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete){
						boolean success = false;
						if (filename.length() > 0 && !filename.equals(currentName)) {
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null){
								cacheMap.evictionListener = _mapListener;
								cacheMap.statusListener = _itemListener;
								// The loaded map absorbs the current map's items and replaces it.
								// It is then registered under currentName, and its own name is
								// removed below, so only the open file maps to it.
								if (cacheMap != _cacheMap && _cacheMap != null){
									cacheMap.mergeFrom(_cacheMap);
								}
								_cacheMap = cacheMap;
								registerCacheMap(currentName, _cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the loaded file is expected.
								final File saveFile = getFileStreamPath(filename);
								final String saveFileName = saveFile.getAbsolutePath();
								if (saveFile.exists()){
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										// The delete result is not used.
										@Override public void onDeleteResult(boolean success) {}
									});
									task.execute(saveFileName);
								}
								// Marked not found, so a later mergeCacheFile of the same name
								// does nothing.
								markNotFound(AudioCacheService.this, filename);
								success = true;
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
						}
						if (success) {
							// Stamping a change means the merged map is written on the next
							// saveIfChanged.
							_lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentName)){
						selectCache(filename, true);
						if (filename.equals(pendingName)){
							pendingName = "";
						}
						_lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						_loadingFileName = "";
					}
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME");
				if (filename != null && filename.equals(_loadingFileName)) {
					broadcastCancelled(filename);
					_loadingFileName = "";
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.example.dj_remix_lagu_malaysia_offline.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete){
					// For a merge, the missing file is marked so mergeCacheFile skips it next
					// time. For a plain load, this is reported as an error.
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(_loadingFileName)) {
					broadcastError();
					_loadingFileName = "";
				}
			} else if ("com.example.dj_remix_lagu_malaysia_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.example.dj_remix_lagu_malaysia_offline.extra.MERGE_AND_DELETE", false);
				// Errors from a merge are not reported.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(_loadingFileName)) {
						broadcastError();
						_loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Android creates services through a public no-argument constructor.
	 */
	public AudioCacheService() {
	}

	/**
	 * Each bind returns a new LocalBinder that wraps this service instance.
	 */
	@Override public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}

	/**
	 * Must run before any other method, because it sets broadcastManager, the static
	 * AudioCacheMap.directory (the "audio" folder in the app's files directory) and
	 * ConnectivityUtils.context.
	 */
	@Override public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
		ConnectivityUtils.context = getApplicationContext();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 onward. This one has low importance, is
		// hidden on the lock screen, and uses no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel audioChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioChannel.setShowBadge(false);
			audioChannel.enableLights(false);
			audioChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioChannel);
		}

		// The map is replaced when it is null or is the object held in AudioCacheMap.defaultMap.
		// The status listener is then attached either way.
		if (_cacheMap == null || _cacheMap == AudioCacheMap.defaultMap) {
			_cacheMap = new AudioCacheMap(getDefaultCapacity(), _mapListener);
		}
		_cacheMap.statusListener = _itemListener;

		if (downloaderReceiver == null){
			final IntentFilter filter = new IntentFilter("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null){
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (_saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.example.dj_remix_lagu_malaysia_offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.dj_remix_lagu_malaysia_offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.dj_remix_lagu_malaysia_offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_saverReceiver = new AudioCacheSaverReceiver();
			if (_saverReceiver != null){
				broadcastManager.registerReceiver(_saverReceiver, filter);
				_savingFileName = "";
			}
		}
        if (_loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.dj_remix_lagu_malaysia_offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.dj_remix_lagu_malaysia_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.dj_remix_lagu_malaysia_offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.dj_remix_lagu_malaysia_offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _loaderReceiver = new AudioCacheLoaderReceiver();
            if (_loaderReceiver != null){
                broadcastManager.registerReceiver(_loaderReceiver, filter);
                _loadingFileName = "";
            }
        }
        if (_updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.dj_remix_lagu_malaysia_offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.dj_remix_lagu_malaysia_offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.dj_remix_lagu_malaysia_offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _updaterReceiver = new AudioCacheUpdaterReceiver();
            if (_updaterReceiver != null){
                broadcastManager.registerReceiver(_updaterReceiver, filter);
            }
        }
	}

	/**
	 * The receivers are unregistered first, so no broadcast runs during teardown. saveIfChanged
	 * must come before _cacheMap is set to null, because startSave needs the map.
	 */
	@Override public void onDestroy() {
		if (downloaderReceiver != null){
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (_saverReceiver != null){
			broadcastManager.unregisterReceiver(_saverReceiver);
			_saverReceiver = null;
			_savingFileName = "";
		}
        if (_loaderReceiver != null){
            broadcastManager.unregisterReceiver(_loaderReceiver);
            _loaderReceiver = null;
            _loadingFileName = "";
        }
        if (_updaterReceiver != null){
            broadcastManager.unregisterReceiver(_updaterReceiver);
            _updaterReceiver = null;
        }

        saveIfChanged();
		// The maps stay in the static registry after the service is gone, so their listeners are
		// detached here and cannot call back into a destroyed service.
		if (cacheMaps != null){
			for (AudioCacheMap cacheMap : cacheMaps.values()){
				cacheMap.statusListener = null;
				cacheMap.evictionListener = null;
			}
		}
		if (_cacheMap != null){
			_cacheMap.statusListener = null;
			_cacheMap.evictionListener = null;
		}
		_cacheMap = null;

		super.onDestroy();
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Expects a non-null intent with a non-null action. SAVE_CACHE and LOAD_CACHE fall back to
	 * currentName when no FILENAME is given. SAVE_CACHE with ONLY_IF_CHANGED saves only if
	 * hasChanges() is true.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.example.dj_remix_lagu_malaysia_offline.AudioCache.action.START")) {
			// nothing to do, the service is only started
		} else if (action.equals("com.example.dj_remix_lagu_malaysia_offline.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentName != null && currentName.length() > 0){
				fileName = currentName;
			}
			final boolean ifChanged = intent.getBooleanExtra("com.example.dj_remix_lagu_malaysia_offline.extra.ONLY_IF_CHANGED", false);
			if (!ifChanged || hasChanges()){
				requestSave(fileName);
			}
		} else if (action.equals("com.example.dj_remix_lagu_malaysia_offline.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentName != null && currentName.length() > 0){
				fileName = currentName;
			}
			loadFile(fileName);
		} else if (!action.equals("com.example.dj_remix_lagu_malaysia_offline.AudioCache.action.SET_ITEM")){
			if (action.equals("com.example.dj_remix_lagu_malaysia_offline.AudioCache.action.DOWNLOAD")){
				final String url = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI");
				final boolean autoPlay = intent.getBooleanExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUTOPLAY", false);
				final boolean overWrite = intent.getBooleanExtra("com.example.dj_remix_lagu_malaysia_offline.extra.OVERWRITE", false);
				final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.dj_remix_lagu_malaysia_offline.extra.AUTOPLAY_INTENT");
				downloadItem(url, overWrite, autoPlay, autoPlayIntent);
			} else 	if (action.equals("com.example.dj_remix_lagu_malaysia_offline.AudioCache.action.DELETE")){
				final String url = intent.getStringExtra("com.example.dj_remix_lagu_malaysia_offline.extra.FROM_URI");
				deleteItem(url);
			}
		}

		// After the process is killed, the system does not recreate the service until it is
		// started again.
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes Android call onRebind when a client binds again after all clients have
	 * unbound.
	 */
	@Override public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * A change stamped after the start of the last confirmed save counts as pending. For example,
	 * a change at 1000 ms and a save started at 900 ms gives true, even when that save's SAVED
	 * arrives at 1200 ms. A save started at 1100 ms and confirmed makes it false.
	 */
	private boolean hasChanges(){
		return _lastChangeTime > _lastSaveTime;
	}

}
