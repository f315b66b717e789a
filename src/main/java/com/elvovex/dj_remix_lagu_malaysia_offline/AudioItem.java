/*
 * Holds one playlist track's title, description, URL path and track type as immutable fields.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import java.io.Serializable;

/**
 * One track of a playlist; path is the track's URL.
 */
class AudioItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps items serialized earlier readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    final String title;
    final String description;
    final String path;
    final String trackType;

    AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }
}
