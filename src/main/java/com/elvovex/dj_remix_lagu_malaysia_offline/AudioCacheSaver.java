/*
 * Persists a registered cache map. onHandleIntent looks the map up in AudioCacheService by the
 * requested name, write serializes it to the private file of the same name, and a local broadcast
 * reports the result. The service runs in the foreground from onCreate, and its notification
 * helper is shared with AudioCacheUpdater.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files, and
 * answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of a cache file service started with startForegroundService.
    static Notification notification(Context context) {
        // Channel id "audio_cache" is passed to the builder; AudioCacheUpdater shows this same
        // notification under the same id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * Holds the map's own lock while writing, the same lock its synchronized methods take, so
     * items cannot change mid-write. The stream truncates the file before the lock is taken.
     */
    static void write(AudioCacheMap cacheMap, File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            synchronized (cacheMap) {
                out.writeObject(cacheMap);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR covers both a name with no registered map and a failed write.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(cacheMap, getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.example.dj_remix_lagu_malaysia_offline.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
