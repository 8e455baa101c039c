/*
 * Application subclass that acts as the process-wide hub. onCreate sets up crash reporting and the
 * binding library, stores the singleton that the static helpers use as their context, and starts a
 * thread that polls server reachability every two seconds, publishing the result to
 * State.connectivity on the main thread. State keeps observable global settings that bound views
 * share, and static lists hold pending download, upload and delete entries. Helpers inflate and
 * bind layouts to view models, and startFileExplorerActivity opens the local or remote explorer
 * according to State.storage.
 */
package zalnedex.ucloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import minezo.binding.Binder;
import minezo.binding.Binder.InflateResult;
import minezo.binding.Observable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import zalnedex.ucloud.model.Account;
import zalnedex.ucloud.model.ApiROL;
import zalnedex.ucloud.model.BaseBindModel;
import zalnedex.ucloud.model.FileEntry;

@ReportsCrashes(formKey = "", mailTo = "crashes@app-reports.example", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
public class App extends Application {

    public final static String KEY_CARD_ID = "clientID";
    public final static String KEY_CARD_PASSWORD = "clientPassword";
    public final static String KEY_CAPACITY_MB = "capacityMB";
    public static final String KEY_FILE_URL = "FILE_URL";
    public static final String STATS_SOURCE_KEY = "STATS_SOURCE";
    public static final String STATS_SOURCE_UPLOAD = "upload";
    public static final String STATS_SOURCE_DOWNLOAD = "download";
    public static final String KEY_PHONE_NUMBER = "phoneNumber";
    public static final String KEY_SMS_CODE = "smsCode";
    public static final String KEY_PLAYBACK_TYPE = "PLAYBACK_TYPE";
    public static final String KEY_LANGUAGE = "language";
    public final static String DEBUG_TAG = "ucloud";
    public static final String ACTION_QUIT = "zalnedex.ucloud.ACTION_QUIT";
    public static final String ACTION_LOGOUT = "zalnedex.ucloud.ACTION_LOGOUT";
    public final static String ACTION_RELOAD_FILES_LOCAL = "zalnedex.ucloud.ACTION_RELOAD_FILES_LOCAL";
    public final static String ACTION_RELOAD_FILES_REMOTE = "zalnedex.ucloud.ACTION_RELOAD_FILES_REMOTE";
    /**
     * All fields are static, so every binding sees the same values; the instance kept in App.state
     * carries no data of its own.
     */
    public static class State {

        public enum Connectivity {NIL, OFFLINE, ONLINE}

        public enum Storage {NIL, LOCAL, REMOTE}

        public enum Layout {NIL, LIST, GRID, EDIT}

        public enum Filters {NIL, PHOTO, VIDEO, AUDIO, DOC, ALL, ZIP}

        /**
         * Stored by ordinal in preferences, so reordering or inserting constants changes what a
         * saved value means.
         */
        public enum Language {NIL, RO, EN, RU}

        /**
         * Stays NIL until the first poll result from CheckConnectionTask is applied on the main
         * thread.
         */
        public static Observable<Connectivity> connectivity = new Observable<Connectivity>(Connectivity.class,
                Connectivity.NIL);
        public static Observable<Storage> storage = new Observable<Storage>(Storage.class,
                Storage.LOCAL);
        public static Observable<Layout> layout = new Observable<Layout>(Layout.class,
                Layout.LIST);
        public static Observable<Filters> filters = new Observable<Filters>(Filters.class,
                Filters.ALL);
    }
    // download queue
    private static ArrayList<Long> downloadList = new ArrayList<Long>();

    /**
     * Null until onCreate has run; isOnline, getLanguage and setLanguage dereference it, so they
     * depend on that.
     */
    public static App getInstance() {
        return singleton;
    }

    private static MediaPlayer mediaPlayer;    // just a single instance

    private static App singleton;
    private static TextView logView;
    private static List<FileEntry> uploadList = new ArrayList<FileEntry>();
    private static List<FileEntry> deleteList = new ArrayList<FileEntry>();
    private static State state = new State();
    private CheckConnectionTask checkConnectionTask;
    private WeakReference<FileExplorerActivity> fileExplorerLocal;
    private WeakReference<FileExplorerActivity> fileExplorerRemote;


    @Override
    public final void onCreate() {
        super.onCreate();
        // Crash reporting is initialised before the other steps, so failures in them can be
        // reported.
        ACRA.init(this);
        Binder.init(this);
        singleton = this;
        // Constructing the task starts its polling thread at once.
        checkConnectionTask = new CheckConnectionTask();
    }

    /**
     * Creates the player on the first call and returns that same instance on every later call.
     */
    public static MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    /**
     * Returns the shared list itself, not a copy, so callers add to and read the queue directly.
     */
    public static ArrayList<Long> getDownloadList() {
        return downloadList;
    }
    public static void clearDownloadList() {
        downloadList.clear();
    }

    public static List<FileEntry> getUploadList() {
        return uploadList;
    }

    public static List<FileEntry> getDeleteList() {
        return deleteList;
    }


    /**
     * Kept in a static field, so the most recent logger receives output from every log call in the
     * process.
     */
    public void setLogger(TextView logView) {
        this.logView = logView;
    }
    public static void log(String message) {
        log(message, false);
    }

    /**
     * With _reset the message replaces the view's text; otherwise it is appended. The text view
     * may only be touched on the main thread, so the task runs inline there and is posted to a
     * main-looper Handler from any other thread.
     */
    public static void log(final String _message, final boolean _reset) {
        Runnable logTask = new Runnable() {
            public void run() {
                if (_reset) {
                    logView.setText(_message);
                } else {
                    logView.append(_message);
                }
            }
        };
        // Without a logger, the message is dropped.
        if (logView != null) {
            if (App.isUIThread()){
                logTask.run();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(logTask);
            }
        }
    }

    public static State getState() {
        return  App.state;
    }


    /**
     * Inflates the drawer layout without a parent, binds it to a new BaseBindModel for the
     * activity, and makes it the whole content view.
     */
    public static void bindMenu(final DrawerActivity activity) {
        assert activity != null;
        InflateResult mainInflateResult = Binder.inflateView(activity, R.layout.drawer_layout, null, false);
        Binder.bindView(activity, mainInflateResult, new BaseBindModel(activity));
        activity.setContentView(mainInflateResult.rootView);
    }
    public static void bindActivity(final DrawerActivity activity, int layoutId, Object vm) {
        assert activity != null;

        // content_frame must already be in the activity's content view, or findViewById returns
        // null; the layout is inflated into it with attach set, so setContentView is not called
        // here.
        RelativeLayout frame = (RelativeLayout) activity.findViewById(R.id.content_frame);
        InflateResult localInflateResult = Binder.inflateView(activity, layoutId, frame, true);
        Binder.bindView(activity, localInflateResult, vm);
    }

    /**
     * For plain activities the inflated root becomes the entire content view.
     */
    public static void bindActivity(final Activity activity, int layoutId, Object vm) {
        assert activity != null;
        InflateResult mainInflateResult = Binder.inflateView(activity, layoutId, null, true);
        Binder.bindView(activity, mainInflateResult, vm);
        activity.setContentView(mainInflateResult.rootView);
    }
    public static void bindActivity(final DrawerActivity activity, int layoutId) {
        bindActivity(activity, layoutId, new BaseBindModel(activity));
    }


    /**
     * Inflates and binds only; the result is neither attached nor set as content, so the bound
     * views are not placed anywhere by this method.
     */
    public static void bindModel(final DrawerActivity activity, int layoutId, Object vm) {
        assert activity != null;
        InflateResult mainInflateResult = Binder.inflateView(activity, layoutId, null, false);
        Binder.bindView(activity, mainInflateResult, vm);
    }

    /**
     * Checks only for an active, connected network interface, unlike the poller, which asks
     * ApiROL.canConnect whether the server is reachable.
     */
    public static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }
    /**
     * Free bytes equal available blocks times block size in long arithmetic: for example 1,000,000
     * free blocks of 4096 bytes give 4,096,000,000. When storage is not mounted, the fixed value
     * 500 is returned instead.
     */
    public static Long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return 500L;
        }
    }

    /**
     * Same calculation with the total block count; the unmounted fallback is 1024.
     */
    public static Long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            return 1024l;
        }
    }

    /**
     * Indexes Language.values() with the stored ordinal; with nothing stored it uses EN's ordinal,
     * 2 (NIL 0, RO 1, EN 2).
     */
    public static State.Language getLanguage() {
        SharedPreferences prefs =
                App.getInstance().getSharedPreferences("zalnedex.ucloud", Context.MODE_PRIVATE);
        return State.Language.values()[prefs.getInt(App.KEY_LANGUAGE,
                State.Language.EN.ordinal())];
    }

    public static void setLanguage(State.Language lang) {
        SharedPreferences sp =
                App.getInstance().getSharedPreferences("zalnedex.ucloud", Context.MODE_PRIVATE);
        // commit writes synchronously, so the choice is persisted before this returns.
        sp.edit().putInt(App.KEY_LANGUAGE, lang.ordinal()).commit();
    }

    /**
     * True only when the calling thread's looper is the main looper; threads without a looper get
     * null and compare false.
     */
    public static boolean isUIThread(){
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Background poller. A dedicated thread calls ApiROL.canConnect, posts the result to the main
     * thread, then sleeps two seconds and repeats.
     */
    private class CheckConnectionTask {
        private final Long IDLE_INTERVAL_LONG = 2 * 1000L;
        protected final Handler handler = new Handler(Looper.getMainLooper());
        private Thread thread = new Thread("CheckConnection") {
            public void run() {
                while (!isInterrupted()) {
                    // The network check runs on the worker thread; only the state change is
                    // posted, so observers of connectivity are notified on the main thread.
                    handler.post(new UIRunnable(ApiROL.canConnect()));
                    try {
                        Thread.sleep(IDLE_INTERVAL_LONG);
                    } catch (InterruptedException e) {
                        Log.d(DEBUG_TAG, "BackgroudTask::thread.sleep interrupted");
                    }
                }
            }
        };

        public CheckConnectionTask() {
            thread.start();
        }

        public void stop() {
            thread.interrupt();
        }
        /**
         * Carries one poll result to the main thread, mapping false to OFFLINE and true to ONLINE.
         */
        private class UIRunnable implements Runnable {
            Boolean canConnect;
            public UIRunnable(Boolean canConnect) {
                this.canConnect = canConnect;
            }
            @Override
            public void run() {
                if (!canConnect) {
                    App.State.connectivity.set(State.Connectivity.OFFLINE);
                } else {
                    App.State.connectivity.set(State.Connectivity.ONLINE);
                }
            }
        }

    }

    /**
     * start the file browser activity for the current storage
     * @param context activity context
     */
    public void startFileExplorerActivity(Context context){
     startFileExplorerActivity(context, null, null);
    }

    /**
     * Switches State.storage first, then opens the matching explorer without a forced refresh.
     */
    public void startFileExplorerActivity(Context context, State.Storage setStorage){
        startFileExplorerActivity(context, setStorage, null);
    }

    /**
     * Weak references let a finished explorer be garbage-collected. Only the latest instance of
     * each kind is remembered, and other FileExplorerActivity subclasses are ignored.
     */
    public void saveFileExplorer(FileExplorerActivity fileExplorer) {
        if (fileExplorer instanceof FileExplorerActivityLocal) {
            fileExplorerLocal = new WeakReference<>(fileExplorer);
        } else if (fileExplorer instanceof FileExplorerActivityRemote) {
            fileExplorerRemote = new WeakReference<>(fileExplorer);
        }
    }

    /**
     * close every instance of file browser
     */
    public void closeFileExplorers() {
        // An explorer is finished only if one was saved and it has not been collected.
        if (fileExplorerLocal != null && fileExplorerLocal.get() != null){
            fileExplorerLocal.get().finish();
        }
        if (fileExplorerRemote != null && fileExplorerRemote.get() != null){
            fileExplorerRemote.get().finish();
        }
    }

    /**
     * Optionally updates State.storage, then picks the class from it. LOCAL opens the local
     * explorer; any other value, NIL included, needs a logged-in account. Without one, a
     * connection_error toast is shown and nothing starts.
     */
    public void startFileExplorerActivity(Context context, State.Storage setStorage, Boolean forceRefresh){
        if(setStorage!=null) {
            App.State.storage.set(setStorage);
        }
        Intent myIntent = new Intent();
        if(App.State.storage.get() == State.Storage.LOCAL){
            myIntent.setClass(context, FileExplorerActivityLocal.class);
        }else {
            if (!Account.getInstance().isLoggedIn()) {
                Toast toast = Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.connection_error),
                        Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            myIntent.setClass(context, FileExplorerActivityRemote.class);
        }
        // REORDER_TO_FRONT brings an existing explorer instance forward instead of stacking a new
        // one.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // When forceRefresh is true, both reload broadcasts go out before the activity starts,
        // whichever explorer is opened. One Intent is reused by changing its action between the
        // two sends.
        if(forceRefresh!=null && forceRefresh==true){
            Intent fileRefresh = new Intent();
            fileRefresh.setAction(ACTION_RELOAD_FILES_LOCAL);
            LocalBroadcastManager.getInstance(this).sendBroadcast(fileRefresh);
            fileRefresh.setAction(ACTION_RELOAD_FILES_REMOTE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(fileRefresh);
        }

        context.startActivity(myIntent);
    }

    /**
     * Returns the MediaStore URIs to query for a volume name. The unified Files table exists only
     * from Honeycomb; older devices get separate audio, video and image URIs. The version check is
     * why the NewApi lint warning is suppressed.
     */
    @SuppressLint("NewApi")
    public List<Uri> getContentUriList(String location) {
        List<Uri> uri = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            uri.add(MediaStore.Files.getContentUri(location));
        } else {
            uri.add(MediaStore.Audio.Media.getContentUri(location));
            uri.add(MediaStore.Video.Media.getContentUri(location));
            uri.add(MediaStore.Images.Media.getContentUri(location));
        }
        return uri;
    }
}
