/*
 * Tests the splash screen and how the connection state shows across screens. The first test checks
 * that ACRA crash reporting is configured, that the version is shown, and that the splash buttons
 * start LoginActivity and SignupStep1Activity. The second sets the shared connectivity state to
 * OFFLINE and checks that the splash drawer hides its filters, the local explorer shows its
 * connection error, and login shows an error dialog and starts nothing when OK is pressed.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends Harness {

	@Test
	public void splashShowsVersionAndOpensLoginAndSignup() throws Exception {
		assertNotNull(ACRA.getConfig());
		assertNotNull(ACRA.getErrorReporter());
		Activity splash = start(SplashActivity.class);
		assertNotNull(withText(splash.getWindow().getDecorView(), "v1.0"));

		click(splash, R.id.splash_button_login);
		// getNextStartedActivity removes the intent it returns, so the next check sees only the
		// sign-up start.
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		click(splash, R.id.splash_button_signup);
		assertEquals(SignupStep1Activity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void connectionStateShowsInDrawerExplorerAndLogin() throws Exception {
		Activity splash = start(SplashActivity.class);
		Activity explorer = start(FileExplorerActivityLocal.class);
		// The filters block is the parent of the view-all entry in the splash screen's drawer.
		View filters = (View) splash.findViewById(R.id.slider_view_all).getParent();
		View message = withText(explorer.findViewById(R.id.content_frame), explorer.getString(R.string.connection_error));
		assertEquals(View.VISIBLE, filters.getVisibility());
		assertEquals(View.GONE, message.getVisibility());

		// Set on the main thread, as the app's check posts it; the next check waits for the looper.
		App.State.connectivity.set(App.State.Connectivity.OFFLINE);
		// The views are checked right after the state changes, with no wait.
		assertEquals(View.GONE, filters.getVisibility());
		assertEquals(View.VISIBLE, message.getVisibility());
		// The explorer's own drawer keeps its filters offline.
		assertEquals(View.VISIBLE, ((View) explorer.findViewById(R.id.slider_view_all).getParent()).getVisibility());

		Activity login = start(LoginActivity.class);
		// Login started while offline shows the connection error at once.
		assertEquals(login.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Clears the recorded dialogs so the dialog checked after the click can only come from the
		// click.
		ShadowDialog.reset();
		type(login, R.id.login_edittext_username, "ana");
		App.State.connectivity.set(App.State.Connectivity.OFFLINE);
		click(login, R.id.footer_button_ok);
		// The exact class must be AlertDialog, so no ProgressDialog for a login request is the
		// latest dialog; no activity is started either.
		assertEquals(AlertDialog.class, ShadowDialog.getLatestDialog().getClass());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
