/*
 * Shows address bar history entries from AppPrefs.cachedSettings, filtered by a search string.
 * Tapping an entry hands it to the parent AddressBarActivity. A long press asks to delete it, then
 * saves the store and refilters with the last search. setParent must be called before taps or
 * deletes, since both use the parent activity.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatra.mbmbeta.R;

import java.util.ArrayList;

public class MbmHistoryView extends ListView {

	private HistoryAdapter historyAdapter;
	private AddressBarActivity parentActivity;
	/**
	 * The last search passed to setSearch, reused to rebuild the list after a delete.
	 */
	private String searchText = "";

	public MbmHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAdapter();
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setDivider(null);
		setDividerHeight(3);
		setFadingEdgeLength(0);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				parentActivity.returnUrl(historyAdapter.getItem(position));
			}
		});

		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				confirmDelete(position);
				return true;
			}
		});
	}

	/**
	 * Only Yes deletes, and No just closes. Any failure building or showing the dialog is ignored.
	 */
	public void confirmDelete(final int position) {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(parentActivity);

			alertDialog.setTitle(historyAdapter.getItem(position));

			alertDialog.setCancelable(true);
			alertDialog.setMessage("Remove this address from the list?");

			alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteEntry(position);
				}
			});

			alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog dialog = alertDialog.create();
			dialog.show();
		} catch(Exception ex) {
			// do nothing
		}
	}

	/**
	 * The entry is read by position before the list is rebuilt, removed from history, saved to
	 * file, and then the list is refiltered with the stored search.
	 */
	private void deleteEntry(int position) {
		AppPrefs.cachedSettings.removeHistory(historyAdapter.getItem(position));
		BookmarkStore.saveToFile(parentActivity, AppPrefs.cachedSettings);
		setSearch(searchText);
	}


	/**
	 * Fills the list at once from cachedSettings, which must already be loaded.
	 */
	public void initAdapter() {
		historyAdapter = new HistoryAdapter(getContext(), new ArrayList<String>());
		setAdapter(historyAdapter);
		filterEntries("");
	}

 	public void setSearch(String search) {
		this.searchText = search;
		filterEntries(search);
	}

	/**
	 * Keeps non-null entries that contain the search, or all of them when it is empty. Entries
	 * starting with the search are inserted at the front in their original order. Example: search
	 * "ab" over xab, abc, abd gives [xab], then abc at 0 to give [abc, xab], then abd at 1 to give
	 * [abc, abd, xab].
	 */
	private void filterEntries(String search) {
		if (historyAdapter == null)
			return;

		historyAdapter.clear();
		String[] entries = AppPrefs.cachedSettings.getHistory();

		// entries starting with the search text go first
		int idx = 0;
		for (String entry : entries) {
			if (entry != null && (search.equals("") || entry.contains(search))) {
				if (!search.isEmpty() && entry.startsWith(search)) {
					historyAdapter.insert(entry, idx);
					idx++;
				} else {
					historyAdapter.add(entry);
				}
			}
		}
		historyAdapter.notifyDataSetChanged();
	}


	public void setParent(AddressBarActivity parent) {
		this.parentActivity = parent;
	}


	/**
	 * Each row is inflated from history_layout, with its label sized by Dimens.textSize.
	 */
	private class HistoryAdapter extends ArrayAdapter<String> {
		private final Context context;
		/**
		 * The same list handed to ArrayAdapter, so clear, add and insert through the adapter
		 * change what getView reads.
		 */
		private final ArrayList<String> items;

		public HistoryAdapter(Context context, ArrayList<String> sideItemsList) {
			super(context, R.layout.history_layout, sideItemsList);
			this.context = context;
			this.items = sideItemsList;

		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.history_layout, parent, false);

			TextView entryText = rowView.findViewById(R.id.label);
			entryText.setTextSize(Dimens.textSize);
			entryText.setText(items.get(position));

			return rowView;
		}
	}
}
