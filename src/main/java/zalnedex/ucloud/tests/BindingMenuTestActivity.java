/*
 * Test screen that binds a small observable model to the splash layout and turns its two buttons
 * into switches for app-wide state. The login button sets connectivity offline. The other button,
 * relabelled "online", sets connectivity online and storage local. On creation it also sets demo
 * API credentials, and it inflates the main options menu.
 */
package zalnedex.ucloud.tests;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import minezo.binding.observables.StringObservable;

import zalnedex.ucloud.App;
import zalnedex.ucloud.DrawerActivity;
import zalnedex.ucloud.R;
import zalnedex.ucloud.model.ApiROL;

public class BindingMenuTestActivity extends DrawerActivity {
	
	private class BoundModel {
		
		public BoundModel() {
			
		}
		/**
		 * Starts as "Off" and reaches the layout only through the binding; no code in this class
		 * changes it.
		 */
		public StringObservable firstButton = new StringObservable("Off");
	}
	private BoundModel boundModel = new BoundModel();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two buttons are looked up after this call, in the layout passed to the binding.
		App.bindActivity(this, R.layout.splash_view, boundModel);
		
		Button buttonLogin = (Button)findViewById(R.id.splash_button_login);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getState().connectivity.set(App.State.Connectivity.OFFLINE);
			}
		});
		Button buttonSignup = (Button)findViewById(R.id.splash_button_signup);
		buttonSignup.setText("online");
		buttonSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getState().connectivity.set(App.State.Connectivity.ONLINE);
				App.getState().storage.set(App.State.Storage.LOCAL);
			}
		});
		
		
		//testing
		ApiROL.getInstance().setCredentials("demo_user", "PASSWORD_PLACEHOLDER");		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

	
}
