/*
 * Robolectric tests that drive the running activity through its address bar, tool buttons,
 * bookmark list and dialogs. They then check the shared BookmarkStore, toasts, written files and
 * preference flags. Each test calls start from BrowserTest first. The helpers here seed bookmarks,
 * read titles back in list order and simulate long presses on the bookmark list.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.zaltatra.mbmbeta.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bookmarks, history, saved data, import and export, exit and hidden commands. */
public class BookmarksTest extends BrowserTest {

    /**
     * All tests read and change the same cached store that the activity uses, so changes show up
     * on both sides at once.
     */
    private BookmarkStore store() {
        return AppPrefs.cachedSettings;
    }

    private void bookmarks(String... titles) {
        for (String title : titles) store().addBookmark(null, title, "http://" + title + ".org/", true, false);
        activity.reloadTabs();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < store().getBookmarkCount(); i++) titles.add(store().getBookmark(i).getTitle());
        return titles;
    }

    private BookmarkListView bookmarkList() {
        // The bookmark list is the first child of the tab controller.
        return (BookmarkListView) activity.tabs.getController().getChildAt(0);
    }

    private void longPress(int position) {
        BookmarkListView list = bookmarkList();
        // Calls the listener directly with a null view, and the position is also passed as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private static Bitmap icon(int color) {
        // A 4x4 bitmap of one colour is enough to compare icons by identity or by a single pixel.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        return icon;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void bookmarkButtonAddsThePageOnTop() {
        start(null);
        view(AddressBar.class).getChildAt(0).performClick();
        // With no page loaded, the first click only shows a toast. A later click on the same page
        // is rejected as a duplicate, which leaves the count at 2.
        assertEquals("Cannot add bookmark. Load a webpage first.", toast());

        bookmarks("old");
        activity.loadUrl("a.org");
        Bitmap icon = icon(Color.BLUE);
        chrome().onReceivedIcon(web(), icon);
        view(AddressBar.class).getChildAt(0).performClick();
        Bookmark top = store().getBookmark(0);
        assertEquals("http://a.org", top.getUrl());
        assertEquals(web().getBookmarkTitle(), top.getTitle());
        assertSame(icon, top.getIcon());
        assertEquals(top.getTitle(), bookmarkList().getAdapter().getItem(0));

        view(AddressBar.class).getChildAt(0).performClick();
        assertEquals("Bookmark already exists", toast());
        assertEquals(2, store().getBookmarkCount());
    }

    @Test
    public void tappedBookmarkOpensAndTakesTheFaviconThePageReports() {
        start(null);
        bookmarks("a", "b");
        // Position 1 is b, and the icon reported afterwards goes to that bookmark only.
        bookmarkList().performItemClick(null, 1, 1);
        assertEquals("http://b.org/", loaded());
        Bitmap icon = icon(Color.GREEN);
        chrome().onReceivedIcon(web(), icon);
        assertSame(icon, store().getBookmark(1).getIcon());
        assertNull(store().getBookmark(0).getIcon());
    }

    @Test
    public void longPressMenuOffersOnlyMovesThatChangeTheOrder() {
        // Moves that would leave the order unchanged are left out. DELETE ALL appears with six
        // bookmarks but not with one or two.
        start(null);
        bookmarks("a");
        longPress(0);
        assertEquals(list("Rename", "DELETE"), items(dialog()));

        bookmarks("b");
        longPress(0);
        assertEquals(list("Move down", "Rename", "DELETE"), items(dialog()));
        longPress(1);
        assertEquals(list("Move up", "Rename", "DELETE"), items(dialog()));

        bookmarks("c", "d", "e", "f");
        longPress(0);
        assertEquals(list("Move down", "Move to botttom", "Rename", "DELETE", "DELETE ALL"), items(dialog()));
        longPress(5);
        assertEquals(list("Move up", "Move on top", "Rename", "DELETE", "DELETE ALL"), items(dialog()));
        longPress(1);
        assertEquals(list("Move up", "Move down", "Move to botttom", "Rename", "DELETE", "DELETE ALL"), items(dialog()));
        longPress(4);
        assertEquals(list("Move up", "Move down", "Move on top", "Rename", "DELETE", "DELETE ALL"), items(dialog()));
    }

    @Test
    public void longPressMenuMovesRenamesAndDeletes() {
        start(null);
        bookmarks("a", "b", "c", "d", "e", "f");
        longPress(0);
        // Trace: a moves down past b. a, now at 2, moves up past c. d at 3 goes on top, then goes
        // from 0 to the bottom.
        choose("Move down");
        assertEquals(list("b", "a", "c", "d", "e", "f"), titles());
        longPress(2);
        choose("Move up");
        assertEquals(list("b", "c", "a", "d", "e", "f"), titles());
        longPress(3);
        choose("Move on top");
        assertEquals(list("d", "b", "c", "a", "e", "f"), titles());
        longPress(0);
        choose("Move to botttom");
        assertEquals(list("b", "c", "a", "e", "f", "d"), titles());

        // The second pass sets an empty name, and the unchanged assertion shows that a blank
        // rename keeps "renamed".
        for (String name : list("renamed", "")) {
            longPress(0);
            choose("Rename");
            ((EditText) dialog().findViewById(R.id.file_name)).setText(name);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("renamed", store().getBookmark(0).getTitle());
        }

        // Position 1 holds c after the moves, so deleting it leaves renamed, a, e, f, d.
        longPress(1);
        choose("DELETE");
        assertEquals(list("renamed", "a", "e", "f", "d"), titles());
        bookmarks("g");
        longPress(0);
        choose("DELETE ALL");
        assertEquals("Do you wish to remove all bookmarks?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, store().getBookmarkCount());
        assertEquals(0, bookmarkList().getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedDataComesBackOnTheNextStart() throws Exception {
        start(null);
        store().addBookmark(icon(Color.RED), "A", "http://a.org/", true, false);
        store().addBookmark(null, "B", "http://b.org/", true, false);
        store().addHistory("h.org");
        store().addWhiteListDomain("http://white.org/");
        store().addBlackListDomain("http://black.org/");
        store().addAllowedDomain("http://allowed.org/");
        // Pausing writes the store, and the next start loads it again from the saved data.
        controller.pause();

        start(null);
        assertEquals(list("A", "B"), titles());
        assertEquals("http://b.org/", store().getBookmark(1).getUrl());
        assertEquals(Color.RED, store().getBookmark(0).getIcon().getPixel(1, 1));
        assertNull(store().getBookmark(1).getIcon());
        assertEquals("h.org", store().getHistory()[0]);
        assertTrue(store().isWhiteListed("https://white.org/x"));
        assertEquals(list("black.org"), store().getBlackListDomains());
        assertTrue(store().isAllowed("http://allowed.org/"));

        // Serializing a restored bookmark with its icon must not throw, so bookmarks stay writable
        // with ObjectOutputStream.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(store().getBookmark(0));
    }

    @Test
    public void storeWhoseCountDisagreesIsNotWritten() {
        start(null);
        bookmarks("a");
        activity.saveBookmarks();
        // The count preference says 7 while the store holds 2, so pause refuses to write. The file
        // still holds the single bookmark saved earlier.
        AppPrefs.setBookmarkCount(7);
        store().addBookmark(null, "b", "http://b.org/", true, false);
        controller.pause();
        assertEquals("Problems with data integrity! Please restart the browser.", toast());
        assertEquals(1, BookmarkStore.load(activity).getBookmarkCount());
    }

    @Test
    public void storeLoadedWithoutADataFileIsSaved() {
        start(null);
        // Deleting the data file first makes load start without one.
        new File(activity.getFilesDir(), AppPrefs.getDataFileName()).delete();
        assertTrue(BookmarkStore.saveToFile(activity, BookmarkStore.load(activity)));
        assertTrue(new File(activity.getFilesDir(), AppPrefs.getDataFileName()).exists());
    }

    @Test
    public void historyMovesARepeatToTheFrontAndAppendsOtherPopularSites() {
        start(null);
        store().addHistory("a.org");
        store().addHistory("google.com");
        // Repeating a.org moves it to the front instead of adding it twice. The popular sites not
        // already listed follow, so the size is popularSites.length + 1.
        store().addHistory("a.org");
        List<String> history = Arrays.asList(store().getHistory());
        assertEquals(list("a.org", "google.com", "translate.google.com"), history.subList(0, 3));
        assertEquals(AppPrefs.popularSites.length + 1, history.size());
    }

    @Test
    public void exportWritesANetscapeBookmarkFile() throws Exception {
        start(null);
        // Tool button 5 opens the menu with import and export. With no bookmarks, export stops at
        // a toast.
        tool(5).performClick();
        choose("Export bookmarks");
        assertEquals("Nothing to export", toast());

        bookmarks("a", "b");
        tool(5).performClick();
        choose("Export bookmarks");
        press(AlertDialog.BUTTON_POSITIVE);
        // Both bookmarks are written with ADD_DATE and LAST_VISITED of 0 on indented lines.
        String html = read(Util.getMbmFilePath("bookmarks.html"));
        assertTrue(html.startsWith("<!DOCTYPE NETSCAPE-Bookmark-file-1>"));
        assertTrue(html.contains("<DT><A HREF=\"http://a.org/\" ADD_DATE=\"0\" LAST_VISITED=\"0\">a</A>\n"
                + "        <DT><A HREF=\"http://b.org/\" ADD_DATE=\"0\" LAST_VISITED=\"0\">b</A>"));
    }

    @Test
    public void importReadsBookmarkLinesFromTheHtmlOrHtmFile() throws Exception {
        start(null);
        tool(5).performClick();
        choose("Import bookmarks");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("File bookmarks.html not found."));

        bookmarks("a");
        // Only the .htm file exists, and import reads it instead. Tag case is ignored, &amp; is
        // decoded and the folder heading is skipped. a.org is already bookmarked, so "Again" is
        // not added.
        Files.write(new File(Util.getMbmFilePath("bookmarks.htm")).toPath(), ("<DL><p>\n"
                + "<DT><A HREF=\"http://x.org/\" ADD_DATE=\"1\" ICON=\"data:\">X site</A>\n"
                + "<dt><a href=\"http://a.org/\" add_date=\"1\">Again</a>\n"
                + "<DT><A HREF=\"http://q.org/?a=1&amp;b=2\" ADD_DATE=\"1\">Tom &amp; Jerry</A>\n"
                + "<DT><H3>Folder</H3>\n").getBytes(StandardCharsets.UTF_8));
        tool(5).performClick();
        choose("Import bookmarks");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(list("a", "X site", "Tom & Jerry"), titles());
        assertEquals("http://x.org/", store().getBookmark(1).getUrl());
        assertEquals("http://q.org/?a=1&b=2", store().getBookmark(2).getUrl());
        assertEquals("Bookmarks imported to the list", toast());

        // Once bookmarks.html exists, even as a directory, it is chosen over the .htm file and
        // reported as having no valid format.
        assertTrue(new File(Util.getMbmFilePath("bookmarks.html")).mkdir());
        tool(5).performClick();
        choose("Import bookmarks");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("File bookmarks.html has no valid format."));
    }

    @Test
    public void exitClearsWhatIsTickedStoresTheTicksAndFinishes() {
        start("one.org");
        AppPrefs.setFlag("clear_history", true);
        store().addHistory("h.org");
        store().addBlackListDomain("http://black.org/");
        CookieManager.getInstance().setCookie("http://one.org", "k=v");
        tool(6).performClick();
        assertEquals("Exit MiniBrowser", shadowOf(dialog()).getTitle().toString());
        // Clicking items 1 and 3 toggles two choices. The asserts show cookies and the ad-block
        // lists turned on, clear_history keeping its stored tick and clear_cache staying off.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(3);
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertNull(web());
        assertEquals(1, activity.tabs.getTabCount());
        assertFalse(Arrays.asList(store().getHistory()).contains("h.org"));
        assertTrue(store().getBlackListDomains().isEmpty());
        assertNull(CookieManager.getInstance().getCookie("http://one.org"));
        assertFalse(AppPrefs.isFeatureEnabled("clear_cache"));
        assertTrue(AppPrefs.isFeatureEnabled("clear_cookies"));
        assertTrue(AppPrefs.isFeatureEnabled("clear_history"));
        assertTrue(AppPrefs.isFeatureEnabled("clear_ab_white_list"));
    }

    @Test
    public void exitCancelKeepsTheAppAndWithoutTheDialogStoredChoicesApply() {
        start("one.org");
        store().addHistory("h.org");
        AppPrefs.setFlag("clear_history", true);
        tool(6).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(Arrays.asList(store().getHistory()).contains("h.org"));

        // With exit_show off, tool 6 exits at once with the stored choices. No new dialog appears,
        // and history is cleared because of the clear_history flag set earlier.
        AppPrefs.setFlag("exit_show", false);
        AlertDialog cancelled = dialog();
        tool(6).performClick();
        assertSame(cancelled, dialog());
        assertTrue(activity.isFinishing());
        assertFalse(Arrays.asList(store().getHistory()).contains("h.org"));
    }

    @Test
    public void hiddenCommandsExportTheListsAndNameTheMaker() throws Exception {
        start(null);
        store().addWhiteListDomain("http://white.org/");
        store().addBlackListDomain("http://black.org/");
        store().addHistory("h.org");
        // Address-bar input that starts with a dot runs a command instead of a page load. Each
        // export writes one list under Downloads, with \n\r after every entry.
        activity.loadUrl(".exportwhitelist");
        assertEquals("DONE", toast());
        assertTrue(read(Util.getMbmFilePath("Downloads/mbm_whitelist.txt")).startsWith("white.org\n\r"));
        activity.loadUrl(".exportblacklist");
        assertEquals("black.org\n\r", read(Util.getMbmFilePath("Downloads/mbm_blacklist.txt")));
        activity.loadUrl(".exporttalist");
        assertTrue(read(Util.getMbmFilePath("Downloads/mbm_talist.txt")).startsWith("h.org\n\rgoogle.com\n\r"));
        // The last command name and its expected toast both come from Util.getTxt. Afterwards no
        // web view remains.
        activity.loadUrl("." + Util.getTxt(101));
        assertEquals(Util.getTxt(102), toast());
        assertNull(web());
    }
}
