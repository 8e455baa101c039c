/*
 * Shows a modal progress dialog and runs a background task that records when it started in
 * startTime. onProgressUpdate logs and displays whatever values it receives, and onPostExecute
 * closes the dialog.
 */
package zalnedex.ucloud.tests;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;

import zalnedex.ucloud.App;
import zalnedex.ucloud.R;

public class UploadTestActivity
    extends FragmentActivity {


    public class ProxyAsyncTask
        extends AsyncTask<Void, Long, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }
    }

    private ProgressDialog progressDialog;

    /**
     * Written from the worker thread in doInBackground.
     */
    private long startTime;


    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        setContentView(R.layout.test_list_images_view);

        App.getInstance().setLogger((TextView) findViewById(R.id.test_list_images_log));

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A max of 100 means progress[0] is read as a percentage.
        this.progressDialog.setMax(100);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage("Loading...");
        this.progressDialog.setProgress(0);
        this.progressDialog.show();

        ProxyAsyncTask asyncUpload =
            new ProxyAsyncTask() {
                final String URL =
                    "http://cloud.example/cgi-bin/mobile_api.pl?apikey=API_KEY&user=demo_user&pass=PASSWORD";


                @Override
                public Void doInBackground(Void... arg0) {

                    UploadTestActivity.this.startTime =
                        System.currentTimeMillis();

                    return null;
                }


                // Each call needs at least two values: progress first, then speed in KB/s. Fewer
                // than two throws ArrayIndexOutOfBoundsException. This runs on the UI thread,
                // which is what allows it to set the dialog's progress.
                @Override
                protected void onProgressUpdate(Long... progress) {

                    Log.d("test_ucloud",
                        String.format("progress %d speed %d KB/s \n",
                            progress[0], progress[1]));

                    // uiThread @ update progress
                    UploadTestActivity.this.progressDialog
                        .setProgress(progress[0].intValue());
                }


                @Override
                protected void onPostExecute(Void result) {

                    // Closes the non-cancelable dialog once the background work has returned.
                    UploadTestActivity.this.progressDialog.dismiss();
                }
            };

        asyncUpload.execute();
    }
}
