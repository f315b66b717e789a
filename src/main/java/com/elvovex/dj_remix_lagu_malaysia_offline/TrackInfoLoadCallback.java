package com.elvovex.dj_remix_lagu_malaysia_offline;

final class TrackInfoLoadCallback
        implements TrackInfoCallback
{
    private final AudioplayerActivity owner;
    private final AudioItem item;


    TrackInfoLoadCallback(AudioplayerActivity owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.setPreviousFlag();
        this.owner.infoTitle = this.item.title;

        // Without track info, the artist, album and genre fields are blanked rather than left from
        // the previous item.
        if (trackInfo != null)
        {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        }
        else
        {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        // The comment is always cleared, and the path always comes from the item.
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        this.owner.refreshTrackInfo();
        // Set before setNextFlag and showDialog(2) run, unlike in ShowTrackDialogTask.
        this.owner.showingTrackInfo = true;
        this.owner.setNextFlag();
        this.owner.showDialog(2);
    }
}
