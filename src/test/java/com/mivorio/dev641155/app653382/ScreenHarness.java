/*
 * Drives the playlist screens for the screen tests. The constructor sets Robolectric's global
 * shadows and registers the binders for the two service binds. open() then clicks the home
 * screen's row and builds the screen from the activity intent that click starts. pump() alternates
 * idling the main looper with dispatching started-service intents, and the tap, menu and scroll
 * helpers all pump afterwards. The helpers share the controller set by open(), so open() must be
 * called before them; they also share the recorded intents and the cached IntentService
 * controllers.
 */
package com.mivorio.dev641155.app653382;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the screen tests: opens a playlist screen from HomeActivity, answers its
 * binds with real AudioService and AudioCacheService instances, runs the services it starts
 * (SetRingtoneService's intents are kept in {@link #started}), gives every media source a 10 s
 * track and runs AsyncTasks at once.
 */
class ScreenHarness {
    /**
     * Package prefix used for the audio action string here and for a preferences file name in
     * ScreenJobsTest.
     */
    static final String P = "com.mivorio.dev641155.app653382.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same instances answer the binds and receive the start commands in run(), so tests read
     * the player and cache state straight from them.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * Intents that run() does not execute: those for non-IntentService targets and for
     * SetRingtoneService, in the order started.
     */
    final List<Intent> started = new ArrayList<Intent>();
    /**
     * One controller per IntentService class, created on that class's first intent and reused for
     * later intents.
     */
    private final Map<Class<?>, ServiceController<? extends IntentService>> intentServices = new HashMap<>();
    /**
     * Null until open() sets it.
     */
    ActivityController<? extends Activity> controller;

    ScreenHarness() {
        // Mounted by default; the ringtone test switches it to removed to reach the no-storage
        // path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask body at once on the calling thread; a test can swap this executor,
        // as one in ScreenJobsTest does to hold tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 10000 ms duration with no preparation delay, which makes a
        // track's total time "0:10".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Only binds that match these intents get a binder: AudioService with action P +
        // "audio.action.START", and AudioCacheService with no action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Taps the screen's row on the home screen and starts the activity it asks for. */
    <T extends Activity> T open(Class<T> type) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The row is the screen class's position in home_screen_classes.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(type.getName());
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, row, row);
        // The screen is built from the intent the home screen actually started, so whatever that
        // intent carries reaches the screen.
        controller = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
        // Lets the binds and the services started during setup settle before the caller looks at
        // the screen.
        pump();
        return type.cast(controller.get());
    }

    Activity screen() {
        return controller.get();
    }

    /** Runs the main looper and the started services until both are quiet. */
    void pump() {
        Intent next;
        // Runs one pending service intent per pass and idles the looper again, because a service
        // can post work back to the main thread; the loop ends when a pass finds no pending
        // intent.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedService();
            if (next != null) {
                run(next);
            }
        } while (next != null);
    }

    void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs what falls due, then pumps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Start id 1 and no flags on every call.
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
            // Intents for these targets are only recorded, so their work never runs in tests.
            if (!IntentService.class.isAssignableFrom(type) || type == SetRingtoneService.class) {
                started.add(intent);
                return;
            }
            ServiceController<? extends IntentService> service = intentServices.computeIfAbsent(type,
                    t -> Robolectric.buildService(t.asSubclass(IntentService.class)).create());
            service.withIntent(intent).startCommand(0, 1);
            // An IntentService handles intents on its own worker looper, kept in the platform
            // field mServiceLooper; idling that looper runs the intent now.
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        }
    }

    <V extends View> V view(int id) {
        return screen().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The row, scrolled into view. */
    View row(int index) {
        RecyclerView list = view(R.id.recycler);
        // Scrolling first makes sure a view holder is laid out for the position, since
        // findViewHolderForAdapterPosition returns null otherwise.
        list.scrollToPosition(index);
        pump();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    void click(int id) {
        view(id).performClick();
        pump();
    }

    void menu(int id) {
        // Robolectric delivers the click to the screen's options-item handling.
        shadowOf(screen()).clickMenuItem(id);
        pump();
    }

    Intent nextActivity() {
        return shadowOf(screen()).getNextStartedActivity();
    }

    /** Long-presses the row and picks the context-menu item with the given title. */
    void contextMenu(int index, int titleRes) {
        row(index).performLongClick();
        // The long press must show an AlertDialog whose list entries are MenuItems; entries are
        // matched on the title's string text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(app.getString(titleRes))) {
                shadowOf(dialog).clickOnItem(i);
                pump();
                return;
            }
        }
        throw new AssertionError("no context-menu item " + app.getString(titleRes));
    }
}
