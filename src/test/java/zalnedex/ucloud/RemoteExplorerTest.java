/*
 * Runs the remote explorer against files uploaded to the service through the harness, reading
 * results from the activity's private fields by reflection. Helpers open the explorer in REMOTE
 * storage, find items in the view model and tap rows after scrolling them into view, so tests in
 * EDIT mode can check files by tapping them. Deletion is tested end to end, and also by feeding
 * answers straight to the private delete handler, where the reload starts only after every answer
 * is in.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.loopj.android.http.AsyncHttpResponseHandler;

import zalnedex.ucloud.FileExplorerActivity.ViewModel;
import zalnedex.ucloud.model.Account;
import zalnedex.ucloud.model.ApiROL;
import zalnedex.ucloud.model.FileEntry;
import zalnedex.ucloud.model.HttpClient;

/** The remote explorer: listing, viewers, periodic reload, delete, e-mail of links; the rules under them. */
public class RemoteExplorerTest extends Harness {
	static final String USER = "ana", PASS = "secret";
	/**
	 * Base64 of the PNG that png writes to disk. The tests upload it as an image/png file that
	 * gets a thumbnail.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	static File png(String name) throws Exception {
		File file = localFile(name, 0);
		FileOutputStream out = new FileOutputStream(file);
		out.write(Base64.decode(PNG, Base64.DEFAULT));
		out.close();
		return file;
	}

	static FileExplorerActivity openRemote(int count) throws Exception {
		// The storage state is set before the screen starts, so the screen is created in remote
		// mode.
		App.State.storage.set(App.State.Storage.REMOTE);
		FileExplorerActivity activity = start(FileExplorerActivityRemote.class);
		waitItems(activity, count);
		return activity;
	}

	static ViewModel.ArrayListItem item(Activity activity, String name) throws Exception {
		for (ViewModel.ArrayListItem item : ((ViewModel) getField(activity, "viewModel")).items) {
			if (item.fileName.get().equals(name)) {
				return item;
			}
		}
		throw new AssertionError("no item " + name);
	}

	/** Taps the row of the named file, scrolling it into view first. */
	static void clickItem(Activity activity, String name) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.file_explorer_wrap_content_list);
		ViewModel model = (ViewModel) getField(activity, "viewModel");
		// setSelection scrolls the row into view. The idle lets the list lay out its children
		// before they are searched, since only rows on screen exist as children.
		list.setSelection(model.items.indexOf(item(activity, name)));
		idle(50);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.custom_item_list_filename).equals(name)) {
				assertTrue(list.getChildAt(i).performClick());
				idle(50);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Opens the remote explorer in EDIT layout with the named files checked. */
	static FileExplorerActivity checkRemote(int count, String... names) throws Exception {
		FileExplorerActivity activity = openRemote(count);
		// Edit turns on the checkboxes, so the taps below check files instead of opening them.
		clickText(activity.getWindow().getDecorView(), activity.getString(R.string.edit));
		for (String name : names) {
			clickItem(activity, name);
		}
		return activity;
	}

	@Test
	public void listsRemoteFilesWithThumbnailAndOpensViewers() throws Exception {
		logIn(USER, PASS);
		remoteUpload(USER, PASS, localFile("doc.pdf", 1500), "application/pdf");
		remoteUpload(USER, PASS, localFile("song.mp3", 3000), "audio/mpeg");
		remoteUpload(USER, PASS, localFile("clip.mp4", 5000), "video/mp4");
		remoteUpload(USER, PASS, png("photo.png"), "image/png");
		FileExplorerActivity activity = openRemote(4);
		// 3000 bytes shows as 3 KB and the uploaded PNG as 1 KB, so sizes are not truncated down
		// to whole kilobytes.
		assertEquals("3 KB", item(activity, "song.mp3").size.get());
		final ViewModel.ArrayListItem photo = item(activity, "photo.png");
		assertEquals("1 KB", photo.size.get());
		// Advancing the main looper by a second lets the thumbnail loading start, and the wait
		// then polls for its result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil("thumbnail", new Callable<Boolean>() {
			public Boolean call() {
				// The bitmap is compared by identity, so the view model's drawable must wrap the
				// very bitmap stored on the file entry.
				return photo.thumbnail.get() instanceof BitmapDrawable && photo.fileEntry.viewInfo.thumbBitmap != null
						&& ((BitmapDrawable) photo.thumbnail.get()).getBitmap() == photo.fileEntry.viewInfo.thumbBitmap;
			}
		});

		// Images open the image viewer and mp4 files open the player in video mode, both with the
		// file's link as FILE_URL. mp3 files open the player in audio mode.
		clickItem(activity, "photo.png");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(photo.fileEntry.link, intent.getStringExtra("FILE_URL"));
		clickItem(activity, "clip.mp4");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("video", intent.getStringExtra("PLAYBACK_TYPE"));
		clickItem(activity, "song.mp3");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("audio", intent.getStringExtra("PLAYBACK_TYPE"));
		assertEquals(item(activity, "song.mp3").fileEntry.link, intent.getStringExtra("FILE_URL"));
		clickItem(activity, "doc.pdf");
		// A PDF has no viewer: nothing starts, and a toast suggests downloading the file.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.download_file_for_more_view_options), toast());
	}

	@Test
	public void reloadsTheRemoteListEveryTenMinutes() throws Exception {
		logIn(USER, PASS);
		remoteUpload(USER, PASS, localFile("old.txt", 10), "text/plain");
		FileExplorerActivity activity = openRemote(1);
		remoteUpload(USER, PASS, localFile("new.txt", 10), "text/plain");
		// The list loaded on start counts as fresh, so the first tick skips its reload.
		Object load = getField(activity, "populateListViewWithPlaceholdersTask");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertSame(load, getField(activity, "populateListViewWithPlaceholdersTask"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		// The second tick, twenty minutes after start, reloads the list and picks up new.txt.
		waitItems(activity, 2);
	}

	@Test
	public void deletesCheckedFilesCountingOnesAlreadyGone() throws Exception {
		logIn(USER, PASS);
		remoteUpload(USER, PASS, localFile("gone.txt", 10), "text/plain");
		remoteUpload(USER, PASS, localFile("a.txt", 10), "text/plain");
		remoteUpload(USER, PASS, localFile("keep.txt", 10), "text/plain");
		FileExplorerActivity activity = checkRemote(3, "gone.txt", "a.txt");
		click(activity, R.id.footer_button_delete);
		// gone.txt is removed through the service after the dialog opens but before confirming,
		// and the service answers 1 to that delete.
		FileEntry gone = item(activity, "gone.txt").fileEntry;
		assertEquals("1", HttpClient.getStringData("http://cloud.example/api/v1_1/?user=" + USER + "&pass=" + PASS
				+ "&function=delete_file&coddel=" + gone.codDel + "&fid=" + gone.fileIdRemote));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen's own delete of gone.txt then fails, so it lands in errList while a.txt is
		// removed, and the list keeps only keep.txt.
		waitItems(activity, 1);
		assertEquals("keep.txt", ((ViewModel) getField(activity, "viewModel")).items.get(0).fileName.get());
		assertEquals(Arrays.asList(gone), getField(activity, "errList"));
	}

	@Test
	public void emailsLinksOfCheckedFiles() throws Exception {
		logIn(USER, PASS);
		remoteUpload(USER, PASS, localFile("a.txt", 10), "text/plain");
		remoteUpload(USER, PASS, localFile("b.txt", 10), "text/plain");
		remoteUpload(USER, PASS, localFile("c.txt", 10), "text/plain");
		FileExplorerActivity activity = checkRemote(3, "a.txt", "c.txt");
		clickText(activity.getWindow().getDecorView(), activity.getString(R.string.email));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// Each checked file's link is followed by a newline in the mail text, and the unchecked
		// b.txt is absent. The text also serves as the failure message.
		assertTrue(text, text.contains(item(activity, "a.txt").fileEntry.link + "\n"));
		assertTrue(text, text.contains(item(activity, "c.txt").fileEntry.link + "\n"));
		assertFalse(text, text.contains(item(activity, "b.txt").fileEntry.link));
	}

	@Test
	public void fileListParsesTheServiceAnswer() throws Exception {
		logIn(USER, PASS);
		remoteUpload(USER, PASS, localFile("d.pdf", 1500), "application/pdf");
		remoteUpload(USER, PASS, png("p.png"), "image/png");
		JSONArray archives = new JSONArray(HttpClient.getStringData("http://cloud.example/api/v1_1/?user=" + USER + "&pass=" + PASS + "&function=get_file_list"));
		// The entries come back in upload order, one for one with the raw archives parsed above.
		List<FileEntry> list = ApiROL.getInstance().getFileList();
		assertEquals(2, list.size());
		FileEntry pdf = list.get(0), image = list.get(1);
		assertEquals("d.pdf", pdf.name);
		assertEquals("application/pdf", pdf.type);
		// The entry is expected to report 2048 bytes for the 1500-byte upload.
		assertEquals(Long.valueOf(2048), pdf.sizeBytes);
		assertTrue(pdf.link.endsWith("/d.pdf"));
		// Only images get a thumbnail link, and for this image it is the file link itself.
		assertNull(pdf.linkThumb);
		assertEquals(image.link, image.linkThumb);
		for (int i = 0; i < 2; i++) {
			JSONObject archive = archives.getJSONObject(i);
			assertEquals(archive.getString("coddel"), list.get(i).codDel);
			// The delete code and the remote file id come from each archive and its first file.
			// The creation date must be within a minute of now.
			assertEquals(Integer.valueOf(archive.getJSONArray("files").getJSONObject(0).getInt("fid")), list.get(i).fileIdRemote);
			assertTrue(Math.abs(list.get(i).createDate.getTime() - System.currentTimeMillis()) < 60000);
		}
		Account.getInstance().setPassword("wrong");
		// With a wrong password the list call returns null, not an empty list.
		assertNull(ApiROL.getInstance().getFileList());
	}

	@Test
	public void deleteCounterReloadsOnceEveryAnswerIsIn() throws Exception {
		logIn(USER, PASS);
		FileExplorerActivity activity = openRemote(0);
		FileEntry ok = new FileEntry(), zero = new FileEntry(), garbled = new FileEntry();
		App.getDeleteList().addAll(Arrays.asList(ok, zero, garbled));
		// The handler class is private, so it is built through its constructor by reflection. Its
		// first argument is the enclosing activity.
		Constructor<?> handler = Class.forName("zalnedex.ucloud.FileExplorerActivity$DeleteResponseHandler")
				.getDeclaredConstructor(FileExplorerActivity.class, FileEntry.class);
		handler.setAccessible(true);
		Object load = getField(activity, "populateListViewWithPlaceholdersTask");
		// An answer of 1 counts as success even with a trailing newline, while 0 with spaces
		// counts as a failure.
		answer((AsyncHttpResponseHandler) handler.newInstance(activity, ok), "1\n");
		answer((AsyncHttpResponseHandler) handler.newInstance(activity, zero), " 0 ");
		// Only two of the three answers are in, so the load task is unchanged: the reload waits
		// for all of them.
		assertSame(load, getField(activity, "populateListViewWithPlaceholdersTask"));
		answer((AsyncHttpResponseHandler) handler.newInstance(activity, garbled), "<html>");
		// The third, unparseable answer counts as a failure and completes the set, which starts a
		// new load.
		assertNotSame(load, getField(activity, "populateListViewWithPlaceholdersTask"));
		assertEquals(Arrays.asList(zero, garbled), getField(activity, "errList"));

		// an entry whose request cannot even be sent counts as a failed answer
		FileEntry unsent = new FileEntry();
		App.getDeleteList().clear();
		App.getDeleteList().add(unsent);
		load = getField(activity, "populateListViewWithPlaceholdersTask");
		activity.deleteCheckedFiles();
		// The lone empty entry completes the count by itself: a new load starts, the entry lands
		// in errList, and the error toast shows.
		assertNotSame(load, getField(activity, "populateListViewWithPlaceholdersTask"));
		assertEquals(Arrays.asList(unsent), getField(activity, "errList"));
		assertEquals(activity.getString(R.string.error), toast());
	}

	@Test
	public void leavingBeforeTheListAndFiguresArriveIsQuiet() throws Exception {
		logIn(USER, PASS);
		remoteUpload(USER, PASS, localFile("a.txt", 10), "text/plain");
		App.State.storage.set(App.State.Storage.REMOTE);
		final AsyncTask<?, ?, ?> load;
		// the service answers only once the screen has gone
		synchronized (server) {
			ActivityController<FileExplorerActivityRemote> controller = Robolectric.buildActivity(FileExplorerActivityRemote.class).setup();
			// The load task is captured so the wait below can see it finish after the screen is
			// destroyed.
			load = (AsyncTask<?, ?, ?>) getField(controller.get(), "populateListViewWithPlaceholdersTask");
			controller.pause().stop().destroy();
		}
		waitUntil("the list and the figures", new Callable<Boolean>() {
			public Boolean call() {
				// The storage quota and used figures also arrive late. Waiting for them ensures
				// their callbacks ran after the screen was destroyed.
				return load.getStatus() == AsyncTask.Status.FINISHED && Account.getInstance().storageMB != null
						&& Account.getInstance().storageKBUsed != null;
			}
		});
		// The final idle runs anything those callbacks posted to the main looper, and the test
		// passes as long as nothing throws.
		idle(200);
	}

	private static void answer(AsyncHttpResponseHandler handler, String body) {
		// Calling onSuccess and then onFinish follows the order in which the HTTP library calls a
		// handler.
		handler.onSuccess(body);
		handler.onFinish();
	}
}
