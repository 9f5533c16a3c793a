/*
 * Lists a folder and lets the user move between folders, pick a file, or type a new file name.
 * GetDir rebuilds the adapter rows and mPaths in the same order, so a tapped row's position
 * indexes mPaths directly. onListItemClick then either opens the folder through GetDir or marks
 * the file and enables Select. Select and Create both end in ReturnPath, which finishes with
 * RESULT_OK, while Close finishes with RESULT_CANCELED. New, enabled only in create mode, swaps
 * the select bar for the name entry bar.
 */
package elrato.pocket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Browses folders to pick a file, or in MODE_CREATE to name a new one. The full path goes back
 * in the extra RESULT_PATH.
 */
public class FileDialog extends CustomListActivity {

	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	private static final String ROOT = "/";
	private static final String UP = "../";

	private TextView mTextViewPath;
	private EditText mEditTextFile;
	private Button mButtonSelect;
	private LinearLayout mLayoutSelect;
	private LinearLayout mLayoutCreate;
	// Full path of each row of the list, the up entry first.
	private ArrayList<String> mPaths = new ArrayList<String>();
	private String mCurrentPath = ROOT;
	private File mSelectedFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextViewPath = (TextView) findViewById(R.id.textViewTitle);
		mEditTextFile = (EditText) findViewById(R.id.editTextFile);
		mLayoutSelect = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);
		mLayoutCreate = (LinearLayout) findViewById(R.id.fdLinearLayoutCreate);
		// Without this extra the dialog opens in create mode.
		int nSelectionMode = getIntent().getIntExtra("SELECTION_MODE", SelectionMode.MODE_CREATE);

		Button buttonNew = (Button) findViewById(R.id.buttonNew);
		buttonNew.setEnabled(nSelectionMode == SelectionMode.MODE_CREATE);
		buttonNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLayoutSelect.setVisibility(View.GONE);
				mLayoutCreate.setVisibility(View.VISIBLE);
				mEditTextFile.setText("");
				mEditTextFile.requestFocus();
			}
		});
		mButtonSelect = (Button) findViewById(R.id.buttonSelect);
		mButtonSelect.setEnabled(false);
		mButtonSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelectedFile != null) ReturnPath(mSelectedFile.getPath());
			}
		});
		findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLayoutCreate.setVisibility(View.GONE);
				mLayoutSelect.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.buttonCreate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is trimmed, so a name of only spaces counts as empty. Otherwise it is
				// joined to the folder shown: folder /data and name a.txt give /data/a.txt.
				String strName = mEditTextFile.getText().toString().trim();
				if (strName.equals("")) {
					Toast.makeText(FileDialog.this, "Please enter a file name", Toast.LENGTH_SHORT).show();
				} else {
					ReturnPath(new File(mCurrentPath, strName).getPath());
				}
			}
		});

		String strStartPath = getIntent().getStringExtra("START_PATH");
		// A start folder that can't be read falls back to the root.
		if (strStartPath == null || !GetDir(strStartPath)) {
			GetDir(ROOT);
		}
	}

	/**
	 * Lists the folder: the up entry, then its folders, then its files, each group sorted. Returns
	 * false, leaving the list as it was, when the folder can't be read.
	 */
	private boolean GetDir(String strPath) {
		File dir = new File(strPath);
		// listFiles returns null when the path isn't a folder or can't be listed; this is the only
		// case that leaves the screen as it was.
		File[] files = dir.listFiles();
		if (files == null) {
			Toast.makeText(this, R.string.cantread, Toast.LENGTH_SHORT).show();
			return false;
		}
		mCurrentPath = dir.getPath();
		mTextViewPath.setText(mCurrentPath);
		mSelectedFile = null;
		mButtonSelect.setEnabled(false);
		// File compares by path name; sorting once orders both groups built below.
		Arrays.sort(files);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		mPaths.clear();
		// The root has no parent and so gets no up entry. For /sdcard/logs the up entry leads to
		// /sdcard.
		if (dir.getParentFile() != null) {
			AddItem(items, UP, dir.getParent(), R.drawable.folder);
		}
		for (File file : files) {
			// Folder labels get a trailing slash, but their stored paths have none.
			if (file.isDirectory()) AddItem(items, file.getName() + "/", file.getPath(), R.drawable.folder);
		}
		for (File file : files) {
			if (!file.isDirectory()) AddItem(items, file.getName(), file.getPath(), R.drawable.file);
		}
		setListAdapter(new SimpleAdapter(this, items, R.layout.fileitem, new String[] { ITEM_KEY, ITEM_IMAGE },
				new int[] { R.id.textViewRow, R.id.imageViewRow }));
		return true;
	}

	private void AddItem(ArrayList<HashMap<String, Object>> items, String strName, String strPath, int nImage) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, strName);
		item.put(ITEM_IMAGE, nImage);
		items.add(item);
		mPaths.add(strPath);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row position matches mPaths because AddItem appends the row and the path together.
		File file = new File(mPaths.get(position));
		if (file.isDirectory()) {
			GetDir(file.getPath());
		} else {
			mSelectedFile = file;
			v.setSelected(true);
			mButtonSelect.setEnabled(true);
		}
	}

	private void ReturnPath(String strPath) {
		Intent data = new Intent();
		data.putExtra("RESULT_PATH", strPath);
		setResult(RESULT_OK, data);
		finish();
	}
}
