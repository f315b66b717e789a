/*
 * Runs the app end to end under Robolectric and prints what it sees instead of asserting. It
 * starts the media server, then launches the player screen twice, destroying the first screen
 * before the second launch, so the second start can read the playlist the first one saved. It then
 * draws the window into a PNG, taps the first track and long-presses it. Each step waits through
 * AndroidHost.await on state the app sets, so the order matters: the tap must set playingPath
 * before any tags can be keyed to that path.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.StubMediaServer;

/**
 * Starts the app under Robolectric, its host here (the README's start command): the stub media
 * server on localhost, AudioplayerActivity launched twice, a tap and a long press on a track.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = StubMediaServer.start(StubMediaServer.PORT);
        AndroidHost.reset();
        // The returned list grows with each matching broadcast, so after a launch its last entry
        // tells how the playlist reached the screen.
        List<Intent> playlists = AndroidHost.record(PlaylistManager.BCAST_PLAYLIST_EXPANDED, PlaylistManager.BCAST_PLAYLIST_LOADED);
        ActivityController<AudioplayerActivity> screen = null;
        for (String start : new String[] {"First", "Second"}) {
            if (screen != null) {
                // Only the previous pass's screen is destroyed; the last one stays alive for the
                // drawing, tap and long press below.
                screen.destroy();
            }
            screen = AndroidHost.launch();
            AudioplayerActivity activity = screen.get();
            // A final EXPANDED broadcast means the list was built on this launch, while LOADED
            // means it came from the saved file; if nothing was recorded, size() - 1 is -1 and get
            // throws.
            boolean built = playlists.get(playlists.size() - 1).getAction().equals(PlaylistManager.BCAST_PLAYLIST_EXPANDED);
            System.out.println(start + " start, tracks " + (built ? "built by EXPAND and saved" : "loaded from the saved file") + ":");
            for (String title : AndroidHost.titles(activity)) {
                System.out.println("  " + title);
            }
        }
        AudioplayerActivity activity = screen.get();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws on a width or
        // height of zero, so the window must already be laid out by launch.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the test run's working directory, and FileOutputStream creates
        // no directories, so target must already exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());

        // This is the AudioService instance the tap will drive, so its playingPath and player can
        // be polled directly.
        AudioService audio = AndroidHost.service(AudioService.class);
        AndroidHost.track(activity, 0).performClick();
        // await polls until the tap's download and playback have set playingPath.
        AndroidHost.await(() -> audio.playingPath != null);
        System.out.println("Tapped Remix 1: downloaded from the stub server and playing " + audio.playingPath
                + " (playing: " + audio.player.isPlaying() + ")");

        // The host's MediaMetadataRetriever stand-in reads no files: it is given the tags.
        ShadowMediaMetadataRetriever.addMetadata(audio.playingPath, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(audio.playingPath, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(audio.playingPath, MediaMetadataRetriever.METADATA_KEY_GENRE, "Remix");
        // The long press only opens the dialog, so await waits for showingTrackInfo before
        // anything is read from it.
        AndroidHost.track(activity, 0).performLongClick();
        AndroidHost.await(() -> activity.showingTrackInfo);
        System.out.println("Long-pressed Remix 1, dialog 2 shows:");
        // The six fields are printed in this order, each as TrackInfoDialogTest.shown reports it
        // for that id.
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_path}) {
            System.out.println("  " + TrackInfoDialogTest.shown(id));
        }
        // The server is stopped last, with no delay, after the final read that could reach it.
        server.stop(0);
    }
}
