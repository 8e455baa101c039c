/*
 * Uploads every file in App's upload list with ApiROL and shows progress percent, bytes
 * transferred, speed and estimated time left through a bound view model on progress_view. The
 * response handler drives the whole flow: success opens StatsActivity with the upload source,
 * failure clears the upload list, and the finish callback always closes this screen. Destroying
 * the activity, including through the cancel command, cancels ApiROL's pending requests.
 */
package zalnedex.ucloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import minezo.binding.Command;
import minezo.binding.observables.FloatObservable;
import minezo.binding.observables.IntegerObservable;
import minezo.binding.observables.StringObservable;

import java.util.concurrent.TimeUnit;

import zalnedex.ucloud.model.ApiROL;
import zalnedex.ucloud.model.ApiROLException;
import zalnedex.ucloud.model.BaseBindModel;

public class UploadActivity extends BaseActivity {
	private ViewModel viewModel;
	private Long startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewModel = new ViewModel(this);
		App.bindActivity(this, R.layout.progress_view, viewModel);

        // Set before the request and reset in onStart, so elapsed time is measured from the start
        // of the transfer.
        startTime = System.currentTimeMillis();
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				startTime = System.currentTimeMillis();
			}

			@Override
			public void onProgress(int position, int length) {
				// Percent done as a float and as a rounded int, e.g. 512 of 2048 bytes gives 25.0
				// and 25.
				Float progress = (float)position / (float)length * 100;
				viewModel.downloadProgress.set(progress);
				viewModel.downloadProgressInt.set(Math.round(progress));
				Long delta = System.currentTimeMillis() - startTime;
				// Time left is elapsed times (length / position - 1); 10 s elapsed at 25 percent
				// gives 10000 × 3 = 30000 ms.
				Long timeProjected = (long) Math.round(delta * ((float) length / (float) position - 1));
				// Minutes and seconds subtract the whole hours and minutes already counted, so
				// 30000 ms prints "00:00:30".
				viewModel.estimatedDuration.set(String.format("%s %02d:%02d:%02d",
						getResources().getString(R.string.estimated_duration), TimeUnit.MILLISECONDS.toHours(timeProjected),
						TimeUnit.MILLISECONDS.toMinutes(timeProjected) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeProjected)),
						TimeUnit.MILLISECONDS.toSeconds(timeProjected) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeProjected))));
				viewModel.progressString.set(String.format("%s %dKB/%dKB",
						getResources().getString(R.string.transfered), position / 1024, length / 1024));
				Float speed = 0f;
				// Speed is whole KB sent per second elapsed; the guard skips the division when no
				// whole millisecond has passed yet.
				if (delta != 0)
					speed = (position / 1024) / (delta / 1000f);
				viewModel.transferSpeed.set(String.format("%s %.2f KB/s",
						getResources().getString(R.string.transfer_speed), speed));
			}

			@Override
			public void onSuccess(String content) {
				// The upload list is left filled so StatsActivity can list it; StatsActivity
				// clears it when closed.
				Intent myIntent = new Intent(UploadActivity.this, StatsActivity.class);
				myIntent.putExtra(App.STATS_SOURCE_KEY, App.STATS_SOURCE_UPLOAD);
				UploadActivity.this.startActivity(myIntent);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Clears the list after a failed upload; no StatsActivity is opened on this path.
				App.getUploadList().clear();
			}

			@Override
			public void onFinish() {
				// Runs after onSuccess or onFailure, so this screen closes in both cases.
				UploadActivity.this.finish();
			}
		};
		try {
			ApiROL.uploadFiles(App.getUploadList(), responseHandler);
		} catch (ApiROLException e) {
			Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		ApiROL.cancelRequests();
		super.onDestroy();
	}

	private class ViewModel extends BaseBindModel {
		public ViewModel(Activity activity) {
			super(activity);

            // The header text says files are being uploaded; the other fields start empty or at
            // zero until onProgress fills them.
            progressType = new StringObservable(activity.getResources().getString(R.string.upload_your_files));
		}

		public FloatObservable downloadProgress = new FloatObservable(0f);
		public IntegerObservable downloadProgressInt = new IntegerObservable(0);
		public StringObservable progressString = new StringObservable("");
		public StringObservable transferSpeed = new StringObservable("");
		public StringObservable estimatedDuration = new StringObservable("");
		public StringObservable progressType;
		
		public Command cancelCommand = new Command() {
			@Override
			public void Invoke(View arg0, Object... arg1) {
				activity.finish();
			}
		};
	}
}
