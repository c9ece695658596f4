/*
 * A full-screen panel that stacks a bookmark list, a hint text view and a one-pixel divider.
 * applyLayout sizes them from Dimens, so Dimens.compute must have run first. It also decides, from
 * AppPrefs.selectedIndex and the cached bookmark count, whether the list, a command help table or
 * an empty-list message is shown.
 */
package com.zaltatra.mbm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TabController extends FrameLayout {
	private TextView hintText;
	private BookmarkListView bookmarkList;
	private FrameLayout divider;

	@SuppressLint("NewApi")
	public TabController(Context context) {
		super(context);
		bookmarkList = new BookmarkListView(context);
		addView(bookmarkList);
		bookmarkList.setBackgroundColor(Color.TRANSPARENT);

		hintText = new TextView(context);
		addView(hintText);
		hintText.setTextColor(Color.WHITE);
		hintText.setBackgroundColor(Color.TRANSPARENT);

		divider = new FrameLayout(context);
		addView(divider);
		divider.setBackgroundColor(Color.WHITE);
		applyLayout();
	}

	/**
	 * true fills the hint with the translation and search command help at 12 sp; false shows the
	 * empty-list message at 22 sp.
	 */
	private void setTranslationTableText(boolean colored) {
		if (colored) {
			hintText.setTextSize(12);
			String text = "Translate with Google:";
			text += "\n\"t eg My Text\"  (e - from English, g - to German)";
			text += "\n";
			text += "\nSearch in Wikipedia:";
			text += "\n\"w s My Text\"  (s - in Spanish wikipedia)";
			text += "\n";
			text += "\ne - English";
			text += "\ng - German";
			text += "\ns - Spanish";
			text += "\ni - Italian";
			text += "\nf - French";
			text += "\nr - Russian";
			text += "\nd - Danish";
			text += "\nw - Swedish";
			text += "\nn - Norwegian";
			hintText.setText(text);
		} else {
			hintText.setTextSize(22);
			String text = "\n";
			text += "\n  Bookmarks list is empty";
			hintText.setText(text);
		}
	}

	@SuppressLint("NewApi")
	public void applyLayout() {
		setBackgroundColor(AppPrefs.getPanelColor());

		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		lp.setMargins(0, 0, 0, 0);
		setLayoutParams(lp);

		LayoutParams bookmarkListparams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		bookmarkListparams.setMargins(Dimens.marginSide, Dimens.marginTop,
				Dimens.marginSide, Dimens.marginBottom);
		bookmarkListparams.gravity = Gravity.TOP | Gravity.LEFT;
		bookmarkList.setPadding(Dimens.hPadding, 5, Dimens.hPadding, 5);
		bookmarkList.setLayoutParams(bookmarkListparams);

		LayoutParams lpHint = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		lpHint.setMargins(Dimens.marginSide, Dimens.marginTop,
				Dimens.marginSide, Dimens.marginBottom);
		lpHint.gravity = Gravity.TOP | Gravity.LEFT;
		hintText.setPadding(Dimens.hPadding * 3, Dimens.hPadding, Dimens.hPadding * 3, Dimens.hPadding);
		hintText.setLayoutParams(lpHint);
		// An unset index of -1 is resolved once: 1, the help table, when no bookmarks exist,
		// otherwise 0.
		if (AppPrefs.selectedIndex == -1) {
			if (AppPrefs.cachedSettings.getBookmarkCount() <= 0) {
				AppPrefs.selectedIndex = 1;
			} else {
				AppPrefs.selectedIndex = 0;
			}
		}
		// Index 1 always shows the help table. Any other index shows the list when bookmarks
		// exist, or the empty-list message when none do.
		if (AppPrefs.selectedIndex == 1) {// Translation table
			bookmarkList.setVisibility(View.GONE);
			setTranslationTableText(true);
			hintText.setVisibility(View.VISIBLE);
		} else {
			if (AppPrefs.cachedSettings.getBookmarkCount() > 0) {
				bookmarkList.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.GONE);
			} else {
				bookmarkList.setVisibility(View.GONE);
				setTranslationTableText(false);
				hintText.setVisibility(View.VISIBLE);
			}
		}

		// divider
		LayoutParams dividerParams = new LayoutParams(
				AppPrefs.screenWidth - Dimens.marginSide * 2,
				Util.dpToPx(1));
		dividerParams.setMargins(0, 0, 0, Dimens.marginBottom);
		dividerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		divider.setLayoutParams(dividerParams);
		// The divider is shown only on a black background or in incognito mode.
		if (AppPrefs.getBackgroundColor() != Color.BLACK
				&& !AppPrefs.isFeatureEnabled("ws_incognito_mode")) {
			divider.setVisibility(View.GONE);
		} else {
			divider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only reloads the list's contents; switching between the list and the hint needs another
	 * applyLayout call.
	 */
	public void refresh() {
		bookmarkList.reloadBookmarks();
	}
}
