package com.elvovex.dj_remix_lagu_malaysia_offline;

final class ShowTrackDialogTask
        implements Runnable
{
    private final Audioplayer_1583899084_0bceaaad06 owner;
    private final AudioItem item;


    ShowTrackDialogTask(Audioplayer_1583899084_0bceaaad06 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run()
    {
        // Same steps as TrackInfoLoadCallback with no track info, except access$5500 runs before
        // the fields and trackInfoReady are set.
        this.owner.removeDialog(3);
        Audioplayer_1583899084_0bceaaad06.access$5300(this.owner);
        Audioplayer_1583899084_0bceaaad06.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1583899084_0bceaaad06.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
