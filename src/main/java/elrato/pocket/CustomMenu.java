/*
 * Builds a popup grid of image-and-caption cells from a list of CustomMenuItem and shows it at the
 * bottom of the window. show inflates the table, fills rows of the length set for the current
 * orientation, and gives each cell a click handler. That handler may hide the popup, then passes
 * the item to the listener. mIsShowing is set by show and cleared by hide, and it guards
 * setMenuItems so the list can't be swapped while cells built from it are on screen. show, hide
 * and setMenuItems all synchronize on the menu.
 */
package elrato.pocket;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A menu of image cells shown in a popup at the bottom of the screen, laid out in rows of a count
 * set for each orientation.
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private Context mContext;
	private OnMenuItemSelectedListener mListener;
	private LayoutInflater mLayoutInflater;
	private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
	private PopupWindow mPopupWindow;
	private boolean mIsShowing = false;
	private boolean mHideOnSelect = true;
	private int mItemsPerLineInPortraitOrientation = 3;
	private int mItemsPerLineInLandscapeOrientation = 6;

	public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater layoutInflater) {
		mContext = context;
		mListener = listener;
		mLayoutInflater = layoutInflater;
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public void setHideOnSelect(boolean hideOnSelect) {
		mHideOnSelect = hideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLineInPortraitOrientation = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineInLandscapeOrientation = count;
	}

	/**
	 * The cells are built when the menu is shown, so the items can't change while it shows.
	 */
	public synchronized void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		if (mIsShowing) {
			throw new Exception("The menu items can't be changed while the menu is showing.");
		}
		// The caller's list itself is kept, not a copy, so edits made to it later appear the next
		// time the menu is shown.
		mMenuItems = items;
	}

	/**
	 * Shows the menu at the bottom of the window that holds the given view.
	 */
	public synchronized void show(View view) {
		mIsShowing = true;
		// Orientation is read on every show, so a rotation between two shows changes the row
		// length.
		boolean bIsLandscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int nItemsPerLine = bIsLandscape ? mItemsPerLineInLandscapeOrientation : mItemsPerLineInPortraitOrientation;
		View menu = mLayoutInflater.inflate(R.layout.cmenu, null);
		TableLayout table = (TableLayout) menu.findViewById(R.id.custom_menu_table);
		TableRow row = null;
		for (int i = 0; i < mMenuItems.size(); i++) {
			// A new row starts at every multiple of the row length. With 5 items and 3 per row,
			// rows begin at items 0 and 3, giving rows of 3 and 2; with 6 per row, all 5 fit in
			// one row.
			if (i % nItemsPerLine == 0) {
				row = new TableRow(mContext);
				table.addView(row);
			}
			final CustomMenuItem item = mMenuItems.get(i);
			View cell = mLayoutInflater.inflate(R.layout.citem, row, false);
			((ImageView) cell.findViewById(R.id.menuicon)).setImageResource(item.getImageResourceId());
			((TextView) cell.findViewById(R.id.menucaption)).setText(item.getCaption());
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// hide runs before the listener, so mIsShowing is already false and the
					// listener may call setMenuItems or show without getting the exception.
					if (mHideOnSelect) hide();
					mListener.MenuItemSelectedEvent(item);
				}
			});
			row.addView(cell);
		}
		mPopupWindow = new PopupWindow(menu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}

	public synchronized void hide() {
		mIsShowing = false;
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
}
