package com.elvovex.dj_remix_lagu_malaysia_offline;

final class TrackInfoLoadCallback
        implements TrackInfoCallback
{
    private final Audioplayer_1583899084_0bceaaad06 owner;
    private final AudioItem item;


    TrackInfoLoadCallback(Audioplayer_1583899084_0bceaaad06 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        Audioplayer_1583899084_0bceaaad06.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;

        // Without track info, the artist, album and year fields are blanked rather than left from
        // the previous item.
        if (trackInfo != null)
        {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        }
        else
        {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }

        // The comment is always cleared, and the description always comes from the item.
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1583899084_0bceaaad06.access$5100(this.owner);
        // Set before access$5500 and showDialog(2) run, unlike in ShowTrackDialogTask.
        this.owner.trackInfoReady = true;
        Audioplayer_1583899084_0bceaaad06.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
