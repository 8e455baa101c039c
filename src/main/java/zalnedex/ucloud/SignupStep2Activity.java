/*
 * Completes signup by collecting a username, an email and a password typed twice. It registers the
 * account through ApiROL using whichever proof the previous step supplied: a card id and password,
 * or an SMS code and phone number. onCreate reads the intent extras into fields and shows the
 * account capacity. The select command checks the input and picks signupStep2a or signupStep2b,
 * and SignupHandler reports the result and, once the user confirms, opens LoginActivity.
 */
package zalnedex.ucloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import minezo.binding.Command;
import minezo.binding.observables.StringObservable;

import org.json.JSONException;
import org.json.JSONObject;

import zalnedex.ucloud.model.ApiROL;
import zalnedex.ucloud.model.BaseBindModel;

public class SignupStep2Activity extends DrawerActivity {
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewModel = new ViewModel(this);
		App.bindActivity(this, R.layout.signup_step2_activity, viewModel);
		UIfix.hideSoftKeyboardRecursive(findViewById(android.R.id.content));
		
		capacityMB = getIntent().getLongExtra(App.KEY_CAPACITY_MB, 0);
		// Shows the capacity in units of 1024 MB: 2048 gives 2.0 and 512 gives 0.5.
		Float accountSize = (float) capacityMB / 1024;
		viewModel.currentAccountSize.set(getString(R.string.current_account_size, accountSize));
			
		// The card id extra alone decides the flow; without it the SMS code and phone number are
		// read instead, and absent extras leave those fields null.
		if (getIntent().hasExtra(App.KEY_CARD_ID)) {
			isCardSignup = true;
			cardID = getIntent().getStringExtra(App.KEY_CARD_ID);
			cardPassword = getIntent().getStringExtra(App.KEY_CARD_PASSWORD);
		} else {
			smsCode = getIntent().getStringExtra(App.KEY_SMS_CODE);
			phoneNumber = getIntent().getStringExtra(App.KEY_PHONE_NUMBER);
		}
	}
	
	private ViewModel viewModel;
	
	private class ViewModel extends BaseBindModel {
		
		public ViewModel(Activity activity) {
			super(activity);
		}
		
		public StringObservable currentAccountSize = new StringObservable();
		public StringObservable user = new StringObservable();
		public StringObservable email = new StringObservable();
		public StringObservable password = new StringObservable();
		public StringObservable passwordConfirm = new StringObservable();
		
		public Command selectCommand = new Command() {
			@Override 
			public void Invoke(View arg0, Object... arg1) {
				// Any null field stops here with the error toast; empty strings are not null and
				// pass this check.
				if (passwordConfirm.get() == null || password.get() == null || user.get() == null || email.get() == null) {
					CharSequence errorMsg = getResources().getText(R.string.error);
					Toast.makeText(getApplicationContext(), errorMsg.toString(), Toast.LENGTH_LONG).show();
				} else {
					// Mismatched passwords only show an alert whose button just closes it; nothing
					// is sent.
					if (passwordConfirm.get() != null && password.get() != null && !password.get().equals(passwordConfirm.get())) {
						new AlertDialog.Builder(SignupStep2Activity.this)
						.setMessage(getString(R.string.fields_confirm_password_not_same))
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {
			            		
			            	}
			        	}).show();						
					} else {
						// Both calls send the same username, password, email and capacity,
						// differing only in the card or SMS credentials.
						if (isCardSignup) {
							ApiROL.getInstance().signupStep2a(user.get(), password.get(), email.get(), capacityMB, cardID, cardPassword,
									new SignupHandler());
						} else if (!isCardSignup) {
							ApiROL.getInstance().signupStep2b(user.get(), password.get(), email.get(), capacityMB, smsCode, phoneNumber,
									new SignupHandler());
						}
					}					
				}					
			}
		};
	}
	
	private class SignupHandler extends JsonHttpResponseHandler {
		
		private ProgressDialog progressDialog;
		
		@Override
		public void onStart() {
			progressDialog = new ProgressDialog(SignupStep2Activity.this);
			progressDialog.show();
			super.onStart();
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {					
		        // throws if the response carries no message; any message but "ok" is a refusal
		        if (!response.getString("message").equals("ok")) {
		        	onFailure(new JSONException("Error response"), response);
		        	return;
		        }
		        new AlertDialog.Builder(SignupStep2Activity.this)
		        .setMessage(getString(R.string.signup_success))
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            	// The login screen opens only when the user confirms the success dialog.
	            	public void onClick(DialogInterface dialog, int which) {
	            		Intent intent = new Intent(SignupStep2Activity.this,
	    						LoginActivity.class);
	            		startActivity(intent);
	            	}
	        	}).show();
			 } catch (JSONException e) {
				 onFailure(new JSONException("Error response"), response);
			 }						
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			CharSequence errorMsg = getResources().getText(R.string.error);
	        Toast.makeText(getApplicationContext(), errorMsg.toString(), Toast.LENGTH_LONG).show();
		}			

		@Override
		public void onFinish() {
			// Runs after success or failure, closing the dialog opened in onStart.
			progressDialog.dismiss();
			super.onFinish();
		}
	}
	
	private Boolean isCardSignup = false;

	private Long capacityMB;
	private String phoneNumber;
	private String smsCode;

	private String cardID;
	private String cardPassword;
}
