/*
 * Test screen that fetches the service's file list as JSON and parses it into zip records, each
 * holding file records. A background AsyncTask downloads each file's thumbnail when it has an http
 * link, and the screen shows every file as an image above its name in a flow layout. Each file is
 * published as its own progress update, so the screen fills in as downloads finish. Decoded
 * thumbnails are also kept in a synchronized map keyed by file name.
 */
package zalnedex.ucloud.tests;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import zalnedex.ucloud.R;
import zalnedex.ucloud.model.HttpClient;
import zalnedex.ucloud.model.JsonParser;
import zalnedex.ucloud.view.FlowLayout;

public class DownloadAllImagesFromGetFileListROLTestActivity extends Activity {
	/**
	 * Field names must match the JSON keys, because the shared mapper binds fields by name and
	 * skips unknown keys.
	 */
	private static class Zip {
		public static class JsonData {
			public String cod;
			public String coddel;
			public String dataora;
			public String dataoradel;
			/**
			 * Stays null when the key is absent; the loop below checks for that.
			 */
			public File.JsonData[] files;
			public String link;
			public String totalsize_KB;
			
			@Override
		    public java.lang.String toString () {
		        return String.format("\n\tcod: %s\n\tcoddel: %s", cod, coddel);
		    }
		}
	}
	
	private static class File {
		public static class JsonData {
			public String link;
			public String link_thumb;
			public String name;
			public String size_KB;
			public String type;
			
			@Override
		    public java.lang.String toString () {
		        return String.format("\n\tname: %s\n\tsize_KB: %s", name, size_KB);
		    }
		}
	}
	
	/**
	 * Carries one file's name and thumbnail from the background thread to the UI thread; the
	 * bitmap is null when no image was decoded.
	 */
	private static class ProgressContent {
		public String string;
		public Bitmap bitmap;
	}
	
	/**
	 * Base task with empty hooks; the anonymous subclass in onCreate supplies the real download
	 * and UI work.
	 */
	public class ProxyAsyncTask extends AsyncTask<Void, ProgressContent, String>
	{
		
		@Override
		protected String doInBackground(Void... arg0) 
		{
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(ProgressContent... values) 
		{
			super.onProgressUpdate();
		}
	}
	
	private Map<String, Bitmap> cacheImages;
	/**
	 * Created on first use; the map is synchronized because puts come from the background thread.
	 */
	public Map<String, Bitmap> getSyncCacheImages() {
		if (cacheImages == null)
			cacheImages = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		return cacheImages;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_list_images_view);
		
		URLUtil.isHttpUrl(null);

		new ProxyAsyncTask() {
			final String URL = "http://service.example/api/v1_1/?apikey=API_KEY_PLACEHOLDER&user=demo_user&pass=PASSWORD_PLACEHOLDER&function=get_file_list";
			@Override
			public String doInBackground(Void... arg0) 
			{
				String jsonString = HttpClient.getStringData(URL);
				// Null when the fetch or the parse fails, and then nothing is shown.
				Zip.JsonData[] zipCollection = JsonParser.StringToArray(jsonString, Zip.JsonData[].class);
				if (zipCollection != null) {
					for (Zip.JsonData zip : zipCollection) {
						if (zip.files != null) {
							for (File.JsonData file : zip.files) {
								if (file != null) {
									Bitmap image = null;
									if (URLUtil.isHttpUrl(file.link_thumb)) {
										byte[] logoByteArray = HttpClient.getBinaryData(file.link_thumb);
										image = BitmapFactory.decodeByteArray(logoByteArray, 0, logoByteArray.length);
										// decodeByteArray returns null for data it cannot decode;
										// such files are not cached but are still published with a
										// null bitmap.
										if (image != null)
											getSyncCacheImages().put(file.name, image);
									}
									ProgressContent progress = new ProgressContent();
									progress.string = file.name;
									progress.bitmap = image;
									// Posts this entry to onProgressUpdate on the UI thread, one
									// file per update.
									publishProgress(progress);
								}
							}
						}
					}
				}
				return null;
			}
			
			
			@Override
			protected void onProgressUpdate(ProgressContent... values) 
			{
				FlowLayout contentWrap = (FlowLayout)findViewById(R.id.test_list_images_wrap_content);
				for (ProgressContent progress : values) {
					LinearLayout wrap = new LinearLayout(getBaseContext());
					wrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				    wrap.setOrientation(LinearLayout.VERTICAL);
					ImageView image = new ImageView(getBaseContext());
					if (progress.bitmap != null)
						image.setImageBitmap(progress.bitmap);
					else {
						//substitute with something default
						int imageDefaultId = getResources().getIdentifier("zalnedex.ucloud:drawable/icon_fisiere", null, null);
						image.setImageResource(imageDefaultId);
					}
					TextView text = new TextView(getBaseContext());
					text.setText(progress.string);
					wrap.addView(image);
					wrap.addView(text);
					contentWrap.addView(wrap);
				}
			}
		}.execute();
	}
}
