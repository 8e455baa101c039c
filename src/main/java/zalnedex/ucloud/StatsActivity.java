/*
 * Shows a summary of the files just uploaded or downloaded, chosen by an intent extra, as a bound
 * list of name and size rows with a total size. onCreate fills the view model from the matching
 * source: App's upload list of FileEntry objects, or DownloadManager rows looked up by the ids in
 * App's download list. It then broadcasts a local reload action, local files after a download and
 * remote files after an upload. Closing clears the matching list in App and returns to the file
 * explorer, so the next summary starts from an empty list.
 */
package zalnedex.ucloud;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import minezo.binding.Command;
import minezo.binding.collections.ArrayListObservable;
import minezo.binding.observables.StringObservable;

import zalnedex.ucloud.model.FileEntry;

public class StatsActivity extends BaseActivity {
    /**
     * Selects which of App's two transfer lists the screen summarizes and which reload action is
     * broadcast.
     */
    private enum DataSource {
        UPLOAD, DOWNLOAD
    }

    /**
     * Bound to the stats_view layout by App.bindActivity; the constructor fills the header and
     * redirect texts for the download case, and loadUpload overwrites them.
     */
    public static class StatsViewModel {
        public static class DownloadListItem {
            public StringObservable fileName = new StringObservable("name");
            public StringObservable size = new StringObservable("xx");
        }

        public ArrayListObservable<DownloadListItem> items = new ArrayListObservable<DownloadListItem>(
                DownloadListItem.class);
        /**
         * Lets the layout trigger the same close path as the back button.
         */
        public Command closeCommand = new Command() {

            @Override
            public void Invoke(View arg0, Object... arg1) {
                activity.close();
            }
        };

        public StringObservable header;
        public StringObservable finalSize;
        public StringObservable nextView;
        StatsActivity activity;

        public StatsViewModel(StatsActivity activity) {
            this.activity = activity;
            String headerText = activity.getString(R.string.downloaded_files);
            header = new StringObservable(headerText + ":");
            // The total starts at zero and stays there for a download summary when the download
            // list is empty, because loadDownload only replaces it when there are ids.
            finalSize = new StringObservable(activity.getString(R.string.final_size, 0f));
            nextView = new StringObservable(activity.getString(R.string.you_will_be_redirected_to_the_download_page));
        }
    }

    private StatsViewModel viewModel;
    private DataSource dataSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new StatsViewModel(this);
        App.bindActivity(this, R.layout.stats_view, viewModel);
        // The reload action depends on the same cached source as the loaded list, and is broadcast
        // only after the list has been filled.
        Intent fileRefresh = new Intent();
        if (getDataSource() == DataSource.DOWNLOAD) {
            loadDownload();
            fileRefresh.setAction(App.ACTION_RELOAD_FILES_LOCAL);
        } else {
            loadUpload();
            fileRefresh.setAction(App.ACTION_RELOAD_FILES_REMOTE);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(fileRefresh);
    }

    @Override
    public void onBackPressed() {
        close();
        super.onBackPressed();
    }

    /**
     * Called from both the close command and onBackPressed; it clears the list, starts the file
     * explorer and finishes, and onBackPressed still calls super afterwards.
     */
    final void close() {
        if (getDataSource() == DataSource.DOWNLOAD) {
            App.getDownloadList().clear();
        } else {
            App.getUploadList().clear();
        }
        App.getInstance().startFileExplorerActivity(StatsActivity.this, null);
        finish();
    }

    /**
     * Resolved once and cached; a missing extra or any value other than STATS_SOURCE_DOWNLOAD
     * means UPLOAD.
     */
    private DataSource getDataSource() {
        if (dataSource == null) {
            String intentParam = getIntent().getStringExtra(App.STATS_SOURCE_KEY);
            if (intentParam != null && intentParam.equals(App.STATS_SOURCE_DOWNLOAD)) {
                dataSource = DataSource.DOWNLOAD;
            } else {
                dataSource = DataSource.UPLOAD;
            }
        }

        return dataSource;
    }

    /**
     * Bytes are summed exactly and divided by 1024 only for display, e.g. files of 2048 and 1024
     * bytes show "2.00 KB" and "1.00 KB" and a total of 3.0 KB.
     */
    private void loadUpload() {
        Long totalSize = 0L;
        for (FileEntry fileEntry : App.getUploadList()) {
            StatsViewModel.DownloadListItem item = new StatsViewModel.DownloadListItem();
            item.fileName.set(fileEntry.name);
            totalSize += fileEntry.sizeBytes;
            item.size.set(String.format("%.2f KB", fileEntry.sizeBytes / 1024f));
            viewModel.items.add(item);
        }

        viewModel.finalSize.set(getString(R.string.final_size, totalSize / 1024f));
        viewModel.header.set(getString(R.string.uploaded_files));
        viewModel.nextView.set(getString(R.string.you_will_be_redirected_to_the_upload_page));
    }

    /**
     * App's download list holds DownloadManager ids; they are copied into a long array because
     * Query.setFilterById takes varargs longs.
     */
    private void loadDownload() {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if ( App.getDownloadList().size() != 0 ) {
            long[] downloadIds = new long[App.getDownloadList().size()];
            for (int i = 0; i < App.getDownloadList().size(); i++) {
                downloadIds[i] = App.getDownloadList().get(i);
            }

            // The cursor returns only rows for ids DownloadManager still knows, so the list can be
            // shorter than the id list.
            Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadIds));
            Long totalSize = 0L;
            while (c.moveToNext()) {
                StatsViewModel.DownloadListItem item = new StatsViewModel.DownloadListItem();
                item.fileName.set(c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                Long length = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // The total adds every row's reported size, including rows whose status fails the
                // success test below.
                totalSize += length;
                // The status is tested with a bitwise AND against STATUS_SUCCESSFUL; rows that
                // fail it show the error string in place of a size.
                if ((c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        & DownloadManager.STATUS_SUCCESSFUL) != 0) {
                    item.size.set(String.format("%.2f KB", length / 1024f));
                } else {
                    item.size.set(getString(R.string.error));
                }
                Log.d("ucloud",
                        String.format("download %s size=%d status=%d", c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)), length, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_STATUS))));
                // Only below Honeycomb, each row's local URI is broadcast to the media scanner so
                // the file is indexed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    Intent scanFile = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(scanFile);
                }

                viewModel.items.add(item);
            }

            c.close();

            viewModel.finalSize.set(getString(R.string.final_size, totalSize / 1024f));
        }
        // The header is set whether or not any downloads were found.
        viewModel.header.set(getString(R.string.downloaded_files));
    }
}
