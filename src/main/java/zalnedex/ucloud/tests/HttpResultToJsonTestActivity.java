/*
 * Fetches a response from a fixed API address on a background thread and, back on the main thread,
 * parses it into an array of Zip.JsonData and logs each element under the ucloud tag.
 * ProxyAsyncTask is only a base type with no-op callbacks; onStart's subclass overrides
 * doInBackground to fetch and onPostExecute to parse and log.
 */
package zalnedex.ucloud.tests;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import zalnedex.ucloud.model.HttpClient;
import zalnedex.ucloud.model.JsonParser;

public class HttpResultToJsonTestActivity extends Activity {
	
	private static class File{
		public static class JsonData{
			public String name;
			public String size_KB;
			public String link;
			public String link_thumb;
			public String type;
			public String toString(){
				// Prints only name and size_KB, each on its own tab-indented line.
				return String.format("\n\tname: %s\n\tsize_KB: %s", name, size_KB);
			}
		}
	}
	private static class Zip{
		public static class JsonData{
			public String cod;
			public String coddel;
			public String dataora;
			public String dataoradel;
			public String link;
			public String totalsize_KB;
			/**
			 * Nested file records, one File.JsonData per element.
			 */
			public File.JsonData[] files;
			public String toString(){
				// Prints only cod and coddel, leaving out the files and the other fields.
				return String.format("\n\tcod: %s\n\tcoddel: %s", cod, coddel);
			}
		}
	}
	
	
	public class ProxyAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return null;
		}
		@Override
        protected void onPostExecute(String result){
			super.onPostExecute(result);
		}
		@Override
        protected void onPreExecute(){
			super.onPreExecute();
		}
		@Override
        protected void onProgressUpdate(Integer... values){
			super.onProgressUpdate();
		}
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		final String URL = "http://cloud.example/api/v1_1/?apikey=YOUR_API_KEY&user=YOUR_USER&pass=YOUR_PASSWORD&function=get_file_list";
		ProxyAsyncTask task = new ProxyAsyncTask(){
			@Override
			public String doInBackground(String... params) {
				// Runs on a worker thread; the string returned here reaches onPostExecute on the
				// main thread.
				return HttpClient.getStringData(URL);
			}
			@Override
	        protected void onPostExecute(String result){
				// Parsed as a JSON array, and each element's toString is logged.
				Zip.JsonData[] data = JsonParser.StringToArray(result, Zip.JsonData[].class);
				for(int i = 0; i < data.length; ++i){
					Log.d("ucloud", data[i].toString());
				}
			}
		};
		task.execute();
	}
}
