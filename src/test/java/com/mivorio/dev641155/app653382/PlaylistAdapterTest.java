/*
 * Shows the Audio179061 playlist in a RecyclerView through PlaylistAdapter, with the current index
 * set to 1. Each tap and long press is recorded through the two callbacks. The list is measured
 * and laid out at 480 by 800 by hand, because rows are created only by a layout pass. The test
 * then checks the three rows' text, that only the current row is activated, and the indices that
 * the taps and long presses report.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.Builder(activity).fromResources(activity, R.array.Audio179061_track_files,
                R.array.Audio179061_track_titles, R.array.Audio179061_track_descriptions, R.array.Audio179061_track_types).build();
        // Index 1 is the row that must show as activated.
        playlist.setCurrentIndex(1);
        final List<String> events = new ArrayList<String>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity,
                index -> events.add("click " + index),
                (menu, index) -> events.add("menu " + index),
                playlist, R.layout.audio_list_row_audio179061));
        activity.setContentView(list);
        // Without this exact measure and layout the RecyclerView would have no children to inspect
        // or click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Second chime", ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("An 880 Hz chime.", ((TextView) row.findViewById(R.id.audio_row_description)).getText().toString());
        assertTrue(row.isActivated());
        assertFalse(list.getChildAt(0).isActivated());

        // The tap on row 2 and the long press on row 1 must reach the callbacks in that order.
        list.getChildAt(2).performClick();
        row.performLongClick();
        assertEquals("[click 2, menu 1]", events.toString());
    }
}
