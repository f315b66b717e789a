package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {

    final AudioplayerActivity outer;

    AudioPlayerActivity$19(AudioplayerActivity audioPlayer) {
        this.outer = audioPlayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
