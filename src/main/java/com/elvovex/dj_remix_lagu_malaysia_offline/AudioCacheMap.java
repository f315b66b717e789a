package com.elvovex.dj_remix_lagu_malaysia_offline;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URL, least recently used first. Past its capacity the oldest unpinned item
 * is dropped and its file deleted.
 */
class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    interface EvictionListener {
        void onEvicted(String url, String fileName, boolean success);
    }

    static AudioCacheMap defaultMap;

    // Where downloaded files go, inside the app's own storage; set by AudioCacheService.
    static String directory;

    transient EvictionListener evictionListener;
    transient AudioCacheControl.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    // The URL's item, added (and the oldest unpinned item evicted past capacity) if it is new.
    private synchronized CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        while (items.size() > capacity && entries.hasNext()) {
            CacheItem oldest = entries.next().getValue();
            if (!oldest.pinned) {
                entries.remove();
                File file = new File(oldest.path);
                boolean success = !file.exists() || file.delete();
                if (evictionListener != null) {
                    evictionListener.onEvicted(oldest.url, oldest.path, success);
                }
            }
        }
    }

    synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    // A downloaded item, or one pinned in the cache.
    boolean isItemCached(String url) {
        CacheItem item = getItem(url);
        return item.pinned || item.status == CacheItem.CacheStatus.DOWNLOADED;
    }

    String getItemPath(String url) {
        return getItem(url).path;
    }

    String getItemFileName(String url) {
        return new File(getItemPath(url)).getName();
    }

    CacheItem.CacheStatus getItemStatus(String url) {
        return getItem(url).status;
    }

    void setItemStatus(String url, CacheItem.CacheStatus status) {
        item(url).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    void setItemSizeAndStatus(String url, int size, CacheItem.CacheStatus status) {
        setItemSize(url, size);
        setItemStatus(url, status);
    }

    void setItemSize(String url, int size) {
        item(url).size = size;
    }

    void setItemPath(String url, String path) {
        item(url).path = path;
    }

    void setItemPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    String getDirectory() {
        return directory;
    }

    // A file in the directory named after the URL's last segment, with the URL's hash before it.
    String generateFileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, String.format("%08x-%s", url.hashCode(), name)).getPath();
    }

    // Takes the other map's items that this one lacks.
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                if (!items.containsKey(item.url)) {
                    items.put(item.url, item);
                }
            }
        }
        evict();
    }
}
