/*
 * Runnable that removes dialog 3 from the owner activity and shows a long toast saying the track
 * info could not be loaded.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable
{
    private final AudioplayerActivity owner;


    TrackInfoErrorTask(AudioplayerActivity owner)
    {
        this.owner = owner;
    }


    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
