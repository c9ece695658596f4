/*
 * Runs one browser tab: it loads URLs, sets the user agent and ad-block page state, and handles
 * the long-press and download flows. A long press asks the page for the focused node's link
 * details. hitTestHandler stores them in hitUrl, hitTitle, imageUrl and downloadUrl, then
 * showHitDialog builds a menu from getOptions, and onMenuOptionSelected acts on the clicked label.
 * Downloads reach showDownloadDialog either from the page's DownloadListener or from the menu, and
 * startDownload enqueues them with the system DownloadManager. The favicon, progress and URL
 * setters store their value and then call back into the owning activity so it can redraw.
 */
package com.zaltatra.mbm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.zaltatra.mbmbeta.R;

import java.util.ArrayList;

/**
 * WebView for one browser tab. It keeps the last long-press hit (link, title, image, download
 * target) and handles the context menu, downloads and favicon state. The constructor casts its
 * Context to MbmActivity, so it must be created with that activity.
 */
public class MbmWebView extends WebView implements View.OnLongClickListener {

    /**
     * Owning activity, set from the constructor's Context. Every dialog, intent and tab callback
     * in this view goes through it.
     */
    public MbmActivity activity;
    private MbmWebViewClient webViewClient;
    private TabChromeClient chromeClient;
    /**
     * Stays -1 until setProgress is first called, so callers can tell that no progress has been
     * reported yet.
     */
    private int loadProgress = -1;
    /**
     * The URL with any scheme added by loadUrl, or the value given to setUrl. getDisplayUrl reads
     * it.
     */
    private String currentUrl;
    /**
     * hitUrl, hitTitle and imageUrl hold the last long press and are never reset between presses.
     * If a later query fails, the menu is built from these older values.
     */
    private String hitUrl;
    private String hitTitle;
    private String imageUrl;
    private Bitmap realFavicon = null;
    private ArrayList<CharSequence> menuOptions;
    private ArrayList<CharSequence> adBlockOptions;
    private Bitmap tempFavicon = null;
    /**
     * Read first by getFavicon, ahead of the real icon. faviconSuppressed is set by
     * suppressFavicon and cleared on every loadUrl.
     */
    public boolean useTempFavicon = false;
    public boolean faviconSuppressed = false;
    /**
     * Raw input that loadUrl received without a scheme, e.g. "a.org". It is empty for full URLs
     * and after suppressFavicon. recordHistory stores only this value.
     */
    private String typedUrl;

    /**
     * Public flag that is recomputed on every loadUrl. It is false before the first load.
     */
    public boolean whitePage = false;

    /**
     * Last result of getHitTestResult. hitTestHandler and showHitDialog read its extra value
     * later, so it is null until the first long press.
     */
    private HitTestResult hitTestResult;
    /**
     * Shared by both download paths. The DownloadListener or hitTestHandler sets these two fields,
     * and showDownloadDialog and startDownload read them later.
     */
    private String downloadUrl;
    private String fileName;

    public MbmWebView(Context context) {
        super(context);
        activity = (MbmActivity) context;

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Both clients receive this view, so their callbacks can reach back into it and its
        // activity.
        webViewClient = new MbmWebViewClient(this);
        setWebViewClient(webViewClient);
        chromeClient = new TabChromeClient(this);
        setWebChromeClient(chromeClient);
        applySettings();

        setLongClickable(true);
        setOnLongClickListener(this);
        // Triggered when a page response is a download rather than a page to show.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Util.log("#DOWNLOAD: " + url);
                Util.log("content: "+contentDisposition);
                // Stored for startDownload, which runs later from the file-name dialog.
                downloadUrl = url;
                fileName  = Util.getFileNameFromDownloadRequest(contentDisposition);
                // When Content-Disposition yields no name, the name is taken from the URL instead.
                if (fileName.equals("")) {
                    fileName = Util.getDownloadFileNameFromUrl(url);
                }
                // An .mp3 is handed to an audio viewer through ACTION_VIEW and is not downloaded.
                if (fileName.endsWith(".mp3")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "audio/*");
                    activity.startActivity(intent);
                    return;
                }
                showDownloadDialog();
            }
        });
        // The current page URL starts empty until loadUrl sets it.
        AppPrefs.cachedSettings.setCurrentPageUrl("");
    }

    private void prepareDownload() {
    }
    /**
     * Reached only from the long-press menu's "Ad-block options" entry, so imageUrl is the last
     * hit's image source. The click index is resolved against adBlockOptions by
     * onAbOptionSelected.
     */
    private void showAdBlockDialog() {
        final CharSequence[] options = getAbOptions();
        if (options.length == 0) return;
        final AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // The dialog title shows both domains, so the user can see which server each option refers
        // to.
        b.setTitle("Image server: " + Util.getDomainFromUrl(imageUrl)+"\nThis page: "+Util.getDomainFromUrl(getUrl()));
        b.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAbOptionSelected(which);
            }
        });
        b.create().show();
    }
    /**
     * Shows the stripped fileName for editing. Only a non-empty name starts the download. An empty
     * name shows a message and nothing is enqueued.
     */
    private void showDownloadDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // With a null parent, the inflated view is attached only when the dialog shows it. The
        // layout supplies the file_name field read below.
        final View view = inflater.inflate(R.layout.download_dlg_layout, null);

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("Choose file name:");
        b.setView(view);
        b.create();

        final EditText fileNameField = view.findViewById(R.id.file_name);
        // The proposed name comes from fileName, which the DownloadListener or hitTestHandler set
        // before this dialog opened.
        fileNameField.setText(Util.stripFileName(fileName));

        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // This local shadows the fileName field. The field keeps the unedited name, and
                // only the text the user confirmed is passed to startDownload.
                String fileName = fileNameField.getText().toString();
                if (fileName.length() > 0) {
                    startDownload(fileName);
                } else {
                    Util.msg("File name cannot be blank");
                }
            }
        });
        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        b.create().show();
    }
    /**
     * The file is saved under the public Downloads directory with the name the user confirmed.
     * Completion is reported in the notification bar.
     */
    private void startDownload(String fileName) {
        prepareDownload();
        try {
            // Any exception from parsing downloadUrl, building the request or enqueueing it lands
            // in the catch below.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            // The name goes unchanged into the public Downloads directory, e.g. "a.pdf" is saved
            // as Downloads/a.pdf.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Lets the media scanner index the finished file, so it shows up in media apps.
            request.allowScanningByMediaScanner();
            DownloadManager manager = (DownloadManager) MbmApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Util.msg("Download started. Watch phone's status bar for download status.");
        } catch (Exception ex) {
            // Any failure counts as a missing storage permission unless that permission is already
            // granted. In that case only the exception message is shown.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Util.msgWarningLong(ex.getMessage());
            }
            else {
                Util.msgWarningLong("Accept permission request first and then try download again.");
                final String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                final Handler handler = new Handler();
                // The permission request (request code 1) is posted 2000 ms later, after the
                // warning has appeared. The user has to start the download again afterwards.
                handler.postDelayed(() -> ActivityCompat.requestPermissions(activity, perms, 1), 2000);
            }
        }
    }
    /**
     * Options are matched by their label text, so these strings must stay identical to those added
     * in getAbOptions. Every matched option reloads the page. An unmatched one does nothing.
     */
    private void onAbOptionSelected(int position) {
        // The cast holds because getAbOptions adds only String labels.
        String option = (String) adBlockOptions.get(position);
        if (option.equals("Show all content on this page")) {
            AppPrefs.cachedSettings.addAllowedDomain(getUrl());
        }
        else if (option.equals("Allow images from this server")) {
            AppPrefs.cachedSettings.addWhiteListDomain(imageUrl);
        }
        else if (option.equals("Enable Ad-block for this page")) {
            AppPrefs.cachedSettings.removeAllowedDomain(getUrl());
        }
        else if (option.equals("Block images from this server")) {
            AppPrefs.cachedSettings.removeWhiteListDomain(imageUrl);
        }
        else {
            return;
        }
        // The page reloads so that the changed allowed list or image white list applies to its
        // content.
        activity.reloadCurrentUrl();
    }
    /**
     * Options are matched by their label text, so these strings must stay identical to those added
     * in getOptions.
     */
    private void onMenuOptionSelected(int position) {
        // The same String cast as in onAbOptionSelected holds, because getOptions adds only String
        // literals.
        String option = (String) menuOptions.get(position);
        ClipboardManager cm;
        ClipData cd;
        if (option.equals("Open in new tab")) {
            activity.loadUrlInNewTab(hitUrl);
        } else if (option.equals("Open in background")) {
            activity.loadUrlInBackgroundTab(hitUrl);
        } else if (option.equals("Copy link")) {
            cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cd = ClipData.newPlainText("url", hitUrl);
            cm.setPrimaryClip(cd);
        } else if (option.equals("Copy image link")) {
            cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cd = ClipData.newPlainText("url", imageUrl);
            cm.setPrimaryClip(cd);
        } else if (option.equals("Download")) {
            // Uses the downloadUrl and fileName that hitTestHandler set for this press, not those
            // of an earlier page download.
            showDownloadDialog();
        } else if (option.equals("Ad-block options")) {
            showAdBlockDialog();
        } else if (option.equals("Share link")) {
            shareLink(hitUrl,hitTitle);
        } else if (option.equals("Share image link")) {
            shareLink(imageUrl,hitTitle);
        } else {
            return;
        }
    }
    /**
     * Reuses one list across calls. onAbOptionSelected maps a clicked index back into this same
     * list, so it must not change while the dialog is open. Allowed pages get a single option.
     * Other pages get one image-server option plus the page option.
     */
    private CharSequence[] getAbOptions() {
        if (adBlockOptions == null) {
            adBlockOptions = new ArrayList<>();
        }
        else {
            adBlockOptions.clear();
        }
        // The page check uses the loaded page's URL, and the image check uses the last hit's image
        // source. Example: on an allowed page the list is just ["Enable Ad-block for this page"].
        // On another page whose image server is not white-listed it is ["Allow images from this
        // server", "Show all content on this page"].
        if (AppPrefs.cachedSettings.isAllowed(getUrl())) {
            adBlockOptions.add("Enable Ad-block for this page");
        }
        else {
            if (AppPrefs.cachedSettings.isWhiteListed(imageUrl)) {
                adBlockOptions.add("Block images from this server");
            } else {
                adBlockOptions.add("Allow images from this server");
            }
            adBlockOptions.add("Show all content on this page");
        }
        return adBlockOptions.toArray(new CharSequence[adBlockOptions.size()]);
    }
    /**
     * Builds the long-press menu from the last hit. As in getAbOptions, the list is reused and
     * indexes map back into it. Link options need a non-empty hitUrl. Image options appear only
     * when the image URL differs from the link, so a plain image is not listed twice.
     */
    private CharSequence[] getOptions() {
        if (menuOptions == null) {
            menuOptions = new ArrayList<>();
        }
        else {
            menuOptions.clear();
        }
        int type = hitTestResult.getType();
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE ||
                type == WebView.HitTestResult.IMAGE_TYPE
        ) {
            if (!hitUrl.equals("")) {
                menuOptions.add("Open in new tab");
                menuOptions.add("Open in background");
                menuOptions.add("Copy link");
                menuOptions.add("Share link");
            }
            if (!imageUrl.equals("") && !imageUrl.equals(hitUrl)) {
                menuOptions.add("Copy image link");
                menuOptions.add("Share image link");
            }
        }
        // This check sits outside the type test, so any hit with an image source gets Ad-block
        // options when the ab_enabled feature is on.
        if (!imageUrl.equals("") && AppPrefs.isFeatureEnabled("ab_enabled")) {
            menuOptions.add("Ad-block options");
        }

        // downloadUrl is the image source or, without one, the link, so Download appears whenever
        // either exists.
        if (!downloadUrl.equals("")) menuOptions.add("Download");

        return menuOptions.toArray(new CharSequence[menuOptions.size()]);
    }

    @Override
    public int findAll(String query) {
        // An empty or null query returns 0 matches without calling the WebView search.
        if (query == null || query.isEmpty()) return 0;
        return super.findAll(query);
    }

    @Override
    public void findAllAsync(String query) {
        if (query == null || query.isEmpty()) return;
        super.findAllAsync(query);
    }
    /**
     * Returns only the page's real icon and never the temp one, so bookmarks get null until
     * setRealFavicon has run.
     */
    public Bitmap getBookmarkIcon() {
        return realFavicon;
    }

    public String getBookmarkTitle() {
        String title = getTitle();
        return (title == null || title.equals("")) ? getUrl() : title;
    }

    public String getBookmarkUrl() {
        return getUrl();
    }

    public String getDisplayUrl() {
        return currentUrl != null ? currentUrl.replace("https://", "") : "";
    }

    @Override
    public Bitmap getFavicon() {
        // Priority: a forced temp icon, then the page's real icon, then nothing if suppressed,
        // otherwise the temp icon.
        if (useTempFavicon) {
            return tempFavicon;
        }
        if (realFavicon != null) {
            return realFavicon;
        }
        if (faviconSuppressed) {
            return null;
        }
        return tempFavicon;
    }

    @Override
    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        Util.log("###getHttpAuthUsernamePassword");
        return new String[] {"", ""};
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    @Override
    public void loadUrl(String url) {
        // Each load starts with typedUrl empty and the favicon state reset. Only scheme-less input
        // sets typedUrl again below.
        typedUrl = "";
        faviconSuppressed = false;
        // Clears the previous page's icon so it is not shown for the new page.
        realFavicon = null;
        currentUrl = url;
        if (!url.contains("://")) {
            currentUrl = "http://" + url;
            typedUrl = url;
        }
        // The agent is reset per load only with the mobile-agent feature on. Otherwise the desktop
        // agent set by applySettings stays in place.
        if (AppPrefs.isFeatureEnabled("user_agent_mobile")) {
            String agent;
            // With the mobile agent enabled, translate pages with "#" still get the desktop agent.
            // All other pages get the stored agent.
            if (url.contains("translate.google.com/#")) {
                agent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36";
            }
            else {
                agent = AppPrefs.defaultUserAgent;
            }
            WebSettings webSettings = this.getSettings();
            webSettings.setUserAgentString(agent);
        }

        // Every URL passed to loadUrl is added as a trusted domain before it loads.
        AppPrefs.cachedSettings.addTrustedDomain(currentUrl);
        // whitePage reflects whether the target domain is on the allowed list at load time.
        if (AppPrefs.cachedSettings.isAllowed(currentUrl)) {
            Util.log("...WHITE PAGE...: "+ currentUrl);
            whitePage = true;
        } else {
            whitePage = false;
        }

        // The store's current page URL is updated before the WebView starts loading, so it already
        // names the new page during the load.
        AppPrefs.cachedSettings.setCurrentPageUrl(currentUrl);
        super.loadUrl(currentUrl);
    }
    @Override
    public boolean onLongClick(View view) {
        try {
            // Kept in the field because hitTestHandler later reads its extra value when the page's
            // reply arrives.
            hitTestResult = getHitTestResult();
            // Returning false for these types leaves the long press to the default WebView
            // handling. Returning true consumes it.
            if (hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE      ||
                    hitTestResult.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE    ||
                    hitTestResult.getType() == WebView.HitTestResult.EMAIL_TYPE        ||
                    hitTestResult.getType() == WebView.HitTestResult.GEO_TYPE          ||
                    hitTestResult.getType() == WebView.HitTestResult.PHONE_TYPE) {
                return false;
            }
            // The link details arrive asynchronously in hitTestHandler, which then shows the menu.
            requestFocusNodeHref(hitTestHandler.obtainMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the query fails, the menu is still built from whatever hit fields are already
            // set.
            showHitDialog();
        }
        // true is returned after a failure too, so the long press is consumed either way.
        return true;
    }
    /**
     * Created when the view is constructed, so messages are handled on that thread. The Bundle
     * carries "url", "title" and "src". Null values become empty strings.
     */
    public Handler hitTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hitUrl = Util.toString(msg.getData().getString("url"));
            hitTitle = Util.toString(msg.getData().getString("title"));
            imageUrl = Util.toString(msg.getData().getString("src"));
            // The download target prefers the image source and falls back to the link.
            downloadUrl = imageUrl;
            if (hitTitle.equals("")) {
                // Title fallback: the link URL, or the raw hit-test extra when there is no link.
                hitTitle = hitUrl.equals("") ? Util.toString(hitTestResult.getExtra()) : hitUrl;
            }
            if (hitUrl.equals("")) hitUrl = hitTestResult.getExtra();
            if (downloadUrl.equals("")) downloadUrl = hitUrl;
            // The file name is derived from the URL again for each press. When both the link and
            // the image are empty, fileName keeps its previous value.
            if (!Util.toString(downloadUrl).equals("")) fileName  = Util.getDownloadFileNameFromUrl(downloadUrl);
            showHitDialog();
        }
    };
    @Override
    public void onPause() {
        super.onPause();
        return;
    }

    /*
        When the fullscreen feature is enabled, a touch on the WebView hides the status bar and navigation bar.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (AppPrefs.isFeatureEnabled("ws_fullscreen")) {
            activity.hideBars();
        }
        return super.onTouchEvent(ev);
    }
    /**
     * Skipped in incognito mode and after history was cleared. Only URLs the user typed without a
     * scheme are recorded.
     */
    public void recordHistory() {
        if (AppPrefs.isFeatureEnabled("ws_incognito_mode")) return;
        if (activity.historyCleared) return;
        if (typedUrl != null && !typedUrl.equals("")) {
            // Util.trimUrl shapes the typed text before it enters history, and saveBookmarks is
            // called after each added entry.
            AppPrefs.cachedSettings.addHistory(Util.trimUrl(typedUrl));
            activity.saveBookmarks();
        }
        return;
    }
    private void showHitDialog() {
        // Nothing is shown when the hit produced no options.
        CharSequence[] options = getOptions();
        if (options.length == 0) return;

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // The title is the hitTitle resolved by hitTestHandler: the page's title, else the link,
        // else the raw extra.
        b.setTitle(hitTitle);
        Util.log("#hitUrl: "+hitUrl);
        Util.log("#hitTitle: "+hitTitle);
        Util.log("#hitPictureUrl: "+imageUrl);
        Util.log("#extra: "+ hitTestResult.getExtra());
        b.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onMenuOptionSelected(which);
            }
        });
        b.create().show();
    }
    public void applySettings() {
        // Every call writes each setting from the current preferences, so a later call overrides
        // an earlier one.
        WebSettings settings = getSettings();
        // On the first call, defaultUserAgent is seeded with the WebView's default user agent and reused
        // from then on.
        if (AppPrefs.defaultUserAgent.equals("")) {
            AppPrefs.defaultUserAgent = settings.getUserAgentString();
        }
        // Incognito turns off DOM storage, databases, saved form data and content/file access.
        // Normal mode turns them back on, because the same view may be reconfigured.
        if (AppPrefs.isFeatureEnabled("ws_incognito_mode")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.setSafeBrowsingEnabled(true);
            }
            settings.setDatabaseEnabled(false);
            settings.setDomStorageEnabled(false);
            settings.setSaveFormData(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccess(false);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.setSafeBrowsingEnabled(false);
            }
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setSaveFormData(true);
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(false);
        }
        settings.setDisplayZoomControls(false);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setBuiltInZoomControls(true);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // On API 33 and later darkening is first allowed here. The night-mode block below then
        // sets it on or off again according to the preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(true);
        }
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        // The mobile feature keeps the stored default agent. Without it, a fixed desktop agent is
        // used. loadUrl repeats this choice for each page.
        String agent = AppPrefs.defaultUserAgent;
        if (!AppPrefs.isFeatureEnabled("user_agent_mobile")) {
            agent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36";
        }
        settings.setUserAgentString(agent);

        boolean autoSize = AppPrefs.isFeatureEnabled("ws_autosize");
        // Autosizing pairs TEXT_AUTOSIZING with overview mode and a wide viewport. Without
        // autosizing, all three are off.
        settings.setLayoutAlgorithm(autoSize ? WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING : WebSettings.LayoutAlgorithm.NORMAL);
        if (autoSize) {
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        }
        else {
            settings.setLoadWithOverviewMode(false);
            settings.setUseWideViewPort(false);
        }
        // setInitialScale takes a percentage, and the stored zoom is passed through unchanged.
        setInitialScale(AppPrefs.getZoom());

        int textzoom = AppPrefs.getTextSize();
        // A stored text size of 0 means the default of 100 percent.
        settings.setTextZoom(textzoom == 0 ? 100 : textzoom);
        // The minimum font size comes straight from preferences, with no default substituted.
        settings.setMinimumFontSize(AppPrefs.getMinTextSize());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String color;
            if (AppPrefs.isFeatureEnabled("ws_night_mode")) {
                // Algorithmic darkening is preferred. Force-dark is used only where that feature
                // is missing.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);
                } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                }
                color = "#000000";
            }
            else {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false);
                } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
                }
                color = "#ffffff";
            }
            // The background behind the page is set to match the night-mode choice.
            setBackgroundColor(Color.parseColor(color));
        }
        return;
    }

    /**
     * Stores the value, then notifies the activity so it can update progress for this tab.
     */
    public void setProgress(int progress) {
        loadProgress = progress;
        activity.onTabProgress(this, progress);
    }

    /**
     * Replaces the page icon and asks the activity to refresh favicons with true. setTempFavicon
     * passes false instead.
     */
    public void setRealFavicon(Bitmap icon) {
        realFavicon = icon;
        activity.refreshFavicons(true);
    }

    public void setTempFavicon(Bitmap icon) {
        tempFavicon = icon;
        activity.refreshFavicons(false);
    }

    /**
     * Unlike loadUrl, this only replaces currentUrl. No scheme is added, and typedUrl, whitePage
     * and the store are left unchanged.
     */
    public void setUrl(String url) {
        currentUrl = url;
        activity.onPageUrlChanged(this);
    }

    /**
     * Also clears typedUrl, so recordHistory will not record this page.
     */
    public void suppressFavicon() {
        typedUrl = "";
        faviconSuppressed = true;
    }
    public void shareLink(String url, String title) {
        // A plain-text SEND intent carries the title as EXTRA_SUBJECT and the URL as EXTRA_TEXT,
        // and it is offered through a chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }
}
