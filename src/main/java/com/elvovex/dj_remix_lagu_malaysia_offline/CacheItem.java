package com.elvovex.dj_remix_lagu_malaysia_offline;

import java.io.Serializable;

/**
 * One entry of the audio cache: a track's URL and the local file it is downloaded to.
 */
class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String url;
    String path = "";
    int size;
    CacheStatus status = CacheStatus.READY;
    boolean pinned;

    CacheItem(String url) {
        this.url = url;
    }

    // The item answered for a URL that is not in the cache.
    static CacheItem empty() {
        return new CacheItem("");
    }
}
