/*
 * Long-presses tracks in a launched AudioplayerActivity and checks the track-info dialog it shows.
 * The static helpers search every shown dialog for a view id, so the tests read titles, tags and
 * button states without holding the dialog itself. Each check polls through AndroidHost.await,
 * because the activity fills the dialog some time after the press. Tags come from
 * ShadowMediaMetadataRetriever entries keyed by the cached file's path, so a test that wants tags
 * first taps the track and waits until its file is cached.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A long press on a track shows its tags in dialog 2, after the progress dialog 3.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {

    /**
     * The URL of the first playlist entry, which the cache service is asked about.
     */
    private static final String FIRST = "http://localhost:8765/tracks/remix-1.wav";

    /**
     * As an ExternalResource rule it runs around every test, so tracks can be fetched and cached
     * while the test runs.
     */
    @Rule
    public final ExternalResource server = AndroidHost.stubMediaServer();
    private AudioplayerActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        activity = AndroidHost.launch().get();
    }

    // A view of the shown dialog 2, or null.
    static View dialogView(int viewId) {
        // Returns the view from the first shown dialog that has the id.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.findViewById(viewId);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    // The text of a view of the shown dialog 2, or null.
    static String shown(int viewId) {
        TextView view = (TextView) dialogView(viewId);
        return view != null ? view.getText().toString() : null;
    }

    static boolean enabled(int viewId) {
        // Throws NullPointerException when no shown dialog has the view.
        return dialogView(viewId).isEnabled();
    }

    private void longPress(int position, String title) throws Exception {
        AndroidHost.track(activity, position).performLongClick();
        // The title and the activity's showingTrackInfo flag must both hold at the same check.
        assertTrue(AndroidHost.await(() -> ("Title: " + title).equals(shown(R.id.info_title)) && activity.showingTrackInfo));
    }

    // Taps the first track and waits until its file is in the cache.
    private String cacheFirst() throws Exception {
        AndroidHost.track(activity, 0).performClick();
        // The tag stubs have to use the returned cache path rather than the URL, because tags are
        // read from the cached file.
        assertTrue(AndroidHost.await(() -> activity.cacheService.isItemCached(FIRST)));
        return activity.cacheService.getItemPath(FIRST);
    }

    @Test
    public void aCachedTrackShowsItsTags() throws Exception {
        String path = cacheFirst();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Siti");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
        longPress(0, "Remix 1");
        assertEquals("Artist: Siti", shown(R.id.info_artist));
        assertEquals("Album: Remixes", shown(R.id.info_album));
        assertEquals("Genre: Dance", shown(R.id.info_genre));
    }

    @Test
    public void anUncachedTrackShowsTitleAndPathOnly() throws Exception {
        longPress(1, "Remix 2");
        assertEquals("Path: http://localhost:8765/tracks/remix-2.wav", shown(R.id.info_path));
        // With no cached file, a tag line keeps its label and has an empty value.
        assertEquals("Artist: ", shown(R.id.info_artist));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(AndroidHost.await(() -> !activity.showingTrackInfo));
    }

    @Test
    public void aTagReadThatThrowsToastsAndShowsNoDialog() throws Exception {
        // The exception is tied to the cached path's data source, so the tag read that the long
        // press triggers throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cacheFirst()), new IllegalArgumentException("unreadable"));
        AndroidHost.track(activity, 0).performLongClick();
        assertTrue(AndroidHost.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
        // No shown dialog has the title view, so shown returns null.
        assertNull(shown(R.id.info_title));
    }

    @Test
    public void previousAndNextStepThroughThePlaylist() throws Exception {
        longPress(0, "Remix 1");
        // On the first track previous is disabled; on the last one, index 2 of three, next is
        // disabled.
        assertFalse(enabled(R.id.info_previous));
        assertTrue(enabled(R.id.info_next));

        dialogView(R.id.info_next).performClick();
        assertTrue(AndroidHost.await(() -> "Title: Remix 2".equals(shown(R.id.info_title))));
        assertTrue(enabled(R.id.info_previous));

        longPress(2, "Remix 3");
        assertFalse(enabled(R.id.info_next));
    }
}
