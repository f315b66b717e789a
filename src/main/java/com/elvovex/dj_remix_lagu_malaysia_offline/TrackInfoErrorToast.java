/*
 * Runnable that closes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final AudioplayerActivity owner;

    TrackInfoErrorToast(AudioplayerActivity audioPlayer) {
        this.owner = audioPlayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
