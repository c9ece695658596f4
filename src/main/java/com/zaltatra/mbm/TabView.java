/*
 * Draws one tab in the tab bar: a favicon button, an indeterminate spinner placed over the same
 * cell, and a close button to their right. It reads its tab's web view from activity.tabs by
 * tabIndex, both in the constructor and in updateLayout. The index therefore has to stay valid
 * until TabBar rebuilds the views. A click on the favicon or the spinner switches to this tab, and
 * a click on the close button closes it.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zaltatra.mbmbeta.R;

/**
 * tab Views
 *
 */
public class TabView extends FrameLayout implements View.OnClickListener {
	
	private MbmActivity activity;
	private int tabIndex;
	private ImageButton faviconButton;
	private ImageButton closeButton;
	private ProgressBar progressBar;	
	private boolean selected;

	public TabView(Context context, int tabIndex, boolean selected) {
		super(context);
		this.tabIndex = tabIndex;
		activity = (MbmActivity)context;
		// The selected state is fixed for the life of this view; a change of tab is shown only by
		// building a new TabView.
		this.selected = selected;

		faviconButton = new ImageButton(context);
		Bitmap bitmap = null;
		if (activity.tabs.getTab(tabIndex).webView != null)
			bitmap = activity.tabs.getTab(tabIndex).webView.getFavicon();
		// If the tab has no web view or no favicon yet, the button shows only its background
		// drawable.
		if (bitmap != null)
			faviconButton.setImageBitmap(bitmap);
		faviconButton.setOnClickListener(this);
		faviconButton.setScaleType(ImageView.ScaleType.FIT_XY);
		faviconButton.setAdjustViewBounds(false);
		addView(faviconButton);
		
		progressBar = new ProgressBar(context);
		progressBar.setOnClickListener(this);
		addView(progressBar);
        try {
			// Tints the spinner's indeterminate drawable black; any failure is ignored and the
			// default colour is kept.
			progressBar.getIndeterminateDrawable().setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
        }
        catch (Exception e) {}
		
		closeButton = new ImageButton(context);
		closeButton.setBackgroundResource(selected ? R.drawable.tab_close_selected_selector : R.drawable.tab_close_selector);
		closeButton.setOnClickListener(this);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setAdjustViewBounds(false);
		addView(closeButton);
		
		// TabBar calls updateLayout again after addView, then replaces this view's layout params
		// with its own, which carry the left margin.
		updateLayout();
	}
	
	public void updateLayout() {
		// Width comes from Dimens.tabWidth and height from Dimens.buttonSize, the same size
		// TabBar gives each tab.
		LayoutParams layoutParams = new LayoutParams(Dimens.tabWidth, Dimens.buttonSize);
		layoutParams.setMargins(0, 0, 0, 0);
		this.setLayoutParams(layoutParams);
		
		if (selected) {
			// Wide layouts use the smaller tab background drawables.
			if (!Dimens.isWide)
				faviconButton.setBackgroundResource(R.drawable.tab_selected_selector);
			else
				faviconButton.setBackgroundResource(R.drawable.tab_selected_small_selector);
		} else {
			if (!Dimens.isWide)
				faviconButton.setBackgroundResource(R.drawable.tab_selector);
			else 
				faviconButton.setBackgroundResource(R.drawable.tab_selector_small);
		}
		
		layoutParams = new LayoutParams(Dimens.cellWidth, Dimens.buttonSize);
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		faviconButton.setLayoutParams(layoutParams);		
		// The padding centres a square icon area inside a cell that can be wider than it is tall.
		// For example, buttonSize 60 and cellWidth 80 give dy 12, dby 7, dx 22 and dbx 17.
		int dy = Dimens.buttonSize / 5;
		int dby = Dimens.buttonSize / 8;
		int dx = dy + (Dimens.cellWidth - Dimens.buttonSize) / 2;
		int dbx = dby + (Dimens.cellWidth - Dimens.buttonSize) / 2;
		faviconButton.setPadding(dx, dy, dbx, dby);
		
		layoutParams = new LayoutParams(Dimens.cellWidth, Dimens.buttonSize);
		layoutParams.setMargins(0, 0, 0, 0);
		layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		progressBar.setLayoutParams(layoutParams);		
		progressBar.setPadding(dx, dy, dbx, dby);
		// The spinner is shown only while the tab's web view has useTempFavicon set. Otherwise it
		// is GONE, and the favicon button underneath shows through.
		if (activity.tabs.getTab(tabIndex).webView != null && activity.tabs.getTab(tabIndex).webView.useTempFavicon)
			progressBar.setVisibility(VISIBLE);
		else	
			progressBar.setVisibility(GONE);

		layoutParams = new LayoutParams(Dimens.closeButtonWidth, Dimens.buttonSize);
		// A left margin of cellWidth puts the close button right after the favicon cell.
		layoutParams.setMargins(Dimens.cellWidth, 0, 0, 0);
		layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		closeButton.setLayoutParams(layoutParams);		

	}


	@Override
	public void onClick(View view) {
		// tabIndex was fixed when this view was built, so a click acts on the tab's position as of
		// the last refresh.
		if (view == faviconButton || view == progressBar) {
			activity.switchTab(tabIndex);
		}
		else if (view == closeButton) {
			activity.closeTab(tabIndex);
		}
		
	}
}
