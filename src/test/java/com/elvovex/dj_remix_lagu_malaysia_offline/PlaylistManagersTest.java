/*
 * Runs five tests against each of four playlist-manager IntentService classes, which answer the
 * same action, extra and broadcast suffixes but name their prefix, current-playlist accessors and
 * status reader differently. The parameter list passes each class's accessors in as functional
 * values, so every test reads and resets the current playlist without naming the class. Each test
 * builds intents from the prefix and the extra base, starts the service through a Robolectric
 * controller, and waits for the first broadcast recorded after that start. setUp resets the host,
 * starts recording the five broadcasts and clears the current playlist before the service is
 * created.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The four PlaylistManager services, each started with intents as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * The pattern {0} labels each run with the class's simple name, the first element of every
     * array built by service.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        // The first three classes are driven with this extra base; only the fourth gets the extra
        // base of its own package.
        String example = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.";
        return Arrays.asList(
                service(PlaylistManager.class, PlaylistManager.getPrefix(), example,
                        PlaylistManager::getLoadedPlaylist, PlaylistManager::setLoadedPlaylist, PlaylistManager::readStatus),
                service(Audioplayer_1583899081_1eb1681de6_PlaylistManager.class, Audioplayer_1583899081_1eb1681de6_PlaylistManager.getPrefix(), example,
                        Audioplayer_1583899081_1eb1681de6_PlaylistManager::getCurrentPlaylist, Audioplayer_1583899081_1eb1681de6_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1583899081_1eb1681de6_PlaylistManager::getStatus),
                service(Audioplayer_1583899084_0bceaaad06_PlaylistManager.class, Audioplayer_1583899084_0bceaaad06_PlaylistManager.getKeyPrefix(), example,
                        Audioplayer_1583899084_0bceaaad06_PlaylistManager::getCurrentPlaylist, Audioplayer_1583899084_0bceaaad06_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1583899084_0bceaaad06_PlaylistManager::readStatus),
                service(Audioplayer_1583899087_d56452a398_PlaylistManager.class, Audioplayer_1583899087_d56452a398_PlaylistManager.getPackagePrefix(),
                        "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.",
                        Audioplayer_1583899087_d56452a398_PlaylistManager::getCurrentPlaylist, Audioplayer_1583899087_d56452a398_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1583899087_d56452a398_PlaylistManager::readStatus));
    }

    /**
     * Packs one class into a seven-element array whose order must match the constructor's
     * parameters; the leading name only labels the run, so the constructor ignores it.
     */
    private static Object[] service(Class<? extends IntentService> type, String prefix, String extra, Supplier<Playlist> current,
                                    Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        return new Object[] {type.getSimpleName(), type, prefix, extra, current, setCurrent, status};
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final String extra;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * run clears this list before each start, so index 0 is the first answer to that start.
     */
    private List<Intent> received;
    private ServiceController<? extends IntentService> controller;

    public PlaylistManagersTest(String name, Class<? extends IntentService> type, String prefix, String extra, Supplier<Playlist> current,
                                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        this.type = type;
        this.prefix = prefix;
        this.extra = extra;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
    }

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        // Each of the five broadcast actions is recorded under the class's own prefix, so an
        // assertion on an action also checks the prefix.
        received = AndroidHost.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The accessors are static, so the current playlist outlives a test; setting it to null
        // here gives each test a known empty start.
        setCurrent.accept(null);
        controller = Robolectric.buildService(type).create();
    }

    private Intent intent(String action, String filename) {
        // Action and extra keys come from different bases, so for the fourth class a LOAD request
        // carries prefix + "action.LOAD" and the key extra + "FILENAME"; a null filename still
        // puts that key, with a null value.
        return new Intent(prefix + "action." + action, null, app, type).putExtra(extra + "FILENAME", filename);
    }

    // Starts the service with the intent and returns the first broadcast it answers with.
    private Intent run(Intent intent) throws Exception {
        received.clear();
        // An IntentService handles the intent on its worker thread, so the broadcast arrives later
        // and has to be awaited.
        controller.withIntent(intent).startCommand(0, 1);
        // The test fails when await gives up before any broadcast arrives.
        assertTrue(AndroidHost.await(() -> !received.isEmpty()));
        return received.get(0);
    }

    private Intent expandIntent(String filename) {
        // EXPAND takes four string-array resource ids, and SAVE_AFTER_EXPANDING asks for a save to
        // the given filename afterwards, which is why the expand test expects a second broadcast.
        return intent("EXPAND", filename)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("p1", "First");
        playlist.description = "About";
        return playlist;
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSaves() throws Exception {
        // Only the id, name and description are set, so the three tracks can only come from the
        // arrays.
        setCurrent.accept(playlist());
        Intent expanded = run(expandIntent("expanded.playlist"));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("p1", expanded.getStringExtra(extra + "PLAYLIST_ID"));
        Playlist built = current.get();
        assertEquals("About", built.description);
        assertEquals(3, built.tracks.size());
        assertEquals("Remix 2", built.tracks.get(1).title);
        // Index 1 is the second entry of each array, so the title and path come from their second
        // items.
        assertEquals("http://localhost:8765/tracks/remix-2.wav", built.tracks.get(1).path);
        // The expanded playlist must be the very object AudioService holds, not an equal copy.
        assertSame(built, AudioService.playlist);
        // The save answers after the expand, so the test waits for a second recorded intent.
        assertTrue(AndroidHost.await(() -> received.size() == 2));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertTrue(app.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() throws Exception {
        setCurrent.accept(playlist());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(intent("SAVE", "saved.playlist")).getAction());
        // After a save the status reader gives SAVED; after the load below it gives FRESH.
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        // Clearing the playlist means the later description check can only pass if the load read
        // it from the file.
        setCurrent.accept(null);

        Intent loaded = run(intent("LOAD", "saved.playlist"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved.playlist", loaded.getStringExtra(extra + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals("About", current.get().description);
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
    }

    @Test
    public void cancelMakesALaterLoadReportCancelled() throws Exception {
        // CANCEL is sent without waiting because no answer is expected for it; the service's queue
        // handles it before the LOAD, which must then report CANCELLED_LOADING.
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        Intent error = run(intent("LOAD", "saved.playlist"));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(extra + "STATUS"));
    }

    /**
     * state must be a PlaylistStatus constant name, or valueOf throws before the status check.
     */
    private void assertAnswer(Intent request, String action, String state) throws Exception {
        Intent answer = run(request);
        assertEquals(prefix + "broadcast." + action, answer.getAction());
        assertEquals(state, answer.getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.valueOf(state), status.apply(app));
    }

    @Test
    public void loadFailures() throws Exception {
        assertAnswer(intent("LOAD", "missing.playlist"), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // An empty filename counts as a loading error, not as NOT_FOUND.
        assertAnswer(intent("LOAD", ""), "ERROR", "ERROR_LOADING");

        // Saved a day ago, loaded with a maximum age of one hour.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("old.playlist", 0))) {
            // The file is a long timestamp followed by the serialized playlist, the layout LOAD
            // reads back; 86,400,000 ms against a limit of 3,600,000 ms makes it 24 times too old,
            // so it must come back STALE.
            out.writeLong(System.currentTimeMillis() - 86_400_000L);
            out.writeObject(playlist());
        }
        assertAnswer(intent("LOAD", "old.playlist").putExtra(extra + "MAX_AGE_MILLISECS", 3_600_000L), "PLAYLIST_NOT_LOADED", "STALE");
        // A stale file must leave the current playlist null, as setUp left it.
        assertNull(current.get());
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception {
        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        assertAnswer(expandIntent("x.playlist"), "ERROR", "ERROR_EXPANDING");
        assertAnswer(intent("SAVE", "x.playlist"), "ERROR", "ERROR_SAVING");
        // Neither failed request may leave a file behind.
        assertTrue(!app.getFileStreamPath("x.playlist").exists());
    }
}
