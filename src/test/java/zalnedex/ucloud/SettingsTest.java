/*
 * Robolectric tests of SettingsActivity built on Harness helpers for logging in, uploading to the
 * test server, starting screens and finding views by text. The first test waits for the used-space
 * figure, checks the account name, e-mail and version, then logs out and checks that LoginActivity
 * is started and settings finishes; it then checks that a second user's percentages reflect their
 * own upload. The second test checks that the account block is hidden and the login entry shown
 * when nobody is logged in.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.Test;

import zalnedex.ucloud.model.Account;

public class SettingsTest extends Harness {

	@Test
	public void showsAccountSpaceAndVersionThenLogsOut() throws Exception {
		logIn("ana", "secret");
		Account.getInstance().setEmail("ana@mail.example");
		remoteUpload("ana", "secret", localFile("big.bin", 5000000), "application/octet-stream");
		final SettingsActivity settings = start(SettingsActivity.class);
		final View root = settings.getWindow().getDecorView();

		// 4883 KB used of 1000 MB
		waitUntil("space used", new Callable<Boolean>() {
			public Boolean call() {
				// The figure is polled for rather than read right after start.
				return withText(root, "0.47%") != null;
			}
		});
		assertTrue(withText(root, "ana").isShown());
		assertTrue(withText(root, "ana@mail.example").isShown());
		assertTrue(withText(root, "v1.0").isShown());

		// Logout must clear the login state, start LoginActivity with FLAG_ACTIVITY_CLEAR_TOP as
		// its only flag, and finish this screen.
		withText(root, settings.getString(R.string.logout)).performClick();
		assertFalse(Account.getInstance().isLoggedIn());
		Intent login = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
		assertTrue(settings.isFinishing());

		// The next user sees their own space: 2.9 MB used of 1000 MB.
		logIn("ion", "other");
		remoteUpload("ion", "other", localFile("small.bin", 3000000), "application/octet-stream");
		// Both the settings row and the remote explorer's bar are opened anew and must show the
		// second account's figure, not the first one's.
		assertEquals("0.28%", StorageBarTest.settingsPercent());
		assertEquals("0.28% used", StorageBarTest.barPercent(StorageBarTest.remoteExplorer()));
	}

	@Test
	public void hidesAccountWhenLoggedOutAndBackFinishes() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class);
		View root = settings.getWindow().getDecorView();
		// The parent of the account-information label is the whole account block, which is GONE
		// while logged out.
		View account = (View) withText(root, settings.getString(R.string.account_information)).getParent();
		assertEquals(View.GONE, account.getVisibility());
		assertTrue(withText(root, settings.getString(R.string.login)).isShown());

		click(settings, R.id.settings_back);
		assertTrue(settings.isFinishing());
	}
}
