/*
 * Robolectric tests of the sign-up flow: step 1 by card or by phone with an SMS code, step 2 for
 * the user's details, then login. next waits until an activity has started another, checks its
 * class and moves on through Harness.follow; fillStep2 types the fields and presses activate;
 * waitDialog polls for the latest alert dialog to carry a given message. The tests cover a card
 * sign-up that then logs in, a phone sign-up, local checks that send no request, and a server
 * answer that the step 2 handler treats as a refusal.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import zalnedex.ucloud.model.Account;
import zalnedex.ucloud.model.ApiROL;

public class SignupTest extends Harness {

	/**
	 * peekNextStartedActivity leaves the started intent in place, so follow(from) can still move
	 * to it.
	 */
	private static Activity next(final Activity from, Class<?> expected) throws Exception {
		waitUntil(expected.getSimpleName() + " started", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		assertEquals(expected.getName(), shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
		return follow(from);
	}

	/**
	 * The e-mail is built from the user name; a null confirm leaves the confirmation field empty
	 * for the missing-field case.
	 */
	private static void fillStep2(Activity step2, String user, String pass, String confirm) throws Exception {
		type(step2, R.id.signup_edittext_username, user);
		type(step2, R.id.signup_edittext_email, user + "@mail.example");
		type(step2, R.id.signup_edittext_password, pass);
		if (confirm != null) {
			type(step2, R.id.signup_edittext_password_confirm, confirm);
		}
		clickText(step2.findViewById(R.id.content_frame), step2.getString(R.string.activate_account));
	}

	private static AlertDialog waitDialog(final String message) throws Exception {
		waitUntil("dialog " + message, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// getMessage returns a CharSequence, so it is turned into a String before
				// comparing.
				return dialog != null && message.equals(shadowOf(dialog).getMessage().toString());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void cardSignupCreatesAccountThatCanLogIn() throws Exception {
		Activity step1 = start(SignupStep1Activity.class);
		type(step1, R.id.signup_edittext_client_id, "C1002");
		type(step1, R.id.signup_edittext_password, "7730");
		click(step1, R.id.signup_button_select_card);
		Activity step2 = next(step1, SignupStep2Activity.class);
		// The capacity chosen by the card reaches step 2 as an intent extra.
		assertEquals(1024L, step2.getIntent().getLongExtra(App.KEY_CAPACITY_MB, 0));

		// A password with a space and an ampersand checks that such characters survive both
		// sign-up and login.
		fillStep2(step2, "dan", "pw 2&", "pw 2&");
		waitDialog(step2.getString(R.string.signup_success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity login = next(step2, LoginActivity.class);

		type(login, R.id.login_edittext_username, "dan");
		type(login, R.id.login_edittext_password, "pw 2&");
		click(login, R.id.footer_button_ok);
		next(login, FileExplorerActivityRemote.class);
		// After login the account's storage equals the card's 1024 MB.
		assertEquals(Long.valueOf(1024), Account.getInstance().storageMB);
		// not asked to be remembered, so the password is not kept on the device
		assertNull(App.getInstance().getSharedPreferences("zalnedex", Context.MODE_PRIVATE).getString("password", null));
	}

	@Test
	public void phoneSignupWithSmsCode() throws Exception {
		Activity step1 = start(SignupStep1Activity.class);
		type(step1, R.id.signup_edittext_phone_number, "0722000111");
		click(step1, R.id.signup_button_select_phone);
		Activity sms = next(step1, SignupSmsActivity.class);
		// lastSms supplies the code the test server sent to this number.
		type(sms, R.id.signup_edittext_sms, lastSms("0722000111"));
		clickText(sms.findViewById(R.id.content_frame), sms.getString(R.string.send));
		Activity step2 = next(sms, SignupStep2Activity.class);

		fillStep2(step2, "eva", "pw3", "pw3");
		waitDialog(step2.getString(R.string.signup_success));
		// The override does nothing, so the wait below relies on the handler's own processing to
		// set the account's user name.
		ApiROL.getInstance().queryAccount("eva", "pw3", new ApiROL.ApiAccountHandler("pw3") {
			@Override
			public void onSuccess(JSONObject response) {
			}
		});
		waitUntil("eva checked", new Callable<Boolean>() {
			public Boolean call() {
				return "eva".equals(Account.getInstance().getUsername());
			}
		});
	}

	@Test
	public void step2SendsNothingWithMissingFieldOrDifferentPasswords() throws Exception {
		// The card extras let step 2 start directly, without going through step 1.
		Intent intent = new Intent(App.getInstance(), SignupStep2Activity.class)
				.putExtra(App.KEY_CAPACITY_MB, 512L).putExtra(App.KEY_CARD_ID, "C1001").putExtra(App.KEY_CARD_PASSWORD, "4821");
		Activity step2 = start(SignupStep2Activity.class, intent);
		fillStep2(step2, "fil", "pw4", null);
		// Without the confirmation only a generic error toast is shown.
		assertEquals(step2.getString(R.string.error), toast());

		fillStep2(step2, "fil", "pw4", "pw5");
		// Different passwords show an alert with their own message instead.
		assertEquals(step2.getString(R.string.fields_confirm_password_not_same),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Any ProgressDialog among the shown dialogs would mean a request had started; none must
		// appear.
		idle(500);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog);
		}
	}

	@Test
	public void step2AnswerOtherThanOkIsARefusal() throws Exception {
		Activity step2 = start(SignupStep2Activity.class);
		// SignupHandler is a non-public inner class, so it is built by reflection with its
		// enclosing activity as the constructor argument.
		Constructor<?> type = Class.forName("zalnedex.ucloud.SignupStep2Activity$SignupHandler").getDeclaredConstructor(SignupStep2Activity.class);
		type.setAccessible(true);
		((JsonHttpResponseHandler) type.newInstance(step2)).onSuccess(new JSONObject("{\"message\":\"user name taken\"}"));
		assertEquals(step2.getString(R.string.error), toast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
