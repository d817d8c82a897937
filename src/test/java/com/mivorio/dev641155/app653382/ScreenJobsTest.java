/*
 * Runs the same jobs against each of nine playlist screens, each opened from the home screen
 * through a fresh ScreenHarness. The expected titles, files and types come from the resource
 * arrays "<SimpleName>_track_<part>", which each screen lists. The jobs covered are listing,
 * playback buttons, seeking, shuffle and repeat, sharing, refresh, Up, go-to-current, rotation,
 * track info, ringtone setting and the cache mark. Steps that need a kind of row a screen may lack
 * (remote, live) are skipped when the row search returns -1.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** The jobs of the playlist screens, each opened from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class ScreenJobsTest {
    /**
     * Name each run by the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            // one line a screen: its class, whether its playlist is expandable
            {Audio179048.class, true},
            {Audio179049.class, true},
            {Audio179054.class, true},
            {Audio179061.class, false},
            {Audio179066.class, false},
            {Audio179070.class, false},
            {Audio179078.class, false},
            {Audio198380.class, false},
            {Audio198382.class, false},
        });
    }

    private final Class<? extends Activity> type;
    private final boolean expandable;
    /**
     * JUnit makes a new instance for each test method, so every test gets fresh services and a
     * fresh controller.
     */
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
        // Depth-first search for a shown view whose class is exactly kind, so subclasses don't
        // count; it returns the first hit, or null.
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

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) h.view(R.id.recycler)).getAdapter();
    }

    /** The first row whose item passes, or -1. */
    private int row(Predicate<AudioItem> test) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (test.test(adapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The text of the open info dialog's section, "" when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private void assertInfo(AudioItem item, String artist, String album, String year) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(item.title, section(dialog, R.id.title_text));
        assertEquals(Arrays.asList(artist, album, year, item.description), Arrays.asList(section(dialog, R.id.artist_text),
                section(dialog, R.id.album_text), section(dialog, R.id.year_text), section(dialog, R.id.description_text)));
        // The info dialog must be the latest one, and the screen must hold no dialog under id 3,
        // the id shown for the progress dialog in the loading test.
        assertNull(shadowOf(h.screen()).getDialogById(3));
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        // Registers the tags under this data source, so a MediaMetadataRetriever opened on it
        // returns them.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private Menu preparedMenu() {
        // A PopupMenu supplies an empty Menu to inflate into; onPrepareOptionsMenu then sets the
        // check marks from the current modes.
        Menu menu = new PopupMenu(h.screen(), h.view(R.id.recycler)).getMenu();
        h.screen().getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        h.screen().onPrepareOptionsMenu(menu);
        return menu;
    }

    private void restart() {
        // Walks the screen down to stopped and back to resumed without destroying it, so the start
        // and resume steps read the state again.
        h.controller.pause().stop().restart().start().resume();
        h.pump();
    }

    @Test
    public void listShowsThePlaylistsTracks() {
        h.open(type);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            rows.add(adapter().getItem(i).title);
        }
        String[] types = array("types");
        for (int i = 0; i < types.length; i++) {
            // A playlist-typed entry's title must be missing from the rows because its tracks
            // replaced it; every other entry's title must be present.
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
        // "0:10" follows from the harness's 10000 ms media info. Three seconds of looper time then
        // give "0:03" and a progress of 3000, so the seek bar counts milliseconds.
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
        // The play button is visible while paused and GONE while playing.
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
        // Calls the listener the way a drag would, with fromUser true, to seek to 5000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        h.pump();
        assertEquals(5000, h.audio.getPosition());
        assertEquals("0:05", h.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeToastItAndOutliveARestart() {
        h.open(type);
        // One tap on the shuffle indicator turns shuffle on; the first tap on the repeat indicator
        // gives ONE_TRACK, and the menu then sets ALL_TRACKS.
        h.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        assertEquals(h.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        h.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertEquals(h.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        h.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());

        // The screen is destroyed and a new one opened, and its menu must still check the modes
        // set before.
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
        // The share text is listening_to formatted with the playing track's title; the
        // context-menu share uses that row's title instead.
        assertEquals(h.app.getString(R.string.listening_to, title(0)), shared.getStringExtra(Intent.EXTRA_TEXT));
        h.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(h.app.getString(R.string.listening_to, title(1)), h.nextActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsTheSpinnerAndTheExpandedList() {
        h.open(type);
        Menu menu = new PopupMenu(h.screen(), h.view(R.id.recycler)).getMenu();
        if (!expandable) {
            // Without an expandable playlist, the options menu must have no refresh item.
            h.screen().onCreateOptionsMenu(menu);
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        RecyclerView list = h.view(R.id.recycler);
        int before = list.getAdapter().getItemCount();
        shadowOf(h.screen()).clickMenuItem(R.id.refresh);
        // The spinner is checked before pumping and again after, so it must show while the pumped
        // work is pending and be gone once it is done.
        assertNotNull(find(h.screen().getWindow().getDecorView(), ProgressBar.class));
        h.pump();
        assertNull(find(h.screen().getWindow().getDecorView(), ProgressBar.class));
        // The count must reach at least the number of file entries and match the count shown at
        // open, so the list was already expanded when the screen opened.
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
    public void goToCurrentTrackScrollsToThePlayingRowOrSaysNoneIsPlaying() {
        h.open(type);
        h.menu(R.id.goto_current_track);
        // Nothing has played yet, so go-to-current only toasts.
        assertEquals(h.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        RecyclerView list = h.view(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        int last = adapter().getItemCount() - 1;
        play(last);
        // Only the longer lists (179048's, 179054's) leave the last row out of view here.
        list.scrollToPosition(0);
        h.pump();
        // Counting toasts first shows that a go-to with a track playing adds no toast.
        int toasts = ShadowToast.shownToastCount();
        h.menu(R.id.goto_current_track);
        assertTrue(rows.findFirstVisibleItemPosition() <= last && last <= rows.findLastVisibleItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void rotationKeepsTheListPositionAndTheOpenDialog() {
        h.open(type);
        RecyclerView list = h.view(R.id.recycler);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        h.pump();
        // After scrolling to the end, this is the first row shown in full; its title is kept to
        // check the dialog after rotation.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        String shown = adapter().getItem(first).title;
        h.contextMenu(first, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());

        RuntimeEnvironment.setQualifiers("+land");
        // Applies the landscape qualifier, delivers the configuration change and makes the screen
        // visible, then fetches the list again.
        h.controller.configurationChange(h.app.getResources().getConfiguration()).visible();
        h.pump();
        list = h.view(R.id.recycler);
        // The row that was first in full view is still shown (a short list may settle a little higher).
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(rows.findFirstVisibleItemPosition() <= first && first <= rows.findLastVisibleItemPosition());
        // What the platform's restoreManagedDialogs does (Robolectric's showDialog keeps no state).
        h.screen().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // Id 2 must rebuild a new, showing info dialog for the same track, so the screen kept
        // which item the dialog was for across the rotation.
        assertTrue(restored != info && restored.isShowing());
        assertEquals(shown, ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }

    /** Tags the asset row's file; an asset is known by its offset in the APK, as each lookup opens a new descriptor. */
    private DataSource tagAsset(int asset) throws IOException {
        // The transform stays set for the rest of the test, so the screen's own openFd of the same
        // asset yields the same "asset@<offset>" key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Assets live under "<SimpleName>/<uri>"; the descriptor is closed after tagging, and the
        // string key still matches later lookups.
        try (AssetFileDescriptor file = h.app.getAssets().openFd(type.getSimpleName() + "/" + adapter().getItem(asset).uri)) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            tag(source, "Mivorio", "Tones", "2024");
            return source;
        }
    }

    @Test
    public void assetInfoAskedBeforeARotationIsShownWhileThePlaylistIsStillLoading() throws IOException {
        h.open(type);
        int asset = row(AudioItem::isAsset);
        AudioItem item = adapter().getItem(asset);
        tagAsset(asset);
        List<Runnable> held = new ArrayList<Runnable>();
        // Queues AsyncTasks instead of running them; asking for info must queue exactly one, which
        // is never run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        h.contextMenu(asset, R.string.audio_context_menu_track_info);
        assertEquals(1, held.size());
        // A load is running, so the new screen waits for the manager's broadcast for its playlist.
        h.app.getSharedPreferences(ScreenHarness.P + type.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // Inline execution is restored before the rotation, so only the new screen's tasks run and
        // the info must come from them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RuntimeEnvironment.setQualifiers("+land");
        h.controller.configurationChange(h.app.getResources().getConfiguration());
        // What the platform's restoreManagedDialogs does for the open progress dialog.
        h.screen().showDialog(3);
        h.pump();
        assertInfo(item, "Mivorio", "Tones", "2024");
    }

    @Test
    public void trackInfoShowsTheTagsOrFallsBackToTheItemsOwnText() throws IOException {
        h.open(type);
        int asset = row(AudioItem::isAsset);
        DataSource source = tagAsset(asset);
        h.contextMenu(asset, R.string.audio_context_menu_track_info);
        assertInfo(adapter().getItem(asset), "Mivorio", "Tones", "2024");

        // The first remote, non-live row; screens without one skip this part.
        int remote = row(item -> item.isDownloadable() && !item.type.isLive());
        if (remote != -1) {
            tag(DataSource.toDataSource(adapter().getItem(remote).uri), "Mivorio", "Remote", "2023");
            h.contextMenu(remote, R.string.audio_context_menu_track_info);
            assertInfo(adapter().getItem(remote), "Mivorio", "Remote", "2023");
        }

        // Makes the retriever throw for the asset, so the dialog must show empty artist, album and
        // year but still the item's own description.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
        h.contextMenu(asset, R.string.audio_context_menu_track_info);
        assertInfo(adapter().getItem(asset), "", "", "");
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmGoesThroughThePermissionFlow() {
        h.open(type);
        AppOpsManager ops = (AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused, the screen must first ask, then open the system settings
        // for a result when the positive button is pressed.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        int asset = row(AudioItem::isAsset);
        h.contextMenu(asset, R.string.audio_context_menu_ringtone);
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(h.app.getString(R.string.write_settings_permission_request), section(question, android.R.id.message));
        ((android.support.v7.app.AlertDialog) question).getButton(Dialog.BUTTON_POSITIVE).performClick();
        h.pump();
        ShadowActivity.IntentForResult settings = shadowOf(h.screen()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowing the operation and returning RESULT_OK must lead to a request for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(h.screen()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(h.screen()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting it lets the ringtone intent start; the harness only records SetRingtoneService
        // intents, so the intent is taken from started.
        h.screen().onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        h.pump();
        Intent set = h.started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(adapter().getItem(asset).uri, ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
        assertEquals(type.getSimpleName(), set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

        // With both permissions now held, the alarm choice starts the service directly, with no
        // dialogs.
        h.contextMenu(asset, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM, h.started.remove(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        // A live row must be refused with a toast and start nothing.
        int live = row(item -> item.type.isLive());
        if (live != -1) {
            h.contextMenu(live, R.string.audio_context_menu_notification_sound);
            assertEquals(h.app.getString(R.string.unable_to_set_live_stream, h.app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        h.contextMenu(asset, R.string.audio_context_menu_notification_sound);
        assertEquals(h.app.getString(R.string.unable_to_set_no_external_storage, h.app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal started the service.
        assertTrue(h.started.isEmpty());
    }

    @Test
    public void aCachedTracksMarkGoesWhenItsFileVanishes() throws IOException {
        h.open(type);
        // Falls back to row 0 when no remote row exists; the mark is then expected only if that
        // row is downloadable.
        int cached = Math.max(row(item -> item.isDownloadable() && !item.type.isLive()), 0);
        String uri = adapter().getItem(cached).uri;
        // An empty file at the path the cache service chooses, recorded as that uri's downloaded
        // file.
        File file = new File(h.cache.createPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        h.cache.setPath(uri, file.getPath());
        h.cache.setDownloaded(uri, true);
        restart();
        assertTrue(h.cache.isCached(uri));
        assertEquals(adapter().getItem(cached).isDownloadable(), markShown(cached));
        // Once the file is deleted, the restart must find the uri no longer cached and hide the
        // mark.
        assertTrue(file.delete());
        restart();
        assertFalse(h.cache.isCached(uri));
        assertFalse(markShown(cached));
    }

    private boolean markShown(int row) {
        RecyclerView list = h.view(R.id.recycler);
        // Rebinding and a fixed 480 by 800 layout bind the rows at once, without waiting on the
        // looper, before the row's mark is read.
        list.getAdapter().notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.audio_row_cached).getVisibility() == View.VISIBLE;
    }
}
