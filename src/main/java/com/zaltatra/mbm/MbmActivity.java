/*
 * The main browser screen. It builds a black root FrameLayout holding the tab controller view, a
 * tab bar, an address bar, a toolbar and a progress bar, and swaps views into it as tabs are
 * opened, switched or closed. The view swapped in is either the current tab's web view or the
 * controller. Each swap detaches the outgoing view (pausing a web view) and attaches the incoming
 * one (resuming a web view, and wrapping it in an InvertFrameLayout kept in nightModeContainer
 * when night mode is on below API 29), then calls showBars to relayout. barsShown records whether
 * the bars are visible and is passed to every tab relayout. Bookmarks and history live in
 * AppPrefs.cachedSettings and are written to file after each change. Exit goes through
 * showExitDialog, which picks what clearPrivateData wipes before finishing.
 */
package com.zaltatra.mbm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import com.zaltatra.mbmbeta.R;

public class MbmActivity extends Activity {

    private FrameLayout rootLayout;
    private TabBar navBar;
    private AddressBar addressBar;
    private MbmToolBar toolBar;
    private TabProgressBar progressBar;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    /**
     * Answered once in onActivityResult for request code 1, with the picked Uri or null, and then
     * set back to null.
     */
    public ValueCallback<Uri> uploadCallback;
    /**
     * Non-null only while the current web view sits inside a night mode wrapper; detachView,
     * showCustomView and hideBars check it to move the wrapper rather than the bare web view.
     */
    private InvertFrameLayout nightModeContainer = null;
    /**
     * showBars slides the bars in only when this was false; it also picks the progress bar
     * position and is passed to relayoutAll.
     */
    private boolean barsShown = true;
    /**
     * True from showCustomView until hideCustomView; the back and menu keys and onPause check it
     * first.
     */
    private boolean fullScreenVideo = false;
    public CookieSyncManager cookieSyncManager;
    public TabManager tabs;
    /**
     * Index 0 is cache, 1 cookies, 2 history, 3 ad-blocker lists, matching the dialog items in
     * showExitDialog and the keys saved in clearPrivateData.
     */
    private boolean[] clearFlags = { false, false, false, false };
    /**
     * The raw URL last passed to loadUrl, before translation; refreshFavicons matches bookmark
     * icons against it.
     */
    private String currentUrl = "";
    public boolean historyCleared = false;


    /**
     * Closes every tab, stores the chosen flags, wipes each selected kind of data and then
     * finishes the activity.
     */
    private void clearPrivateData() {
        closeAllTabs();

        // Saving the choices first makes them the preselected items the next time showExitDialog
        // runs.
        AppPrefs.setFlag("clear_cache", clearFlags[0]);
        AppPrefs.setFlag("clear_cookies", clearFlags[1]);
        AppPrefs.setFlag("clear_history", clearFlags[2]);
        AppPrefs.setFlag("clear_ab_white_list", clearFlags[3]);

        if (clearFlags[0]) {
            WebStorage wb = WebStorage.getInstance();
            wb.deleteAllData();
            // Besides WebStorage, the named cache and web view databases are deleted outright; a
            // failure while clearing form, password or HTTP auth data is ignored so the remaining
            // steps and finish still run.
            this.deleteDatabase(AppPrefs.getCacheDbName());
            this.deleteDatabase(AppPrefs.getWebViewDbName());
            try {
                WebViewDatabase.getInstance(this).clearFormData();
                WebViewDatabase.getInstance(this).clearUsernamePassword();
                WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
            } catch (Exception ex) {
                // do nothing
            }
        }

        if (clearFlags[1]) {
            // CookieSyncManager.createInstance is called before the CookieManager is used to
            // remove cookies.
            CookieSyncManager.createInstance(this);
            CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookie();
        }


        if (clearFlags[2]) {
            // History and ad-block lists are held in cachedSettings, so each is written back to
            // file after being cleared; with both flags set the store is saved twice.
            historyCleared = true;
            AppPrefs.cachedSettings.clearHistory();
            saveBookmarks();
        }

        if (clearFlags[3]) {
            AppPrefs.cachedSettings.clearWhiteListDomains();
            AppPrefs.cachedSettings.clearAllowedDomains();
            AppPrefs.cachedSettings.clearBlackListDomains();
            saveBookmarks();
        }

        finish();
    }


    /**
     * controller is true for the tab controller view and false for a web view, which is paused
     * first, with a failed cast or pause ignored. When a night mode wrapper exists, the web view
     * is taken out of it and the wrapper is removed from the root and forgotten instead of
     * removing the view directly.
     */
    private void detachView(View v, boolean controller) {
        if (!controller) {
            try {
                ((MbmWebView) v).onPause();
            } catch (Exception ex) {
                // do nothing
            }
        }

        if (!controller && nightModeContainer != null) {
            nightModeContainer.removeView(v);
            rootLayout.removeView(nightModeContainer);
            nightModeContainer = null;
            return;
        }

        rootLayout.removeView(v);
    }

    /**
     * Dimens is recomputed from the stored size, so this must run before any relayout that reads
     * it; onCreate, onResume and onConfigurationChanged each call it first.
     */
    private void updateDisplaySize() {
        AppPrefs.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        AppPrefs.screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        Dimens.compute();
        Util.log("### sizes: " +  AppPrefs.screenWidth + ", " + AppPrefs.screenHeight);
    }

    /**
     * Makes the three bars visible and on top. It slides them in over 300 ms only when they were
     * hidden: the tab and address bars from one button size above, the toolbar from one below.
     */
    private void showBars() {
        navBar.setVisibility(View.VISIBLE);
        navBar.bringToFront();
        addressBar.setVisibility(AddressBar.VISIBLE);
        addressBar.bringToFront();
        toolBar.setVisibility(View.VISIBLE);
        toolBar.bringToFront();

        if (!barsShown) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, -Dimens.buttonSize, 0);
            animation.setDuration(300);
            animation.setFillAfter(true);

            navBar.startAnimation(animation);

            animation = new TranslateAnimation(0, 0, -Dimens.buttonSize, 0);
            animation.setDuration(300);
            animation.setFillAfter(true);

            addressBar.startAnimation(animation);

            animation = new TranslateAnimation(0, 0, Dimens.buttonSize, 0);
            animation.setDuration(300);
            animation.setFillAfter(true);

            toolBar.startAnimation(animation);
        }
        // Set before the updates below so updateProgress and relayoutAll see the shown state.
        barsShown = true;

        updateProgress();
        addressBar.setUrl(tabs.getCurrentUrl());
        addressBar.updateGoButton();
        addressBar.layoutChildren();
        navBar.refreshTabs();
        toolBar.reLayout();
        tabs.getController().applyLayout();
        tabs.relayoutAll(barsShown);

        // Focus goes to the layout's dummy view, taking it away from the bars and the page.
        this.findViewById(R.id.dummy).requestFocus();
    }

    /**
     * Sets or clears only the FLAG_FULLSCREEN bit, leaving every other window flag as it was.
     */
    private void setFullscreenFlag(boolean fullscreen) {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.flags = fullscreen ?
                ( params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN )
                :
                ( params.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN );
        this.getWindow().setAttributes(params);
    }

    /**
     * The web view is resumed before being added; a failed cast or resume is ignored.
     */
    private void attachView(View v, boolean controller) {

        if (!controller) {
            try {
                ((MbmWebView) v).onResume();
            } catch (Exception ex) {
                // do nothing
            }
        }

        // below API 29 a web view in night mode is wrapped in its own container
        if (controller || !AppPrefs.isFeatureEnabled("ws_night_mode") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            rootLayout.addView(v);
        else {
            // The wrapper is kept in nightModeContainer so detachView can unwrap it later.
            this.nightModeContainer = new InvertFrameLayout(this);
            nightModeContainer.addView(v);
            rootLayout.addView(nightModeContainer);
        }
    }

    /**
     * Closes the current tab repeatedly; the bound tabCount+3 is re-read each pass as tabs close,
     * and any exception ends the loop and is only printed. selectedIndex is reset to -1 first.
     */
    private void closeAllTabs() {
        AppPrefs.selectedIndex = -1;

        try {
            for (int i = 0; i < tabs.getTabCount()+3; i++) {
                closeTab(tabs.getCurrentIndex());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Enters full-screen video by forcing landscape and the fullscreen flag, hiding the bars,
     * progress bar and current web view, and adding the supplied view on top with the screen kept
     * on. The callback is stored for hideCustomView.
     */
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {

        Util.log("### ON SHOW VIDEO FULL SCREEN");
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setFullscreenFlag(true);

        this.customViewCallback = callback;
        navBar.setVisibility(View.GONE);
        addressBar.setVisibility(View.GONE);
        toolBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        tabs.getCurrentWebView().setVisibility(View.GONE);
        fullScreenVideo = true;

        customView = view;
        customView.setKeepScreenOn(true);



        // When the web view is wrapped, both it and its wrapper leave the hierarchy and errors are
        // ignored; hideCustomView makes a new wrapper under the same test attachView uses.
        try {
            if (nightModeContainer != null) {
                nightModeContainer.removeView(tabs.getCurrentWebView());
                rootLayout.removeView(nightModeContainer);
                nightModeContainer = null;
            }
        } catch(Exception ex) {}
        rootLayout.addView(customView);
        customView.bringToFront();
    }

    /**
     * Orientation and the fullscreen flag are restored even when no video is shown; the rest runs
     * only after showCustomView.
     */
    public void hideCustomView() {
        Util.log("### ON STOP VIDEO FULL SCREEN");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        setFullscreenFlag(false);

        if (!fullScreenVideo)
            return;

        fullScreenVideo = false;

        // Tells the WebChromeClient the custom view is gone before removing it and dropping the
        // reference.
        customViewCallback.onCustomViewHidden();
        rootLayout.removeView(customView);
        customView.setVisibility(View.GONE);
        customView = null;

        // Rebuilds the wrapper removed by showCustomView, using the same night mode and API level
        // test as attachView.
        if (AppPrefs.isFeatureEnabled("ws_night_mode") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            nightModeContainer = new InvertFrameLayout(this);
            nightModeContainer.addView(tabs.getCurrentWebView());
            rootLayout.addView(nightModeContainer);
        }
        navBar.setVisibility(View.VISIBLE);
        addressBar.setVisibility(View.VISIBLE);
        toolBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        tabs.getCurrentWebView().setVisibility(View.VISIBLE);
        navBar.bringToFront();
        addressBar.bringToFront();
        toolBar.bringToFront();
        tabs.getCurrentWebView().bringToFront();
        // showBars reruns the URL, progress and layout updates for the restored page.
        showBars();
    }

    public void refreshToolbars() {
        addressBar.updateGoButton();
        toolBar.reLayout();
    }

    /**
     * Only the current tab updates the address bar; URL changes in background tabs are ignored.
     */
    public void onPageUrlChanged(MbmWebView mbmWebView) {
        if (mbmWebView == tabs.getCurrentWebView()) {
            addressBar.setUrl(mbmWebView.getDisplayUrl());
        }
    }



    /**
     * Opens AddressBarActivity with the shown URL under request code 2; onActivityResult loads the
     * URL it returns.
     */
    public void openAddressBar() {
        this.findViewById(R.id.dummy).requestFocus();

        Intent intent = new Intent(this, AddressBarActivity.class);
        intent.putExtra("URL", this.addressBar.getUrl());
        startActivityForResult(intent, 2);
    }


    public void openBookmark(int idx) {
        Bookmark entry = AppPrefs.cachedSettings.getBookmark(idx);
        loadUrl(entry.getUrl());
    }

    /**
     * A new tab is opened only when the current tab already shows a page; an empty current tab is
     * reused.
     */
    public void loadUrlInNewTab(String url) {
        if (tabs.getCurrentWebView() != null)
            openNewTab();
        loadUrl(url);
    }

    /**
     * The original index is saved first and switched back to, so the new page loads while the
     * earlier tab stays in view.
     */
    public void loadUrlInBackgroundTab(String url) {
        int tabIdx = tabs.getCurrentIndex();
        openNewTab();
        loadUrl(url);
        switchTab(tabIdx);
    }

    public void renameBookmark(int idx) {
        AppPrefs.cachedSettings.renameBookmark(this, idx);
        saveBookmarks();

        tabs.getController().refresh();
        tabs.getController().applyLayout();
    }

    public void saveBookmarks() {
        BookmarkStore.saveToFile(this, AppPrefs.cachedSettings);
    }

    /**
     * In fullscreen mode the bars are hidden before the share is started.
     */
    public void sharePage() {
        if (tabs.getCurrentWebView() != null) {
            if (AppPrefs.isFeatureEnabled("ws_fullscreen"))
                hideBars();
            tabs.getCurrentWebView().shareLink(tabs.getCurrentWebView().getUrl(), tabs.getCurrentWebView().getTitle());
        }
    }


    public void onTabProgress(MbmWebView view, int newProgress) {
        if (view == tabs.getCurrentWebView())
            updateProgress();
    }

    /**
     * The flag is written before applySettingsToAll and the relayout calls that follow.
     */
    public void toggleIncognitoMode() {
        AppPrefs.setFlag("ws_incognito_mode", !AppPrefs.isFeatureEnabled("ws_incognito_mode"));
        tabs.applySettingsToAll();
        navBar.refreshTabs();
        addressBar.layoutChildren();
        toolBar.reLayout();
        tabs.getController().applyLayout();
        tabs.relayoutAll(barsShown);
    }

    /**
     * The flag is written before applySettingsToAll and the relayout calls that follow.
     */
    public void toggleNightMode() {
        AppPrefs.setFlag("ws_night_mode", !AppPrefs.isFeatureEnabled("ws_night_mode"));
        tabs.applySettingsToAll();
        navBar.refreshTabs();
        addressBar.layoutChildren();
        toolBar.reLayout();
        tabs.getController().applyLayout();
        tabs.relayoutAll(barsShown);
    }

    /**
     * Stores the page's icon, title and URL, saves, refreshes the controller and sets
     * selectedIndex to 0; without a page only a message is shown.
     */
    public void addBookmark() {
        if (tabs.getCurrentWebView() != null) {
            AppPrefs.cachedSettings.addBookmark(tabs.getCurrentWebView().getBookmarkIcon(), tabs.getCurrentWebView().getBookmarkTitle(), tabs.getCurrentWebView().getUrl(), false, true);
            saveBookmarks();
            tabs.getController().refresh();
            AppPrefs.selectedIndex = 0;
        } else {
            Util.msg("Cannot add bookmark. Load a webpage first.");
        }
    }


    /**
     * Shows the bar only for a current web view whose progress is 0 to 99, at position 1 with bars
     * shown or 0 with them hidden. Example: progress 42 shows it at 42, while 100 or -1 hides it.
     */
    public void updateProgress() {
        boolean show = true;

        if (tabs.getCurrentWebView() == null || tabs.getCurrentWebView().getLoadProgress() >= 100 || tabs.getCurrentWebView().getLoadProgress() < 0)
            show = false;

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setPos(barsShown ? 1 : 0);
            progressBar.setProgress(tabs.getCurrentWebView().getLoadProgress());
            progressBar.bringToFront();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void removeAllBookmarks() {
        AppPrefs.cachedSettings.removeAllBookmarks(this);
        saveBookmarks();
        tabs.getController().refresh();
        tabs.getController().applyLayout();
    }


    public void removeBookmark(int position) {
        AppPrefs.cachedSettings.removeBookmark(this, position);
        saveBookmarks();
        tabs.getController().refresh();
        tabs.getController().applyLayout();
    }


    /**
     * Hides the bars, opens the WebView find dialog and forces the soft keyboard open.
     */
    public void findOnPage() {
        if (tabs.getCurrentWebView() != null) {
            hideBars();
            tabs.getCurrentWebView().showFindDialog(null, false);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void goForward() {
        if (tabs.getCurrentWebView() != null && tabs.getCurrentWebView().canGoForward()) {
            tabs.getCurrentWebView().goForward();
        }
    }


    /**
     * layoutChildren runs before the address bar is hidden. The web view, or its night mode
     * wrapper, is raised above the hidden bars, then progress and tab layouts follow the hidden
     * state.
     */
    public void hideBars() {
        navBar.setVisibility(View.GONE);
        addressBar.layoutChildren();
        addressBar.setVisibility(AddressBar.GONE);
        toolBar.setVisibility(View.GONE);

        if (tabs.getCurrentWebView() != null) {
            if (nightModeContainer != null)
                nightModeContainer.bringToFront();
            else
                tabs.getCurrentWebView().bringToFront();
        }
        barsShown = false;
        updateProgress();
        tabs.relayoutAll(barsShown);
    }

    public boolean canGoForward() {
        if (tabs.getCurrentWebView() != null)
            return tabs.getCurrentWebView().canGoForward();
        return false;
    }

    public boolean hasPage() {
        return tabs.getCurrentWebView() != null;
    }

    /**
     * When load returns null, a new empty store is saved and used, so cachedSettings is non-null
     * after this.
     */
    public void initBookmarks() {
        AppPrefs.cachedSettings = BookmarkStore.load(this);

        if (AppPrefs.cachedSettings == null) {
            BookmarkStore store = new BookmarkStore();
            BookmarkStore.saveToFile(this, store);
            AppPrefs.cachedSettings = store;
        }
    }

    public void moveBookmark(int startIdx, int endIdx) {
        AppPrefs.cachedSettings.moveBookmark(startIdx, endIdx);
        saveBookmarks();
        tabs.getController().refresh();
    }

    /**
     * Code 1 answers a file upload; the result is null when the pick was cancelled or returned no
     * data. Code 2 loads the URL returned from AddressBarActivity, but only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (uploadCallback == null)
                return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            uploadCallback.onReceiveValue(result);
            uploadCallback = null;
        } else if (requestCode == 2) {
            findViewById(R.id.dummy).requestFocus();

            if (resultCode == RESULT_OK) {
                String url = data.getStringExtra("URL");
                this.addressBar.setUrl(url);
                loadUrl(url);
            }
        }
    }

    /**
     * The display size is re-read before the bars and tabs relayout for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplaySize();
        navBar.refreshTabs();
        addressBar.layoutChildren();
        toolBar.reLayout();
        tabs.getController().applyLayout();
        tabs.relayoutAll(barsShown);
    }


    /**
     * Bookmarks and display size are set up before any bar is built, so the bars' layout has
     * Dimens and cachedSettings ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



        this.historyCleared = false;

        Util.getTxt(1);


        // Stored in the static MbmApp.mainActivity, which other classes can read.
        MbmApp.mainActivity = this;

        AppPrefs.screenDensity = getResources().getDisplayMetrics().density;

        this.initBookmarks();

        this.updateDisplaySize();

        setContentView(R.layout.activity_main);

        tabs = new TabManager(this);

        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());

        cookieSyncManager = CookieSyncManager.createInstance(this);
        CookieManager.getInstance();

        // Child order sets the drawing order: controller at the bottom, then tab bar, address bar,
        // toolbar and the hidden progress bar.
        rootLayout = new FrameLayout(this);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);
        rootLayout.setBackgroundColor(Color.BLACK);

        rootLayout.addView(tabs.getController());

        navBar = new TabBar(this);
        rootLayout.addView(navBar);

        addressBar = new AddressBar(this);
        rootLayout.addView(addressBar);

        toolBar = new MbmToolBar(this);
        rootLayout.addView(toolBar);
        toolBar.requestFocus();

        progressBar = new TabProgressBar(this);
        rootLayout.addView(progressBar);
        progressBar.setVisibility(View.GONE);

        ViewGroup layout = findViewById(R.id.body);
        layout.addView(rootLayout);


        // A URL in the launching intent's data is opened in the first tab.
        Intent startIntent = getIntent();
        Uri data = startIntent.getData();

        if (data != null) {
            this.loadUrl(data.toString());
        }

    }


    /**
     * Back is tried in order: leave video, bring back hidden bars, go back in history, offer exit
     * when at most one empty tab is left, otherwise close the current tab; it is always consumed.
     * Menu toggles the bars unless video is full screen and still passes the key to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullScreenVideo) {
                this.hideCustomView();
            } else if (tabs.getCurrentWebView() != null && !toolBar.isShown()) {
                showBars();
            } else if (tabs.getCurrentWebView() != null && tabs.getCurrentWebView().canGoBack()) {
                tabs.getCurrentWebView().goBack();
            } else if (tabs.getTabCount() <= 1 && tabs.getCurrentWebView() == null) {
                this.showExitDialog();
            } else {
                this.closeTab(tabs.getCurrentIndex());
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU  && !fullScreenVideo) { // hide / show bars
            if (toolBar.isShown() && tabs.getCurrentWebView() != null) {
                hideBars();
            } else {
                showBars();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Pauses all tabs ignoring errors, leaves full-screen video and saves bookmarks.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            tabs.pauseAll();
        } catch(Exception ex) {}

        if (fullScreenVideo)
            this.hideCustomView();

        this.saveBookmarks();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Sizes are re-read and settings reapplied to all tabs before relayout; resume failures are
        // ignored.
        updateDisplaySize();
        tabs.applySettingsToAll();
        navBar.refreshTabs();
        addressBar.layoutChildren();
        toolBar.reLayout();
        tabs.getController().applyLayout();
        tabs.relayoutAll(barsShown);

        try {
            tabs.resumeAll();
        } catch(Exception ex) {}
    }

    /**
     * selectedIndex is set to 0 both inside and after the try, so it holds even when refresh or
     * layout throws.
     */
    public void reloadTabs() {
        this.saveBookmarks();
        try {
            AppPrefs.selectedIndex = 0;
            tabs.getController().refresh();
            tabs.getController().applyLayout();
        } catch(Exception ex) {}
        AppPrefs.selectedIndex = 0;
    }

    public void refreshTabState() {
        tabs.applySettingsToAll();
    }

    /**
     * Detaches what is shown before removeTab, since removing the tab changes what
     * getCurrentWebView returns. It then attaches the new current tab's web view, or the
     * controller when that tab has no page.
     */
    public void closeTab(int tabIdx) {

        if (tabs.getCurrentWebView() != null)
            detachView(tabs.getCurrentWebView(), false);
        else detachView(tabs.getController(), true);

        tabs.removeTab(tabIdx);

        if (tabs.getCurrentWebView() != null)
            attachView(tabs.getCurrentWebView(), false);
        else {
            attachView(tabs.getController(), true);
            tabs.getController().bringToFront();
        }

        showBars();
    }


    /**
     * Swaps the current web view for the controller before adding the tab; when no page is shown
     * the controller is already attached. selectedIndex is reset to -1.
     */
    public void openNewTab() {
        if (tabs.getCurrentWebView() != null) {
            detachView(tabs.getCurrentWebView(), false);
            attachView(tabs.getController(), true);
        }

        tabs.addTab();
        tabs.getController().bringToFront();
        showBars();
        AppPrefs.selectedIndex = -1;
        tabs.getController().applyLayout();
    }


    /**
     * With exit_show off, the saved flags are used without asking. Otherwise clearFlags is passed
     * as the checked array and each toggle is written back into it, so Exit clears what is ticked
     * and Cancel leaves the activity running.
     */
    public void showExitDialog() {
        if (!AppPrefs.isFeatureEnabled("exit_show")) {
            clearFlags[0] = AppPrefs.isFeatureEnabled("clear_cache");
            clearFlags[1] = AppPrefs.isFeatureEnabled("clear_cookies");
            clearFlags[2] = AppPrefs.isFeatureEnabled("clear_history");
            clearFlags[3] = AppPrefs.isFeatureEnabled("clear_ab_white_list");
            clearPrivateData();
            return;
        }

        String[] items = new String[] {
                "Clear cache and form data",
                "Clear cookies",
                "Clear address bar history",
                "Clear Ad-blocker white/black lists"
            };

        clearFlags[0] = AppPrefs.isFeatureEnabled("clear_cache");
        clearFlags[1] = AppPrefs.isFeatureEnabled("clear_cookies");
        clearFlags[2] = AppPrefs.isFeatureEnabled("clear_history");
        clearFlags[3] = AppPrefs.isFeatureEnabled("clear_ab_white_list");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit MiniBrowser");
        builder.setMultiChoiceItems(items, clearFlags, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                clearFlags[which] = isChecked;
            }
        });

        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearPrivateData();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog d = builder.create();
        d.show();
    }

    public void exportBookmarks() {
        BookmarkTransfer bookmarkTransfer = new BookmarkTransfer(this);
        bookmarkTransfer.confirmExport();
    }


    /**
     * The tab bar and go button are always refreshed. The store is saved and the controller
     * refreshed only when updateIcon reports a matching bookmark.
     */
    public void refreshFavicons(boolean updateFav) {
        navBar.refreshTabs();
        addressBar.updateGoButton();

        if (updateFav && tabs.getCurrentWebView() != null) {
            Util.log("try update favicon bookmarks");
            Util.log("#current url: " + tabs.getCurrentWebView().getUrl());
            Util.log("#bookmark url: " + tabs.getCurrentWebView().getBookmarkUrl());

            // The icon is matched against currentUrl, the last URL passed to loadUrl, not the
            // page URL logged above.
            if (AppPrefs.cachedSettings.updateIcon(tabs.getCurrentWebView().getBookmarkIcon(), currentUrl)) {
                saveBookmarks();
                tabs.getController().refresh();
                tabs.getController().applyLayout();
            }
        }
    }

    public void importBookmarks() {
        BookmarkTransfer bookmarkTransfer = new BookmarkTransfer(this);
        bookmarkTransfer.confirmImport();
    }


    /**
     * Goes through loadUrl so currentUrl and the bars are updated as for any other load.
     */
    public void reloadCurrentUrl() {
        if (this.tabs.getCurrentWebView() != null)
            loadUrl(tabs.getCurrentWebView().getUrl());
    }


    /**
     * currentUrl is recorded even when nothing is loaded. If the current web view has
     * useTempFavicon set, loading is only stopped. An empty translated URL loads nothing. A tab
     * without a web view gets one created and swapped in for the controller. Afterwards fullscreen
     * mode hides the bars; otherwise the bars are refreshed only when already shown.
     */
    public void loadUrl(String url) {
        this.currentUrl = url;

        if (tabs.getCurrentWebView() != null && tabs.getCurrentWebView().useTempFavicon) {
            tabs.getCurrentWebView().stopLoading();
            return;
        }

        url = Util.translateUrl(url);

        if (url.equals(""))
            return;

        if (tabs.getCurrentWebView() == null) {

            tabs.createWebView(tabs.getCurrentIndex());
            detachView(tabs.getController(), true);
            attachView(tabs.getCurrentWebView(), false);

        }


        tabs.getCurrentWebView().requestFocus();
        tabs.getCurrentWebView().loadUrl(url);

        if (AppPrefs.isFeatureEnabled("ws_fullscreen"))
            hideBars();
        else if (barsShown)
            showBars();
    }

    /**
     * Follows the same detach, change index, attach order as closeTab, then refreshes the bars.
     */
    public void switchTab(int idx) {
        if (tabs.getCurrentWebView() != null)
            detachView(tabs.getCurrentWebView(), false);
        else detachView(tabs.getController(), true);

        tabs.setCurrentIndex(idx);

        if (tabs.getCurrentWebView() != null)
            attachView(tabs.getCurrentWebView(), false);
        else {
            attachView(tabs.getController(), true);
            tabs.getController().bringToFront();
        }
        showBars();
    }
}
