package com.elvovex.dj_remix_lagu_malaysia_offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int columnsAfterLayout(int asked) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, asked);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void largeLandscapeScreenGetsMoreColumns() {
        // 1280 px wide, reference 800 / 2 = 400 px a column: 3 columns of 426 px come nearest.
        assertEquals(3, columnsAfterLayout(2));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-port")
    public void normalScreenKeepsTheCount() {
        assertEquals(2, columnsAfterLayout(2));
    }
}
