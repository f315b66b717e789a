/*
 * Drives AudioCacheService's download and cache API against a local HTTP server created for each
 * test. The tests check item status, broadcasts, the download notification and the files under
 * files/audio. setUp resets AndroidHost, records the cache and FileDownloader broadcasts, and
 * creates the service; each test then calls methods directly, sends intents through startService,
 * or binds, and waits with AndroidHost.await. An item moves from QUEUED to DOWNLOADED, ERROR or
 * CANCELLED, and a delete returns it to READY and unpinned.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * AudioCacheService started and bound as Android does it, downloading through the real
 * FileDownloader from a server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and extra names are these prefixes followed by a suffix such as broadcast.SAVED or
     * FILENAME; AudioCacheFilesTest imports both.
     */
    static final String AUDIO_CACHE = "com.example.dj_remix_lagu_malaysia_offline.AudioCache.";
    static final String EXTRA = "com.example.dj_remix_lagu_malaysia_offline.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    // Serves /<name>.wav as audio (slow.wav, 50 KiB, a kilobyte every 20 ms), page.html as text/html, and 404 else.
    static final class Server implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port for each instance, and url() reads it back; a
         * backlog of 0 means the default.
         */
        private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

        Server() throws IOException {
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                boolean slow = path.equals("/slow.wav");
                // Paths ending in .wav or .html get 200 and any other path gets 404; every
                // non-html path, including a 404, is labelled audio/wav.
                int status = path.endsWith(".wav") || path.endsWith(".html") ? 200 : 404;
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
                // The declared length is 50 × 1024 = 51200 bytes for slow.wav, 20000 bytes for
                // other 200 responses, and -1, meaning no body, for a 404.
                exchange.sendResponseHeaders(status, status == 200 ? (slow ? 50 * 1024 : 20000) : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    // slow.wav goes out as 50 chunks of 1024 bytes with a 20 ms pause after each,
                    // about a second in all, which leaves time to cancel or switch files
                    // mid-download; other files go out in a single 20000-byte write.
                    for (int i = 0; status == 200 && i < (slow ? 50 : 1); i++) {
                        out.write(new byte[slow ? 1024 : 20000]);
                        out.flush();
                        if (slow) {
                            Thread.sleep(20);
                        }
                    }
                } catch (Exception e) {
                    // the client went away
                }
            });
            server.start();
        }

        String url(String name) {
            // The server listens on the loopback address, which the URL reaches through localhost.
            return "http://localhost:" + server.getAddress().getPort() + "/" + name;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, closed again in tearDown.
        server = new Server();
        AndroidHost.reset();
        // Recording starts before the service is created, so its broadcasts are kept from the
        // start; received matches actions by suffix.
        broadcasts = AndroidHost.record(AUDIO_CACHE + "broadcast.DOWNLOADED", AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE",
                AUDIO_CACHE + "broadcast.ERROR", AUDIO_CACHE + "broadcast.DELETED", AUDIO_CACHE + "broadcast.STATUS_CHANGE",
                "com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.DOWNLOADING",
                "com.example.dj_remix_lagu_malaysia_offline.FileDownloader.broadcast.PROGRESS");
        service = AndroidHost.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String url(String name) {
        return server.url(name);
    }

    private boolean received(String action) {
        return broadcasts.stream().anyMatch(intent -> intent.getAction().endsWith(action));
    }

    /**
     * Reads the item again after the wait and returns that, not a copy taken before.
     */
    private CacheItem awaitStatus(String url, CacheItem.CacheStatus status) throws Exception {
        assertTrue(AndroidHost.await(() -> service.getItem(url).status == status));
        return service.getItem(url);
    }

    @Test
    public void downloadStoresThePinnedFileAndAutoplays() throws Exception {
        // Passed as the autoplay intent; the activity found started at the end shows the service
        // sent it after the download.
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, Activity.class), PendingIntent.FLAG_IMMUTABLE);
        String url = url("slow.wav");
        // downloadItem returns true once queued, and the item is QUEUED at once, before any byte
        // arrives.
        assertTrue(service.downloadItem(url, false, true, autoplay));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(url).status);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification under audio_download_notification must show the item's file name as its
        // text and a progress above zero; the slow file keeps the download running long enough for
        // await to see this.
        assertTrue(AndroidHost.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && service.getItemFileName(url).equals(shown.extras.getString(NotificationCompat.EXTRA_TEXT))
                    && shown.extras.getInt(NotificationCompat.EXTRA_PROGRESS) > 0;
        }));
        CacheItem item = awaitStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(item.pinned);
        File file = new File(item.path);
        // 51200 bytes, the whole slow.wav body.
        assertEquals(50 * 1024, file.length());
        assertEquals(new File(app.getFilesDir(), "audio").getPath(), file.getParent());
        assertTrue(AndroidHost.await(() -> received("broadcast.DOWNLOADED")));
        assertTrue(received("FileDownloader.broadcast.DOWNLOADING") && received("FileDownloader.broadcast.PROGRESS"));
        // Foreground mode ends once no download is active.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // The same through the DOWNLOAD intent.
        String second = url("two.wav");
        // The same download again, this time through a DOWNLOAD intent carrying the URL in
        // FROM_URI.
        app.startService(new Intent(AUDIO_CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", second));
        assertTrue(new File(awaitStatus(second, CacheItem.CacheStatus.DOWNLOADED).path).exists());
    }

    @Test
    public void aCachedFileIsNotDownloadedAgainUnlessItIsGone() throws Exception {
        String url = url("one.wav");
        service.download(url);
        CacheItem item = awaitStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(service.isItemCached(url));

        // A second download of a cached URL still returns true, but it only broadcasts
        // ALREADY_IN_CACHE and starts no FileDownloader.
        assertTrue(service.download(url));
        assertTrue(AndroidHost.await(() -> received("ALREADY_IN_CACHE")));
        assertFalse(AndroidHost.startsNext(FileDownloader.class));

        // Once the file is gone the item stops counting as cached, so the next download starts
        // FileDownloader again.
        new File(item.path).delete();
        assertTrue(service.download(url));
        assertTrue(AndroidHost.startsNext(FileDownloader.class));
        assertTrue(new File(awaitStatus(url, CacheItem.CacheStatus.DOWNLOADED).path).exists());
    }

    @Test
    public void refusedDownloads() throws Exception {
        // download accepts page.html and returns true; the refusal comes later, because of the
        // text/html type, as an ERROR with the URL in FILE and the type named in ERROR_MESSAGE,
        // and no file is left at the item's path.
        assertTrue(service.download(url("page.html")));
        awaitStatus(url("page.html"), CacheItem.CacheStatus.ERROR);
        assertTrue(broadcasts.stream().anyMatch(intent -> intent.getAction().endsWith("ERROR")
                && url("page.html").equals(intent.getStringExtra(EXTRA + "FILE"))
                && intent.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html")));
        assertFalse(new File(service.getItemPath(url("page.html"))).exists());

        // A 404 also ends in ERROR.
        assertTrue(service.download(url("missing")));
        awaitStatus(url("missing"), CacheItem.CacheStatus.ERROR);

        // With no active network, download returns false and adds no item.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("one.wav")));
        assertFalse(service.containsItem(url("one.wav")));
        assertTrue(shadowOf(service).isForegroundStopped());  // a refused download counts no active download
    }

    @Test
    public void cancelEndsADownloadInCancelled() throws Exception {
        String url = url("slow.wav");
        service.download(url);
        // Cancelled right after starting, while the slow body is still streaming; the partial file
        // must not remain.
        service.cancelDownload(url);
        awaitStatus(url, CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpins() throws Exception {
        String url = url("one.wav");
        service.download(url);
        File file = new File(awaitStatus(url, CacheItem.CacheStatus.DOWNLOADED).path);
        // DELETE removes the file, sets the item to READY and unpins it; deleteItem on a URL the
        // map never held returns false.
        app.startService(new Intent(AUDIO_CACHE + "action.DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        assertTrue(AndroidHost.await(() -> received("DELETED")));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
        assertFalse(service.getItem(url).pinned);
        assertFalse(service.deleteItem(url("never.wav")));
    }

    @Test
    public void pastCapacityTheOldestUnpinnedFileIsEvicted() throws Exception {
        // A map registered under a name is the one openCacheFile uses for that name.
        AudioCacheService.registerCacheMap("small", new AudioCacheMap(1, null));
        service.openCacheFile("small");
        String first = url("one.wav");
        service.download(first);
        File file = new File(awaitStatus(first, CacheItem.CacheStatus.DOWNLOADED).path);
        service.setItemPinned(first, false);
        // With one.wav unpinned, downloading two.wav pushes the small map past its capacity, so
        // one.wav's file is deleted with a DELETED broadcast and its item removed.
        service.download(url("two.wav"));
        assertTrue(AndroidHost.await(() -> received("DELETED")));
        assertFalse(file.exists());
        assertFalse(service.containsItem(first));
    }

    @Test
    public void boundApiAnswersFromTheMap() throws Exception {
        // onBind returns a LocalBinder whose getService hands back the service itself; the cast is
        // unchecked.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        bound.setItemSizeAndStatus("u", 7, CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(AndroidHost.await(() -> received("STATUS_CHANGE")));
        // The status goes out by name; get(0) relies on STATUS_CHANGE being the first broadcast
        // recorded in this test.
        assertEquals("DOWNLOADED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(7, bound.getItem("u").size);
        assertTrue(bound.containsItem("u") && bound.isItemCached("u"));
        // An item counts as cached when it is DOWNLOADED or pinned: READY alone gives false, READY
        // and pinned gives true.
        bound.setItemStatus("u", CacheItem.CacheStatus.READY);
        assertFalse(bound.isItemCached("u"));
        bound.setItemPinned("u", true);
        assertTrue(bound.isItemCached("u"));
        assertEquals(new File(app.getFilesDir(), "audio").getPath(), bound.getCacheDirectory());
    }
}
