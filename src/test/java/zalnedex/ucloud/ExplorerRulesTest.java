/*
 * Tests FileEntry's rules for broken entries, directories and ordering, plus the explorer's rules
 * for filtering its list and for checking broken entries. entry builds bare FileEntry objects from
 * a path, a link and a creation time. filterShows applies the list filter and waits until the
 * model shows the expected names. The helpers from LocalExplorerTest open the local explorer and
 * check files in it.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import zalnedex.ucloud.model.FileEntry;

public class ExplorerRulesTest extends Harness {

	static FileEntry entry(String path, String link, long date) {
		FileEntry entry = new FileEntry();
		entry.path = path;
		entry.link = link;
		entry.createDate = new Date(date);
		return entry;
	}

	@Test
	public void fileEntryBrokenDirectoryAndOrder() throws Exception {
		File file = localFile("a.txt", 10);
		// An entry is broken when it has neither a local path nor a remote link; either one on its
		// own is enough.
		assertTrue(entry(null, null, 0).isBroken());
		assertFalse(entry(null, "http://cloud.example/a", 0).isBroken());
		assertFalse(entry(file.getPath(), null, 0).isBroken());

		// Only a local path that names a real directory counts as a directory. The file's parent
		// folder does, the file itself does not, and neither does an empty or missing path that
		// has only a link.
		assertTrue(entry(file.getParent(), null, 0).isDirectory());
		assertFalse(entry(file.getPath(), null, 0).isDirectory());
		assertFalse(entry("", "http://cloud.example/a", 0).isDirectory());
		assertFalse(entry(null, "http://cloud.example/a", 0).isDirectory());

		FileEntry old = entry(null, null, 1000);
		FileEntry mid = entry(null, null, 2000);
		FileEntry recent = entry(null, null, 3000);
		List<FileEntry> list = new ArrayList<FileEntry>(Arrays.asList(mid, recent, old));
		Collections.sort(list);
		// Sorting puts the oldest creation date first, and entries with equal dates compare as 0.
		assertEquals(Arrays.asList(old, mid, recent), list);
		assertEquals(0, mid.compareTo(entry(null, null, 2000)));
	}

	@Test
	public void listFilterKeepsTheTypesOfEachKey() throws Exception {
		// There is one file per type key, plus a zip that only the "all" key keeps.
		String[] names = {"a.jpg", "b.png", "c.mp4", "d.mp3", "e.pdf", "f.txt", "g.zip"};
		for (String name : names) {
			localFile(name, 10);
		}
		FileExplorerActivity explorer = LocalExplorerTest.open(names.length);
		filterShows(explorer, "image", "a.jpg", "b.png");
		filterShows(explorer, "video", "c.mp4");
		filterShows(explorer, "audio", "d.mp3");
		filterShows(explorer, "document", "e.pdf", "f.txt");
		filterShows(explorer, "all", names);
	}

	private static void filterShows(FileExplorerActivity explorer, String key, String... expected) throws Exception {
		final FileExplorerActivity.ViewModel model = LocalExplorerTest.model(explorer);
		final List<String> wanted = Arrays.asList(expected);
		// Filtering may finish later, so the names shown are polled rather than read at once.
		model.listFilter.get().filter(key);
		waitUntil(key + " shows " + wanted, new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = new ArrayList<String>();
				for (FileExplorerActivity.ViewModel.ArrayListItem item : model.items) {
					shown.add(item.fileName.get());
				}
				// The shown names are sorted because the model's order need not match the order of
				// the expected names, which are given sorted.
				Collections.sort(shown);
				return shown.equals(wanted);
			}
		});
	}

	@Test
	public void brokenCheckedEntryHidesTransferButtons() throws Exception {
		localFile("a.txt", 10);
		localFile("b.txt", 10);
		FileExplorerActivity explorer = LocalExplorerTest.open(2);
		FileExplorerActivity.ViewModel model = LocalExplorerTest.model(explorer);
		View transfer = (View) explorer.findViewById(R.id.footer_button_upload).getParent();
		// The items may be listed in either order, so the index of a.txt is found by name.
		int first = model.items.get(0).fileName.get().equals("a.txt") ? 0 : 1;
		FileEntry a = model.items.get(first).fileEntry;
		FileEntry b = model.items.get(1 - first).fileEntry;

		// Broken without a remote id: the check is refused.
		a.path = null;
		LocalExplorerTest.check(explorer, "a.txt");
		// Checking a broken entry that has no remote id shows an error toast and leaves nothing
		// checked.
		assertEquals(explorer.getString(R.string.error), toast());
		assertEquals(0, model.getCheckedItems().size());

		// Broken with a remote id stays checked, and the transfer buttons go.
		a.fileIdRemote = 7;
		// b is checked first, so the transfer buttons are visible before the broken entry joins
		// the selection.
		LocalExplorerTest.check(explorer, "b.txt");
		assertEquals(View.VISIBLE, transfer.getVisibility());
		LocalExplorerTest.check(explorer, "a.txt");
		assertEquals(2, model.getCheckedItems().size());
		assertTrue(model.isBrokenChecked.get());
		assertFalse(model.showTransferButtons.get());
		// Adding the broken entry shows the zip_err toast and hides the whole transfer group,
		// reached as the upload button's parent.
		assertEquals(explorer.getString(R.string.zip_err), toast());
		assertEquals(View.GONE, transfer.getVisibility());

		// Checking a again unchecks it, which clears the broken flag and brings the buttons back
		// with only b checked.
		LocalExplorerTest.check(explorer, "a.txt");
		assertEquals(1, model.getCheckedItems().size());
		assertFalse(model.isBrokenChecked.get());
		assertEquals(View.VISIBLE, transfer.getVisibility());
		assertEquals(b, model.getCheckedItems().get(0).fileEntry);
	}
}
