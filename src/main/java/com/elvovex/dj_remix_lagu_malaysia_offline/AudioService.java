package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the app's tracks.
 */
public class AudioService extends Service {

    // The playlist that playback goes on through.
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
