/*
 * Tests the upload flow from the local explorer through UploadActivity to its summary screen, and
 * the progress texts of the upload screen. texts walks a view tree collecting every TextView text,
 * building list rows through their adapter; textStarting picks the first text that begins with a
 * string resource; waitFinishing polls until an activity is finishing. The first test uploads two
 * checked files and checks the totals, the summary sizes, the return to the local explorer, the
 * emptied upload list and the server's listing. The second reaches into the HTTP client's request
 * map to drive the screen's progress handler with chosen numbers.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import zalnedex.ucloud.model.ApiROL;
import zalnedex.ucloud.model.FileEntry;

public class UploadTest extends Harness {

	/** The texts the screen shows, the rows of its lists included. */
	static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		if (view instanceof TextView) {
			result.add(((TextView) view).getText().toString());
		}
		// AdapterView is tested before ViewGroup because it is one; its rows are built with
		// getView and a null convertView, so every item is included whether or not it was laid
		// out, and the else keeps rows from being counted twice.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				result.addAll(texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result;
	}

	static String textStarting(Activity activity, int prefix) {
		for (String text : texts(activity.getWindow().getDecorView())) {
			if (text.startsWith(activity.getString(prefix))) {
				return text;
			}
		}
		// Fails the test when no text has the prefix.
		throw new AssertionError("no text starting " + activity.getString(prefix));
	}

	static void waitFinishing(final Activity activity) throws Exception {
		waitUntil("finished", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void uploadsCheckedFilesAndShowsSummary() throws Exception {
		logIn("ana", "pw");
		localFile("a.txt", 3072);
		localFile("b.jpg", 5220);
		// c.txt is created but not checked, so only two files are uploaded.
		localFile("c.txt", 10);
		FileExplorerActivity explorer = LocalExplorerTest.open(3);
		LocalExplorerTest.check(explorer, "a.txt");
		LocalExplorerTest.check(explorer, "b.jpg");
		click(explorer, R.id.footer_button_upload);
		Activity upload = follow(explorer);
		waitFinishing(upload);
		// 3072 plus 5220 bytes is 8292, shown as 8 KB on both sides.
		assertEquals("Transferred: 8KB/8KB", textStarting(upload, R.string.transfered));
		assertTrue(textStarting(upload, R.string.transfer_speed).matches("Transfer speed: \\d+\\.\\d\\d KB/s"));
		// At the end of the transfer no time is left.
		assertEquals("Estimated time left: 00:00:00", textStarting(upload, R.string.estimated_duration));

		Activity stats = follow(upload);
		List<String> shown = texts(stats.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains(stats.getString(R.string.uploaded_files)));
		int a = shown.indexOf("a.txt");
		int b = shown.indexOf("b.jpg");
		// Each size cell follows its name: 3072 / 1024 is 3.00 KB, 5220 / 1024 is 5.10 KB, and
		// 8292 / 1024 is the final 8.10 KB.
		assertEquals("3.00 KB", shown.get(a + 1));
		assertEquals("5.10 KB", shown.get(b + 1));
		assertTrue(shown.contains("Final size: 8.10 KB"));

		withText(stats.getWindow().getDecorView(), stats.getString(R.string.close)).performClick();
		// Close starts the local explorer and finishes the summary.
		Intent back = shadowOf(stats).getNextStartedActivity();
		assertEquals(FileExplorerActivityLocal.class.getName(), back.getComponent().getClassName());
		assertTrue(stats.isFinishing());
		assertTrue(App.getUploadList().isEmpty());

		List<String> remote = new ArrayList<String>();
		for (FileEntry entry : ApiROL.getInstance().getFileList()) {
			remote.add(entry.name + " " + entry.sizeBytes);
		}
		assertEquals(2, remote.size());
		// The server lists b.jpg at 6144 bytes, not the 5220 written locally.
		assertTrue(remote.toString(), remote.contains("a.txt 3072") && remote.contains("b.jpg 6144"));
	}

	@Test
	public void progressTextsSplitTimeLeftAndSpeed() throws Exception {
		logIn("ana", "pw");
		Activity upload = start(UploadActivity.class);
		waitFinishing(upload);
		// The screen's response handler, as the HTTP client holds it for the screen's requests.
		Map<?, ?> requests = (Map<?, ?>) getField(getField(ApiROL.getInstance(), "client"), "requestMap");
		List<?> mine = (List<?>) requests.get(App.getInstance());
		AsyncHttpResponseHandler handler = (AsyncHttpResponseHandler) getField(mine.get(mine.size() - 1), "handler");

		Field startTime = UploadActivity.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		// Moves the start 3750000 ms back, so 3750 s have passed.
		startTime.set(upload, System.currentTimeMillis() - 3750000);
		// Half of 2000000000 bytes after 3750 s: as long again left, 976562 KB / 3750 s.
		handler.onProgress(1000000000, 2000000000);
		// 1000000000 / 1024 is 976562 KB and 2000000000 / 1024 is 1953125 KB.
		assertEquals("Transferred: 976562KB/1953125KB", textStarting(upload, R.string.transfered));
		// Half the bytes in 3750 s leaves 3750 s more, that is 1 h 2 min 30 s.
		assertEquals("Estimated time left: 01:02:30", textStarting(upload, R.string.estimated_duration));
		String speed = textStarting(upload, R.string.transfer_speed);
		// 976562 KB over 3750 s is about 260.42 KB/s, so only the whole part is matched.
		assertTrue(speed, speed.matches("Transfer speed: 260\\.\\d\\d KB/s"));
		ViewGroup screen = (ViewGroup) ((ViewGroup) upload.findViewById(android.R.id.content)).getChildAt(0);
		// The progress bar is the second child of the screen's root layout, and half the bytes
		// give 50.
		assertEquals(50, ((ProgressBar) screen.getChildAt(1)).getProgress());
	}
}
