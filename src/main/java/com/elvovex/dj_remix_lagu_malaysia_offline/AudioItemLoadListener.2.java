package com.elvovex.dj_remix_lagu_malaysia_offline;

final class AudioItemLoadListener
        implements TrackLoader.ItemLoadListener
{
    private final Audioplayer_1583899084_0bceaaad06 owner;
    private final AudioItem item;


    AudioItemLoadListener(Audioplayer_1583899084_0bceaaad06 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onResult(TrackResult result)
    {
        // Each result is passed on together with the item this listener was created for.
        Audioplayer_1583899084_0bceaaad06.access$3300(this.owner, this.item, result);
    }


    @Override
    public final void onStatusChanged(String id, int status)
    {
        // Only statuses -3 and -1 record the id in errorItemId; every other value is ignored.
        switch (status)
        {
            case -3:
            case -1:
                this.owner.errorItemId = id;
                break;
        }
    }
}
