/*
 * Shows the entry screen offering login or signup. It binds a view model that displays the app
 * version and holds two commands, which open LoginActivity or SignupStep1Activity. On creation it
 * also sets the app's shared storage state to LOCAL.
 */
package zalnedex.ucloud;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import minezo.binding.Command;
import minezo.binding.observables.StringObservable;

import zalnedex.ucloud.model.BaseBindModel;

public class SplashActivity extends DrawerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.bindActivity(this, R.layout.splash_view, new ViewModel(this));
		
		// This is set on every creation of this screen, after binding.
		App.State.storage.set(App.State.Storage.LOCAL);
	}
	
	private class ViewModel extends BaseBindModel {
		public ViewModel(Activity activity) {
			super(activity);
			
			try {
				PackageInfo pInfo = activity.getPackageManager().getPackageInfo(getPackageName(), 0);
			    // When the package lookup fails, the label keeps its initial "err" text.
			    versionName.set("v" + pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		public StringObservable versionName = new StringObservable("err");
		
		public Command loginCommand = new Command() {
			@Override 
			public void Invoke(View arg0, Object... arg1) { 
				Intent myIntent = new Intent(SplashActivity.this, LoginActivity.class);
				SplashActivity.this.startActivity(myIntent);
			}
		};
		
		public Command signupCommand = new Command() {
			@Override 
			public void Invoke(View arg0, Object... arg1) { 
				Intent myIntent = new Intent(SplashActivity.this, SignupStep1Activity.class);
				SplashActivity.this.startActivity(myIntent);
			}
		};
	}
}
