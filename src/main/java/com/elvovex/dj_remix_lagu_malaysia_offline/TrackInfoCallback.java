package com.elvovex.dj_remix_lagu_malaysia_offline;

/**
 * Receives a track's tags on the UI thread.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
