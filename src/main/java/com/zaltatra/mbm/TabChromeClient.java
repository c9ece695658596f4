/*
 * Passes one MbmWebView's chrome events on to that view and to its activity. Favicons and load
 * progress go to the web view. Full-screen custom views go to the activity's showCustomView and
 * hideCustomView. File-chooser requests are sent out through startActivityForResult.
 */
package com.zaltatra.mbm;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zaltatra.mbmbeta.R;

public class TabChromeClient extends WebChromeClient {
	
	private MbmWebView webView;
	
	public TabChromeClient(MbmWebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		Util.log("ON receive favicon");
		// Hands the page's icon to the owning MbmWebView, whose state TabView reads when it builds
		// a tab button.
		webView.setRealFavicon(icon);
	}
	
	@Override
	public void onHideCustomView() {
		webView.activity.hideCustomView();
	}

	@Override
	public void onShowCustomView(View view,
			android.webkit.WebChromeClient.CustomViewCallback callback) {
		Util.log("## onShowCustomView");
		webView.activity.showCustomView(view, callback);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onShowCustomView(View view, int requestedOrientation,
			android.webkit.WebChromeClient.CustomViewCallback callback) {
		Util.log("## onShowCustomView2");
		// The older overload ignores requestedOrientation and takes the same path as the
		// two-argument version.
		webView.activity.showCustomView(view, callback);
	}
	
    @Override
    public void onProgressChanged(WebView view, int progress) {
    	webView.setProgress(progress);
    }
	
    /**
     * A page's file input: the file picked for request 1 reaches the page's callback through the
     * activity's uploadCallback, as a one-element array, or null on cancel.
     */
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // The callback is set before the picker starts, so it is in place when a result comes
        // back; each new chooser request replaces the previous callback. Returning true tells
        // WebView that this client handles the chooser and will call filePathCallback.
        webView.activity.uploadCallback = uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
        webView.activity.startActivityForResult(fileChooserParams.createIntent(), 1);
        return true;
    }

    @Override
    public View getVideoLoadingProgressView() {
    	Util.log("## getVideoProgressView");
        LayoutInflater inflater = LayoutInflater.from(webView.activity);
        // The view is inflated with no parent, so layout_ attributes on its root element are not
        // applied.
        return inflater.inflate(R.layout.progress_video, null);
    }


}
