package com.elvovex.dj_remix_lagu_malaysia_offline;

/**
 * Bound to one AudioItem. A result goes back to the activity with that item.
 */
final class AudioPlayerActivity$16 implements TrackLoader.ItemLoadListener {

    final AudioPlayerActivity outer;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity audioPlayer, AudioItem item) {
        this.outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        AudioPlayerActivity.access$3300(outer, item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // only codes -3 and -1 keep the message
        if (code == -3 || code == -1) {
            // Any other code leaves the previous lastErrorMessage unchanged.
            outer.lastErrorMessage = message;
        }
    }
}
