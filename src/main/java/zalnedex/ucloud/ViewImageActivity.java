/*
 * Shows one image from the URL passed in the intent extra, with pinch zoom. An AsyncTask fetches
 * the bytes through ApiROL off the main thread, decodes them to a drawable, then sets it on the
 * image view and attaches PhotoViewAttacher for zooming. Pressing back opens the file explorer
 * before the activity closes.
 */
package zalnedex.ucloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import minezo.binding.Command;

import zalnedex.ucloud.model.ApiROL;
import zalnedex.ucloud.model.BaseBindModel;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewImageActivity extends BaseActivity {	
	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;

	private class ViewModel extends BaseBindModel {
		public ViewModel(Activity activity) {
			super(activity);
		}

		public Command backCommand = new Command() {
			@Override
			public void Invoke(View arg0, Object... arg1) {
				activity.finish();
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		
		mImageView = (ImageView) findViewById(R.id.image_holder);
		final String fileUrl = getIntent().getStringExtra(App.KEY_FILE_URL);

		
		AsyncTask<Void, Void, Drawable> task = new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... params) {
				try {
					ApiROL api = ApiROL.getInstance();
					byte[] response = api.getBinary(fileUrl);
					if (response != null) {
						// Convert binary image data to drawable and return
						Bitmap bitmap = BitmapFactory.decodeByteArray(response,
								0, response.length);
						return new BitmapDrawable(getResources(), bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				mImageView.setImageDrawable(result);
				
				// Attach a PhotoViewAttacher, which takes care of all of the zooming functionality.
				mAttacher = new PhotoViewAttacher(mImageView);	
			}

		};
		task.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// The file explorer is started before super.onBackPressed closes this activity.
		App.getInstance().startFileExplorerActivity(this);
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
