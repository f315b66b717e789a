/*
 * Callback for one AudioItem that copies the loaded tags into the activity's info fields and opens
 * dialog 2 on them.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

final class TrackInfoDialogCallback implements TrackInfoCallback {

    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoDialogCallback(AudioplayerActivity audioPlayer, AudioItem item) {
        this.owner = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens. A null trackInfo still opens the dialog, with
        // artist, album and genre left blank.
        owner.removeDialog(3);
        owner.setPreviousFlag();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // Always blank, as TrackInfo carries no comment.
        owner.infoComment = "";
        owner.infoPath = item.path;
        // Called only after every info field is set, so it works on this item's values.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.setNextFlag();
        owner.showDialog(2);
    }
}
