/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves a playlist to a file, handling each request on the IntentService worker
 * thread in arrival order. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can read the status through readStatus and the is…
 * helpers without a service instance. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved, error) carrying the filename, playlist id or status name. A loaded or expanded
 * playlist is kept in a static field shared with the rest of the app. A cancel request is handled
 * in onStartCommand on the main thread, so it can mark the running loader or builder cancelled
 * while onHandleIntent is still busy.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elvovex.dj_remix_lagu_malaysia_offline.Playlist.PlaylistBuilder;
import com.elvovex.dj_remix_lagu_malaysia_offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * PlaylistManager: Asynchronously loads, saves and expands playlists
 */
public class Audioplayer_1583899087_d56452a398_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status under the STATUS key.
     * saveStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getPackagePrefix does
     * not match them.
     */
    private static final String EXTRA_FILENAME = "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * The current status of the PlaylistManager service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true when a cancel action is received
     */
    private volatile boolean cancelled;

    /**
     * LocalBroadcastManager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current PlaylistLoader
     */
    private volatile PlaylistLoader loader;

    /**
     * The current PlaylistBuilder
     */
    private volatile PlaylistBuilder builder;

    public Audioplayer_1583899087_d56452a398_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1583899087_d56452a398_PlaylistManager");
    }

    /**
     * @return the current playlist, or null if none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583899087_d56452a398_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns true if a playlist is currently being expanded. Same as readStatus(context) == PlaylistStatus.EXPANDING
     *
     * @param context the context "wrapping" this object
     * @return true if the status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component, even when the service is not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being loaded or expanded. Same as
     * (readStatus(context) == PlaylistStatus.LOADING || readStatus(context) == PlaylistStatus.EXPANDING)
     *
     * @param context the context "wrapping" this object
     * @return true if the status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the status once so both comparisons test the same value.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being saved or expanded. Same as:
     * <p/>
     * readStatus(context) == PlaylistStatus.SAVING || readStatus(context) == PlaylistStatus.EXPANDING
     *
     * @param context the context "wrapping" this object
     * @return true if the status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return the Intent to instantiate this IntentService with the load action
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. A max age of 0 turns off the staleness check
        // in loadPlaylist, because that check only runs when millisecs > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583899087_d56452a398_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The last known reported status of the PlaylistManager.
     *
     * @param context the context "wrapping" this object
     * @return the last known reported status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the key was never written. valueOf throws IllegalArgumentException
        // for a string that names no constant, but saveStatus only ever stores name() values.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * @return the prefix shared by this service's action and broadcast names
     */
    public static String getPackagePrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ constant, so receivers can filter on
        // it.
        return "com.elvovex.dj_remix_lagu_malaysia_offline.Audioplayer_1583899087_d56452a398.PlaylistManager.";
    }

    /**
     * Sends the current status name, so setStatus must be called first; receivers tell
     * ERROR_LOADING, CANCELLED_EXPANDING and the like apart by it. The filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone and the
        // save can finish; a loader that is loading gets its state set to CANCELLED directly. A
        // pending or running builder is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // and builder even while onHandleIntent is busy. The cancel intent is still passed to
        // super and queued, and onHandleIntent does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, millisecs);
                // Checked after loading because a cancel can arrive on the main thread while
                // loadPlaylist runs. The cancelled flag, the loader and any builder are all
                // consulted.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING, and
                // EXTRA_STATUS tells receivers which one. For example, a file older than the max
                // age is reported with STALE.
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so receivers calling getCurrentPlaylist
                    // see the new playlist.
                    setCurrentPlaylist(newPlaylist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist; when there is none, the request fails
                // with ERROR_EXPANDING and a null id.
                Playlist oldPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the extra is true. savePlaylist
                    // then rejects it and reports ERROR_SAVING after the expansion succeeds.
                    boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist;
                    // A cancel seen before building sends its own error here, and the !cancelled
                    // test below keeps that error from being sent twice.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        newPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old one's id, title, folder, description,
                            // art URL and site URL; its tracks are added from the four resource
                            // arrays.
                            builder = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.folder = oldPlaylist.folder;
                                builder.description = oldPlaylist.description;
                                builder.artURL = oldPlaylist.artURL;
                                builder.siteURL = oldPlaylist.siteURL;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    }

                    // Tested before newPlaylist, so a build cancelled from the main thread is
                    // reported as cancelled. Any playlist it returned is dropped and never becomes
                    // current.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (newPlaylist != null) {
                        // EXPANDED is stored before AudioService is told and the broadcast goes
                        // out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the new playlist before it becomes current.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving runs on the same worker thread after the broadcast, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {  // a cancel seen before expanding is reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException. Each case
     * except cancel sets its own status; a cancel leaves LOADING for the caller to replace with
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long millisecs) {
        loader = new PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                // open reads enough for the cancel, failure and timestamp checks before the body
                // is read.
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // delta is the file's age when loading started. Example: start 10,000 and
                // timestamp 4,000 give delta 6,000, which is stale for a max age of 5,000. A
                // negative delta (timestamp after start) is also stale.
                long delta = start - loader.timestamp;
                if (millisecs > 0L && (delta < 0L || delta > millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after read succeeds; an IOException thrown by read jumps to
                // ERROR_LOADING instead.
                newPlaylist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before the caller makes it current and broadcasts
                // it.
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the input before SAVING is stored, so a bad call moves straight to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved; because the status is SAVING,
        // onDestroy does not cancel it.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here skips the ERROR_SAVING fallthrough below, which is reached only after
            // an IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field supplies the status extras in broadcasts; the preference serves readers
        // outside this instance.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast goes out.
                prefsEditor.commit();
            }
        }
    }
}
