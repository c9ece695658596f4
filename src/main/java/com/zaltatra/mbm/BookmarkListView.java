/*
 * Shows the bookmark titles held in AppPrefs.cachedSettings as a single-choice list with icons. A
 * tap opens the bookmark at that position. A long press stores the position in selectedPosition
 * and shows a menu built from that position and the bookmark count. The chosen entry is looked up
 * by its label in menuItems, which buildMenuItems fills, and is sent to the matching MbmActivity
 * action. reloadBookmarks replaces the adapter with a fresh copy of the titles, so the list shows
 * changes only after it is called.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatra.mbmbeta.R;

import java.util.ArrayList;

public class BookmarkListView extends ListView {
	private ArrayList<CharSequence> menuItems;
	private MbmActivity activity;
	private AlertDialog dialog;
	private int selectedPosition;

	public BookmarkListView(Context context) {
		super(context);
		this.activity = (MbmActivity) context;
		reloadBookmarks();
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setDivider(null);
		// Order matters: setDivider(null) resets the divider height to zero, so the 3-pixel height
		// must be set after it. Rows are then spaced by an empty 3-pixel gap.
		setDividerHeight(3);
		setFadingEdgeLength(0);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				activity.openBookmark(position);
			}
		});
		setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Kept in a field because the menu's click callback gets only the menu item index,
				// not the list position.
				selectedPosition = position;
				showItemMenu(position);
				return true;
			}
		});
	}

	private void confirmDeleteAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Delete all bookmarks");
		builder.setCancelable(true);
		builder.setMessage("Do you wish to remove all bookmarks?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.removeAllBookmarks();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	private CharSequence[] buildMenuItems(int position) {
		// The same list is reused and read back by handleMenuSelection, so it must match the menu
		// shown last.
		if (menuItems == null) {
			menuItems = new ArrayList<CharSequence>();
		} else {
			menuItems.clear();
		}
		int count = AppPrefs.cachedSettings.getBookmarkCount();
		// With one bookmark no move entries are offered. Example: count 5 and position 2 give Move
		// up, Move down, Move on top and Move to botttom, then Rename and DELETE.
		boolean hasMove = (count != 1);
		if (hasMove) {
			if (position == 0) {
				menuItems.add("Move down");
				if (count > 2) {
					// The label text must stay identical to the one compared in
					// handleMenuSelection.
					menuItems.add("Move to botttom");
				}
			} else if (position == count - 1) {
				menuItems.add("Move up");
					if (count > 2) {
					menuItems.add("Move on top");
				}
			} else {
				menuItems.add("Move up");
				menuItems.add("Move down");
				if (position >= 2) {
					menuItems.add("Move on top");
				}
				if (position <= count - 3) {
					menuItems.add("Move to botttom");
				}
			}
		}
		menuItems.add("Rename");
		menuItems.add("DELETE");
		if (count > 5)
			menuItems.add("DELETE ALL");
		return menuItems.toArray(new CharSequence[menuItems.size()]);
	}

	private void showItemMenu(int position) {
		CharSequence[] items = buildMenuItems(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				handleMenuSelection(item);
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void handleMenuSelection(int item) {
		// Entries are matched by label, not by index, since the set and order of entries vary with
		// position and count.
		String item_str = (String) menuItems.get(item);
		if (item_str.equals("DELETE")) {
			activity.removeBookmark(selectedPosition);
		} else if (item_str.equals("Move down")) {
			// Move down and Move up both pass two adjacent indices with the higher one first; here
			// that is the index below the selection, then the selection.
			activity.moveBookmark(selectedPosition+1, selectedPosition);
		} else if (item_str.equals("Move up")) {
			activity.moveBookmark(selectedPosition, selectedPosition-1);
		} else if (item_str.equals("Move on top")) {
			activity.moveBookmark(selectedPosition, 0);
		} else if (item_str.equals("Move to botttom")) {
			// Passes the bookmark count, which is one past the last index.
			activity.moveBookmark(selectedPosition, AppPrefs.cachedSettings.getBookmarkCount());
		} else if (item_str.equals("Rename")) {
			activity.renameBookmark(selectedPosition);
		} else if (item_str.equals("DELETE ALL")) {
			confirmDeleteAll();
		}
	}

	private class BookmarkAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] labels;

		public BookmarkAdapter(Context context, String[] labels) {
			super(context, R.layout.bookmarks_layout, labels);
			this.context = context;
			this.labels = labels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.bookmarks_layout, parent, false);
			TextView label = view.findViewById(R.id.label);
			label.setTextSize(Dimens.textSize);
			ImageView icon = view.findViewById(R.id.icon);
			icon.getLayoutParams().height = Dimens.textPadding;
			icon.getLayoutParams().width = Dimens.textPadding;
			label.setText(labels[position]);
			// A missing icon, or any failure fetching the bookmark at this position, shows the
			// empty drawable on a transparent background instead.
			try {
				Bitmap iconBmp = AppPrefs.cachedSettings.getBookmark(position).getIcon();
				if (iconBmp == null) {
					iconBmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.empty);
					icon.setBackgroundColor(Color.TRANSPARENT);
				}
				icon.setImageBitmap(iconBmp);
			} catch (Exception e) {
				icon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.empty));
				icon.setBackgroundColor(Color.TRANSPARENT);
			}
			return view;
		}
	}

	public void reloadBookmarks() {
		// The titles are copied into the adapter now, while getView reads icons from
		// cachedSettings by position each time a row is drawn.
		int count = AppPrefs.cachedSettings.getBookmarkCount();		
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			String title = AppPrefs.cachedSettings.getBookmark(i).getTitle();
			titles.add(title);
		}
		setAdapter(new BookmarkAdapter(activity, titles.toArray(new String[titles.size()])));
	}
}
