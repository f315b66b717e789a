/*
 * Runs queued download requests one at a time on the IntentService worker thread, streaming each
 * FROM_URI over HTTP into the file at TO_PATH. Each step goes out as a local broadcast whose
 * action is BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, and which
 * carries all of the request's extras. onStartCommand records cancels in cancelTimes on the main
 * thread, and the worker reads them before and during each download, so that map is the state the
 * two threads share.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a local broadcast
 * that carries the request's extras. CANCEL stops the download of FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.dj_remix_lagu_malaysia_offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.";
    /**
     * Every extra key, in requests and in broadcasts alike, is this prefix followed by a name such
     * as FROM_URI or TIMESTAMP.
     */
    private static final String EXTRA_PREFIX = "com.example.dj_remix_lagu_malaysia_offline.extra.";

    // The time of the latest cancel of each URL: downloads requested up to then are stopped.
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted at once, as the download it stops may be running or waiting behind another.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent still joins the queue, and onHandleIntent drops it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is stopped when its URL's latest cancel is at or after the request's TIMESTAMP.
     * With a request at 1000 and a cancel at 1500 it is stopped, while a new request at 2000 goes
     * ahead. A request with no TIMESTAMP counts as 0, so any recorded cancel of its URL stops it.
     */
    private static boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
    }

    /**
     * The request's extras are copied first, so an event extra with the same key replaces one of
     * them. CATEGORY_DEFAULT is added, so a receiver gets the broadcast only if its filter lists
     * that category.
     */
    private void broadcast(Intent request, String event, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        broadcast(request, "ERROR", new Intent().putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);
        File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code but 200 ends the request with ERROR, such as "HTTP 404 Not Found", before
            // TO_PATH is opened, so this request writes no file.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Parameters after a semicolon are dropped and the case is folded, so "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". With no content type the value is the string
            // "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(request, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(request)) {
                        // The stream is closed before the partial file is deleted. The
                        // try-with-resources close that follows does nothing more on a closed
                        // FileOutputStream.
                        out.close();
                        file.delete();
                        broadcast(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // PROGRESS goes out at most once per 250 ms. lastProgress starts at 0, so the
                    // first chunk always reports.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        broadcastProgress(request, done, total);
                    }
                }
            }
            // The throttle can skip the last chunks, so a final PROGRESS reports the full byte
            // count before DOWNLOADED.
            broadcastProgress(request, done, total);
            broadcast(request, "DOWNLOADED", null);
        } catch (IOException e) {
            // Removes any partial file; the ERROR broadcast carries the exception's text.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        broadcast(request, "PROGRESS", new Intent()
                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
    }
}
