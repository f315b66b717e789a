package com.elvovex.dj_remix_lagu_malaysia_offline;

final class ShowTrackDialogTask
        implements Runnable
{
    private final AudioplayerActivity owner;
    private final AudioItem item;


    ShowTrackDialogTask(AudioplayerActivity owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run()
    {
        // Same steps as TrackInfoLoadCallback with no track info, except setNextFlag runs before
        // the fields and showingTrackInfo are set.
        this.owner.removeDialog(3);
        this.owner.setPreviousFlag();
        this.owner.setNextFlag();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
