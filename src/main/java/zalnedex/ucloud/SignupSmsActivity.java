/*
 * Handles the SMS-code step of phone signup. The user enters the received code, which is sent to
 * ApiROL. On an "ok" reply, the code, the phone number and the account capacity passed in by the
 * previous step are forwarded to SignupStep2Activity. Any other reply shows a generic error toast,
 * and a progress dialog covers the request from start to finish.
 */
package zalnedex.ucloud;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class SignupSmsActivity extends DrawerActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.bindActivity(this, R.layout.signup_sms_activity, new ViewModel(this));
		UIfix.hideSoftKeyboardRecursive(findViewById(R.id.scroll_signup));
		
		// A missing extra yields 0; the value is only read later, when SmsHandler succeeds.
		capacityMB = getIntent().getLongExtra(App.KEY_CAPACITY_MB, 0);		
	}
	
	private class ViewModel extends BaseBindModel {
		
		public ViewModel(Activity activity) {
			super(activity);
		}
		
		public StringObservable sms = new StringObservable();
		
		public Command selectCommand = new Command() {
			@Override 
			public void Invoke(View arg0, Object... arg1) {
				// A null code shows the error toast, while an empty code is ignored without any
				// message.
				if (sms.get() == null) {
					CharSequence errorMsg = getResources().getText(R.string.error);
			        Toast.makeText(getApplicationContext(), errorMsg.toString(), Toast.LENGTH_LONG).show();
				} else {
					if (sms.get() != null && !sms.get().isEmpty()) {
						ApiROL.getInstance().signupStep1bSms(sms.get(), new SmsHandler());
					}
				}
			}			
		};	
		
		private class SmsHandler extends JsonHttpResponseHandler {
			
			private ProgressDialog progressDialog;
			
			@Override
			public void onStart() {
				progressDialog = new ProgressDialog(activity);
				progressDialog.show();
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {					
			        String message = response.getString("message");         
			        if (message.equals("ok"))
			        {
			        	Intent intent = new Intent(activity, SignupStep2Activity.class);
			        	intent.putExtra(App.KEY_CAPACITY_MB, capacityMB);
			        	intent.putExtra(App.KEY_SMS_CODE, sms.get());
			        	// The phone number is relayed from this activity's own intent, where
			        	// SignupStep1Activity placed it.
			        	intent.putExtra(App.KEY_PHONE_NUMBER, getIntent().getStringExtra(App.KEY_PHONE_NUMBER));
			            activity.startActivity(intent);
			        }
			        else
			        {
			        	// Any message other than "ok", or a missing "message" key, ends in the
			        	// same error toast.
			        	onFailure(new JSONException("Error response"), response);
			        }			        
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
				// progressDialog is assigned in onStart, so this relies on onStart having run
				// first.
				progressDialog.dismiss();
				super.onFinish();
			}
		}
	}
	
	private Long capacityMB;

}
