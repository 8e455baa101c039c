/*
 * Test screen that downloads one audio file to external storage while a non-cancelable horizontal
 * dialog shows the progress as a percentage. A background AsyncTask opens the output file, then
 * streams the URL into it through HttpClient. Its Progress callback turns each byte count into a
 * percentage and an average speed and publishes both to the UI thread. There the values are logged
 * and the percentage is applied to the dialog, which closes when the task ends.
 */
package zalnedex.ucloud.tests;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import zalnedex.ucloud.App;
import zalnedex.ucloud.R;
import zalnedex.ucloud.model.HttpClient;

public class DownloadTestActivity extends FragmentActivity {
	private ProgressDialog progressDialog;
	public class ProxyAsyncTask extends AsyncTask<Void, Long, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
	/**
	 * Set on the background thread when the download begins and read by the progress callback to
	 * time it.
	 */
	private long startTime;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_list_images_view);
		
		// Log output from App is shown in this screen's text view.
		App.getInstance().setLogger((TextView)findViewById(R.id.test_list_images_log));	
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");
		progressDialog.setProgress(0);
		progressDialog.show();
		
		new ProxyAsyncTask() {
			final String URL = "http://service.example//download/6a491e812fc931eadbfce5e198f29c93/52efa049/mp3/ee79999ab36781d4520e6d0594a04991/Kalimba.mp3";
			@Override
			public Void doInBackground(Void... arg0) {
				startTime = System.currentTimeMillis();
				OutputStream out = null;
				try {
					// If the file cannot be opened, the task returns at once, and onPostExecute
					// still dismisses the dialog.
					out = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+"/testDownload.mp3");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
				HttpClient.Progress p = new HttpClient.Progress() {
					@Override
					public void publish(long progress) {
						// Whole seconds elapsed, truncated by long division.
						Long currentTime = (System.currentTimeMillis() - startTime) / 1000;
						// Average KB/s, for example 2,097,152 bytes after 4 s gives 2048 / 4 =
						// 512; it is 0 during the first second, so nothing is divided by zero.
						Long speed = currentTime != 0 ? (progress / 1024) / currentTime : 0;  
						// Multiplying before dividing keeps the precision of long arithmetic, for
						// example 512 of 2048 bytes gives 51200 / 2048 = 25.
						Long[] values = {Long.valueOf(100 * progress / total), speed};
						publishProgress(values);
					}
				};
				HttpClient.downloadToStream(URL, out, p);
				return null;
			}
			
			
			
			@Override
			protected void  onProgressUpdate(Long... progress) {
				Log.d("test_ucloud", String.format("progress %d speed %d KB/s \n", progress[0] ,progress[1]));
				// The percentage fits the 0 to 100 range set by setMax.
				progressDialog.setProgress(progress[0].intValue());
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs after every path through doInBackground, including an early return, so the
				// dialog never stays open.
				progressDialog.dismiss();
			}
		}.execute();
	}
}
