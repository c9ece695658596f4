/*
 * Checks three pieces of page handling with the activity started normally: the tab progress bar
 * following WebChromeClient progress, the file chooser that starts an activity for a result and
 * hands the answer to the page's callback, and FlashInstaller acting on a download result for a
 * file in the app's download folder.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** Progress bar, file upload and the Flash download path. */
public class PagePartsTest extends BrowserTest {

    @Test
    public void progressBarFollowsTheLoadingPage() {
        start("example.org");
        TabProgressBar bar = view(TabProgressBar.class);
        assertEquals(View.GONE, bar.getVisibility());
        // A partial value such as 40 shows the bar and 100 hides it.
        chrome().onProgressChanged(web(), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome().onProgressChanged(web(), 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pickedFileReachesThePageAndCancelGivesNull() {
        start("example.org");
        // Minimal chooser parameters; the intent from createIntent is the one the browser starts.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        AtomicReference<Uri[]> received = new AtomicReference<>();
        // The page's side: the callback keeps whatever the browser delivers, including null.
        ValueCallback<Uri[]> page = received::set;
        ShadowActivity shadow = shadowOf(activity);

        // true tells the WebView the browser has taken the callback and will answer it.
        assertTrue(chrome().onShowFileChooser(web(), page, params));
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://files/photo.jpg");
        // The chosen content Uri reaches the page as a one-element array.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] { file }, received.get());

        chrome().onShowFileChooser(web(), page, params);
        // A cancelled choice still answers the page, with null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get());
    }

    @Test
    public void finishedFlashDownloadIsInstalledAndFailedOneRemoved() throws Exception {
        start(null);
        FlashInstaller installer = new FlashInstaller(activity);
        // The file must exist before the result arrives, since the install intent points at it and
        // a failure deletes it.
        File apk = new File(Util.getMbmFilePath("Downloads/flashplugin.apk"));
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());

        installer.onResult(FlashDownloadTask.DownloadListener.DownloadResult.FINISHED);
        // A finished download starts an activity on that file by its file Uri with the APK MIME
        // type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        installer.onResult(FlashDownloadTask.DownloadListener.DownloadResult.FAILED);
        // A failed download is reported in a toast and the file is removed.
        assertEquals("Download failed.", toast());
        assertFalse(apk.exists());
    }
}
