/*
 * Shared base for Robolectric tests of the browser: start builds MbmActivity from a launcher or
 * view intent and keeps the activity and its controller in fields that every instance helper
 * reads, so start must run first. The WebView helpers reach the current tab's clients through
 * Robolectric shadows, which lets a test call page callbacks directly. The dialog and key helpers
 * run the main looper after each action, so posted work has finished before the test asserts.
 */
package com.zaltatra.mbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zaltatra.mbmbeta.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helpers: starts the browser as Android would and drives it as a person and a page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTest {
    protected MbmActivity activity;
    protected ActivityController<MbmActivity> controller;

    protected MbmActivity start(String address) {
        // A null address gives a launcher start; otherwise the address becomes the intent's data,
        // as when another app opens a link.
        Intent intent = address == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        AppPrefs.selectedIndex = -1; // static state, as in a new process
        // setup runs create, start, post-create, resume and visible in order, so the activity is
        // on screen before the test touches it.
        controller = Robolectric.buildActivity(MbmActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected MbmWebView web() {
        // Null while the current tab shows the command table instead of a page.
        return activity.tabs.getCurrentWebView();
    }

    protected WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    protected WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    protected String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    /** A page finishing its load as the WebView reports it. */
    protected void pageLoads(String url) {
        // Started comes before finished so the client sees the same pair of calls a real load
        // gives.
        client().onPageStarted(web(), url, null);
        client().onPageFinished(web(), url);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static List<String> items(AlertDialog dialog) {
        List<String> list = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) list.add(item.toString());
        return list;
    }

    protected static void choose(String item) {
        AlertDialog dialog = dialog();
        // The item is found by its exact text; indexOf gives -1 when it is missing.
        shadowOf(dialog).clickOnItem(items(dialog).indexOf(item));
        idle();
    }

    protected static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static String toast() {
        // Toasts use a custom layout, so the text is read from its R.id.toast_text view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    protected <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    protected <T extends View> T view(Class<T> type) {
        return views(type).get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Pre-order walk: a parent is added before its children, so index 0 is the outermost match
        // in layout order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** Toolbar buttons: 0 forward, 1 night, 2 incognito, 3 ad-block, 4 browsing mode, 5 tools, 6 exit. */
    protected View tool(int index) {
        return view(MbmToolBar.class).getChildAt(index);
    }

    protected static int background(View view) {
        // Gives the drawable resource the background was inflated from, for comparing against
        // R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    protected static void key(android.app.Activity screen, int code) {
        // Only the key-down event is sent; no key-up follows.
        screen.onKeyDown(code, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        idle();
    }

    protected static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}
