/*
 * Tests the navigation drawer shared by the app's screens: its settings entry, storage switch and
 * logout. It also checks that a destroyed screen's menu stops following App.State. Finally it
 * checks that the filter entries set the global filter and, from the splash, open the local
 * explorer. Navigation is checked through the class name of the next activity each screen started.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import zalnedex.ucloud.model.Account;

public class DrawerTest extends Harness {

	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// This returns null when nothing was started, so tests can assert that no navigation
		// happened.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static void waitItemsSettled(Activity explorer, int count) throws Exception {
		waitItems(explorer, count);
		// The extra pause and second check make sure the count has settled and is not a passing
		// value during a reload.
		idle(300);
		assertEquals(count, ((List<?>) getField(getField(explorer, "viewModel"), "items")).size());
	}

	@Test
	public void settingsStorageSwitchAndLogout() throws Exception {
		logIn("ana", "pw1");
		Activity explorer = start(FileExplorerActivityLocal.class);
		View drawer = explorer.findViewById(R.id.left_drawer);

		// The click goes to the parent of the settings label, because the clickable row is that
		// container and not the text view.
		assertTrue(((View) withText(drawer, explorer.getString(R.string.settings)).getParent()).performClick());
		assertEquals(SettingsActivity.class.getName(), started(explorer));

		View storageSwitch = drawer.findViewById(R.id.slider_footer_button);
		// On the local explorer the storage switch is shown; on the splash it is gone, as the
		// filter test checks.
		assertEquals(View.VISIBLE, storageSwitch.getVisibility());
		storageSwitch.performClick();
		assertEquals(FileExplorerActivityRemote.class.getName(), started(explorer));

		assertEquals(explorer.getString(R.string.logout), text(drawer, R.id.slider_footer_logout));
		click(explorer, R.id.slider_footer_logout);
		assertFalse(Account.getInstance().isLoggedIn());
		assertEquals(LoginActivity.class.getName(), started(explorer));
		assertTrue(explorer.isFinishing());
	}

	@Test
	public void aScreenLeftForGoodNoLongerFollowsTheAppState() throws Exception {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		DrawerActivity.FileExplorerViewModel menu = controller.get().getMenuViewModel();
		String text = menu.buttonActivityText.get();
		// After destroy, changing the storage state must leave the menu's text unchanged, which
		// shows the menu no longer observes that state.
		controller.pause().stop().destroy();
		App.State.storage.set(App.State.Storage.REMOTE);
		assertEquals(text, menu.buttonActivityText.get());
	}

	@Test
	public void filtersOpenTheExplorerAndFilterItsList() throws Exception {
		localFile("photo.png", 2000);
		localFile("notes.txt", 2000);
		Activity splash = start(SplashActivity.class);
		assertEquals(View.GONE, splash.findViewById(R.id.slider_footer_button).getVisibility());
		click(splash, R.id.slider_view_pictures);
		// The filter state changes at once, before the explorer opens.
		assertEquals(App.State.Filters.PHOTO, App.State.filters.get());
		// The app opens the explorer after a 500 ms delay of the main looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Activity explorer = follow(splash);
		assertTrue(explorer instanceof FileExplorerActivityLocal);
		// Only photo.png matches the photo filter, so one item is expected.
		waitItemsSettled(explorer, 1);

		click(explorer, R.id.slider_view_all);
		assertEquals(App.State.Filters.ALL, App.State.filters.get());
		waitItemsSettled(explorer, 2);
		// Changing the filter inside the explorer reloads its list in place and starts no new
		// screen.
		assertNull(started(explorer));
	}
}
