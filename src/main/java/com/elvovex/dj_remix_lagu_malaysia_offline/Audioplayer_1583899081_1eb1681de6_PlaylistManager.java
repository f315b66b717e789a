/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: it loads a playlist
 * from a file, expands it with tracks from string-array resources, saves it to a file, or cancels.
 * Each job records its progress as a PlaylistStatus, both in the instance field and in
 * SharedPreferences, so the static helpers can read the status from any context. The outcome goes
 * out as a local broadcast whose action starts with BROADCAST_PREFIX. A successful load or expand
 * stores the result in the static currentPlaylist, which expand uses as its parent and save writes
 * out, so both of those need an earlier load, expand or setCurrentPlaylist. CANCEL intents are
 * caught on arrival in onStartCommand, which sets flags that onHandleIntent checks once the
 * running work returns.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583899081_1eb1681de6_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS", and the base
     * that getPrefix returns.
     */
    private static final String PREFS_NAME = "com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899081_1eb1681de6.PlaylistManager";
    private static final String BROADCAST_PREFIX = "com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899081_1eb1681de6.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = "com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899081_1eb1681de6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899081_1eb1681de6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899081_1eb1681de6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899081_1eb1681de6.PlaylistManager.action.CANCEL";
    private static final String EXTRA_STATUS = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; get/setCurrentPlaylist read and replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current load or save job so a cancel can reach it; savePlaylist replaces it with a
     * loader that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;


    public Audioplayer_1583899081_1eb1681de6_PlaylistManager()
    {
        super("Audioplayer_1583899081_1eb1681de6_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * without this extra, onHandleIntent would use its default of 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583899081_1eb1681de6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    // Loads the playlist file; returns null if it is missing, stale, cancelled or unreadable.
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null)
        {
            try
            {
                // The time is taken before open, so the time spent opening doesn't count towards
                // the age.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);

                // A failed open is an error. A cancelled one returns without a status, and the
                // caller reports it as CANCELLED_LOADING.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())
                {
                    if (this.playlistLoader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - this.playlistLoader.timestamp;

                // Example: with maxAge 1000, now 5000 and timestamp 3500, age is 1500, so the
                // result is STALE; a timestamp of 6000 gives age -1000 and is also STALE; with
                // maxAge 0, neither test runs.
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // FRESH is set and AudioService is told before onHandleIntent stores the playlist
                // in currentPlaylist and broadcasts it.
                playlist = this.playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the persisted status, so it works even when no service instance is running; it returns
     * UNKNOWN until a status has been stored. valueOf accepts the stored text because only
     * PlaylistStatus names are written under this key.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences state = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((state != null) && state.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    public static String getPrefix()
    {
        return PREFS_NAME + ".";
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * The field feeds the status extra in broadcasts, and the persisted copy feeds getStatus and
     * the is... helpers.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }


    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * The broadcast carries whatever status the last setStatus left, so callers set the status
     * first. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * These follow the last persisted status, so they stay true until a job writes a final status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A loader made for saving is left alone while the status is SAVING; a pending or running
        // load is marked CANCELLED.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
        {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((this.playlistBuilder != null) && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()))
        {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;

        if (intent != null)
        {
            String action = intent.getAction();

            Intent broadcastIntent;

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always puts
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins even over a playlist that loaded; a cancelled builder left
                    // from an earlier expand in this instance also counts.
                    if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed or stale
                            // load keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The parent is whatever load or expand stored last; when it is null, the job
                // reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist parentPlaylist = currentPlaylist;

                if (parentPlaylist != null)
                {
                    String parentPlaylistId = parentPlaylist.id;

                    // Each missing extra becomes resource id 0, so all four must carry real
                    // string-array ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set, savePlaylist
                    // runs and reports ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;

                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                    }
                    else if (parentPlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The expanded playlist keeps the parent's id, title, description,
                            // artist, artwork and album; only its tracks come from the resource
                            // arrays.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.title);

                            if (this.playlistBuilder != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.playlistBuilder.description = parentPlaylist.description;
                                this.playlistBuilder.artist = parentPlaylist.artist;
                                this.playlistBuilder.artwork = parentPlaylist.artwork;
                                this.playlistBuilder.album = parentPlaylist.album;
                                playlist = this.playlistBuilder.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reaches the builder during the build reports
                    // CANCELLED_EXPANDING with the parent's id.
                    if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // The save runs only after the PLAYLIST_EXPANDED broadcast, so listeners
                        // get that broadcast before PLAYLIST_SAVED or the save error.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!this.cancelled)  // a cancel seen before expanding is reported above
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
                // in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Queued intents wait behind the running job, so CANCEL is caught here on arrival rather
        // than in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // This runs on the main thread while the worker may be busy; the flag and the loader
            // and builder cancels reach the job in progress. stopSelf then leads to onDestroy,
            // which repeats the cancel for a pending or running loader and builder.
            this.cancelled = true;

            if (this.playlistLoader != null)
            {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (this.playlistBuilder != null)
            {
                this.playlistBuilder.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed to super, which queues it for onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts true so that every path except a finished save reports ERROR_SAVING: a null
        // playlist, a null or empty filename, or an IOException.
        boolean shouldBroadcastError = true;

        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy reaches this save loader
            // rather than the earlier load one.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (this.playlistLoader != null)
            {
                try
                {
                    this.playlistLoader.save(this, filename);
                    // SAVED is set and broadcast only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    shouldBroadcastError = false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        if (shouldBroadcastError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
