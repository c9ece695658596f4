/*
 * Keeps the ordered list of TabEntry records and the index of the current tab. Each entry's
 * webView starts as null and is filled only by createWebView, so the pause, resume, relayout and
 * settings loops all skip entries with no view. The constructor adds one tab, and removeTab adds a
 * fresh one when the last tab goes, so the list is never left empty. Each entry's index field is
 * kept equal to its position in the list.
 */
package com.zaltatra.mbm;

import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Tab manager
 *
 */
public class TabManager {
	private ArrayList<TabEntry> tabs = null;
	private int currentIndex;
	private MbmActivity activity;
	private TabController controller;
	
	public TabManager(MbmActivity activity) {
		this.activity = activity;
		if (tabs == null)
			this.tabs = new ArrayList<TabEntry>();
		// The first entry has no web view yet, so getCurrentWebView returns null until
		// createWebView(0) runs.
		addTab();
		this.controller = new TabController(activity);
	}
	
	private void applyLayoutParams(MbmWebView view, boolean withToolbar) {
		FrameLayout.LayoutParams layoutParams;
		if (!withToolbar) {
			layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);				
		}
		else {
			// With the toolbar shown, the view starts two button heights down and is three button
			// heights shorter than the screen. For example, screenHeight 800 and buttonSize 60
			// give a height of 620 starting at y 120, which leaves one button height below.
			layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, AppPrefs.screenHeight - Dimens.buttonSize * 3);
			layoutParams.setMargins(0, Dimens.buttonSize * 2, 0, 0);	
		}
		view.setLayoutParams(layoutParams);
	}

	public void addTab() {
		TabEntry entry = new TabEntry();
		entry.index = tabs.size();
		// A newly added tab always becomes the current tab.
		currentIndex = entry.index;
		tabs.add(entry);
	}
	
	public MbmWebView getCurrentWebView() {
		return tabs.get(currentIndex).webView;
	}
	
	public String getCurrentUrl() {
		// Returns an empty string while the current tab has no web view.
		return getCurrentWebView() != null ? getCurrentWebView().getDisplayUrl() : "";
	}
	
	public TabEntry getTab(int i) {
		return tabs.get(i);
	}
	
	public int getTabCount() {
		return tabs.size();
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public TabController getController() {
		return controller;
	}
	
	public MbmWebView createWebView(int i) {
		MbmWebView view = new MbmWebView(activity);
		applyLayoutParams(view, true);      		      		
		activity.registerForContextMenu(view);
		// The view is stored in entry i but is not added to any parent here.
		tabs.get(i).webView = view;
		return view;
	}
	
	public boolean isCurrent(int i) {
		return currentIndex == i;
	}
	
	public void pauseAll() {
		for(TabEntry tabEntry : tabs) {
			if (tabEntry.webView == null) continue;
			// Exceptions are caught for each view, so one failing view does not stop the rest of
			// the loop.
			try {
				tabEntry.webView.onPause();
			}
			catch(Exception e) {}
		}
	}
	
	public void resumeAll() {
		for(TabEntry tabEntry : tabs) {
			if (tabEntry.webView == null) continue;
			try {
				tabEntry.webView.onResume();
			}
			catch(Exception e) {}
		}
	}
	
	public void relayoutAll(boolean withToolbar) {
		for(TabEntry tabEntry : tabs) {
			if (tabEntry.webView == null) continue;
			applyLayoutParams(tabEntry.webView, withToolbar);
		}
	}
	
	public void removeTab(int i) {
			// This keeps the same tab current where possible. With tabs 0 to 3 and current 2:
			// removing 1 makes current 1, which is the same tab; removing 2 makes current 1, the
			// previous tab; removing 3 leaves current at 2. Removing tab 0 while it is current
			// gives -1, which is clamped to 0 below.
			if (currentIndex >= i) 
				currentIndex--;
	        if (tabs.get(i).webView != null)
	        	tabs.get(i).webView.loadData("closing...", "text/html", "Utf-8");
	        tabs.remove(i);
	        // Renumbers the tabs after the removal so each index matches its new list position.
	        for(int j = 0; j < tabs.size(); j++)
	        	tabs.get(j).index = j;
	        // Removing the only tab adds a fresh empty one, which also sets currentIndex to 0.
	        if (tabs.size() == 0) 
	        	addTab();
	        if (currentIndex < 0)
	        	currentIndex = 0;
	}
	
	/**
	 * There is no bounds check; an index outside the list makes getCurrentWebView throw
	 * IndexOutOfBoundsException.
	 */
	public void setCurrentIndex(int i) {
		currentIndex = i;
	}
	
	public void applySettingsToAll() {
		for(TabEntry tabEntry : tabs) {
			if (tabEntry.webView == null) continue;
			tabEntry.webView.applySettings();
		}		
	}

}
