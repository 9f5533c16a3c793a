/*
 * Shifts every position of the wrapped adapter by EXTRA, so that position 0 is a placeholder row
 * inflated from mNothingSelectedLayout. Views, items and ids from position 1 on come from the
 * wrapped adapter at that position minus one. Observers, stable ids and emptiness are passed
 * straight through. isEnabled keeps the placeholder from being picked in the drop-down.
 */
package elrato.pocket;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner's adapter with one more row at position 0, drawn from its own layout and never
 * enabled, so that the spinner shows nothing selected until the user picks an item.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

	protected static final int EXTRA = 1;
	protected SpinnerAdapter mAdapter;
	protected int mNothingSelectedLayout;
	protected LayoutInflater mLayoutInflater;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
		mAdapter = adapter;
		mNothingSelectedLayout = nothingSelectedLayout;
		mLayoutInflater = LayoutInflater.from(context);
	}

	// Views of the wrapped adapter are never recycled here: a convert view may be the
	// nothing-selected row.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return mLayoutInflater.inflate(mNothingSelectedLayout, parent, false);
		}
		// Position 3 here is position 2 of the wrapped adapter.
		return mAdapter.getView(position - EXTRA, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return mLayoutInflater.inflate(mNothingSelectedLayout, parent, false);
		}
		return mAdapter.getDropDownView(position - EXTRA, null, parent);
	}

	@Override
	public int getCount() {
		return mAdapter.getCount() + EXTRA;
	}

	@Override
	public Object getItem(int position) {
		// The placeholder has no item, so getItem(0) is null.
		return position == 0 ? null : mAdapter.getItem(position - EXTRA);
	}

	@Override
	public long getItemId(int position) {
		// Position 0 gives the id 0 - 1 = -1; every other position uses the wrapped adapter's id.
		return position >= EXTRA ? mAdapter.getItemId(position - EXTRA) : position - EXTRA;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		// Reports empty whenever the wrapped adapter is empty, even though getCount is then 1.
		return mAdapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}
}
