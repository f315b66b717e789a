package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the local file an intent names (its data), a new one replacing the old. At the end of a
 * track it goes on to the next track of its playlist whose file is in the cache, else stops.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    // The playlist that playback goes on through.
    static volatile Playlist playlist;

    MediaPlayer player;
    String playingPath;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri file = intent != null ? intent.getData() : null;
        if (file != null) {
            play(file.getPath());
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        stopPlayer();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            playingPath = path;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopPlayer();
            stopSelf();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
            playingPath = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        String next = nextCachedTrack();
        if (next != null) {
            play(next);
        } else {
            stopPlayer();
            stopSelf();
        }
    }

    // The file of the first track after the playing one whose file is in the app's cache.
    private String nextCachedTrack() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioplayerActivity.CACHE_FILE);
        Playlist current = playlist;
        if (cache == null || current == null) {
            return null;
        }
        boolean afterPlaying = false;
        for (AudioItem track : current.tracks) {
            String path = cache.getItemPath(track.path);
            if (afterPlaying && cache.isItemCached(track.path) && new File(path).exists()) {
                return path;
            }
            afterPlaying = afterPlaying || path.equals(playingPath);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
