/*
 * Exercises the local file explorer against files created on disk: ordering, size labels, folder
 * navigation, layout switching, type filtering and confirmed deletion. The helpers reach the view
 * model through reflection and find rows through the adapter. Each test waits for the item count
 * before asserting, because the list fills in after the screen starts.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocalExplorerTest extends Harness {

	/** The bound item view of the named file, through the adapter, as rows off screen have no child. */
	static View row(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			if (name.equals(text(view, R.id.custom_item_list_filename))) {
				return view;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Reads the private viewModel field by reflection, so tests can assert on item data rather
	 * than on views.
	 */
	static FileExplorerActivity.ViewModel model(Activity explorer) throws Exception {
		return (FileExplorerActivity.ViewModel) getField(explorer, "viewModel");
	}

	/**
	 * Starts the local explorer and waits until it lists count items, so callers never assert
	 * against a half-filled list.
	 */
	static FileExplorerActivity open(int count) throws Exception {
		FileExplorerActivity explorer = start(FileExplorerActivityLocal.class);
		waitItems(explorer, count);
		return explorer;
	}

	static void check(FileExplorerActivity explorer, String name) throws Exception {
		row(explorer.listView, name).findViewById(R.id.custom_item_list_checkbox).performClick();
		// The short idle lets main-thread work queued by the click run before the caller asserts.
		idle(50);
	}

	@Test
	public void listsFolderNewestFirstAndOpensSubfolderAndParent() throws Exception {
		File root = localFile("a.txt", 2048).getParentFile();
		localFile("b.jpg", 5120);
		new File(root, "sub").mkdir();
		localFile("sub/c.pdf", 3072);
		// The timestamps increase, making a.txt oldest, the folder middle and b.jpg newest. The
		// expected order b.jpg, sub, a.txt therefore shows sorting by date, with the folder mixed
		// in among the files.
		new File(root, "a.txt").setLastModified(1000000000000L);
		new File(root, "sub").setLastModified(2000000000000L);
		new File(root, "b.jpg").setLastModified(3000000000000L);
		FileExplorerActivity explorer = open(3);
		FileExplorerActivity.ViewModel model = model(explorer);
		assertEquals("b.jpg", model.items.get(0).fileName.get());
		assertEquals("sub", model.items.get(1).fileName.get());
		assertEquals("a.txt", model.items.get(2).fileName.get());
		// Sizes show in kilobytes: 2048 bytes gives 2 KB and 5120 gives 5 KB.
		assertEquals("2 KB", text(row(explorer.listView, "a.txt"), R.id.custom_item_list_size));
		assertEquals("5 KB", text(row(explorer.listView, "b.jpg"), R.id.custom_item_list_size));
		assertEquals(root.getAbsolutePath(), text(explorer.getWindow().getDecorView(), R.id.file_root));

		row(explorer.listView, "sub").performClick();
		waitItems(explorer, 1);
		assertEquals("3 KB", text(row(explorer.listView, "c.pdf"), R.id.custom_item_list_size));
		assertEquals(root.getAbsolutePath() + "/sub", text(explorer.getWindow().getDecorView(), R.id.file_root));

		// The parent entry is found by its ".." label. Going back restores all three items and the
		// root path.
		withText(explorer.getWindow().getDecorView(), "..").performClick();
		waitItems(explorer, 3);
		assertEquals(root.getAbsolutePath(), text(explorer.getWindow().getDecorView(), R.id.file_root));
	}

	@Test
	public void switchesLayoutsAndOpensFileInList() throws Exception {
		File file = localFile("a.txt", 100);
		FileExplorerActivity explorer = open(1);
		View checkbox = row(explorer.listView, "a.txt").findViewById(R.id.custom_item_list_checkbox);
		// The layout starts in EDIT, where each row shows its checkbox.
		assertEquals(App.State.Layout.EDIT, App.State.layout.get());
		assertEquals(View.VISIBLE, checkbox.getVisibility());

		click(explorer, R.id.file_explorer_button_toggle_icon);
		assertEquals(View.GONE, explorer.listView.getVisibility());
		assertEquals(View.VISIBLE, explorer.gridView.getVisibility());
		// Two toggles go to the grid and back to the list, which leaves EDIT behind, so the same
		// checkbox is now hidden.
		click(explorer, R.id.file_explorer_button_toggle_icon);
		assertEquals(View.VISIBLE, explorer.listView.getVisibility());
		assertEquals(View.GONE, explorer.gridView.getVisibility());
		assertEquals(View.GONE, checkbox.getVisibility());

		View edit = withText(explorer.getWindow().getDecorView(), explorer.getString(R.string.edit));
		edit.performClick();
		assertEquals(View.VISIBLE, checkbox.getVisibility());
		// A second tap on Edit turns it off again and ends in LIST, where tapping a row opens the
		// file instead of checking it.
		edit.performClick();
		assertEquals(App.State.Layout.LIST, App.State.layout.get());

		row(explorer.listView, "a.txt").performClick();
		Intent view = shadowOf(explorer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(file.getAbsolutePath(), view.getData().getPath());
	}

	@Test
	public void typeSpinnerFiltersTheList() throws Exception {
		localFile("a.txt", 100);
		localFile("b.jpg", 100);
		localFile("c.mp3", 100);
		FileExplorerActivity explorer = open(3);
		Spinner spinner = (Spinner) explorer.findViewById(R.id.file_explorer_spinner);
		// Spinner position 1 selects the PHOTO filter, 3 selects AUDIO and 0 shows every type
		// again.
		spinner.setSelection(1);
		waitItems(explorer, 1);
		assertEquals(App.State.Filters.PHOTO, App.State.filters.get());
		assertEquals(1, explorer.listView.getCount());
		row(explorer.listView, "b.jpg");
		spinner.setSelection(3);
		final FileExplorerActivity.ViewModel model = model(explorer);
		// Both the count and the name are checked, because the list still holds one item, b.jpg,
		// from the photo filter until the audio filter takes effect.
		waitUntil("audio only", new Callable<Boolean>() {
			public Boolean call() {
				return model.items.size() == 1 && model.items.get(0).fileName.get().equals("c.mp3");
			}
		});
		assertEquals(App.State.Filters.AUDIO, App.State.filters.get());
		spinner.setSelection(0);
		waitItems(explorer, 3);
	}

	@Test
	public void deletesCheckedFilesOnlyAfterConfirming() throws Exception {
		File a = localFile("a.txt", 100);
		File b = localFile("b.txt", 100);
		File c = localFile("c.txt", 100);
		FileExplorerActivity explorer = open(3);
		check(explorer, "a.txt");
		check(explorer, "b.txt");
		assertEquals(View.VISIBLE, explorer.findViewById(R.id.file_explorer_footer_edit).getVisibility());
		click(explorer, R.id.footer_button_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(explorer.getString(R.string.are_you_sure_delete), shadowOf(dialog).getMessage().toString());
		// Cancelling leaves all three files on disk and in the list.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(300);
		assertTrue(a.exists() && b.exists());
		assertEquals(3, model(explorer).items.size());

		// Both files are checked again, as the test expects cancelling to leave nothing checked.
		// Confirming then removes them and keeps c.txt.
		check(explorer, "a.txt");
		check(explorer, "b.txt");
		click(explorer, R.id.footer_button_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitItems(explorer, 1);
		assertFalse(a.exists() || b.exists());
		assertTrue(c.exists());
		assertEquals("c.txt", model(explorer).items.get(0).fileName.get());
	}
}
