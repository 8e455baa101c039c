/*
 * Covers logging in through the login screen with accounts the harness registers. One test does a
 * successful login with remember-me, and the next start reopens the remote explorer on its own.
 * The other makes failed attempts that must start nothing. waitStarted waits for a started
 * activity and then consumes it, so repeated calls see successive launches.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zalnedex.ucloud.model.Account;

public class LoginTest extends Harness {

	private static Intent waitStarted(final Activity activity) throws Exception {
		waitUntil("an activity started", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// peek leaves the intent queued for the wait above. get removes it, so a later call sees
		// only newer launches.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loginOpensRemoteExplorerAndKeepsUserLoggedIn() throws Exception {
		// reserved characters of a URL travel as themselves
		addAccount("ana", "p&w 1%");
		Activity login = start(LoginActivity.class);
		// The header has room for its "Storage Box" on one line.
		assertEquals(1, ((TextView) withText(login.findViewById(R.id.custom_header), login.getString(R.string.storage_box))).getLineCount());
		type(login, R.id.login_edittext_username, "ana");
		type(login, R.id.login_edittext_password, "p&w 1%");
		((Switch) login.findViewById(R.id.login_switch)).performClick();
		// Enter in the password field logs in once, though its listener sees the key go down and up
		View password = login.findViewById(R.id.login_edittext_password);
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

		// After the login the remote explorer is the next screen started, and every dialog shown
		// on the way has been closed again.
		assertEquals(FileExplorerActivityRemote.class.getName(), waitStarted(login).getComponent().getClassName());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		assertEquals("ana", Account.getInstance().getUsername());
		assertEquals("ana@mail.example", Account.getInstance().getEmail());
		// The account fields come from the service's answer for this user, including a storage
		// quota of 1000 MB.
		assertEquals(Long.valueOf(1000), Account.getInstance().storageMB);
		// The switch toggled above turns on remember-me, which is stored under Account's key in
		// the app's preferences.
		assertTrue(App.getInstance().getSharedPreferences("zalnedex", Context.MODE_PRIVATE).getBoolean(Account.KEY_IS_REMEMBER_ME, false));

		// Clearing the Account singleton by reflection leaves the second login screen only what
		// was saved to go on. Reaching the explorer again shows the remembered login works without
		// typing.
		setStatic(Account.class, "instance", null);
		Activity again = start(LoginActivity.class);
		assertEquals(FileExplorerActivityRemote.class.getName(), waitStarted(again).getComponent().getClassName());
		assertTrue(Account.getInstance().isLoggedIn());

		// the remembered password leaves the device with the user
		SharedPreferences preferences = App.getInstance().getSharedPreferences("zalnedex", Context.MODE_PRIVATE);
		assertEquals("p&w 1%", preferences.getString("password", null));
		Account.getInstance().logout();
		assertNull(preferences.getString("password", null));
	}

	@Test
	public void wrongCredentialsAndEmptyNameOpenNothing() throws Exception {
		addAccount("ana", "pw1");
		final Activity login = start(LoginActivity.class);
		type(login, R.id.login_edittext_username, "ana");
		type(login, R.id.login_edittext_password, "wrong");
		click(login, R.id.footer_button_ok);
		// The toast comes after the login request returns, so the test waits for it instead of
		// reading it at once.
		waitUntil("the wrong-credentials toast", new Callable<Boolean>() {
			public Boolean call() {
				return login.getString(R.string.wrong_credentials).equals(toast());
			}
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Recording the toast count lets the empty-name attempt prove that it showed no new toast.
		int toasts = ShadowToast.shownToastCount();

		type(login, R.id.login_edittext_username, "");
		type(login, R.id.login_edittext_password, "pw1");
		click(login, R.id.footer_button_ok);
		// Half a second after the empty-name attempt there is still no dialog showing, no new
		// toast, no started screen and no login.
		idle(500);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(Account.getInstance().isLoggedIn());
	}
}
