/*
 * Shows the playlist's tracks in a two-column grid and lets the user play or inspect them.
 * onCreate registers a receiver for playlist broadcasts, binds AudioCacheService and then starts
 * the playlist load. The receiver either seeds a first playlist from resources and requests its
 * expansion, or swaps the loaded track list into the adapter. A tap goes through TrackLoader and,
 * when a file comes back, starts AudioService. A long press reads tags on a worker thread and
 * posts them to the UI thread for dialog 2. Both paths use cacheService, which is null until the
 * connection arrives.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap plays a track, a long press shows its
 * tags (dialog 2, after the progress dialog 3).
 */
public class AudioplayerActivity extends Activity {

    static final String PLAYLIST_FILE = "playlist";
    /**
     * Opened on the cache service each time it connects; AudioService also looks up this name to
     * find the next cached track.
     */
    static final String CACHE_FILE = "audio_cache";

    // The URL of the last track that failed to download.
    String failedTrackPath;

    // What dialog 2 shows.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;

    /**
     * Set by setPreviousFlag and setNextFlag from infoItem's position, and applied to the dialog
     * buttons in refreshTrackInfo.
     */
    private boolean previousEnabled;
    private boolean nextEnabled;
    private AudioItem infoItem;
    private View infoView;

    /**
     * Empty until a playlist broadcast arrives, so the grid starts with zero rows.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until onServiceConnected runs, and again after a disconnect.
     */
    AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works if the service's onBind returns a LocalBinder of
            // AudioCacheService.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.openCacheFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.BCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist: build the first one from the resources and save it.
                Playlist first = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
                first.description = getString(R.string.playlist_description);
                PlaylistManager.setLoadedPlaylist(first);
                // Passes the four resource arrays by id, plus the file name and the save flag, so
                // the expanded playlist is written to PLAYLIST_FILE.
                startService(new Intent(PlaylistManager.ACTION_EXPAND, null, AudioplayerActivity.this, PlaylistManager.class)
                        .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // Reached for both loaded and expanded broadcasts. The whole list is replaced, so
                // every row is redrawn.
                tracks = PlaylistManager.getLoadedPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(PlaylistManager.BCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service starts at the end of onCreate, so its answer cannot
        // arrive before the receiver is in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate, so no broadcast reaches a destroyed activity and the service binding
        // is released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void playTrack(AudioItem item) {
        new TrackLoader(this, cacheService).load(item, new AudioItemLoadListener(this, item));
    }

    void handleTrackLoadResult(AudioItem item, TrackResult result) {
        if (result.file != null) {
            // The file's URI is the intent data. AudioService plays its path and replaces whatever
            // track was playing.
            startService(new Intent(this, AudioService.class).setData(Uri.fromFile(result.file)));
        } else {
            Toast.makeText(this, getString(R.string.unable_to_play_track, failedTrackPath), Toast.LENGTH_LONG).show();
        }
    }

    // Reads the tags of the track's cached file off the UI thread, behind the progress dialog.
    void showTrackInfo(final AudioItem item) {
        // Set first, so the previous and next flags and buttons refer to this item.
        infoItem = item;
        showDialog(3);
        // Copied to a final local, so the worker thread keeps the service it started with even if
        // the field is cleared.
        final AudioCacheService cache = cacheService;
        new Thread(() -> {
            File file = new File(cache.getItemPath(item.path));
            // An uncached item or a missing file skips tag reading and goes straight to
            // ShowTrackInfoRunnable on the UI thread.
            if (!cache.isItemCached(item.path) || !file.exists()) {
                runOnUiThread(new ShowTrackInfoRunnable(this, item));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                // Only artist, album and genre are read. extractMetadata gives null for an absent
                // tag, which showInfo later prints as an empty string.
                TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                // Posted to the UI thread because dialog views may only be touched there.
                runOnUiThread(() -> new TrackInfoLoadedCallback(this, item).onTrackInfoLoaded(info));
            } catch (RuntimeException e) {
                // An unreadable file makes setDataSource throw a RuntimeException, which is
                // answered with TrackInfoErrorRunnable.
                runOnUiThread(new TrackInfoErrorRunnable(this));
            } finally {
                // In finally, so the retriever is freed whether the tags were read or not.
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing more to free
                }
            }
        }).start();
    }

    void setPreviousFlag() {
        // Example with 5 tracks: index 0 gives false and index 3 gives true. An item not in the
        // list has index -1, which also gives false.
        previousEnabled = tracks.indexOf(infoItem) > 0;
    }

    void setNextFlag() {
        // Example with 5 tracks: index 4 is not below 4, so next is disabled; index 0 enables it.
        nextEnabled = tracks.indexOf(infoItem) < tracks.size() - 1;
    }

    // Writes the info fields into dialog 2's views.
    void refreshTrackInfo() {
        // infoView is null until dialog 2 is first created, so calls before that do nothing.
        if (infoView != null) {
            showInfo(R.id.info_title, R.string.info_title, infoTitle);
            showInfo(R.id.info_artist, R.string.info_artist, infoArtist);
            showInfo(R.id.info_album, R.string.info_album, infoAlbum);
            showInfo(R.id.info_genre, R.string.info_genre, infoGenre);
            showInfo(R.id.info_comment, R.string.info_comment, infoComment);
            showInfo(R.id.info_path, R.string.info_path, infoPath);
            infoView.findViewById(R.id.info_previous).setEnabled(previousEnabled);
            infoView.findViewById(R.id.info_next).setEnabled(nextEnabled);
        }
    }

    private void showInfo(int viewId, int format, String value) {
        ((TextView) infoView.findViewById(viewId)).setText(getString(format, value != null ? value : ""));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while tags are read.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // Inflated without a parent, since the AlertDialog supplies the container. The view is
            // kept so refreshTrackInfo can fill it later.
            infoView = getLayoutInflater().inflate(R.layout.track_info, null);
            // Each button reloads info for the neighbouring track, showing the progress dialog
            // again. The index arithmetic stays in range only because the flags disable each
            // button at its end of the list.
            infoView.findViewById(R.id.info_previous).setOnClickListener(v -> showTrackInfo(tracks.get(tracks.indexOf(infoItem) - 1)));
            infoView.findViewById(R.id.info_next).setOnClickListener(v -> showTrackInfo(tracks.get(tracks.indexOf(infoItem) + 1)));
            Dialog dialog = new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onCreateDialog runs once per id, but this runs on every showDialog, so the reused dialog
        // is refreshed with the current fields each time.
        if (id == 2) {
            refreshTrackInfo();
        }
    }

    /**
     * Reads the activity's tracks field directly, so replacing that list and calling
     * notifyDataSetChanged is enough to update the grid.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Listeners are set again on every bind because recycled holders move between
            // positions and items.
            holder.itemView.setOnClickListener(v -> playTrack(item));
            holder.itemView.setOnLongClickListener(v -> {
                // Returning true consumes the long press, so the tap listener does not also fire.
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Looks up its two text views once, so binding does not search the row layout each time.
     */
    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
        }
    }
}
