/*
 * Shows the combined progress of the downloads whose ids App holds, polling the platform
 * DownloadManager once a second while the screen is in the foreground. onResume starts a
 * background loop that sleeps and publishes progress, so updateProgress runs on the UI thread.
 * There it sums bytes across all ids and pushes the percent, byte counts, speed and a
 * remaining-time estimate into the bound view model. When no id is paused, pending or running, it
 * opens the stats screen and finishes. Two receivers are registered in onCreate and unregistered
 * in onDestroy: one toasts on a successful completion, the other opens the system downloads list
 * on a notification click.
 */
package zalnedex.ucloud;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import minezo.binding.Command;
import minezo.binding.observables.FloatObservable;
import minezo.binding.observables.IntegerObservable;
import minezo.binding.observables.StringObservable;

import java.util.concurrent.TimeUnit;

import zalnedex.ucloud.model.BaseBindModel;

public class DownloadActivity extends BaseActivity {
    /**
     * Receives every download-complete broadcast, not only this screen's ids. It looks up the id
     * from the extra and toasts only when that download's status row reads successful, so an id
     * with no row shows nothing.
     */
    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            intent.getExtras().keySet();

            assert DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action);

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            String text;
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    text = ctxt.getString(R.string.download_complete);
                    Toast.makeText(ctxt, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    /**
     * Tapping a download notification opens the system list of downloads.
     */
    private BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(i);
        }
    };
    /**
     * Wall-clock start set in onCreate. All speed and remaining-time figures are measured from it,
     * so they count time since the screen was created, including time spent paused.
     */
    private Long startTime;
    private ViewModel viewModel = new ViewModel(this);
    private CheckProgressTask progressTask;
    /**
     * Snapshot of App's download list taken in onCreate. The query filters use this array, while
     * the empty check and the cancel command read App's list live.
     */
    private long[] downloadIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.bindActivity(this, R.layout.progress_view, viewModel);

        startTime = System.currentTimeMillis();
        registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Copies the boxed ids into a primitive array because the query filter takes long values.
        downloadIds = new long[App.getDownloadList().size()];

        for (int i = 0; i < App.getDownloadList().size(); i++) {
            downloadIds[i] = App.getDownloadList().get(i);
        }

        updateProgress();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(onNotificationClick);
        unregisterReceiver(onComplete);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates a new task on each resume, since an AsyncTask can execute only once. onPause
        // cancels it, so polling stops while the screen is hidden.
        progressTask = new CheckProgressTask();
        progressTask.execute();
    }

    @Override
    protected void onPause() {
        progressTask.cancel(true);
        super.onPause();
    }

    private void updateProgress() {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);


        // With an empty list this only shows an error toast. The screen stays open, and the
        // running task keeps calling here every second.
        if (App.getDownloadList().size() == 0) {
            String text = getString(R.string.error);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } else {
            // The status flags are combined with OR so one query returns any download still in
            // progress. An empty cursor means every listed download has finished or failed.
            Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadIds).setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING));
            boolean hasActive = c.moveToFirst();
            c.close();
            if (hasActive) {
                Cursor cAll = downloadManager.query(new DownloadManager.Query().setFilterById(downloadIds));
                Long totalSize = 0l;
                Long totalSoFar = 0l;

                while (cAll.moveToNext()) {
                    long size = cAll.getLong(cAll.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // An unknown size is reported per download as -1; such a download counts in
                    // neither sum until its size is known.
                    if (size != -1l) {
                        totalSize = totalSize + size;
                        totalSoFar = totalSoFar + cAll.getLong(cAll.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    }
                }
                cAll.close();
                // Example: 3 MB done of 12 MB total gives 25.0 here, and 25 for the integer
                // observable.
                Float progress = (((float) totalSoFar / totalSize) * 100);
                viewModel.downloadProgress.set(progress);
                viewModel.downloadProgressInt.set(Math.round(progress));

                long currentDuration = System.currentTimeMillis() - startTime;
                // Scales elapsed time by the ratio of bytes left to bytes done. With 25% done
                // after 60000 ms, (4 − 1) × 60000 = 180000 ms, shown as 00:03:00.
                Long estimatedMillis = (long) Math.round((((float) totalSize / totalSoFar) - 1) * currentDuration);
                // Each field subtracts the whole larger units already counted, so 3725000 ms
                // yields 01:02:05.
                viewModel.estimatedDuration.set(String.format("%s %02d:%02d:%02d", getResources().getString(R.string.estimated_duration), TimeUnit.MILLISECONDS.toHours(estimatedMillis),
                        TimeUnit.MILLISECONDS.toMinutes(estimatedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(estimatedMillis)),
                        TimeUnit.MILLISECONDS.toSeconds(estimatedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(estimatedMillis))));

                viewModel.progressString.set(String.format("%s %dKB/%dKB", getResources().getString(R.string.transfered), totalSoFar / 1024, totalSize / 1024));
                Float speed = 0f;
                // Guards the first call from onCreate, where elapsed time can still be zero.
                // Kilobytes are whole numbers from integer division, divided by elapsed seconds;
                // 2048000 bytes over 4000 ms gives 500.00 KB/s.
                if (currentDuration != 0)
                    speed = (totalSoFar / 1024) / (currentDuration / 1000f);
                viewModel.transferSpeed.set(String.format("%s %.2f KB/s", getResources().getString(R.string.transfer_speed), speed));
            } else {
                // Nothing is left active, so this goes to the stats screen, tagged as coming from
                // a download, and closes this screen.
                Intent myIntent = new Intent(this, StatsActivity.class);
                myIntent.putExtra(App.STATS_SOURCE_KEY, App.STATS_SOURCE_DOWNLOAD);
                startActivity(myIntent);
                finish();
            }
        }
    }

    /**
     * Observable fields bound to the progress layout in onCreate. updateProgress writes to them on
     * the UI thread.
     */
    private class ViewModel extends BaseBindModel {

        public FloatObservable downloadProgress = new FloatObservable(0f);
        public IntegerObservable downloadProgressInt = new IntegerObservable(0);
        public StringObservable progressString = new StringObservable("");
        public StringObservable transferSpeed = new StringObservable("");
        public StringObservable estimatedDuration = new StringObservable("");
        public StringObservable progressType = new StringObservable(App.getInstance().getResources().getString(R.string.download));

        public ViewModel(Activity a) {
            super(a);
        }

        /**
         * Removes every download in App's list from DownloadManager and clears that list, then
         * returns to the file explorer and closes this screen.
         */
        public Command cancelCommand = new Command() {
            @Override
            public void Invoke(View view, Object... args) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                for (Long downloadId : App.getDownloadList()) {
                    downloadManager.remove(downloadId);
                }
                App.clearDownloadList();
                App.getInstance().startFileExplorerActivity(activity);
                activity.finish();
            }
        };
    }

    /**
     * Background loop that ticks once a second. publishProgress hands each tick to
     * onProgressUpdate on the UI thread, where the DownloadManager queries run.
     */
    private class CheckProgressTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled()) {
                try {
                    // cancel(true) interrupts this sleep; the loop then sees isCancelled and
                    // exits.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.d("ucloud", "DownloadActivity sleep interrupted");
                }

                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress();
        }
    }
}
