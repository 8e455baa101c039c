/*
 * Tests the download path from end to end. The remote explorer enqueues the checked files with
 * DownloadManager, and DownloadActivity polls their rows for a combined percentage. Cancelling
 * removes the downloads, and completion broadcasts lead to a toast and finally a StatsActivity
 * summary. No transfer really runs: each row's status and sizes are set by hand on Robolectric's
 * shadow requests. A custom shadow adds status filtering to the manager's queries.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import minezo.binding.observables.IntegerObservable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/** Downloads of checked remote files through DownloadManager, their progress screen and summary. */
@Config(shadows = DownloadTest.StatusDownloadManager.class)
public class DownloadTest extends Harness {

	/** Robolectric's DownloadManager ignores status filters; the progress screen relies on them. */
	@Implements(DownloadManager.class)
	public static class StatusDownloadManager extends ShadowDownloadManager {
		@Implementation
		@SuppressWarnings("unchecked")
		protected Cursor query(DownloadManager.Query query) {
			// The parent query returns a cursor over every enqueued request. Rows whose status
			// misses the query's filter are removed from the cursor's backing list, which is read
			// by reflection.
			Cursor cursor = super.query(query);
			try {
				Integer flags = (Integer) getField(query, "mStatusFlags");
				Iterator<DownloadManager.Request> rows = ((List<DownloadManager.Request>) getField(cursor, "requests")).iterator();
				// A null flag field means the query set no filter, so every row is kept.
				while (flags != null && rows.hasNext()) {
					// The status constants are single bits, so a bitwise AND with the filter tells
					// whether a row's status is one of those asked for.
					if ((shadowOf(rows.next()).getStatus() & flags) == 0) {
						rows.remove();
					}
				}
			} catch (Exception e) {
				// Reflection failures are rethrown unchecked because the shadowed query declares
				// no checked exceptions.
				throw new RuntimeException(e);
			}
			return cursor;
		}
	}

	private static DownloadManager manager() {
		return (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private static void setRow(long id, int status, long total, long soFar) {
		// The status and sizes go on the shadow of the enqueued request, which is what the
		// filtering query above reads.
		ShadowDownloadManager.ShadowRequest row = shadowOf(shadowOf(manager()).getRequest(id));
		row.setStatus(status);
		row.setTotalSize(total);
		row.setBytesSoFar(soFar);
	}

	/** Its polling task holds AsyncTask's serial executor until onPause, so every test ends it. */
	private ActivityController<DownloadActivity> controller;

	@After
	public void leaveDownloads() {
		if (controller != null) {
			// pause, stop and destroy run in lifecycle order, which ends the polling task the
			// activity started.
			controller.pause().stop().destroy();
		}
	}

	private DownloadActivity startDownloads(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
		// This gives the activity's first poll time to run before the test asserts anything.
		idle(100);
		return controller.get();
	}

	@Test
	public void downloadsCheckedFilesShowsProgressAndCancels() throws Exception {
		logIn("ana", "secret");
		remoteUpload("ana", "secret", localFile("a.txt", 2048), "text/plain");
		remoteUpload("ana", "secret", localFile("b.txt", 1024), "text/plain");
		remoteUpload("ana", "secret", localFile("c.txt", 1024), "text/plain");
		// Three files are uploaded but only a.txt and b.txt are checked, so two downloads are
		// expected.
		FileExplorerActivity explorer = RemoteExplorerTest.checkRemote(3, "a.txt", "b.txt");
		click(explorer, R.id.footer_button_download);

		List<Long> ids = App.getDownloadList();
		assertEquals(2, ids.size());
		assertEquals(2, shadowOf(manager()).getRequestCount());
		for (Long id : ids) {
			ShadowDownloadManager.ShadowRequest row = shadowOf(shadowOf(manager()).getRequest(id));
			String name = row.getTitle().toString();
			// Each row must point at the link the explorer listed for that file, matched through
			// the row's title.
			assertEquals(Uri.parse(RemoteExplorerTest.item(explorer, name).fileEntry.link), row.getUri());
			setRow(id, DownloadManager.STATUS_RUNNING, 2048, 512);
		}
		// a download of unknown size counts in neither sum
		setRow(ids.get(1), DownloadManager.STATUS_RUNNING, -1, 1024);
		Intent next = shadowOf(explorer).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		Activity downloads = startDownloads(next);
		// Only the row of known size counts, so the result is 512 / 2048 = 25 percent.
		assertEquals(25, ((IntegerObservable) getField(getField(downloads, "viewModel"), "downloadProgressInt")).get().intValue());

		// The cancel button is found by its text. Clicking it must empty both the app's list and
		// the manager's queue, finish the screen and return to the remote explorer.
		clickText(downloads.getWindow().getDecorView(), downloads.getString(R.string.cancel));
		assertEquals(0, App.getDownloadList().size());
		assertEquals(0, shadowOf(manager()).getRequestCount());
		assertTrue(downloads.isFinishing());
		assertEquals(FileExplorerActivityRemote.class.getName(), shadowOf(downloads).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void toastsCompletedDownloadAndSumsUpWhenNoneRuns() throws Exception {
		long first = manager().enqueue(new DownloadManager.Request(Uri.parse("http://cloud.example/download/a.txt")).setTitle("a.txt"));
		long second = manager().enqueue(new DownloadManager.Request(Uri.parse("http://cloud.example/download/b.txt")).setTitle("b.txt"));
		// The ids are added to the app's list by hand, in place of the explorer's enqueue step.
		App.getDownloadList().add(first);
		App.getDownloadList().add(second);
		setRow(first, DownloadManager.STATUS_RUNNING, 4096, 1024);
		setRow(second, DownloadManager.STATUS_PENDING, 4096, 0);
		final Activity downloads = startDownloads(new Intent(App.getInstance(), DownloadActivity.class));

		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, first);
		App.getInstance().sendBroadcast(complete);
		idle(50);
		// A completion broadcast for a download that is still running must not show the completion
		// toast.
		assertFalse(downloads.getString(R.string.download_complete).equals(toast()));
		setRow(first, DownloadManager.STATUS_SUCCESSFUL, 4096, 4096);
		App.getInstance().sendBroadcast(complete);
		idle(50);
		assertEquals(downloads.getString(R.string.download_complete), toast());
		// After the toast the second download is still pending, so the screen keeps polling
		// instead of summing up.
		idle(1500);
		assertFalse("a pending download still runs", downloads.isFinishing());

		// Once no download is running or pending, the activity finishes and opens the summary.
		setRow(second, DownloadManager.STATUS_FAILED, 2048, 0);
		waitUntil("summary", new Callable<Boolean>() {
			public Boolean call() {
				return downloads.isFinishing();
			}
		});
		Activity stats = follow(downloads);
		assertEquals(StatsActivity.class, stats.getClass());
		StatsActivity.StatsViewModel model = (StatsActivity.StatsViewModel) getField(stats, "viewModel");
		assertEquals(2, model.items.size());
		assertEquals("a.txt", model.items.get(0).fileName.get());
		// 4096 bytes show as "4.00 KB", and the failed download shows the error text in place of a
		// size.
		assertEquals("4.00 KB", model.items.get(0).size.get());
		assertEquals(stats.getString(R.string.error), model.items.get(1).size.get());
		// The 6 equals (4096 + 2048) / 1024, so the failed row's total is part of the sum.
		assertEquals(stats.getString(R.string.final_size, 6f), model.finalSize.get());
	}
}
