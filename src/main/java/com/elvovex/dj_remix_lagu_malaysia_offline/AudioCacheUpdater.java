/*
 * Records a finished download into a cache map and persists it in one request. The map registered
 * under the given name is used; failing that, one is read from the file or a new empty one is
 * made, and then registered. The item is then given its path, pinned and marked DOWNLOADED, and
 * the whole map is written back with AudioCacheSaver.write.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) into the cache file AUDIO_CACHE_FILENAME,
 * which is not the one AudioCacheService has open, and answers SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.example.dj_remix_lagu_malaysia_offline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.example.dj_remix_lagu_malaysia_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A failed read skips to ERROR and registers nothing. A new map gets the default
                // capacity and no eviction listener.
                cacheMap = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                AudioCacheService.registerCacheMap(filename, cacheMap);
            }
            // Adding a new key can evict the oldest unpinned items past capacity and delete their
            // files. Pinning right after keeps this item out of later evictions, and makes
            // isItemCached true.
            cacheMap.setItemPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cacheMap.setItemPinned(key, true);
            cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(cacheMap, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.example.dj_remix_lagu_malaysia_offline.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get the key, path and autoplay data back.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
