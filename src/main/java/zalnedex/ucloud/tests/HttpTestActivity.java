/*
 * Fetches a response from a fixed API address when the activity is created and logs the raw string
 * under the ucloud tag. The request runs in the doInBackground of an anonymous ProxyAsyncTask,
 * whose onPostExecute logs the result on the main thread; the named base class only supplies no-op
 * callbacks.
 */
package zalnedex.ucloud.tests;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import zalnedex.ucloud.model.HttpClient;

public class HttpTestActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		final String URL = "http://cloud.example/api/v1_1/?apikey=YOUR_API_KEY&user=YOUR_USER&pass=YOUR_PASSWORD&function=get_file_list";
		ProxyAsyncTask task = new ProxyAsyncTask(){
			@Override
			public String doInBackground(String... params) {
				return HttpClient.getStringData(URL);
			}
			@Override
	        protected void onPostExecute(String result){
				Log.d("ucloud", result);
			}
		};
		task.execute();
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
}
