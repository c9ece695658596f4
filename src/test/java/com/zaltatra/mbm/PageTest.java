/*
 * Exercises what the current tab's clients do for a page: filtering subresource requests through
 * shouldInterceptRequest, routing links through shouldOverrideUrlLoading, login dialogs,
 * long-press menus, downloads and full-screen video, plus the LinksActivity list of requested
 * URLs. Ad-block behaviour depends on flags set through AppPrefs.setFlag and on the lists and
 * requested-URL log in AppPrefs.cachedSettings, the same store LinksActivity and the ad-block
 * options read back. Filtering is judged against the page last reported by onPageStarted, so tests
 * report a page start before asking about its requests.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView.HitTestResult;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaltatra.mbmbeta.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ad-block filtering, page menus, downloads, other apps, login, video and requested URLs. */
public class PageTest extends BrowserTest {

    private WebResourceResponse request(String url) {
        // null means the request goes to the network untouched; a filtered one is answered with a
        // local picture.
        return client().shouldInterceptRequest(web(), url);
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The drawable a filtered request was answered with. */
    private int picture(WebResourceResponse response) throws Exception {
        // The stream is read once and compared byte for byte with each candidate raw resource; 0
        // means none matched.
        byte[] data = bytes(response.getData());
        for (int id : new int[] { R.drawable.banned, R.drawable.blocked, R.drawable.empty, R.drawable.restricted }) {
            if (Arrays.equals(data, bytes(activity.getResources().openRawResource(id)))) return id;
        }
        return 0;
    }

    private int requestState(String url) {
        BookmarkStore store = AppPrefs.cachedSettings;
        // Requested URLs and their states are parallel lists, so the latest record's state sits at
        // the same index; a URL never recorded makes get(-1) throw.
        return store.getRequestStates().get(store.getRequestedUrls().lastIndexOf(url));
    }

    private void longPress(int type, String extra, String url, String src) {
        // A long press first asks the WebView what lies under the finger, then waits for a message
        // carrying the link and image addresses.
        shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // true means the press is consumed and the menu follows from the handler.
        assertTrue(web().onLongClick(web()));
        Message message = web().hitTestHandler.obtainMessage();
        message.getData().putString("url", url);
        message.getData().putString("src", src);
        // The message plays the page's answer under the url and src keys; idle delivers it so the
        // menu is built.
        message.sendToTarget();
        idle();
    }

    private void imageLink() {
        // An image inside a link: the hit gives the image address, and the link and image arrive
        // separately.
        longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "http://img.org/a.png", "http://link.org/", "http://img.org/a.png");
    }

    private String sharedText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Shares go through a chooser, so the text sits in the wrapped intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private EditText fileName() {
        return dialog().findViewById(R.id.file_name);
    }

    @Test
    public void adBlockReplacesAdsAndRequestsFromUntrustedServers() throws Exception {
        start("http://news.org/");
        client().onPageStarted(web(), "http://news.org/", null);
        // With ad-block off nothing is replaced, yet each request is still recorded, with state 0.
        assertNull(request("http://x.com/ads/pic.png"));
        assertEquals(0, requestState("http://x.com/ads/pic.png"));

        AppPrefs.setFlag("ab_enabled", true);
        // A path with ads marks an ad: an image gets the banned picture, a script the empty one,
        // and the request is recorded with state 1.
        assertEquals(R.drawable.banned, picture(request("http://x.com/ads/pic.png")));
        assertEquals(R.drawable.empty, picture(request("http://x.com/ads/code.js")));
        assertEquals(1, requestState("http://x.com/ads/code.js"));
        // A script from another site is replaced, while one from a subdomain of the page's host
        // passes.
        assertEquals(R.drawable.empty, picture(request("http://cdn.other.net/app.js")));
        assertNull(request("http://cdn.news.org/app.js"));
        assertEquals(0, requestState("http://cdn.news.org/app.js"));
        // Social widgets pass until their own flag is set.
        assertNull(request("https://www.facebook.com/plugins/like.php"));
        // Feeds, stylesheets, data URIs, icons, video and third-party images pass by default.
        for (String kept : list("http://h1.net/feed.xml", "http://h2.net/site.css", "data:image/png;base64,AAAA",
                "http://h4.net/x.ico", "http://h5.net/clip.mp4", "http://h6.net/pic.png")) {
            assertNull(kept, request(kept));
        }

        // With image blocking on, a third-party image gets the blocked picture.
        AppPrefs.setFlag("ws_block_ab_images", true);
        assertEquals(R.drawable.blocked, picture(request("http://cdn.third.net/pic.png")));
        AppPrefs.setFlag("ws_block_ab_social", true);
        assertEquals(R.drawable.empty, picture(request("https://www.facebook.com/plugins/like.php")));

        // A server on the white list passes even for scripts; one on the black list is refused
        // even as a subdomain of the page, with the restricted picture.
        AppPrefs.cachedSettings.addWhiteListDomain("http://cdn.third.net/");
        assertNull(request("http://cdn.third.net/app.js"));
        AppPrefs.cachedSettings.addBlackListDomain("http://img.news.org/");
        assertEquals(R.drawable.restricted, picture(request("http://img.news.org/a.png")));
        assertEquals(1, requestState("http://img.news.org/a.png"));

        client().onPageStarted(web(), "https://www.google.com/search?q=a", null);
        assertNull(request("http://x.com/ads/pic.png"));
    }

    @Test
    public void pagesOnTheAllowedListAreNotFiltered() {
        start(null);
        AppPrefs.setFlag("ab_enabled", true);
        AppPrefs.cachedSettings.addAllowedDomain("http://free.org/");
        // Pages on the allowed list are not filtered and their requests are recorded as passed.
        activity.loadUrl("free.org");
        client().onPageStarted(web(), "http://free.org/", null);
        assertNull(request("http://x.com/ads/pic.png"));
        assertEquals(0, requestState("http://x.com/ads/pic.png"));

        // Following a link off the allowed site turns filtering back on before the next page
        // starts, and returning turns it off; false lets the WebView load the link itself.
        assertFalse(client().shouldOverrideUrlLoading(web(), "http://closed.org/"));
        assertNotNull(request("http://x.com/ads/pic.png"));
        assertFalse(client().shouldOverrideUrlLoading(web(), "http://free.org/next"));
        assertNull(request("http://x.com/ads/pic.png"));
    }

    @Test
    public void otherAppsGetTheirAddressesAndOrdinaryLinksAreTrusted() {
        start("http://news.org/");
        // These schemes go to other apps: true keeps them out of the WebView and an ACTION_VIEW
        // intent carries the URL unchanged.
        for (String url : list("market://details?id=x", "mailto:a@b.org", "tel:123", "callto:me", "skype:me")) {
            assertTrue(client().shouldOverrideUrlLoading(web(), url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        assertTrue(client().shouldOverrideUrlLoading(web(), "intent://maps.google.com/?q=x"));
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://maps.google.com/?q=x", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        AppPrefs.setFlag("ab_enabled", true);
        client().onPageStarted(web(), "http://news.org/", null);
        // An ordinary link stays in the WebView, starts nothing, and its host then counts as first
        // party, so a subdomain's script passes.
        assertFalse(client().shouldOverrideUrlLoading(web(), "http://other.org/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(request("http://cdn.other.org/app.js"));
    }

    @Test
    public void loginPassesTheTypedNameAndPassword() {
        start("http://news.org/");
        String[] given = new String[2];
        int[] cancels = new int[1];
        // Records what proceed receives and counts cancel calls.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }

            @Override
            public void cancel() {
                cancels[0]++;
            }
        };
        // The dialog's OK passes the two typed fields to proceed.
        client().onReceivedHttpAuthRequest(web(), handler, "news.org", "realm");
        assertEquals("Authentication required", shadowOf(dialog()).getTitle().toString());
        ((EditText) dialog().findViewById(R.id.user_field)).setText("me");
        ((EditText) dialog().findViewById(R.id.pwd_field)).setText("secret");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(list("me", "secret"), Arrays.asList(given));

        client().onReceivedHttpAuthRequest(web(), handler, "news.org", "realm");
        // The negative button and cancelling the dialog each end in one cancel call, hence 2.
        press(AlertDialog.BUTTON_NEGATIVE);
        client().onReceivedHttpAuthRequest(web(), handler, "news.org", "realm");
        dialog().cancel();
        idle();
        assertEquals(2, cancels[0]);
    }

    @Test
    public void longPressMenuFollowsTheHit() {
        start("http://news.org/");
        // A plain link and a plain image give the same five items; an image inside a link adds two
        // image items before Download.
        longPress(HitTestResult.SRC_ANCHOR_TYPE, "http://link.org/", "http://link.org/", null);
        assertEquals(list("Open in new tab", "Open in background", "Copy link", "Share link", "Download"), items(dialog()));
        longPress(HitTestResult.IMAGE_TYPE, "http://img.org/a.png", null, "http://img.org/a.png");
        assertEquals(list("Open in new tab", "Open in background", "Copy link", "Share link", "Download"), items(dialog()));
        imageLink();
        assertEquals(list("Open in new tab", "Open in background", "Copy link", "Share link", "Copy image link",
                "Share image link", "Download"), items(dialog()));
        AppPrefs.setFlag("ab_enabled", true);
        imageLink();
        // With ad-block on, ad-block options become the seventh item.
        assertEquals("Ad-block options", items(dialog()).get(6));

        AlertDialog last = dialog();
        // An empty hit shows no menu, so the latest dialog is still the previous one.
        longPress(HitTestResult.SRC_ANCHOR_TYPE, "", "", "");
        assertSame(last, dialog());
    }

    @Test
    public void longPressMenuActions() {
        start("http://news.org/");
        imageLink();
        choose("Copy link");
        assertEquals("http://link.org/", clipboard());
        imageLink();
        choose("Copy image link");
        assertEquals("http://img.org/a.png", clipboard());
        imageLink();
        choose("Share link");
        assertEquals("http://link.org/", sharedText());
        imageLink();
        choose("Share image link");
        assertEquals("http://img.org/a.png", sharedText());
        imageLink();
        choose("Download");
        // Download opens a name dialog filled with the last segment of the image address.
        assertEquals("a.png", fileName().getText().toString());

        imageLink();
        // In background the current tab stays 0 while tab 1 loads the link; a new tab becomes
        // current at index 2.
        choose("Open in background");
        assertEquals(0, activity.tabs.getCurrentIndex());
        assertEquals("http://link.org/", shadowOf(activity.tabs.getTab(1).webView).getLastLoadedUrl());
        imageLink();
        choose("Open in new tab");
        assertEquals(2, activity.tabs.getCurrentIndex());
        assertEquals("http://link.org/", loaded());
    }

    @Test
    public void adBlockOptionsChangeTheListsAndReloadThePage() {
        start("http://news.org/");
        AppPrefs.setFlag("ab_enabled", true);
        BookmarkStore store = AppPrefs.cachedSettings;

        // This entry shows that choosing an option clears the requested-URL log.
        store.addRequestedUrl("before reload", 0);
        imageLink();
        choose("Ad-block options");
        assertEquals(list("Allow images from this server", "Show all content on this page"), items(dialog()));
        // Allowing puts the image's server on the white list.
        choose("Allow images from this server");
        assertTrue(store.isWhiteListed("http://img.org/"));
        assertTrue(store.getRequestedUrls().isEmpty());

        imageLink();
        choose("Ad-block options");
        // Once white-listed, the same item reads Block, and choosing it takes the server off
        // again.
        choose("Block images from this server");
        assertFalse(store.isWhiteListed("http://img.org/"));

        imageLink();
        choose("Ad-block options");
        // Showing all content puts the page's server on the allowed list and marks the WebView
        // whitePage; the menu then offers only re-enabling.
        choose("Show all content on this page");
        assertTrue(store.isAllowed("http://news.org/"));
        assertTrue(web().whitePage);

        imageLink();
        choose("Ad-block options");
        assertEquals(list("Enable Ad-block for this page"), items(dialog()));
        choose("Enable Ad-block for this page");
        assertFalse(store.isAllowed("http://news.org/"));
        assertFalse(web().whitePage);
    }

    @Test
    public void downloadsAreNamedAndEnqueuedToThePublicDownloadsFolder() {
        start("http://news.org/");
        ShadowWebView shadow = shadowOf(web());
        // A Content-Disposition file name wins over the address.
        shadow.getDownloadListener().onDownloadStart("http://files.org/get?id=1", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals("report.pdf", fileName().getText().toString());
        // Without one, the name is the last path segment with the query dropped, lowercased and
        // spaces turned into underscores: My File.ZIP?x=1 gives my_file.zip.
        shadow.getDownloadListener().onDownloadStart("http://files.org/dir/My File.ZIP?x=1", "agent", null, "application/zip", 10);
        assertEquals("my_file.zip", fileName().getText().toString());

        // A blank name is refused with a toast and nothing is queued.
        fileName().setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("File name cannot be blank", toast());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());

        shadow.getDownloadListener().onDownloadStart("http://files.org/dir/data.zip", "agent", null, "application/zip", 10);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("http://files.org/dir/data.zip", shadowOf(request).getUri().toString());
        // The request keeps the address and saves under the public Download folder by name.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/data.zip"));

        shadow.getDownloadListener().onDownloadStart("http://files.org/song.mp3", "agent", null, "audio/mpeg", 10);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("audio/*", player.getType());
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    private LinksActivity links(String page, String[] urls, int[] states) {
        // The links screen reads the page address and requested URLs from the shared store, so
        // they are filled in before it is built.
        AppPrefs.cachedSettings.setCurrentPageUrl(page);
        for (int i = 0; i < urls.length; i++) AppPrefs.cachedSettings.addRequestedUrl(urls[i], states[i]);
        return Robolectric.buildActivity(LinksActivity.class).setup().get();
    }

    private static List<String> shown(LinksActivity links) {
        ListAdapter adapter = links.getListAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add((String) adapter.getItem(i));
        return shown;
    }

    private static int row(LinksActivity links, int position, int image) {
        ListView list = links.getListView();
        // Builds the row with no view to recycle and reads the drawable of one of its image views.
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void requestedUrlsListVideoLinksFirstWithStatePictures() {
        start(null);
        LinksActivity links = links("http://page.org/",
                new String[] { "http://a.org/x.js", "http://v.org/clip.mp4", "http://b.org/y.png", "http://v.org/movie.flv" },
                new int[] { 0, 1, 1, 0 });
        // Video links come first, here the later-recorded one first, then the rest in recording
        // order.
        assertEquals(list("http://v.org/movie.flv", "http://v.org/clip.mp4", "http://a.org/x.js", "http://b.org/y.png"), shown(links));
        // State 0 shows the allowed picture and state 1 the blocked one; the type picture marks
        // video rows.
        assertEquals(R.drawable.links_allowed, row(links, 0, R.id.link_state));
        assertEquals(R.drawable.links_video, row(links, 0, R.id.link_type));
        assertEquals(R.drawable.links_blocked, row(links, 3, R.id.link_state));
        assertEquals(R.drawable.links_empty, row(links, 3, R.id.link_type));
    }

    @Test
    public void videoLinkRules() {
        start(null);
        String[] videos = { "http://a.org/x.mkv", "http://a.org/x.mov?q", "http://fck-1.tnaflix.com//fck-1/a.fid",
                "http://d1.cloudfront.net/video?id=1", "http://s1.vm.intv.ru/w/123" };
        String[] others = { "http://xtube.com/thumb.flv", "http://dailymotion.com/a.mp4", "http://rutube.ru/a.mp4",
                "http://a.org/clip.mp4.jpg", "http://fishki.net/a.swf?x=.flv", "http://a.org/page.html" };
        // All entries share state 0 and one page address; only the type picture is checked.
        List<String> urls = new ArrayList<>(Arrays.asList(others));
        urls.addAll(Arrays.asList(videos));
        LinksActivity links = links("http://www.intv.ru/", urls.toArray(new String[0]), new int[urls.size()]);
        List<String> shown = shown(links);
        for (int i = 0; i < shown.size(); i++) {
            // Video links are listed first, so the first five rows must carry the video picture
            // and every later row the empty one.
            assertEquals(shown.get(i), i < videos.length ? R.drawable.links_video : R.drawable.links_empty, row(links, i, R.id.link_type));
        }
    }

    @Test
    public void tappedRequestedUrlOffersCopyDownloadShareAndItsServer() {
        start(null);
        LinksActivity links = links("http://page.org/", new String[] { "http://v.org/watch", "http://ads.org/x.js" }, new int[] { 0, 1 });
        // Row 1 is the blocked request, so its menu offers allowing its server, which goes on the
        // white list.
        links.getListView().performItemClick(null, 1, 1);
        assertEquals(list("Copy link address", "Download link", "Share link", "Allow content from this server"), items(dialog()));
        choose("Allow content from this server");
        assertTrue(AppPrefs.cachedSettings.isWhiteListed("http://ads.org/"));

        // Row 0 was passed, so the last item blocks its server, stored by host alone.
        links.getListView().performItemClick(null, 0, 0);
        assertEquals("Block content from this server", items(dialog()).get(3));
        choose("Block content from this server");
        assertEquals(list("v.org"), AppPrefs.cachedSettings.getBlackListDomains());

        links.getListView().performItemClick(null, 0, 0);
        choose("Copy link address");
        ClipboardManager clipboard = (ClipboardManager) links.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://v.org/watch", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        links.getListView().performItemClick(null, 0, 0);
        choose("Download link");
        // The suggested name adds .flv to an address with no extension.
        assertEquals("watch.flv", fileName().getText().toString());

        links.getListView().performItemClick(null, 0, 0);
        choose("Share link");
        Intent chooser = shadowOf(links).getNextStartedActivity();
        // Share wraps the link in a chooser started from the links screen.
        assertEquals("http://v.org/watch", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fullScreenVideoHidesTheBarsUntilItEnds() {
        start("http://video.org/");
        MbmToolBar toolBar = view(MbmToolBar.class);
        boolean[] hidden = { false };
        // Flags that the browser ended the video through its callback.
        WebChromeClient.CustomViewCallback callback = () -> hidden[0] = true;
        // The video is ended once by the page and once by the Back key.
        for (boolean byBack : new boolean[] { false, true }) {
            View video = new View(activity);
            chrome().onShowCustomView(video, callback);
            // Showing the video forces landscape and full screen and hides the toolbar and the
            // WebView behind the attached view.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            assertEquals(View.GONE, toolBar.getVisibility());
            assertEquals(View.GONE, web().getVisibility());
            assertTrue(video.isShown());

            // Reset so each round checks its own callback call.
            hidden[0] = false;
            if (byBack) key(activity, KeyEvent.KEYCODE_BACK);
            else chrome().onHideCustomView();
            assertTrue(hidden[0]);
            // Ending restores user orientation, clears full screen, brings back the bars and
            // detaches the video.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
            assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
            assertTrue(toolBar.isShown());
            assertEquals(View.VISIBLE, web().getVisibility());
            assertNull(video.getParent());
        }
    }
}
