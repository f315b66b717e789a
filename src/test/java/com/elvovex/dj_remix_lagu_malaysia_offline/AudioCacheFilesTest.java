/*
 * Checks that AudioCacheService's item map survives in files in the app's private storage. It
 * covers saving by a SAVE_CACHE intent, reloading into a new service, saving the old file when
 * another is opened, merging another file, and recording a download that finishes after a switch
 * into the file it began under. Tests wait on broadcasts from the saver, loader and updater
 * instead of polling service state, and the FILENAME extra tells which file a broadcast concerns.
 * AudioCacheSaver.write and AudioCacheLoader.read are also called directly to build or inspect a
 * file without the service.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import static com.elvovex.dj_remix_lagu_malaysia_offline.AudioCacheServiceTest.AUDIO_CACHE;
import static com.elvovex.dj_remix_lagu_malaysia_offline.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * AudioCacheService keeps its map in cache files through AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, each started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        freshService();
    }

    /**
     * Resets the host and starts recording before the service is created, so no broadcast from the
     * new service is missed; a second call in one test replaces both the service and the broadcast
     * list.
     */
    private void freshService() throws Exception {
        AndroidHost.reset();
        broadcasts = AndroidHost.record(AUDIO_CACHE + "broadcast.SAVED", AUDIO_CACHE + "broadcast.LOADED",
                AUDIO_CACHE + "broadcast.ERROR", AUDIO_CACHE + "broadcast.DOWNLOADED",
                "com.example.dj_remix_lagu_malaysia_offline.AudioCacheSaver.broadcast.ERROR");
        service = AndroidHost.service(AudioCacheService.class);
    }

    /**
     * A null filename accepts the action for any file; otherwise the FILENAME extra must match. On
     * a timeout the assertion message names both.
     */
    private void awaitBroadcast(String action, String filename) throws Exception {
        assertTrue(action + " " + filename, AndroidHost.await(() -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(action)
                && (filename == null || filename.equals(intent.getStringExtra(EXTRA + "FILENAME"))))));
    }

    /**
     * The intent goes through startService, so it is delivered as Android would deliver it, and
     * this returns only once SAVED names this file.
     */
    private void save(String filename) throws Exception {
        app.startService(new Intent(AUDIO_CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        awaitBroadcast(AUDIO_CACHE + "broadcast.SAVED", filename);
    }

    /**
     * Sets the three fields the reload test checks later: pinned, size 5 and DOWNLOADED.
     */
    private void cache(String url) {
        service.setItemPinned(url, true);
        service.setItemSizeAndStatus(url, 5, CacheItem.CacheStatus.DOWNLOADED);
    }

    @Test
    public void savedItemsComeBackInAFreshService() throws Exception {
        service.openCacheFile("first.cache");
        // The file name is not checked here, only that some ERROR arrives.
        awaitBroadcast(AUDIO_CACHE + "broadcast.ERROR", null);  // no such file yet
        cache("a");
        save("first.cache");
        assertTrue(app.getFileStreamPath("first.cache").exists());

        Intent onlyIfChanged = new Intent(AUDIO_CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Called directly with start ids 1 and 2; the first time nothing has changed since the
        // save, so no AudioCacheSaver is started.
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertFalse(AndroidHost.startsNext(AudioCacheSaver.class));
        Thread.sleep(5);  // changes count when stamped after the last save, in milliseconds
        // Setting the same status again still stamps the item as changed, so the second
        // ONLY_IF_CHANGED request does start a saver.
        service.setItemStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertTrue(AndroidHost.startsNext(AudioCacheSaver.class));

        // With null registered for first.cache, the reopen below is expected to load from the
        // file, which the LOADED broadcast then confirms.
        AudioCacheService.registerCacheMap("first.cache", null);
        freshService();
        service.openCacheFile("first.cache");
        awaitBroadcast(AUDIO_CACHE + "broadcast.LOADED", "first.cache");
        CacheItem item = service.getItem("a");
        assertEquals(5, item.size);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
    }

    @Test
    public void switchingFilesSavesTheOldOneFirst() throws Exception {
        service.openCacheFile("a.cache");
        cache("a");
        service.openCacheFile("b.cache");
        // Opening b.cache makes the service save a.cache first; the file is then read directly to
        // find item a, while the service's map, now b's, no longer holds it.
        awaitBroadcast(AUDIO_CACHE + "broadcast.SAVED", "a.cache");
        assertTrue(AudioCacheLoader.read(app.getFileStreamPath("a.cache")).isItemCached("a"));
        assertFalse(service.containsItem("a"));
    }

    @Test
    public void mergeTakesTheOtherFilesItemsAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemPinned("x", true);
        // Written straight to disk, so the merge below reads a file the service has never held.
        AudioCacheSaver.write(other, app.getFileStreamPath("other.cache"));
        service.openCacheFile("main.cache");
        service.mergeCacheFile("other.cache");
        awaitBroadcast(AUDIO_CACHE + "broadcast.LOADED", "other.cache");
        assertTrue(service.isItemCached("x"));
        // The merged file is deleted after its items are loaded, so await polls until it is gone.
        assertTrue(AndroidHost.await(() -> !app.getFileStreamPath("other.cache").exists()));

        // Merging the now missing file again starts no service at all.
        service.mergeCacheFile("other.cache");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThereByTheUpdater() throws Exception {
        // slow.wav takes about a second to arrive, so the switch to new.cache happens while the
        // download is still running.
        try (AudioCacheServiceTest.Server server = new AudioCacheServiceTest.Server()) {
            service.openCacheFile("old.cache");
            String url = server.url("slow.wav");
            service.download(url);
            service.openCacheFile("new.cache");
            awaitBroadcast(AUDIO_CACHE + "broadcast.DOWNLOADED", null);
            // The finished download is recorded in old.cache, the file open when it began, and its
            // path points to a file that exists.
            CacheItem item = AudioCacheLoader.read(app.getFileStreamPath("old.cache")).getItem(url);
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
            assertTrue(new File(item.path).exists());
        }
    }

    @Test
    public void aSaverWithNoMapRegisteredAnswersError() throws Exception {
        // The saver is started directly for a name under which no map was registered.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered.cache"));
        awaitBroadcast("com.example.dj_remix_lagu_malaysia_offline.AudioCacheSaver.broadcast.ERROR", "unregistered.cache");
        assertFalse(app.getFileStreamPath("unregistered.cache").exists());
    }
}
