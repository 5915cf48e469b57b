/*
 * Places a DetachingRecyclerView with a two-column ColumnGridLayoutManager and a three-item
 * adapter in an activity window, then checks the span count the manager settles on under two
 * display qualifiers. It also checks that the list drops its adapter once it leaves the window,
 * and reads Glide's decode format by reflection. Each test builds its own activity through
 * Robolectric.setupActivity.
 */
package com.syderio.aldkerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ListHelpersTest {

    /** A DetachingRecyclerView 2048 px wide, laid out in a window, asking for two columns. */
    private static DetachingRecyclerView layOut(Activity activity) {
        // Every row is a bare TextView with nothing bound, since only the column count is under
        // test.
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(activity)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // A fixed 2048 px width makes the column arithmetic in the tests exact.
        activity.setContentView(list, new FrameLayout.LayoutParams(2048, 600));
        // Idling the main looper runs the pending layout, after which the span count reflects the
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static int spanCount(RecyclerView list) {
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-mdpi")
    public void fitsTheColumnsToTheDisplayOnALargeDisplay() {
        final DetachingRecyclerView list = layOut(Robolectric.setupActivity(Activity.class));
        // the display gives 1024 / 2 = 512 px a column, and 2048 / 4 = 512
        assertEquals(4, spanCount(list));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-normal-mdpi")
    public void keepsTheRequestedColumnsOnANormalDisplay() {
        // Same 1024dp mdpi width as the large case, but with the normal size qualifier the
        // requested two columns stay.
        assertEquals(2, spanCount(layOut(Robolectric.setupActivity(Activity.class))));
    }

    @Test
    public void dropsItsAdapterWhenDetached() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final DetachingRecyclerView list = layOut(activity);
        assertNotNull(list.getAdapter());
        // Replacing the content view detaches the list, after which getAdapter returns null.
        activity.setContentView(new FrameLayout(activity));
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesArgb8888ThroughTheManifestsModule() throws Exception {
        // Glide keeps the format in a private field named decodeFormat, so the test opens it by
        // reflection.
        final Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the instance from the activity's context, which is where the configured
        // format is applied.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(Robolectric.setupActivity(Activity.class))));
    }
}
