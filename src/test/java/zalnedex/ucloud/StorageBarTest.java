/*
 * Tests the storage bar of the explorer screens and the used-space row of settings, through
 * helpers that SettingsTest also calls. waitText polls a TextView until it shows a figure;
 * barPercent and settingsPercent read the percentage from the explorer's bar or from the settings
 * row beside the space-used label; remoteExplorer switches the storage state to REMOTE before
 * starting the remote explorer; barProgress reads the bar's integer progress. The tests check
 * device figures from a faked StatFs, account figures from the test server, and a used percentage
 * capped at 100.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import zalnedex.ucloud.model.Account;

public class StorageBarTest extends Harness {

	/**
	 * An empty text or "0.00%" counts as not yet loaded, so callers need a non-zero usage for the
	 * wait to end.
	 */
	static String waitText(final View view) throws Exception {
		waitUntil("a figure", new Callable<Boolean>() {
			public Boolean call() {
				String text = ((TextView) view).getText().toString();
				return text.length() > 0 && !text.equals("0.00%");
			}
		});
		return ((TextView) view).getText().toString();
	}

	static String barPercent(Activity explorer) throws Exception {
		return waitText(explorer.findViewById(R.id.custom_progress_text_percentage_used));
	}

	static Activity remoteExplorer() throws Exception {
		App.State.storage.set(App.State.Storage.REMOTE);
		return start(FileExplorerActivityRemote.class);
	}

	static String settingsPercent() throws Exception {
		Activity settings = start(SettingsActivity.class);
		View label = withText(settings.getWindow().getDecorView(), settings.getString(R.string.space_used));
		// The value is the second child of the row holding the label.
		return waitText(((ViewGroup) label.getParent()).getChildAt(1));
	}

	static int barProgress(Activity explorer) {
		return ((ProgressBar) explorer.findViewById(R.id.custom_progress_bar)).getProgress();
	}

	@Test
	public void barShowsDeviceAndAccountFigures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 4000000 blocks of 4096 bytes (15625 MB), a quarter of them free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000000, 1000000, 1000000);
		Activity local = start(FileExplorerActivityLocal.class);
		assertEquals("75.00% used", barPercent(local));
		// 15.6 GB is the total 15625 MB divided by 1000; the free quarter would be about 3.9 GB.
		assertEquals("15.6 GB", text(local.getWindow().getDecorView(), R.id.custom_progress_text_available_space));
		// The bar's integer progress matches the 75% figure.
		assertEquals(75, barProgress(local));

		logIn("ana", "pw");
		remoteUpload("ana", "pw", localFile("big.txt", 5 * 1024 * 1024), "text/plain");
		Activity remote = remoteExplorer();
		// 5120 KB used of the account's 1000 MB.
		assertEquals("0.49% used", barPercent(remote));
		// The account's 1000 MB shows as 1.0 GB, again divided by 1000.
		assertEquals("1.0 GB", text(remote.getWindow().getDecorView(), R.id.custom_progress_text_available_space));
	}

	@Test
	public void settingsAndBarShareUsedPercentCappedAt100() throws Exception {
		// addAccount is reached by reflection and creates an account with a capacity of 1 MB.
		server.getClass().getMethod("addAccount", String.class, String.class, String.class, long.class)
				.invoke(server, "ana", "pw", "ana@mail.example", 1L);
		// The credentials are set directly on the account instead of through logIn.
		Account.getInstance().setUsername("ana");
		Account.getInstance().setPassword("pw");
		remoteUpload("ana", "pw", localFile("a.txt", 500 * 1024), "text/plain");
		// 500 KB used of the 1 MB account.
		assertEquals("47.68%", settingsPercent());
		Activity remote = remoteExplorer();
		assertEquals("47.68% used", barPercent(remote));
		// The bar's progress is the 47.68% figure rounded to 48.
		assertEquals(48, barProgress(remote));

		remoteUpload("ana", "pw", localFile("b.txt", 600 * 1024), "text/plain");
		// Cleared so the screens must take the figures anew after the second upload.
		Account.getInstance().storageMB = null;
		Account.getInstance().storageKBUsed = null;
		// 1100 KB exceeds the 1 MB capacity, so both screens stop at 100.00% and the bar at 100.
		assertEquals("100.00%", settingsPercent());
		remote = remoteExplorer();
		assertEquals("100.00% used", barPercent(remote));
		assertEquals(100, barProgress(remote));
	}
}
