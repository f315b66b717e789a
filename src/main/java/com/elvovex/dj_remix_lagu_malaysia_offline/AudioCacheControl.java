/*
 * Declares what clients of the audio cache can do with items keyed by URL: download, cancel or
 * delete them, look up their file names, paths and cached state, and pin them or set their size
 * and status.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.PendingIntent;

/**
 * The audio cache as its bound clients see it.
 */
interface AudioCacheControl {

    /**
     * AudioCacheMap.setItemStatus calls this after each status it records, on the caller's thread.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }

    boolean downloadItem(String url, boolean overWriteIfExists, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteItem(String url);

    CacheItem getItem(String url);

    String getCacheDirectory();

    String getItemFileName(String url);

    String getItemPath(String url);

    boolean isItemCached(String url);

    boolean containsItem(String url);

    void setItemPinned(String url, boolean pinned);

    void setItemStatus(String url, CacheItem.CacheStatus status);

    void setItemSizeAndStatus(String url, int size, CacheItem.CacheStatus status);

    void setItemSize(String url, int size);
}
