/*
 * Test screen that runs one callback, drops its only reference and requests garbage collection,
 * then creates and runs a second callback. Each call writes a log line. System.gc is only a
 * request, so collection is not guaranteed.
 */
package zalnedex.ucloud.tests;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class CallbackAbstractionTestActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Runnable firstCallback = new Runnable() {
			@Override
			public void run() {
				Log.d("test_ucloud", "first call");				
			}
		};
		firstCallback.run();
		firstCallback = null;
		System.gc();
		Runnable secondCallback = new Runnable() {
			@Override
			public void run() {
				Log.d("test_ucloud", "second call");
			}
		};
		secondCallback.run();
	}
}
