/*
 * Checks the column count ColumnGridLayoutManager settles on once its RecyclerView is attached and
 * laid out, under two screen configurations.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView view = new RecyclerView(activity);

    private int columnsAfterLayout(int asked) {
        view.setLayoutManager(new ColumnGridLayoutManager(activity, asked));
        return columnsWhenAttached();
    }

    /**
     * Setting the content and idling the main looper runs layout, which is where the count is
     * chosen.
     */
    private int columnsWhenAttached() {
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void largeLandscapeScreenGetsMoreColumns() {
        // 1280 px wide, reference 800 / 2 = 400 px a column: 3 columns of 426 px come nearest.
        assertEquals(3, columnsAfterLayout(2));
        // Replacing the content detaches the RecyclerView, so the next call attaches it again and
        // lays it out afresh.
        activity.setContentView(new View(activity));
        assertEquals(3, columnsWhenAttached());  // attached again, it starts from the 2 asked
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-port")
    public void normalScreenKeepsTheCount() {
        // On a 360dp normal portrait screen the asked 2 is kept.
        assertEquals(2, columnsAfterLayout(2));
    }
}
