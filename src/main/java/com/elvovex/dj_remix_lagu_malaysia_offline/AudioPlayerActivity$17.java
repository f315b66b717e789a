package com.elvovex.dj_remix_lagu_malaysia_offline;

final class AudioPlayerActivity$17 implements TrackInfoCallback {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioPlayerActivity$17(AudioplayerActivity audioPlayer, AudioItem item) {
        this.outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens. A null trackInfo still opens the dialog, with
        // artist, album and genre left blank.
        outer.removeDialog(3);
        outer.setPreviousFlag();
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.setNextFlag();
        outer.showDialog(2);
    }
}
