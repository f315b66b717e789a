package com.elvovex.dj_remix_lagu_malaysia_offline;

/**
 * Bound to one AudioItem. A result goes back to the activity with that item.
 */
final class TrackLoadListener implements TrackLoader.ItemLoadListener {

    final AudioplayerActivity owner;
    final AudioItem item;

    TrackLoadListener(AudioplayerActivity audioPlayer, AudioItem item) {
        this.owner = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult trackResult) {
        owner.handleTrackLoadResult(item, trackResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only codes -3 and -1 keep the message
        if (code == -3 || code == -1) {
            // Any other code leaves the previous failedTrackPath unchanged.
            owner.failedTrackPath = message;
        }
    }
}
