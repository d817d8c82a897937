/*
 * Checks that when Audio179061's track-info progress dialog (id 3) opens with no request behind
 * it, the screen drops the dialog and shows the unable-to-get-track-info toast.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class Audio179061Test {
    @Test
    public void aTrackInfoRequestWithoutAnItemClosesTheProgressDialogAndSaysSo() {
        ScreenHarness h = new ScreenHarness();
        Audio179061 screen = h.open(Audio179061.class);
        // As when the progress dialog comes back after a re-creation with no request pending.
        screen.showDialog(3);
        h.pump();
        // No dialog under id 3 means the screen removed it, not only hid it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
