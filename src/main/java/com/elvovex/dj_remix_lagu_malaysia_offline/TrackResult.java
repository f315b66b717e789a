package com.elvovex.dj_remix_lagu_malaysia_offline;

import java.io.File;

/**
 * The end of a track load: the track's local file, or null when the load failed.
 */
final class TrackResult {
    final File file;

    TrackResult(File file) {
        this.file = file;
    }
}
