/*
 * Builds the settings screen: a view model bound to the settings layout shows the account's
 * username and email, marks the current language, and shows the app version, a login or logout
 * label and a used-storage percentage. The percentage arrives later: the constructor asks Account
 * to load storage data, and StorageDataRunnable then writes usedSpacePercent, which the dependent
 * string observable reformats for display. The language commands store the choice through App and
 * rebuild the activity so the screen is shown again.
 */
package zalnedex.ucloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import minezo.binding.Command;
import minezo.binding.DependentObservable;
import minezo.binding.observables.BooleanObservable;
import minezo.binding.observables.DoubleObservable;
import minezo.binding.observables.StringObservable;

import zalnedex.ucloud.model.Account;
import zalnedex.ucloud.model.BaseBindModel;

public class SettingsActivity extends DrawerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.bindActivity(this, R.layout.settings_activity,
				new ViewModel(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	private class ViewModel extends BaseBindModel {

		public ViewModel(DrawerActivity activity) {
			super(activity);
			
			// Field initializers have already run when the constructor body starts, so every
			// observable assigned here already exists.
			username.set(Account.getInstance().getUsername());
			email.set(Account.getInstance().getEmail());
			
			// Exactly one of the three language flags becomes true; the default branch covers EN
			// and any other language value.
			switch (App.getLanguage()) { 
	        case RO: 
	        	isRomanian.set(true);
	            break; 
	        case RU:
	        	isRussian.set(true);
	            break; 
	        default:
	        	isEnglish.set(true);
	            break; 
	        } 

			// If the package lookup fails, versionName keeps its initial "err" text.
			try {
				PackageInfo pInfo = activity.getPackageManager()
						.getPackageInfo(getPackageName(), 0);
				versionName.set("v" + pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			if (Account.getInstance().isLoggedIn()) {
				logoutText.set(activity.getString(R.string.logout));
			} else {
				logoutText.set(activity.getString(R.string.login));
			}
			
	        // Recomputed from usedSpacePercent: a Double value of 12.345 is shown as "12.35%", and
	        // any other value as "NaN".
	        usedSpacePercentString = new DependentObservable<String>(
	        		  String.class, usedSpacePercent) {
	        		  @Override
					public String calculateValue(Object... args) throws Exception {
	        			  String s;
	        			  if (args[0] instanceof Double){
		        			  Double val = (Double)args[0];
		        			  s = String.format("%.2f%%", val);
	        			  }
	        			  else{	
	        			   s = "NaN";
	        			  }
	        			  return s;
        			 
	        		  }	        		 
	        }; 
	        // Storage figures come back through StorageDataRunnable, so the percentage stays at
	        // 0.0 until that callback runs.
	        Account.getInstance().loadStorageData(activity, new StorageDataRunnable()); 
	        showAccount.set(Account.getInstance().isLoggedIn());
		}
		
		public StringObservable username = new StringObservable();
		public StringObservable email = new StringObservable();
		public BooleanObservable showAccount = new BooleanObservable(true);
		public DependentObservable<String> usedSpacePercentString;
		public DoubleObservable usedSpacePercent = new DoubleObservable(0.0);
		
		public StringObservable logoutText = new StringObservable();

		public Command backCommand = new Command() {

			@Override
			public void Invoke(View arg0, Object... arg1) {
				activity.finish();
			}

		};

		public Command logoutCommand = new Command() {

			@Override
			public void Invoke(View arg0, Object... arg1) {
				Account.getInstance().logout();
				Intent myIntent = new Intent(activity, LoginActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LoginActivity in
				// the task instead of stacking another copy on top.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(myIntent);
				activity.finish();
			}
		};
		
		public Command romanianLanguageCommand = new Command() {
			@Override
			public void Invoke(View arg0, Object... arg1) {
				changeLanguage(App.State.Language.RO);
			}
		};
		
		public Command englishLanguageCommand = new Command() {
			@Override
			public void Invoke(View arg0, Object... arg1) {
				changeLanguage(App.State.Language.EN);
			}
		};
		
		public Command russianLanguageCommand = new Command() {
			@Override
			public void Invoke(View arg0, Object... arg1) {
				changeLanguage(App.State.Language.RU);
			}
		};

		public StringObservable versionName = new StringObservable("err");
		public BooleanObservable isRomanian = new BooleanObservable(false); 
		public BooleanObservable isRussian = new BooleanObservable(false); 
		public BooleanObservable isEnglish = new BooleanObservable(false); 
		
		@SuppressLint("NewApi")
		private void changeLanguage(App.State.Language lang) {
			App.setLanguage(lang);			
			// recreate() exists only from Honeycomb on; older versions finish the activity and
			// restart it with its own intent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				activity.recreate();
			} else {
				Intent intent = activity.getIntent();
				activity.finish();
				startActivity(intent);
			}
		}
	
		private class StorageDataRunnable implements Runnable { 
			@Override 
			public void run() { 
			  // Skips the update when either figure is missing, leaving the previous percentage in
			  // place.
			  if (Account.getInstance().storageMB != null && 
			      Account.getInstance().storageKBUsed != null) { 
			  final double factor = 0.9765544087146809;
		      Double storageMB = Account.getInstance().storageMB.doubleValue(); 
		      // Worked number: a storageMB of 1000 gives a divisor of 1000 / 1000 * 1024 * 1024 *
		      // 1024 = 1073741824.
		      Double storageMBTr = storageMB / 1000 * 1024 * 1024 * 1024; 
		      Double storageMBUsed = Account.getInstance().storageKBUsed * 1000L / factor; 
		      Double storageSpaceFloat = storageMBUsed / storageMBTr; 
		      // Caps the ratio at 1 when usage exceeds capacity, so the display never goes past
		      // 100%.
		      if (1d - storageSpaceFloat < 0) { storageSpaceFloat = 1d; } 
		      usedSpacePercent.set(storageSpaceFloat * 100d); 
			  } 
			} 
	    } 
	}
}
