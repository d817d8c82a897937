package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of the playlist screens, each opened from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class ScreenJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            // screen class, its playlist is expandable
            {Audio179054.class, true},
        });
    }

    private final Class<? extends Activity> type;
    private final boolean expandable;
    private final ScreenHarness h = new ScreenHarness();

    public ScreenJobsTest(Class<? extends Activity> type, boolean expandable) {
        this.type = type;
        this.expandable = expandable;
    }

    private String[] array(String part) {
        return h.app.getResources().getStringArray(h.app.getResources().getIdentifier(
                type.getSimpleName() + "_track_" + part, "array", h.app.getPackageName()));
    }

    private String title(int index) {
        return array("titles")[index];
    }

    private void play(int row) {
        h.row(row).performClick();
        h.pump();
    }

    private static View find(View view, Class<?> kind) {
        if (view.getClass() == kind && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void listShowsThePlaylistsTracks() {
        h.open(type);
        RecyclerView.Adapter<?> adapter = ((RecyclerView) h.view(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(((PlaylistAdapter) adapter).getItem(i).title);
        }
        String[] types = array("types");
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i].equals("playlist"), !rows.contains(title(i)));
        }
        assertEquals(title(0), ((TextView) h.row(0).findViewById(R.id.audio_row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndTitleAndTimeFollowTheService() {
        h.open(type);
        play(1);
        assertTrue(h.audio.isPlaying());
        assertEquals(title(1), h.audio.getCurrentItem().title);
        assertEquals(title(1), h.text(R.id.track_title));
        assertEquals("0:10", h.text(R.id.time_total));
        h.idleFor(3000);
        assertEquals("0:03", h.text(R.id.time_current));
        assertEquals(3000, ((SeekBar) h.view(R.id.seekbar)).getProgress());
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        h.open(type);
        play(0);
        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertEquals(View.VISIBLE, h.view(R.id.play).getVisibility());
        h.click(R.id.play);
        assertTrue(h.audio.isPlaying());
        assertEquals(View.GONE, h.view(R.id.play).getVisibility());
        h.click(R.id.next);
        assertEquals(title(1), h.audio.getCurrentItem().title);
        assertEquals(title(1), h.text(R.id.track_title));
        h.click(R.id.prev);
        assertEquals(title(0), h.audio.getCurrentItem().title);
        h.menu(R.id.stop);
        assertTrue(h.audio.isStopped());
        assertEquals(h.app.getString(R.string.no_track), h.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        h.open(type);
        play(0);
        SeekBar bar = h.view(R.id.seekbar);
        assertTrue(bar.isEnabled());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        h.pump();
        assertEquals(5000, h.audio.getPosition());
        assertEquals("0:05", h.text(R.id.time_current));
    }

    private Menu preparedMenu() {
        Menu menu = new PopupMenu(h.screen(), h.view(R.id.recycler)).getMenu();
        h.screen().getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        h.screen().onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatChangeTheModeToastItAndOutliveARestart() {
        h.open(type);
        h.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals(h.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        h.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertEquals(h.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        h.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());

        h.controller.pause().stop().destroy();
        h.open(type);
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        h.menu(R.id.shuffle_mode_off);
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.getShuffleMode());
    }

    @Test
    public void shareSendsTheListeningToText() {
        h.open(type);
        play(0);
        h.menu(R.id.share);
        Intent shared = h.nextActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(h.app.getString(R.string.listening_to, title(0)), shared.getStringExtra(Intent.EXTRA_TEXT));
        h.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(h.app.getString(R.string.listening_to, title(1)), h.nextActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsTheSpinnerAndTheExpandedList() {
        h.open(type);
        Menu menu = preparedMenu();
        if (!expandable) {
            h.screen().onCreateOptionsMenu(menu);
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        RecyclerView list = h.view(R.id.recycler);
        int before = list.getAdapter().getItemCount();
        shadowOf(h.screen()).clickMenuItem(R.id.refresh);
        assertNotNull(find(h.screen().getWindow().getDecorView(), ProgressBar.class));
        h.pump();
        assertNull(find(h.screen().getWindow().getDecorView(), ProgressBar.class));
        assertTrue(list.getAdapter().getItemCount() > array("files").length - 1);
        assertEquals(before, list.getAdapter().getItemCount());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        h.open(type);
        h.menu(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), h.nextActivity().getComponent().getClassName());
        assertTrue(h.screen().isFinishing());
    }

    @Test
    public void rotationKeepsTheListPositionAndTheOpenDialog() {
        h.open(type);
        RecyclerView list = h.view(R.id.recycler);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        h.pump();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        String shown = ((PlaylistAdapter) list.getAdapter()).getItem(first).title;
        h.contextMenu(first, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());

        RuntimeEnvironment.setQualifiers("+land");
        h.controller.configurationChange(h.app.getResources().getConfiguration()).visible();
        h.pump();
        list = h.view(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // What the platform's restoreManagedDialogs does (Robolectric's showDialog keeps no state).
        h.screen().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals(shown, ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }
}
