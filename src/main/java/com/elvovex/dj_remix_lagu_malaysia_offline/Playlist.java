/*
 * Holds a playlist's metadata and its list of AudioItem tracks as one Serializable object.
 * PlaylistBuilder is itself a Playlist: its fields are set directly, its tracks are added in
 * batches, and build copies everything into a new plain Playlist. PlaylistLoader writes a file
 * made of a long save time followed by the serialized playlist, and reads it back in two calls,
 * open and then read. Each nested type keeps its progress in a volatile state field.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. It is built by PlaylistBuilder and read from or
 * written to the app's private files by PlaylistLoader.
 */
class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    String description;
    String category;
    String creator;
    String imageName;
    String version;
    String albumId;
    String artist;
    String artwork;
    String album;
    String folder;
    String artURL;
    String siteURL;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Takes the metadata set on its fields and one track per index of the four arrays.
     */
    static class PlaylistBuilder extends Playlist {
        private static final long serialVersionUID = 1L;

        private enum BuildState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Moves from PENDING to RUNNING on the first addTracks and to FINISHED on build, unless
         * cancel has set CANCELLED, which nothing here undoes.
         */
        private volatile BuildState state = BuildState.PENDING;

        PlaylistBuilder(String id, String title) {
            super(id, title);
        }

        /**
         * The four arrays are read at the same index up to files.length, so each of the other
         * three must be at least that long. Empty arrays add nothing but still move the state to
         * RUNNING.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames) {
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypeNames[i]));
            }
            return this;
        }

        Playlist build() {
            // The copy has its own track list, but it holds the same AudioItem objects as the
            // builder. build may be called again, and each call makes a fresh copy.
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.category = category;
            playlist.creator = creator;
            playlist.imageName = imageName;
            playlist.version = version;
            playlist.albumId = albumId;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.folder = folder;
            playlist.artURL = artURL;
            playlist.siteURL = siteURL;
            playlist.tracks.addAll(tracks);
            if (state != BuildState.CANCELLED) {
                state = BuildState.FINISHED;
            }
            return playlist;
        }

        /**
         * Only marks the state. Later addTracks and build calls still work, and build then leaves
         * the state CANCELLED.
         */
        void cancel() {
            state = BuildState.CANCELLED;
        }

        boolean isPending() {
            return state == BuildState.PENDING;
        }

        boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * Loads (no-argument constructor) or saves (playlist constructor) a playlist file: the time it
     * was saved, then the playlist.
     */
    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * The field can be set from outside. start changes it only from PENDING, and finish and
         * fail only from RUNNING, so a CANCELLED value set there is never replaced.
         */
        public volatile LoadState state = LoadState.PENDING;
        long timestamp;
        private Playlist playlist;
        private ObjectInputStream input;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Reads the saved time; throws FileNotFoundException when there is no such file.
        void open(Context context, String filename) throws IOException {
            start();
            try {
                // The stream stays open for read, which must come after open.
                input = new ObjectInputStream(context.openFileInput(filename));
                timestamp = input.readLong();
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        Playlist read(Context context) throws IOException {
            try {
                // If the object after the save time is not a Playlist, or its class cannot be
                // found, the loader is marked failed and the error comes back wrapped in an
                // IOException.
                playlist = (Playlist) input.readObject();
                finish();
                return playlist;
            } catch (ClassNotFoundException | ClassCastException e) {
                fail();
                throw new IOException(e);
            } finally {
                // The stream is closed whether or not the read succeeded, so open must be called
                // again before another read.
                input.close();
            }
        }

        void save(Context context, String filename) throws IOException {
            start();
            try (ObjectOutputStream output = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The save time goes first, so open can read it without reading the playlist.
                output.writeLong(System.currentTimeMillis());
                output.writeObject(playlist);
            } catch (IOException e) {
                fail();
                throw e;
            }
            // Reached only when writing and closing both succeeded, since a failure throws from
            // the catch.
            finish();
        }

        private void start() {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
        }

        private void finish() {
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }

        private void fail() {
            if (state == LoadState.RUNNING) {
                state = LoadState.FAILED;
            }
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
