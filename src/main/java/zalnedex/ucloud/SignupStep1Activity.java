/*
 * Runs the first signup step along two paths. The card path sends the client id and password
 * through ApiROL.signupStep1a, and the phone path sends a phone number through signupStep1b. Each
 * handler reads "capacitate_mb" from the reply. The card path then goes straight to
 * SignupStep2Activity carrying the card credentials, and the phone path goes to SignupSmsActivity
 * carrying the phone number. Failed requests, or replies without that key, show a generic error
 * toast.
 */
package zalnedex.ucloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import minezo.binding.Command;
import minezo.binding.observables.StringObservable;

import org.json.JSONException;
import org.json.JSONObject;

import zalnedex.ucloud.model.ApiROL;
import zalnedex.ucloud.model.BaseBindModel;

public class SignupStep1Activity extends DrawerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// viewModel is stored before binding because both handlers read the entered values back
		// from it when a reply arrives.
		viewModel = new ViewModel(this);
		App.bindActivity(this, R.layout.signup_step1_view, viewModel);
		UIfix.hideSoftKeyboardRecursive(findViewById(R.id.scroll_signup));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private class ViewModel extends BaseBindModel {

		public ViewModel(Activity activity) {
			super(activity);
		}

		public StringObservable clientId = new StringObservable();
		public StringObservable password = new StringObservable();
		public StringObservable phoneNumber = new StringObservable();

		public Command selectCardCommand = new Command() {
			@Override
			public void Invoke(View arg0, Object... arg1) {
				// Values are sent as entered, with no check for null or empty fields here.
				ApiROL.getInstance().signupStep1a(clientId.get(),
						password.get(), new CardHandler());
			}
		};

		public Command selectPhoneCommand = new Command() {
			@Override
			public void Invoke(View arg0, Object... arg1) {
				ApiROL.getInstance().signupStep1b(phoneNumber.get(),
						new PhoneHandler());
			}
		};
	}

	private class CardHandler extends JsonHttpResponseHandler {

		private ProgressDialog progressDialog;

		@Override
		public void onStart() {
			progressDialog = new ProgressDialog(SignupStep1Activity.this);
			progressDialog.show();
			super.onStart();
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// getLong throws JSONException when the key is missing or not numeric, which
				// routes to onFailure below.
				Long capacityMB = response.getLong("capacitate_mb");
				Intent intent = new Intent(SignupStep1Activity.this,
						SignupStep2Activity.class);
				intent.putExtra(App.KEY_CAPACITY_MB, capacityMB);
				// The card id extra is what makes SignupStep2Activity choose the card signup call.
				intent.putExtra(App.KEY_CARD_ID, viewModel.clientId.get());
				intent.putExtra(App.KEY_CARD_PASSWORD, viewModel.password.get());
				startActivity(intent);
			} catch (JSONException e) {
				onFailure(new JSONException("Error response"), response);
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			CharSequence errorMsg = getResources().getText(R.string.error);
			Toast.makeText(getApplicationContext(), errorMsg.toString(),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onFinish() {
			// The dialog created in onStart is dismissed here whether the request succeeded or
			// failed.
			progressDialog.dismiss();
			super.onFinish();
		}
	}

	private class PhoneHandler extends JsonHttpResponseHandler {

		private ProgressDialog progressDialog;

		@Override
		public void onStart() {
			progressDialog = new ProgressDialog(SignupStep1Activity.this);
			progressDialog.show();
			super.onStart();
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				Long capacityMB = response.getLong("capacitate_mb");
				Intent intent = new Intent(SignupStep1Activity.this,
						SignupSmsActivity.class);
				intent.putExtra(App.KEY_CAPACITY_MB, capacityMB);
				// Only the phone number is passed on; SignupSmsActivity forwards it with the SMS
				// code to step two.
				intent.putExtra(App.KEY_PHONE_NUMBER, viewModel.phoneNumber.get());
				startActivity(intent);
			} catch (JSONException e) {
				onFailure(new JSONException("Error response"), response);
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			CharSequence errorMsg = getResources().getText(R.string.error);
			Toast.makeText(getApplicationContext(), errorMsg.toString(),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onFinish() {
			progressDialog.dismiss();
			super.onFinish();
		}
	}

	private ViewModel viewModel;
}
