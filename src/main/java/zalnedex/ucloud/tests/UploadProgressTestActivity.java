/*
 * Uploads a bundled raw image as a multipart POST with AsyncHttpClient and mirrors the transfer in
 * a modal progress dialog. The dialog is shown before the request starts. The handler's onProgress
 * callbacks update it, and the handler dismisses it on success or failure.
 */
package zalnedex.ucloud.tests;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;

import zalnedex.ucloud.App;
import zalnedex.ucloud.R;

public class UploadProgressTestActivity
    extends FragmentActivity {

    private ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        setContentView(R.layout.test_list_images_view);

        App.getInstance().setLogger((TextView) findViewById(R.id.test_list_images_log));

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMax(100);
        // The dialog cannot be cancelled, so it stays up until onSuccess or onFailure dismisses
        // it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage("Loading...");
        this.progressDialog.setProgress(0);
        this.progressDialog.show();

        AsyncHttpResponseHandler httpResponseHandler =
            this.createHTTPResponseHandler();

        RequestParams params = new RequestParams();

        InputStream imageStream = getResources().openRawResource(R.raw.image);

        // The image is sent under the part name "file[]" with file name image.png and content type
        // image/png.
        params.put("file[]", imageStream, "image.png", "image/png");
        AsyncHttpClient client = new AsyncHttpClient();

        client.post("http://cloud.example/cgi-bin/mobile_api.pl?apikey=API_KEY&user=demo_user&pass=PASSWORD",
            params, httpResponseHandler);
    }


    public AsyncHttpResponseHandler createHTTPResponseHandler() {

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

                super.onStart();
            }


            // Rescales the bar to bytes: the max becomes totalSize and the progress becomes the
            // bytes done. For example, 51200 of 102400 shows the bar half full.
            @Override
            public void onProgress(int position, int totalSize) {

                super.onProgress(position, totalSize);

                UploadProgressTestActivity.this.progressDialog
                    .setProgress(position);
                UploadProgressTestActivity.this.progressDialog.setMax(
                    totalSize

                );
            }


            @Override
            public void onSuccess(String string) {

                super.onSuccess(string);

                UploadProgressTestActivity.this.progressDialog.dismiss();
            }


            @Override
            public void onFailure(Throwable error, String content) {

                super.onFailure(error, content);

                UploadProgressTestActivity.this.progressDialog.dismiss();
            }


            @Override
            public void onFinish() {

                super.onFinish();
            }
        };

        return handler;
    }
}
