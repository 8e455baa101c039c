/*
 * Starts each probe screen from the tests package and checks what it produces: connectivity
 * toggling, filled lists, parsed file lists, thumbnails, and real uploads and downloads. A
 * recording executor takes every AsyncTask the screens run and gives each one its own thread.
 * finishTasks can then wait for all background work, and tests can read task results by start
 * order. Accounts and files are set up through the harness before each screen starts.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import zalnedex.ucloud.model.HttpClient;
import zalnedex.ucloud.tests.BindingMenuTestActivity;
import zalnedex.ucloud.tests.CallbackAbstractionTestActivity;
import zalnedex.ucloud.tests.DownloadAllImagesFromGetFileListROLTestActivity;
import zalnedex.ucloud.tests.DownloadTestActivity;
import zalnedex.ucloud.tests.GenerateLoadRequestsWithScrollBarTestActivity;
import zalnedex.ucloud.tests.HttpResultToJsonTestActivity;
import zalnedex.ucloud.tests.HttpTestActivity;
import zalnedex.ucloud.tests.ImageManagementSchedulerTestActivity;
import zalnedex.ucloud.tests.JsonParseTestActivity;
import zalnedex.ucloud.tests.LoginTestActivity;
import zalnedex.ucloud.tests.MakeImageFromBinaryTestActivity;
import zalnedex.ucloud.tests.ScrollTestActivity;
import zalnedex.ucloud.tests.UploadProgressTestActivity;

public class ProbeScreensTest extends Harness {
	/** The screens' AsyncTasks, each on its own thread, so a test can wait for them and read their results. */
	private final List<FutureTask<?>> tasks = Collections.synchronizedList(new ArrayList<FutureTask<?>>());

	@Before
	public void recordAsyncTasks() {
		// The executor is installed before each test. Each runnable it receives is cast to
		// FutureTask, so its completion and result can be checked later.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				tasks.add((FutureTask<?>) task);
				// A separate thread per task lets a task that loops, such as a scheduler, run
				// without blocking the others.
				new Thread(task).start();
			}
		});
	}

	private void finishTasks() throws Exception {
		waitUntil("the screen's background work", new Callable<Boolean>() {
			public Boolean call() {
				// Iterates over a copy, because executor threads may add tasks while the check
				// runs.
				for (FutureTask<?> task : new ArrayList<FutureTask<?>>(tasks)) {
					if (!task.isDone()) {
						return false;
					}
				}
				return true;
			}
		});
		// The idle lets results that tasks post back to the main looper be applied before
		// assertions.
		idle(100);
	}

	private static void waitDismissed(final Dialog dialog) throws Exception {
		waitUntil("the dialog dismissed", new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		});
	}

	private static ViewGroup flow(Activity activity) {
		return (ViewGroup) activity.findViewById(R.id.test_list_images_wrap_content);
	}

	private static String nameAt(ViewGroup flow, int i) {
		// Each flow entry is a group whose second child is the file name text. Its first child is
		// the image, which the thumbnail checks read.
		return ((TextView) ((ViewGroup) flow.getChildAt(i)).getChildAt(1)).getText().toString();
	}

	private static int width(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	private static File image(String name) throws Exception {
		// The file is created through localFile with size 0, then overwritten with the bytes of
		// the app's raw image resource.
		File file = localFile(name, 0);
		InputStream in = App.getInstance().getResources().openRawResource(R.raw.image);
		FileOutputStream out = new FileOutputStream(file);
		out.write(in.readAllBytes());
		out.close();
		return file;
	}

	@Test
	public void bindingMenuSwitchesConnectivityAndTheDrawerFollows() throws Exception {
		BindingMenuTestActivity menu = start(BindingMenuTestActivity.class);
		View filters = (View) menu.findViewById(R.id.slider_view_all).getParent();
		View storageButton = menu.findViewById(R.id.slider_footer_button);
		// no idling between a click and the checks, so the app's own connection check cannot step in
		menu.findViewById(R.id.splash_button_login).performClick();
		// The login button sets OFFLINE and hides the drawer's filters and storage button. The
		// signup button sets ONLINE and shows both.
		assertEquals(App.State.Connectivity.OFFLINE, App.State.connectivity.get());
		assertEquals(View.GONE, filters.getVisibility());
		assertEquals(View.GONE, storageButton.getVisibility());
		menu.findViewById(R.id.splash_button_signup).performClick();
		assertEquals(App.State.Connectivity.ONLINE, App.State.connectivity.get());
		assertEquals(View.VISIBLE, filters.getVisibility());
		assertEquals(View.VISIBLE, storageButton.getVisibility());
	}

	@Test
	public void scrollFlowAndSchedulerScreensFillTheirLists() throws Exception {
		start(CallbackAbstractionTestActivity.class);
		start(LoginTestActivity.class);
		ScrollTestActivity scroll = start(ScrollTestActivity.class);
		// The scroll probe builds 50 child views when it starts.
		assertEquals(50, ((ViewGroup) scroll.findViewById(R.id.test_wrap_content)).getChildCount());

		ActivityController<GenerateLoadRequestsWithScrollBarTestActivity> controller = Robolectric.buildActivity(GenerateLoadRequestsWithScrollBarTestActivity.class).setup();
		final GenerateLoadRequestsWithScrollBarTestActivity load = controller.get();
		waitUntil("20 placeholders", new Callable<Boolean>() {
			public Boolean call() {
				return flow(load).getChildCount() == 20;
			}
		});
		// Scrolling down 400 px triggers the scheduled loads that the log then reports.
		load.findViewById(R.id.test_list_images_scroll).scrollTo(0, 400);
		waitUntil("scheduled loads", new Callable<Boolean>() {
			public Boolean call() {
				return text(load.getWindow().getDecorView(), R.id.test_list_images_log).contains("file entry procesed");
			}
		});
		// its scheduler loops in an AsyncTask until the screen stops, and runs again when it comes back
		controller.pause().stop();
		// finishTasks returns only once the stopped scheduler's loop has ended, so before counts
		// every task of the first run.
		finishTasks();
		final int before = tasks.size();
		controller.restart().resume();
		waitUntil("the scheduler again", new Callable<Boolean>() {
			public Boolean call() {
				// Coming back starts two new tasks. The second is the looping scheduler and must
				// still be running.
				return tasks.size() == before + 2 && !tasks.get(before + 1).isDone();
			}
		});
		controller.pause().stop().destroy();
		// Destroying the screen ends the loop again, so no thread keeps running into the next
		// part.
		finishTasks();

		addAccount("demo_user", "PASSWORD");
		remoteUpload("demo_user", "PASSWORD", localFile("a.txt", 10), "text/plain");
		remoteUpload("demo_user", "PASSWORD", localFile("b.txt", 10), "text/plain");
		ImageManagementSchedulerTestActivity images = start(ImageManagementSchedulerTestActivity.class);
		finishTasks();
		// The flow lists the two uploaded files in upload order.
		assertEquals(2, flow(images).getChildCount());
		assertEquals("a.txt", nameAt(flow(images), 0));
		assertEquals("b.txt", nameAt(flow(images), 1));
	}

	@Test
	public void httpAndJsonProbesReadTheFileList() throws Exception {
		addAccount("YOUR_USER", "YOUR_PASSWORD");
		remoteUpload("YOUR_USER", "YOUR_PASSWORD", localFile("report.txt", 10), "text/plain");
		addAccount("demo_user", "PASSWORD_PLACEHOLDER");
		remoteUpload("demo_user", "PASSWORD_PLACEHOLDER", image("photo.png"), "image/png");
		remoteUpload("demo_user", "PASSWORD_PLACEHOLDER", localFile("notes.txt", 10), "text/plain");

		start(HttpTestActivity.class);
		start(HttpResultToJsonTestActivity.class);
		start(JsonParseTestActivity.class);
		DownloadAllImagesFromGetFileListROLTestActivity all = start(DownloadAllImagesFromGetFileListROLTestActivity.class);
		finishTasks();
		// report.txt exists only under the first account. Finding it in the JSON of the first two
		// tasks shows those screens read that account's list.
		assertTrue(((String) tasks.get(0).get()).contains("\"name\":\"report.txt\""));
		assertTrue(((String) tasks.get(1).get()).contains("\"name\":\"report.txt\""));

		ViewGroup flow = flow(all);
		// The image probe lists the second account's two files, photo.png first and then
		// notes.txt.
		assertEquals(2, flow.getChildCount());
		assertEquals("photo.png", nameAt(flow, 0));
		assertEquals("notes.txt", nameAt(flow, 1));
		// the picture's own thumbnail (32 px), the other file keeps the 48 px placeholder
		assertEquals(32, width((ImageView) ((ViewGroup) flow.getChildAt(0)).getChildAt(0)));
		assertEquals(48, width((ImageView) ((ViewGroup) flow.getChildAt(1)).getChildAt(0)));
	}

	@Test
	public void uploadDownloadAndImageProbesMoveRealFiles() throws Exception {
		// refused, as the account does not exist yet
		start(UploadProgressTestActivity.class);
		// Waiting for the dialog to close ensures the refused upload has finished before the
		// account is added.
		waitDismissed(ShadowDialog.getLatestDialog());
		addAccount("demo_user", "PASSWORD");
		start(UploadProgressTestActivity.class);
		waitDismissed(ShadowDialog.getLatestDialog());
		// After the second attempt, the service's file list for that account holds the uploaded
		// image.png.
		assertTrue(HttpClient.getStringData("http://cloud.example/api/v1_1/?user=demo_user&pass=PASSWORD&function=get_file_list")
				.contains("\"name\":\"image.png\""));

		File song = localFile("Kalimba.mp3", 30000);
		remoteUpload("demo_user", "PASSWORD", song, "audio/mpeg");
		start(DownloadTestActivity.class);
		finishTasks();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		File saved = new File(Environment.getExternalStorageDirectory(), "testDownload.mp3");
		// The download probe saves testDownload.mp3 in external storage with exactly the bytes
		// that were uploaded.
		assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(saved.toPath()));

		File tulips = image("Tulips.jpg");
		remoteUpload("demo_user", "PASSWORD", tulips, "image/jpeg");
		MakeImageFromBinaryTestActivity viewer = start(MakeImageFromBinaryTestActivity.class);
		finishTasks();
		// The probe shows the uploaded picture 32 px wide, the same width the list probe's
		// thumbnail had for the same raw resource.
		assertEquals(32, width((ImageView) viewer.findViewById(R.id.test_image_view)));
	}
}
