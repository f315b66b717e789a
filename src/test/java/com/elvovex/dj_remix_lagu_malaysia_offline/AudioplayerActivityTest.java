/*
 * Tests the player screen launched through AndroidHost, with the stub media server held up by a
 * JUnit rule around each test. It covers a playlist built on first start and loaded from its file
 * on the next, a tap that downloads through AudioCacheService and plays through AudioService, a
 * failed load that shows a toast, and the end of a track moving on to the next cached one. Every
 * test starts from AndroidHost.reset and a fresh launch in setUp.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen as Android starts it, with the stub media server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * The order the screen must list the tracks in.
     */
    static final List<String> TITLES = Arrays.asList("Remix 1", "Remix 2", "Remix 3");

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ExternalResource server = AndroidHost.stubMediaServer();
    private AudioplayerActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        activity = AndroidHost.launch().get();
    }

    // Taps the track and returns the file AudioService then plays.
    private String tapAndAwaitPlaying(int position) throws Exception {
        AudioService audio = AndroidHost.service(AudioService.class);
        // Cleared first, so the await sees the file from this tap and not one left by an earlier
        // tap.
        audio.playingPath = null;
        AndroidHost.track(activity, position).performClick();
        assertTrue(AndroidHost.await(() -> audio.playingPath != null));
        assertTrue(audio.player.isPlaying());
        return audio.playingPath;
    }

    @Test
    public void firstStartBuildsThePlaylistAndTheNextLoadsIt() throws Exception {
        assertEquals(TITLES, AndroidHost.titles(activity));
        // The playlist file is written after the first start, with its status reaching SAVED.
        assertTrue(AndroidHost.await(() -> PlaylistManager.readStatus(app) == PlaylistStatus.SAVED));
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());

        ActivityController<AudioplayerActivity> second = AndroidHost.launch();
        assertEquals(TITLES, AndroidHost.titles(second.get()));
        // The second launch loads the file instead, and the status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        second.destroy();
        // Destroying the second screen leaves a single bound connection, the one still held by the
        // first screen.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void tapDownloadsAndPlaysThenPlaysFromTheCache() throws Exception {
        String played = tapAndAwaitPlaying(0);
        AudioCacheService cache = activity.cacheService;
        String url = "http://localhost:8765/tracks/remix-1.wav";
        // AudioService plays the file at the cache item's path for the track's URL, so the cache
        // is keyed by URL.
        assertEquals(cache.getItemPath(url), played);
        assertTrue(cache.isItemCached(url) && new File(played).length() > 0);

        // The second tap plays the same file and starts no FileDownloader.
        assertEquals(played, tapAndAwaitPlaying(0));
        assertFalse(AndroidHost.startsNext(FileDownloader.class));
    }

    @Test
    public void failedLoadsToastTheTrackAndPlayNothing() throws Exception {
        String missing = "http://localhost:8765/tracks/missing.wav";
        // playTrack is called directly with a URL the server answers with 404; the toast names the
        // URL.
        activity.playTrack(new AudioItem("Missing", "", missing, "MUSIC"));
        assertTrue(AndroidHost.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Unable to play " + missing, ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the toast is already shown when the click returns, and after the started
        // services are delivered nothing is playing.
        AndroidHost.track(activity, 1).performClick();
        assertEquals("Unable to play http://localhost:8765/tracks/remix-2.wav", ShadowToast.getTextOfLatestToast());
        AndroidHost.deliverStartedServices();
        assertNull(AndroidHost.service(AudioService.class).playingPath);
    }

    @Test
    public void theEndOfATrackPlaysTheNextCachedOne() throws Exception {
        String second = tapAndAwaitPlaying(1);
        tapAndAwaitPlaying(0);
        // Track 1 was played first, so it is cached; when track 0 ends, the next cached track, 1,
        // plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));  // a track lasts a second
        assertEquals(second, AndroidHost.service(AudioService.class).playingPath);
    }
}
