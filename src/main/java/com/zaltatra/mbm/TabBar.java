/*
 * Builds the strip of tab buttons shown across the top of the screen. refreshTabs clears this
 * FrameLayout and adds back three kinds of child: the new-tab button, a label showing which modes
 * are on, and one TabView for each visible tab. Each child is placed by its left margin. Tab data
 * is read from the activity's TabManager (activity.tabs), so the strip shows the tab state as of
 * the last refreshTabs call. When there are more tabs than fit, only the last ones are shown, and
 * clicks on the new-tab button call the activity's openNewTab.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatra.mbmbeta.R;

import java.util.ArrayList;

/**
 * Tab Bar
 * @see android.widget.FrameLayout
 *
 */
public class TabBar extends FrameLayout implements View.OnClickListener {
	
	private MbmActivity activity;
	private ImageButton newTabButton;
	private ArrayList<TabView> tabViews;
	private TextView modeLabel;
	
	public TabBar(Context context) {
		super(context);
		// The context must be an MbmActivity, or this cast throws ClassCastException.
		activity = (MbmActivity)context;
		
		this.setBackgroundColor(AppPrefs.getBackgroundColor());

		tabViews = new ArrayList<TabView>();
		newTabButton = new ImageButton(context);
		newTabButton.setBackgroundResource(R.drawable.new_tab_selector);
		newTabButton.setOnClickListener(this);
		newTabButton.setScaleType(ImageView.ScaleType.FIT_XY);
		newTabButton.setAdjustViewBounds(false);
		
		modeLabel = new TextView(context);
		modeLabel.setTextColor(0xffff5e28);
		modeLabel.setTypeface(modeLabel.getTypeface(), Typeface.BOLD);
		modeLabel.setTextSize(2 * Dimens.textSize / 3);
		modeLabel.setSingleLine(false);
				
		// The first build already reads activity.tabs, so the activity's TabManager must exist
		// before this bar is constructed.
		refreshTabs();
	}
	
	/**
	 * The quotient truncates: e.g. 480 and 60 with an tabWidth of 100 give 4 visible tabs.
	 */
	private int getNumberOfVisibleTabs() {
		return (AppPrefs.screenWidth - Dimens.newTabButtonWidth) / Dimens.tabWidth;
	}
		
	public void refreshTabs() {
		LayoutParams params;		
		// Every refresh rebuilds all children from scratch, so TabViews keep no state between
		// refreshes.
		removeAllViews();
		addView(newTabButton);		
		this.setBackgroundColor(AppPrefs.getBackgroundColor());		
		params = new LayoutParams(LayoutParams.FILL_PARENT, Dimens.buttonSize);
		params.setMargins(0, 0, 0, 0);
		this.setLayoutParams(params);
		
		// The label text comes from two feature flags. With both on, the two phrases are joined by
		// a newline. With neither on, the label is set to GONE but is still added below.
		String modeStr = "";
		if (AppPrefs.isFeatureEnabled("ws_incognito_mode"))
			modeStr += "incognito mode ON";
		if (AppPrefs.isFeatureEnabled("ws_night_mode"))
			modeStr += (!modeStr.isEmpty() ? "\n" : "") + "night mode ON";
		if (modeStr.isEmpty())
			modeLabel.setVisibility(View.GONE);
		else {
			modeLabel.setVisibility(View.VISIBLE);
			modeLabel.setText(modeStr);
		}
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 5, 0);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		modeLabel.setLayoutParams(params);
		modeLabel.setPadding(AppPrefs.screenWidth - 350, 0, 0, 5);
		addView(modeLabel);
		
		tabViews.clear();
		int tabCount = this.activity.tabs.getTabCount();
		int maxTabCount = this.getNumberOfVisibleTabs();
		// Only the last tabs are shown. For example, 7 tabs with room for 4 gives fromPage 3, so
		// tabs 3 to 6 appear and tabs 0 to 2 are left out, even if one of them is current.
		int fromPage = (maxTabCount < tabCount) ? tabCount - maxTabCount : 0;
		for(int i = fromPage; i < this.activity.tabs.getTabCount(); i++) {
			TabView tabView = new TabView(this.activity, i, this.activity.tabs.isCurrent(i));
			addView(tabView);
			tabView.updateLayout();
			params = new LayoutParams(Dimens.tabWidth, Dimens.buttonSize);
			// The margin is measured from fromPage, so the first visible tab sits at x 0. With
			// tabWidth 100 and fromPage 3, tab 5 gets a margin of 200.
			params.setMargins(Dimens.tabWidth * (i - fromPage), 0, 0, 0);
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			tabView.setLayoutParams(params);
			// Bringing each tab to the front keeps it drawn above the mode label added earlier.
			tabView.bringToFront();
			tabViews.add(tabView);
		}
		
		params = new LayoutParams(Dimens.newTabButtonWidth, Dimens.buttonSize);
		// The new-tab button sits just after the last visible tab. With 4 tabs of width 100 its
		// margin is 400.
		params.setMargins(tabViews.size() * Dimens.tabWidth, 0, 0, 0);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		newTabButton.setLayoutParams(params);
		newTabButton.bringToFront();

	}

	@Override
	public void onClick(View view) {
		if (view == newTabButton) {
			activity.openNewTab();
		}		
	}
}
