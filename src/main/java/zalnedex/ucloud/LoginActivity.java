/*
 * Shows a login screen that checks a username and password against a remote account service, saves
 * the username (and the password when the remember-me toggle is on) to private preferences, and
 * opens the remote file explorer on success. From Gingerbread on, the screen is bound to an inner
 * view model that exposes the app version, one flag for the current language, and commands for
 * signup and language switching. Older devices load a web page in a WebView instead. The button
 * handler is the only place the account query starts: the Enter key and the startup auto-login
 * both reach it through performClick. The remember-me flag is a field shared by the toggle
 * listeners and the success callback.
 */
package zalnedex.ucloud;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import minezo.binding.Command;
import minezo.binding.observables.BooleanObservable;
import minezo.binding.observables.StringObservable;

import org.json.JSONObject;

import zalnedex.ucloud.model.Account;
import zalnedex.ucloud.model.ApiROL;
import zalnedex.ucloud.model.BaseBindModel;

public class LoginActivity extends DrawerActivity {
	/**
	 * Each button click creates a new dialog, and the callbacks dismiss it once the query
	 * finishes.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Mirrors the stored remember-me preference; the success callback reads it to decide whether
	 * the password is saved.
	 */
	private boolean isSwitchChecked;

	@SuppressLint({ "WrongViewCast", "NewApi" })
	private void crashTest() {
		Button buttonOk = (Button) findViewById(R.id.custom_progress_bar);
		buttonOk.animate();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			
			// The view lookups below expect the views of the layout bound here.
			App.bindActivity(this, R.layout.login_view, new ViewModel(this));

			// This one preferences file holds the username, the password and the remember-me flag.
			final SharedPreferences preferences = getSharedPreferences("zalnedex", Context.MODE_PRIVATE);


			// ui fix
			View mainView = findViewById(android.R.id.content);
			UIfix.hideSoftKeyboardRecursive(mainView);

			final Button buttonOk = (Button) findViewById(R.id.footer_button_ok);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// When offline, canConnect shows its dialog and no query or progress dialog is
					// started.
					if (!canConnect())
						return;

					// The dialog is shown before the username check, so an empty username falls to
					// the else branch, which dismisses it right away.
					progressDialog = new ProgressDialog(LoginActivity.this);
					progressDialog.show();

					// get username, password
					final EditText textUsername = (EditText) findViewById(R.id.login_edittext_username);
					final EditText textPassword = (EditText) findViewById(R.id.login_edittext_password);

					// get account
					if( !textUsername.getText().toString().isEmpty() )
						ApiROL.getInstance().queryAccount(
							textUsername.getText().toString(),
							textPassword.getText().toString(),
							new ApiROL.ApiAccountHandler(textPassword.getText().toString()) {
								@Override
								public void onSuccess(JSONObject response) {

									// stash credentials; the password only for a user who asked to be remembered
									SharedPreferences.Editor edit = preferences.edit();
									edit.putString("username", textUsername.getText().toString());
									if (isSwitchChecked)
										edit.putString("password", textPassword.getText().toString());
									edit.commit();

									// Connectivity and layout state are set before the explorer
									// opens, so it starts in the online edit state.
									App.getState().connectivity.set(App.State.Connectivity.ONLINE);
									App.State.layout.set(App.State.Layout.EDIT);
									// The guard keeps a dialog that is null or already hidden from
									// being dismissed again.
									if( progressDialog != null && progressDialog.isShowing() )
										progressDialog.dismiss();
									App.getInstance().startFileExplorerActivity(LoginActivity.this, App.State.Storage.REMOTE, true);
								}
	
								@Override
								public void onFailure(Throwable error, String content) {
									CharSequence errorMsg;
									// Only this exact server message maps to the wrong-credentials
									// text; any other content, including null, gives the
									// unknown-error text and prints the trace.
									if( "date de autentificare gresite".equals(content) )
										errorMsg = LoginActivity.this.getResources().getText(R.string.wrong_credentials);
									else {
										errorMsg = LoginActivity.this.getResources().getText(R.string.unknown_error);
										error.printStackTrace();
									}
									progressDialog.dismiss();
									// finally complain loudly
									Toast.makeText(LoginActivity.this.getApplicationContext(), errorMsg.toString(), Toast.LENGTH_LONG).show();
								}
								
							}
						);
					else
						progressDialog.dismiss();
				}
			});


			final EditText passwordEdit = (EditText) findViewById(R.id.login_edittext_password);
			passwordEdit.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// once per press: the listener sees both the key's down and up
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
						// Going through the button reuses its offline check, progress dialog and
						// empty-username handling.
						buttonOk.performClick();
					}
					// Returning false lets the EditText still handle the key itself.
					return false;
				}
			});


			// The flag is restored before the listeners are attached, so setChecked below does not
			// write the value back.
			isSwitchChecked = preferences.getBoolean(Account.KEY_IS_REMEMBER_ME, false);
			// Switch exists only from Honeycomb on; older layouts use a CheckBox under the same
			// id, and both are skipped if the view is absent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Switch switchView = (Switch) findViewById(R.id.login_switch);
				if (switchView != null) {
					switchView.setChecked(isSwitchChecked);
					switchView.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							isSwitchChecked = isChecked;
							// commit writes synchronously, so the flag is saved even if the
							// activity closes right after.
							SharedPreferences.Editor edit = preferences.edit();
							edit.putBoolean(Account.KEY_IS_REMEMBER_ME, isSwitchChecked);
							edit.commit();
						}
					});
				}
			} else {
				CheckBox switchView = (CheckBox) findViewById(R.id.login_switch);
				if (switchView != null) {
					switchView.setChecked(isSwitchChecked);
					switchView.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							isSwitchChecked = isChecked;
							SharedPreferences.Editor edit = preferences.edit();
							edit.putBoolean(Account.KEY_IS_REMEMBER_ME, isSwitchChecked);
							edit.commit();
						}
					});
				}
			}

			// The result is ignored; the call only shows the offline dialog early.
			canConnect();

			// For example, if remember-me was on and "ana" was saved, the fields are filled with
			// it (or "" if nothing was stored) and the login runs without user input.
			if (isSwitchChecked) {
				// get username
				EditText textUsername = (EditText) findViewById(R.id.login_edittext_username);
				textUsername.setText(preferences.getString("username", ""));

				// get password
				EditText textPassword = (EditText) findViewById(R.id.login_edittext_password);
				textPassword.setText(preferences.getString("password", ""));

				// perform login
				buttonOk.performClick();

			}
		} else {
			// Below Gingerbread, the page is shown instead of the bound login view.
			setContentView(R.layout.web_view);
			WebView myWebView = (WebView) findViewById(R.id.login_web_view);

			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.setWebViewClient(new WebViewClient());

			myWebView.loadUrl("http://storage.example");
		}
	}
	private boolean canConnect() {
		// Only OFFLINE blocks; any other connectivity value counts as connectable.
		if (App.State.connectivity.get() == App.State.Connectivity.OFFLINE) {
			// The dialog's button has no action and only closes it.
			new AlertDialog.Builder(this).setMessage(getString(R.string.connection_error)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Binding model for the login view.
	 */
	private class ViewModel extends BaseBindModel {
		/***
		 * Observable Item Fields
		 */
		public StringObservable versionName = new StringObservable("err");

		/**
		 * The constructor sets exactly one of these three flags to true.
		 */
		public BooleanObservable isRomanian = new BooleanObservable(false);
		public BooleanObservable isRussian = new BooleanObservable(false);
		public BooleanObservable isEnglish = new BooleanObservable(false);

		/**
		 * Signup Command
		 */
		public Command signupCommand = new Command() {
			public void Invoke(View view, Object... args) {
				// Signup opens on top of this activity, which keeps running.
				Intent myIntent = new Intent(LoginActivity.this, SignupStep1Activity.class);
				LoginActivity.this.startActivity(myIntent);
			}
		};

		/**
		 * Choose language Command
		 */
		public Command romanianLanguageCommand = new Command() {
			public void Invoke(View view, Object... args) {
				changeLanguage(App.State.Language.RO);
			}
		};

		public Command englishLanguageCommand = new Command() {
			public void Invoke(View view, Object... args) {
				changeLanguage(App.State.Language.EN);
			}
		};

		public Command russianLanguageCommand = new Command() {
			public void Invoke(View view, Object... args) {
				changeLanguage(App.State.Language.RU);
			}
		};

		public ViewModel(Activity activity) {
			super(activity);
			try {
				// versionName becomes "v" plus the package version, e.g. "1.2" gives "v1.2"; if
				// the lookup fails, it stays "err".
				PackageInfo pInfo = activity.getPackageManager().getPackageInfo(LoginActivity.this.getPackageName(), 0);
				String version = pInfo.versionName;
				versionName.set("v"+version);
			} catch( PackageManager.NameNotFoundException e ) {
				e.printStackTrace();
			}
			// A language other than the three known ones shows as English.
			switch (App.getLanguage()) {
				case EN:
					isEnglish.set(true);
					break;
				case RO:
					isRomanian.set(true);
					break;
				case RU:
					isRussian.set(true);
					break;
				default:
					isEnglish.set(true);
			}
		}

		@SuppressLint("NewApi")
		private void changeLanguage(App.State.Language lang){
			// The new language is stored first, so the rebuilt activity binds with it.
			App.setLanguage(lang);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// recreate rebuilds the activity in place; before Honeycomb, the code finishes it
				// and starts it again with its original intent instead.
				activity.recreate();
			} else {
				Intent intent = activity.getIntent();
				activity.finish();
				LoginActivity.this.startActivity(intent);
			}
		}
	}
}
