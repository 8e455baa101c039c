// Stand-in of the android-async-http library (com.loopj.android.http): callbacks of one request, run on the thread that created the handler.
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

public class AsyncHttpResponseHandler {
	static final int START = 0, FINISH = 1, SUCCESS = 2, FAILURE = 3, PROGRESS = 4;

	private final Handler handler;
	volatile boolean cancelled;

	public AsyncHttpResponseHandler() {
		Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onProgress(int bytesWritten, int totalSize) {
	}

	void handleSuccess(int statusCode, Header[] headers, String content) {
		onSuccess(content);
	}

	void handleFailure(Throwable error, String content) {
		onFailure(error, content);
	}

	void sendMessage(final int what, final Object... args) {
		handler.post(new Runnable() {
			public void run() {
				if (cancelled)
					return;
				switch (what) {
				case START:
					onStart();
					break;
				case FINISH:
					onFinish();
					break;
				case SUCCESS:
					handleSuccess((Integer) args[0], (Header[]) args[1], (String) args[2]);
					break;
				case FAILURE:
					handleFailure((Throwable) args[0], (String) args[1]);
					break;
				case PROGRESS:
					onProgress((Integer) args[0], (Integer) args[1]);
					break;
				}
			}
		});
	}
}
