/*
 * MbmWebViewClient keeps the owning MbmWebView's URL, favicon flags, toolbars, history and cookies
 * in step with each page load, and filters every resource request against the domain and pattern
 * lists in AppPrefs.cachedSettings. Blocked requests get a bundled image instead of network data.
 * Some URL schemes are sent to other apps. Two fields link the callbacks: webViewUrl and
 * isDisabledAdBlockForThisPage are written by shouldOverrideUrlLoading and onPageStarted, then
 * read by shouldInterceptRequest for every subresource of that page.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.zaltatra.mbmbeta.R;

import java.io.InputStream;

public class MbmWebViewClient extends WebViewClient {

    private MbmWebView webView;
    /**
     * Holds the URL of the page now loading, with null stored as "". shouldInterceptRequest checks
     * it for Google hosts.
     */
    private String webViewUrl = "";
    /**
     * Starts true, so filtering stays off until onPageStarted or shouldOverrideUrlLoading sets it
     * false.
     */
    private boolean isDisabledAdBlockForThisPage = true;
    /**
     * Gives the Flash install prompt and the isFlashSupported check used when a navigation goes to
     * a Flash download page.
     */
    private FlashInstaller downloader;

    public MbmWebViewClient(MbmWebView webView) {
        this.webView = webView;
        downloader = new FlashInstaller(webView.activity);
    }

    /**
     * Passes null as the temporary favicon. onPageStarted calls this right after setting
     * useTempFavicon.
     */
    private void showProgressIcon() {
        webView.setTempFavicon(null);
    }

    /**
     * Util.callWithDelay receives this method's name as the string "askForDownloadFlashPlugin", so
     * renaming it also means changing that string.
     */
    public void askForDownloadFlashPlugin() {
        downloader.showInstallPrompt();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Resets the flags set by onReceivedError and onPageStarted, so an earlier failure does
        // not keep favicons suppressed for this page.
        webView.faviconSuppressed = false;
        webView.useTempFavicon = false;
        // The URL is stored before refreshToolbars and recordHistory, so both see the final URL of
        // the load.
        webView.setUrl(url);
        webView.setTempFavicon(BitmapFactory.decodeResource(webView.activity.getResources(), R.drawable.mbm_icon));
        webView.activity.refreshToolbars();
        webView.recordHistory();
        webView.activity.cookieSyncManager.sync();

        Util.log("#### finshed....");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Stays true until onPageFinished or onReceivedError clears it.
        webView.useTempFavicon = true;
        if (favicon != null) {
            Util.log("ON receive favicon2");
        }
        showProgressIcon();

        webView.setUrl(url);

        if (url == null) {
            webViewUrl = "";
        } else {
            webViewUrl = url;
        }

        // For a navigation, shouldOverrideUrlLoading runs before this. The value from
        // webView.whitePage therefore replaces the one it chose, and shouldInterceptRequest sees
        // this one.
        isDisabledAdBlockForThisPage = webView.whitePage;

        Util.log("#### started: "+url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Stays true until the next onPageFinished clears it.
        webView.faviconSuppressed = true;

        webView.useTempFavicon = false;
        webView.suppressFavicon();
        webView.setTempFavicon(BitmapFactory.decodeResource(webView.activity.getResources(), R.drawable.mbm_icon));

        Util.log("ERROR load: "+description);
    }

    /**
     * The handler gets exactly one answer: proceed from Login, or cancel from the Cancel button or
     * from dismissing the dialog with back or a tap outside. Without that answer the request would
     * stay pending.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          final HttpAuthHandler handler, String host, String realm) {

        LayoutInflater factory = LayoutInflater.from(webView.activity);
        final View v = factory.inflate(R.layout.pwd_layout, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(webView.activity);
        dialog.setTitle("Authentication required");
        dialog.setView(v);
        dialog.create();

        // Both fields are read only when Login is pressed, so they hold whatever the user typed.
        final EditText userField = v.findViewById(R.id.user_field);
        final EditText pwdField = v.findViewById(R.id.pwd_field);

        dialog.setPositiveButton("Login",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed(userField.getText().toString(), pwdField.getText().toString());
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        dialog.setOnCancelListener(d -> handler.cancel());
        dialog.show();
    }

    /**
     * Returns a response built from a bundled image to block a request, or the base result so
     * WebView loads it normally. The checks run in this order: allowed domains, social patterns,
     * ad patterns, trusted and white lists, the black list, then file-type exceptions for anything
     * denied.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String rawUrl) {
        // Lowercased so every contains and suffix test ignores case. The lowercased URL goes to
        // super, while the state-0 record keeps rawUrl.
        String url = Util.toString(rawUrl).toLowerCase();

        String domain = Util.getDomainFromUrl(url);

        String tag = "#### loading: ";

        boolean isWhitePage = false;
        if (webViewUrl != null && (
                webViewUrl.contains("://www.google.") ||
                webViewUrl.contains("://images.google.") ||
                webViewUrl.contains("://videos.google."))) {
            isWhitePage = true;
        }
            
        if (!AppPrefs.isFeatureEnabled("ab_enabled")) {
            tag = "#### no ab: ";
        } else if (isDisabledAdBlockForThisPage) {
            tag = "#### white page: ";
        }

        // The tag is only used for logging.
        tag += url;

        boolean allow = true;
        boolean isSocialDomain = false;
        boolean fixedAllowed = false;

        // Filtering needs all three: not a Google page, the ab_enabled feature on, and the page
        // not whitelisted. Otherwise the request goes straight to the state-0 record and super.
        if (!isWhitePage && AppPrefs.isFeatureEnabled("ab_enabled") && !isDisabledAdBlockForThisPage) {
            // Matching is by substring on the domain. An entry "example.com" lets through
            // "cdn.example.com" and skips every later check.
            for (String str : AppPrefs.cachedSettings.getAllowedDomains()) {
                if (domain.contains(str)) {
                    tag = "#### WHITE PAGE FIXED: " + url;
                    allow = true;
                    fixedAllowed = true;
                    break;
                }
            }

            // A social match sets isSocialDomain. Later this picks the banned image and removes
            // the /css/ and image exceptions.
            if (AppPrefs.isFeatureEnabled("ws_block_ab_social")) {
                for (String item : AppPrefs.cachedSettings.getSocialUrlPatterns()) {
                    if (url.contains(item)) {
                        isSocialDomain = true;
                        allow = false;
                        tag = "#### SOCIAL FILTER: " + url;
                        break;
                    }
                }
            }
        
            if (allow && !fixedAllowed) {
                for (String item : AppPrefs.cachedSettings.getAdUrlPatterns()) {
                    if (url.contains(item)) {
                        
                        // never ban Google's own pages
                        if (url.contains("www.google.")) {
                            continue;
                        }
                        
                        tag = "#### BANNED: " + url;
                        allow = false;
                        // Ad hits are also flagged isSocialDomain, so they get the banned image
                        // and lose the same exceptions.
                        isSocialDomain = true;
                        break;
                    }
                }
            }

            // only hosts on one of the white lists pass without further checks
            if (allow && !fixedAllowed) {
                // These lists are checked against the host, while the allowed list above used the
                // domain.
                String host = Util.getHostFromUrl(url);

                // Denied unless the host matches the trusted list or, failing that,
                // getWhiteListDomains. A match in either list re-allows it.
                allow = false;

                for (String str : AppPrefs.cachedSettings.getTrustedDomains()) {
                    if (host.contains(str)) {
                        allow = true;
                        Util.log("..white domain match: "+str);
                        break;
                    }
                }

                if (allow == false) {
                    for (String str : AppPrefs.cachedSettings.getWhiteListDomains()) {
                        if (host.contains(str)) {
                            allow = true;
                            Util.log("..white domain fixed match: "+str);
                            break;
                        }
                    }
                }

                // Only hosts that passed above are checked here. A match is stored with state 1 and
                // answered with the restricted image.
                if (allow) {
                    for (String str : AppPrefs.cachedSettings.getBlackListDomains()) {
                        if (host.contains(str)) {
                            Util.log("#### BLACK: " + url);
                            // The black list only sees hosts that passed a trusted or white list.
                            // Such a hit returns before the file-type exceptions.
                            AppPrefs.cachedSettings.addRequestedUrl(url, 1);
                            try {
                                InputStream IS = MbmApp.getAppContext().getResources().openRawResource(R.drawable.restricted);
                                return new WebResourceResponse("image/png", "UTF-8", IS);
                            } catch (Exception e) {
                                // If the resource fails to open, the request still gets a response
                                // with no data instead of going to the network.
                                return new WebResourceResponse("","", null);
                            }
                        }
                    }
                }

            }

            // Covers requests denied by a pattern or by missing every host list.
            if (!allow) {
                String message = "###ALLOWED: " + url;

                // allow all xml's and css's
                if (Util.strRight(url, 4).equals(".xml") || Util.strLeft(url, 7).equals("file://")) {
                    allow = true;
                    message = "###ALLOWED: " + url;
                    // Adds the URL's domain to the trusted list.
                    AppPrefs.cachedSettings.addTrustedDomain(url);
                } else if (Util.strRight(url, 4).equals(".css") ||
                        url.contains(".css?") ||
                        (!isSocialDomain && url.contains("/css/"))) {
                    allow = true;
                    message = "###ALLOWED FIXED: " + url;
                    AppPrefs.cachedSettings.addTrustedDomain(url);
                } else if (Util.strLeft(url,11).equals("data:image/")) {
                    allow = true;
                    message = "###ALLOWED data-image: " + url;
                } else if (Util.strRight(url,4).equals(".ico")) {
                    allow = true;
                    message = "###ALLOWED icon: " + url;
                } else if (!AppPrefs.isFeatureEnabled("ws_block_ab_images") && !isSocialDomain &&
                        (Util.strRight(url,4).equals(".jpg") ||
                        Util.strRight(url,4).equals(".png") ||
                        Util.strRight(url,4).equals(".gif") ||
                        Util.strRight(url,5).equals(".jpeg"))
                              ) {
                    allow = true;
                    message = "###ALLOWED bcs ab images allowed: " + url;
                } else if (url.endsWith(".mp4") || url.contains(".mp4?")) {
                    allow = true;
                    message = "###ALLOWED mp4 file: " + url;
                } else {
                    allow = false;
                    // Blocked requests are stored with state 1. Here image detection uses contains,
                    // so query-string image URLs fall into the image branch. Social hits get the
                    // banned image, other images the blocked image, and everything else the empty
                    // image.
                    AppPrefs.cachedSettings.addRequestedUrl(url, 1);
                    try {
                        if (url.contains(".jpg") || url.contains(".png") || url.contains(".gif") || url.contains(".jpeg")) {
                            if (isSocialDomain) {
                                Util.log(tag);
                                InputStream IS = MbmApp.getAppContext().getResources().openRawResource(R.drawable.banned);
                                return new WebResourceResponse("image/png", "UTF-8", IS);
                            } else {
                                Util.log("###BLOCKED: " + url);
                                InputStream IS = MbmApp.getAppContext().getResources().openRawResource(R.drawable.blocked);
                                return new WebResourceResponse("image/png", "UTF-8", IS);
                            }
                        } else {
                            InputStream IS = MbmApp.getAppContext().getResources().openRawResource(R.drawable.empty);
                            return new WebResourceResponse("image/png", "UTF-8", IS);
                        }
                    } catch (Exception e) {
                        return new WebResourceResponse("","", null);
                    }
                }

                // The log line then names the exception that let the request through.
                tag = message;
            }
        }

        // Reached by every request not answered above, filtered or not. It is stored with state 0
        // under its original-case URL.
        AppPrefs.cachedSettings.addRequestedUrl(rawUrl,0);
        
        Util.log(tag);

        // The base WebViewClient returns null, and null lets WebView fetch the resource itself.
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Util.log("#### request: "+url);

        AppPrefs.cachedSettings.setCurrentPageUrl(url);

        if (url.startsWith("market://") || url.startsWith("mailto:") ||
                url.startsWith("tel:") || url.startsWith("callto:") ||
                url.startsWith("skype:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URL goes to the system as an ACTION_VIEW intent, and WebView does not load it.
            intent.setData(Uri.parse(url));
            webView.activity.startActivity(intent);
        } else if (url.startsWith("intent://maps")) {
            String newUrl = url.replace("intent://","https://");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(newUrl));
            intent.setPackage("com.google.android.apps.maps");
            webView.activity.startActivity(intent);
        } else if ((url.contains("://get.adobe.com/flashplayer") ||
                      url.contains("://www.adobe.com/go/getflashplayer"))
                      && !downloader.isFlashSupported()) {
            // The install prompt appears 3000 ms later, while the archive page loads in this view.
            Util.callWithDelay(this, "askForDownloadFlashPlugin", 3000);
            webView.loadUrl("http://helpx.adobe.com/flash-player/kb/archived-flash-player-versions.html");
        } else {
            // The domain of every ordinary navigation is trusted before its page loads.
            AppPrefs.cachedSettings.addTrustedDomain(url);

            // isAllowed decides whether filtering is off for the new page. onPageStarted may still
            // replace this value.
            if (AppPrefs.cachedSettings.isAllowed(url)) {
                isDisabledAdBlockForThisPage = true;
                Util.log("...WHITE PAGE...");
            } else {
                isDisabledAdBlockForThisPage = false;
            }
            
            return super.shouldOverrideUrlLoading(view, url);
        }

        return true;
    }

}
