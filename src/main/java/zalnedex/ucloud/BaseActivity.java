package zalnedex.ucloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the app's screens: they host support-library fragments, and a quit broadcast finishes
 * every one of them.
 */
public abstract class BaseActivity extends FragmentActivity {
	private BroadcastReceiver onQuit = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and removed in onDestroy, so the quit broadcast finishes a screen
		// at any point of its life, even while it is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(onQuit, new IntentFilter(App.ACTION_QUIT));
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, pairing the onCreate registration, so the static
		// manager holds no receiver of a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onQuit);
		super.onDestroy();
	}
}
