/*
 * Loads a saved cache map in the background. onHandleIntent resolves the requested name in the
 * app's private files, read deserializes it, and the map is registered with AudioCacheService
 * under that same name. The outcome goes out as a local broadcast whose action ends in the result.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the app's private files, registers its map under that name
 * and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.dj_remix_lagu_malaysia_offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.dj_remix_lagu_malaysia_offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Any failure to rebuild the map, including a class that cannot be found or an object of
     * another type, surfaces as IOException, so callers need only one catch. The transient
     * listeners come back null after deserializing.
     */
    static AudioCacheMap read(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND when the file is absent, since read is then never called.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, read(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.example.dj_remix_lagu_malaysia_offline.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // The flag is only echoed back, and is false when the request lacks it; this service does
        // not act on it.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
