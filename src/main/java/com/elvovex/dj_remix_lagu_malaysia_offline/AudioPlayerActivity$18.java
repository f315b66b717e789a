package com.elvovex.dj_remix_lagu_malaysia_offline;

/**
 * Fallback that opens dialog 2 with only the item's title and path. Artist, album, genre and
 * comment stay empty.
 */
final class AudioPlayerActivity$18 implements Runnable {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioPlayerActivity$18(AudioplayerActivity audioPlayer, AudioItem item) {
        this.outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.setPreviousFlag();
        outer.setNextFlag();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
