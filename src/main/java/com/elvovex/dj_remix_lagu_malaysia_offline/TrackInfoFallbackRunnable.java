/*
 * Fills the player screen's track-info fields from the audio item alone, with title and path only
 * and the other tags blank, then closes dialog 3, refreshes and opens dialog 2.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

final class TrackInfoFallbackRunnable implements Runnable {

    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(AudioplayerActivity audioPlayer, AudioItem item) {
        this.owner = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setPreviousFlag();
        owner.setNextFlag();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.refreshTrackInfo();
        // Set only after the fields are filled and refreshed, just before dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
