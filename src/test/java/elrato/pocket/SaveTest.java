/*
 * Saves the loaded spots to a file through the menu and FileDialog, inside a temporary folder.
 * openSave runs the started intent as a FileDialog in that folder. handBack delivers the dialog's
 * result code and intent to DXPocketActivity under the request code it used, as the system would.
 * The tests check the written text, appending on a second save, the toast when nothing is loaded,
 * and the dialog's browsing and name check.
 */
package elrato.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Saving the list: the menu's Save, run through FileDialog, its result handed back to DXPocketActivity. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest extends AppTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private FileDialog mDialog;
	private IntentForResult mStarted;

	/** Taps the menu's Save and runs the intent it starts as FileDialog, in the test's folder. */
	private void openSave() {
		menuCell(mActivity, 1).performClick();
		mStarted = shadowOf(mActivity).getNextStartedActivityForResult();
		mDialog = Robolectric.buildActivity(FileDialog.class, mStarted.intent.putExtra("START_PATH", mFolder.getRoot().getPath())).setup().get();
	}

	private void handBack() {
		mActivity.onActivityResult(mStarted.requestCode, shadowOf(mDialog).getResultCode(), shadowOf(mDialog).getResultIntent());
	}

	private void tapEntry(String name) {
		ListView list = mDialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by the label under the adapter's "key" entry, so a folder label
			// needs its trailing slash, as in "logs/".
			if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("key"))) shadowOf(list).performItemClick(i);
		}
	}

	private String path() {
		return ((TextView) mDialog.findViewById(R.id.textViewTitle)).getText().toString();
	}

	@Test
	public void spotsAreSavedThenAppended() throws Exception {
		spot("K1ABC", "14025.0", "CW 599");
		spot("JA1XYZ", "21074.0", "FT8");
		tap(mActivity.findViewById(R.id.textView50), mList);
		StringBuilder lines = new StringBuilder();
		// Each expected line pads the callsign to 15, the frequency to 12 and the message to 60
		// characters, then adds the time. A blank line closes the block.
		for (int i = 0; i < 2; i++) lines.append(String.format("%-15s%-12s%-60s%s\n", (Object[]) row(mList, i).split("\\|")));
		lines.append("\n");

		openSave();
		mDialog.findViewById(R.id.buttonNew).performClick();
		((TextView) mDialog.findViewById(R.id.editTextFile)).setText("spots.txt");
		mDialog.findViewById(R.id.buttonCreate).performClick();
		handBack();
		File saved = new File(mFolder.getRoot(), "spots.txt");
		assertEquals(lines.toString(), Files.readString(saved.toPath()));

		openSave();
		tapEntry("spots.txt");
		mDialog.findViewById(R.id.buttonSelect).performClick();
		handBack();
		// Picking the existing file writes to the same path, and the block is expected twice, so a
		// second save appends rather than overwrites.
		assertEquals(lines.toString() + lines, Files.readString(saved.toPath()));
	}

	@Test
	public void nothingLoadedStartsNothing() {
		menuCell(mActivity, 1).performClick();
		assertEquals("Nothing to save.\nPlease load some DX Spots first.", toast());
		// Only the toast answers; no FileDialog is started.
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
	}

	@Test
	public void fileDialogRefusesEmptyNameAndBrowsesFolders() throws Exception {
		mFolder.newFolder("logs");
		// No SELECTION_MODE extra is given, so the dialog opens in create mode and New is enabled.
		mDialog = Robolectric.buildActivity(FileDialog.class, new Intent().putExtra("START_PATH", mFolder.getRoot().getPath())).setup().get();
		mDialog.findViewById(R.id.buttonNew).performClick();
		mDialog.findViewById(R.id.buttonCreate).performClick();
		assertEquals("Please enter a file name", ShadowToast.getTextOfLatestToast());
		assertFalse(mDialog.isFinishing());

		tapEntry("logs/");
		assertEquals(new File(mFolder.getRoot(), "logs").getPath(), path());
		// ../ leads back to the parent, which is the temporary root.
		tapEntry("../");
		assertEquals(mFolder.getRoot().getPath(), path());
	}
}
