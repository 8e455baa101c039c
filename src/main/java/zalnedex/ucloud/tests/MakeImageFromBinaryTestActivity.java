/*
 * Downloads one image as bytes on a worker thread, decodes it into a Bitmap, and shows it in the
 * layout's ImageView on the UI thread. The anonymous task overrides doInBackground and
 * onPostExecute of the pass-through ProxyAsyncTask.
 */
package zalnedex.ucloud.tests;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import zalnedex.ucloud.R;
import zalnedex.ucloud.model.HttpClient;

public class MakeImageFromBinaryTestActivity
    extends Activity {

    public class ProxyAsyncTask
        extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        // doInBackground(Params... params) Override this method to perform a
        // computation on a background thread.
        protected Bitmap doInBackground(Void... params) {

            return null;
        }


        // onPostExecute Runs on the UI thread after doInBackground()
        // The specified result is the value returned by doInBackground().
        @Override
        protected void onPostExecute(Bitmap result) {

            super.onPostExecute(result);
        }


        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate();
        }
    }


    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        this.setContentView(R.layout.test_image_view);

        ProxyAsyncTask uiRenderImageFromUrl =
            new ProxyAsyncTask() {
                final String URL =
                    "http://cloud.example//download//91e1e35a614dd3b9204e0659ac892a9d//52e618ff//img//ee79999ab36781d4520e6d0594a04991//Tulips.jpg";


                @Override
                public Bitmap doInBackground(Void... arg0) {

                    byte[] data = HttpClient.getBinaryData(this.URL);

                    // BitmapFactory returns null for bytes that are not a decodable image, and
                    // onPostExecute then receives that null.
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }


                @Override
                protected void onPostExecute(Bitmap result) {

                    // The view is looked up here rather than in doInBackground because views may
                    // only be touched on the UI thread. A null result leaves the ImageView with no
                    // image.
                    ImageView img =
                        (ImageView) findViewById(R.id.test_image_view);

                    img.setImageBitmap(result);

                    super.onPostExecute(result);
                }
            };
        uiRenderImageFromUrl.execute();
    }

}
