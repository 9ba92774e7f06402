/*
 * Checks the column count that ColumnGridLayoutManager reports once a RecyclerView built with a
 * base of 3 is laid out at a fixed 1800 px width. layOut builds the activity, view and frame and
 * idles the main looper so layout runs, and spanCount reads the count back. Each test sets the
 * screen size and orientation through its Config qualifiers: landscape expects 5 columns, also
 * after the view is detached and attached again, and portrait expects the base of 3.
 */
package com.dorrizo.petterapps.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a 1800 px wide RecyclerView on a 1200 px wide screen with a base of 3 columns. */
    private static RecyclerView layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1800, 600));
        activity.setContentView(frame);
        // Runs the pending main-looper work so the layout pass has set the view's size before the
        // width is checked.
        ShadowLooper.idleMainLooper();
        // Guards the span assertions: they only mean something if the 1800 px LayoutParams really
        // took effect.
        assertEquals(1800, recyclerView.getWidth());
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-land-mdpi")
    public void landscapeSpanCountFollowsWidthOnceLaidOut() {
        RecyclerView recyclerView = layOut();
        assertEquals(5, spanCount(recyclerView));

        // Attached again, the count is worked out from the base of 3, not from 5.
        FrameLayout frame = (FrameLayout) recyclerView.getParent();
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1800, 600));
        // Idles again so the layout that follows the new attach has run before the count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(5, spanCount(recyclerView));
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp-port-mdpi")
    public void portraitKeepsBaseSpanCount() {
        assertEquals(3, spanCount(layOut()));
    }
}
