/*
 * Turns an AudioItem's path into a local file and reports it through ItemLoadListener. A cached
 * item whose file still exists is reported at once with code 1. Otherwise a receiver is registered
 * for the cache's local broadcasts and downloadItem is asked for the file, and the receiver
 * reports and unregisters itself when the download ends. Every path ends in finish, which calls
 * onStatus and then onLoaded.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track into a local file through the audio cache: a cached file at once, anything else
 * by a download whose AudioCache broadcasts it waits for.
 */
final class TrackLoader {

    interface ItemLoadListener {
        // Every load ends here; the result has no file when the load failed.
        void onLoaded(TrackResult result);

        // Steps of a load: 0 downloading, 1 loaded; -1 download error, -2 cancelled, -3 offline or refused.
        void onStatus(String path, int code);
    }

    private static final String BROADCAST_PREFIX = "com.example.dj_remix_lagu_malaysia_offline.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.dj_remix_lagu_malaysia_offline.extra.";

    private final Context context;
    private final AudioCacheControl cache;

    TrackLoader(Context context, AudioCacheControl cache) {
        this.context = context;
        this.cache = cache;
    }

    void load(AudioItem item, final ItemLoadListener listener) {
        final String url = item.path;
        if (cache.isItemCached(url) && new File(cache.getItemPath(url)).exists()) {
            finish(listener, url, 1, new File(cache.getItemPath(url)));
            return;
        }
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // STATUS_CHANGE broadcasts name the URL under FILE, and the others name it under
                // FROM_URI. Broadcasts for other URLs are ignored, so several loads can listen at
                // once.
                if (!url.equals(intent.getStringExtra(EXTRA_PREFIX + (intent.getAction().endsWith("STATUS_CHANGE") ? "FILE" : "FROM_URI")))) {
                    return;
                }
                String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                // A broadcast with no STATUS is taken to mean the file is ready at TO_PATH.
                // Statuses other than ERROR and CANCELLED, such as QUEUED or DOWNLOADING, keep the
                // receiver waiting.
                if (status == null) {
                    broadcasts.unregisterReceiver(this);
                    finish(listener, url, 1, new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH")));
                } else if (status.equals(CacheItem.CacheStatus.ERROR.name()) || status.equals(CacheItem.CacheStatus.CANCELLED.name())) {
                    broadcasts.unregisterReceiver(this);
                    finish(listener, url, status.equals(CacheItem.CacheStatus.ERROR.name()) ? -1 : -2, null);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before downloadItem runs, so a broadcast sent during that call is not missed.
        broadcasts.registerReceiver(receiver, filter);
        if (cache.downloadItem(url, false, false, null)) {
            listener.onStatus(url, 0);
        } else {
            // When downloadItem refuses, no broadcast will come, so the receiver is removed and
            // the load ends with -3 and no file.
            broadcasts.unregisterReceiver(receiver);
            finish(listener, url, -3, null);
        }
    }

    private static void finish(ItemLoadListener listener, String url, int code, File file) {
        listener.onStatus(url, code);
        listener.onLoaded(new TrackResult(file));
    }
}
