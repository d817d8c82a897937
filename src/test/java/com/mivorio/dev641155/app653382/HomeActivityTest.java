/*
 * Opens HomeActivity and checks that its list has nine entries, with the Audio179054 screen title
 * at position 2. Tapping that position must start the Audio179054 activity, which it reads back
 * from the shadow's started-activity queue.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class HomeActivityTest {
    @Test
    public void homeListsTheNineScreensAndOpensTheTappedOne() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio179054_activity_title), list.getAdapter().getItem(2));

        // The view argument is null; position 2 and id 2 select the third entry.
        list.performItemClick(null, 2, 2);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev641155.app653382.Audio179054", started.getComponent().getClassName());
    }
}
