/*
 * Checks app-wide exits. A double back press finishes every open screen. Logging out from the
 * drawer closes both explorers and opens the login screen.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class QuitAndLogoutTest extends Harness {

	@Test
	public void secondBackWithinTwoSecondsQuitsEveryScreen() throws Exception {
		SplashActivity splash = start(SplashActivity.class);
		FileExplorerActivityLocal explorer = start(FileExplorerActivityLocal.class);

		explorer.onBackPressed();
		assertEquals("Press again to quit", toast());
		// A gap of exactly 2000 ms is too long: the next press only repeats the warning, and
		// nothing finishes. Resetting the toasts makes the check read the new warning.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		ShadowToast.reset();
		explorer.onBackPressed();
		assertEquals("Press again to quit", toast());
		assertFalse(explorer.isFinishing());
		assertFalse(splash.isFinishing());

		// A press 1500 ms after the warning falls inside the window, and it finishes both the
		// explorer and the splash screen below it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		explorer.onBackPressed();
		idle(100);
		assertTrue(explorer.isFinishing());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void drawerLogoutClosesBothExplorersAndOpensLogin() throws Exception {
		logIn("ana", "secret");
		FileExplorerActivityLocal local = start(FileExplorerActivityLocal.class);
		// The footer button opens the remote explorer and sets storage to REMOTE.
		click(local, R.id.slider_footer_button);
		Activity remote = follow(local);
		assertTrue(remote instanceof FileExplorerActivityRemote);
		assertEquals(App.State.Storage.REMOTE, App.State.storage.get());

		SettingsActivity settings = start(SettingsActivity.class);
		click(settings, R.id.slider_footer_logout);
		assertTrue(local.isFinishing());
		assertTrue(remote.isFinishing());
		assertEquals(App.State.Storage.LOCAL, App.State.storage.get());
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
