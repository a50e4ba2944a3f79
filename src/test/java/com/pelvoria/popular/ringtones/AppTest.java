/*
 * Base class for the Robolectric tests. Before each test it sets up a new backend, granted
 * permissions, mounted external storage, an in-memory media store and a media player whose every
 * source lasts 30 seconds. After each test it waits for background tasks and then resets the app's
 * static fields by reflection. In between, helpers launch activities through controllers kept in a
 * map, drive the main looper with simulated time, wait on conditions with a wall-clock limit, and
 * read the player and list rows. startApp is the usual entry: it launches StartActivity, waits on
 * Remote Config, then opens MainActivity from the intent StartActivity fired.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.adapter.ListRingtoneAdapter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.HttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import standin.Backend;

/**
 * The host's part for the tests: the stand-in backend, the media player's media, waiting for the
 * app's background work, and the app's static state cleared after each test (Robolectric keeps one
 * class loader for all of them).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void setUpHost() throws Exception {
        // Each test gets a new backend, so requests recorded by one test are not seen by the next.
        backend = Backend.up();
        // Android grants the manifest's normal permissions when the app is installed.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WAKE_LOCK);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreHost());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every media source reports 30000 ms of duration and no preparation delay, so
                // playback prepares at once in any test.
                return new ShadowMediaPlayer.MediaInfo(30000, 0);
            }
        });
    }

    /**
     * The phone's media store, as an app targeting SDK 28 sees it: rows of the values inserted,
     * each with its _id; a delete removes the rows whose column equals the argument.
     */
    protected static class MediaStoreHost extends ContentProvider {
        /**
         * Insertion order is kept, so queries list the rows oldest first.
         */
        protected final Map<Long, ContentValues> rows = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every row is returned with these three columns, whatever projection, selection or
            // order is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "mime_type"});
            for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
                cursor.addRow(new Object[]{row.getKey(), row.getValue().get("_data"), row.getValue().get("mime_type")});
            }
            return cursor;
        }

        @Override
        public synchronized String getType(Uri uri) {
            // The id is the uri's last path segment. An unknown id gives a null type.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row == null ? null : row.getAsString("mime_type");
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Ids follow the row count: into an empty store the first insert gets 1 and the next
            // gets 2. The values are copied, so later changes by the caller do not reach the
            // stored row.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // The column is the text before '=' in the selection, trimmed, so "_data = ?" gives
            // "_data". Rows whose value in that column equals the first argument are removed, and
            // the number removed is returned.
            String column = selection.substring(0, selection.indexOf('=')).trim();
            int before = rows.size();
            rows.values().removeIf(row -> args[0].equals(row.getAsString(column)));
            return before - rows.size();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // No row is changed and zero is reported.
            return 0;
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The row's _data path is opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(rows.get(ContentUris.parseId(uri)).getAsString("_data")),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    protected static MediaStoreHost mediaStore() {
        // The provider was registered under MediaStore's authority, which the external audio uri
        // carries, so this cast returns the instance made in setUpHost.
        return (MediaStoreHost) ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    @After
    public void resetApp() throws Exception {
        // Background tasks finish first, so none of them writes static state after it has been
        // reset.
        settle();
        set(com.pelvoria.popular.ringtones.request.URLBuilder.class, "instance", null);
        set(RingtonePlayer.class, "theRingtonePlayer", null);
        set(com.pelvoria.popular.ringtones.ads.InterstitialManager.class, "instance", null);
        set(com.pelvoria.popular.ringtones.service.GetOriginStorageManager.class, "instance", null);
        set(RingtonePreferences.class, "mInstance", null);
        set(FirebaseRemoteConfig.class, "instance", null);
        Commons.destroyData();
        set(Commons.class, "favoriteRingtones", null);
        Commons.commonInfo = null;
        Commons.TOPNEWKEY = null;
        Commons.TOPDOWNKEY = null;
        Commons.resetPlayCounter();
        HttpRequest.cleanCache();
        set(MainActivity.class, "isFirstOpen", true);
        set(MainActivity.class, "isShowRater", true);
        MainActivity.onExit = false;
        set(BaseActivity.class, "lastIdActionFooter", -1);
        set(MainApplication.class, "runBestStorage", false);
        set(Class.forName(MainApplication.class.getName() + "$GetServerInfoTask"), "isDelay", false);
        set(com.pelvoria.popular.ringtones.common.InternetChecker.class, "shownDialogCount", 0);
        set(DetailActivity.class, "downloadedIds", new CopyOnWriteArrayList<Integer>());
        set(org.pelvoria.apprater.request.HttpRequestApps.class, "moreApps", new ArrayList<>());
        set(com.pelvoria.popular.ringtones.service.AlarmNotification.class, "idSentList", new HashSet<String>());
        set(com.pelvoria.popular.ringtones.service.AlarmNotification.class, "idSentOpenList", new HashSet<String>());
        set(com.pelvoria.popular.ringtones.service.AlarmNotification.class, "badgeCount", 0);
        set(com.pelvoria.popular.ringtones.service.AlarmNotification.class, "idLastSent", "");
        set(com.pelvoria.popular.ringtones.service.NotificationJobService.class, "badgeCount", 0);
        // Listeners registered by this test's adapters and the controllers of its activities would
        // otherwise carry over into the next test.
        ListRingtoneAdapter.getUpdateEventListeners().clear();
        controllers.clear();
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        // Writes a static field by name, private ones included; null is the target because the
        // field is static. A misspelled name throws NoSuchFieldException and fails the teardown.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time. Each round advances the looper's simulated clock by 50 ms,
        // and the 20 ms sleep gives background threads real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            advance(50);
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until no AsyncTask of the app is running or queued.
     */
    protected static void settle() throws Exception {
        // AsyncTask's pool is a ThreadPoolExecutor, which exposes the active count and the queue
        // to poll.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final int[] idle = {0};
        waitFor("the background tasks", () -> {
            boolean quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            // Three quiet checks in a row are required. A task that ends may post work that starts
            // another task, and a single quiet check could fall between the two.
            idle[0] = quiet ? idle[0] + 1 : 0;
            return idle[0] >= 3;
        });
    }

    /**
     * The requests that reached the backend at that path, once at least one did.
     */
    protected List<Map<String, String>> arrived(String path) throws Exception {
        // Polls the backend's record until that path has a request, then returns every request
        // recorded for it.
        waitFor("a request to " + path, () -> !backend.requests(path).isEmpty());
        return backend.requests(path);
    }

    protected static void advance(long millis) {
        // Runs the main looper's tasks that fall due within that much simulated time, moving its
        // clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The next activity the app started, as the system would have received it.
     */
    protected static Intent nextStarted() {
        // Each call takes the next intent off the shadow's queue, so a started activity is
        // returned only once.
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Maps each launched activity to its controller so that leave and destroy can drive its
     * lifecycle later. resetApp empties it.
     */
    private static final Map<android.app.Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * setup takes the activity through create, start, resume and becoming visible before the focus
     * change.
     */
    protected static <T extends android.app.Activity> T launch(Class<T> activity, Intent intent) {
        // The activity in front has the window focus, as on a phone.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup().windowFocusChanged(true);
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * The user leaves the screen for another app.
     */
    protected static void leave(android.app.Activity activity) {
        // Only activities opened through launch are in the map; any other gives a
        // NullPointerException here.
        controllers.get(activity).pause().stop();
    }

    /**
     * The system destroys a finished activity.
     */
    protected static void destroy(android.app.Activity activity) {
        // Goes through pause and stop before destroy, as the system does.
        controllers.get(activity).pause().stop().destroy();
    }

    /**
     * Starts the app as the launcher (or a link) does: StartActivity, then, once its one second
     * is over, the MainActivity that it starts.
     */
    protected static MainActivity startApp(Intent launch) throws Exception {
        launch(StartActivity.class, launch);
        // The fetch status starts as no-fetch-yet, so waiting until it changes means the fetch has
        // ended one way or another.
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        waitFor("Remote Config", () -> config.getInfo().getLastFetchStatus() != FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET);
        if (config.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
            // Only after a successful fetch is the configuration awaited in preferences. The 200
            // ms sleep then adds real time for background threads.
            waitFor("the configuration", () -> !RingtonePreferences.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA").isEmpty());
            Thread.sleep(200);
        }
        // StartActivity's one second is passed with 100 ms to spare in looper time.
        advance(1100);
        Intent main = nextStarted();
        // A missing next activity, or a different one, fails the test and shows the intent.
        if (main == null || !MainActivity.class.getName().equals(main.getComponent().getClassName())) {
            fail("StartActivity did not start MainActivity: " + main);
        }
        return launch(MainActivity.class, main);
    }

    protected static MainActivity startApp() throws Exception {
        // Launches as the home screen does, with a plain ACTION_MAIN intent.
        return startApp(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * A ringtone downloaded before: its file in the cache and its entry in the downloads list.
     */
    protected static File downloaded(String id, String name, String url) throws IOException {
        // Creates an empty file named after the id; for example, id 7 gives down_7.mp3 in the
        // cache directory.
        File file = new File(app().getCacheDir(), "down_" + id + ".mp3");
        new FileOutputStream(file).close();
        Ringtone ringtone = Ringtone.newRingtone(id, name, url).online(false).file(file.getPath()).setIndex(1);
        // The downloads list is replaced by this single ringtone rather than added to.
        RingtonePreferences.getInstance().putStringSet("cached_data_down", Collections.singleton(ringtone.toString()));
        return file;
    }

    /**
     * The row of a list at that position, as the list shows it after a frame.
     */
    protected static View row(ListView list, int position) {
        // One 20 ms frame lets the list lay out its rows.
        advance(20);
        // If the list has no rows yet or the position is off screen, setSelection scrolls it into
        // view and another frame lays it out.
        if (list.getChildCount() == 0 || position < list.getFirstVisiblePosition()
                || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            advance(20);
        }
        // Children are indexed from the first visible row: with row 2 first on screen, position 3
        // is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Taps the body of a list row, as a finger on its name would.
     */
    protected static View tapRow(ListView list, int position) {
        View row = row(list, position);
        return tap(row);
    }

    /**
     * Taps a row already shown; the player keeps updating the views of the row that was tapped.
     */
    protected static View tap(View row) {
        // The click goes to the row's list_ringtone_layout, not to the row view itself.
        row.findViewById(R.id.list_ringtone_layout).performClick();
        return row;
    }

    protected static int iconOf(View row) {
        // Takes either a whole row, whose status icon is looked up, or the icon view itself. It
        // returns the resource id the drawable was created from.
        ImageView icon = row instanceof ImageView ? (ImageView) row : (ImageView) row.findViewById(R.id.icon_list_ringtone_status);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * The status icon that the player shows: the one of the row (or detail screen) that plays.
     */
    protected static int playerIcon() throws Exception {
        // The player's current status view is read by reflection from its private field.
        Field field = RingtonePlayer.class.getDeclaredField("imgIconStatus");
        field.setAccessible(true);
        return iconOf((View) field.get(RingtonePlayer.getInstance()));
    }

    /**
     * The media player that RingtonePlayer plays through.
     */
    protected static MediaPlayer mediaPlayer() throws Exception {
        Field field = RingtonePlayer.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(RingtonePlayer.getInstance());
    }

    protected static boolean playing(DataSource source) throws Exception {
        // True only when the shadow player's data source equals the given one.
        return source.equals(shadowOf(mediaPlayer()).getDataSource());
    }

    protected static boolean playing(String url) throws Exception {
        return playing(DataSource.toDataSource(url));
    }

    /**
     * The phone loses its network.
     */
    protected static void offline() {
        // With no active network info, the connectivity service reports no network.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    protected static String rowName(ListView list, int position) {
        // Reads the name text of the row at that position, scrolling the row into view first
        // through row.
        return ((TextView) row(list, position).findViewById(R.id.ringtone_list_name)).getText().toString();
    }
}
