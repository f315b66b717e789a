package com.elvovex.dj_remix_lagu_malaysia_offline;

final class AudioPlayerActivity$17 implements TrackInfoCallback {

    final AudioPlayerActivity outer;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity audioPlayer, AudioItem item) {
        this.outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens. A null trackInfo still opens the dialog, with
        // artist, album and genre left blank.
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);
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
        AudioPlayerActivity.access$5100(outer);
        outer.showingTrackInfo = true;
        AudioPlayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}
