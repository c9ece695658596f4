/*
 * Drives the main screen and the address screen as a user would, checking starting, address entry,
 * history suggestions, address shortcuts, tabs, the Back and Menu keys, page-load feedback and
 * rotation. Controls are found by their child position inside the custom views, so the finders at
 * the top encode the order those views build their children in. History goes through
 * AppPrefs.cachedSettings, the same store the address screen reads, and AddressBarActivity is
 * built on its own from an intent carrying the URL extra.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zaltatra.mbmbeta.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starting, addresses, tabs, keys, page loading and rotation. */
public class NavigationTest extends BrowserTest {

    private View newTabButton() {
        TabBar bar = view(TabBar.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The + button is taken as the tab bar's only ImageButton child.
            if (bar.getChildAt(i) instanceof ImageButton) return bar.getChildAt(i);
        }
        throw new AssertionError("no + button");
    }

    private View tabIcon(int shown) {
        // shown counts only tab views on screen, which differs from the tab index once older tabs
        // scroll off; child 0 is the icon, child 1 the loading mark, child 2 the close button.
        return views(TabView.class).get(shown).getChildAt(0);
    }

    private View tabClose(int shown) {
        return views(TabView.class).get(shown).getChildAt(2);
    }

    private View goButton() {
        // Child 3 of the address bar is the go button, which also serves as stop while a page
        // loads.
        return view(AddressBar.class).getChildAt(3);
    }

    private TextView commandHint() {
        // Child 1 of the tab controller holds the command table text shown in an empty tab.
        return (TextView) view(TabController.class).getChildAt(1);
    }

    private AddressBarActivity addressScreen(String text) {
        // The screen reads its starting text from the URL extra and answers under the same key.
        Intent intent = new Intent(activity, AddressBarActivity.class).putExtra("URL", text);
        return Robolectric.buildActivity(AddressBarActivity.class, intent).setup().get();
    }

    private static List<String> entries(MbmHistoryView history) {
        ListAdapter adapter = history.getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) entries.add((String) adapter.getItem(i));
        return entries;
    }

    @Test
    public void startShowsOneTabTheAddressHintTheCommandTableAndTheToolbar() {
        start(null);
        assertEquals(1, views(TabView.class).size());
        assertEquals("Search or enter address", view(UrlField.class).getHint().toString());
        assertEquals(View.VISIBLE, commandHint().getVisibility());
        assertTrue(commandHint().getText().toString().startsWith("Translate with Google:"));
        assertTrue(view(MbmToolBar.class).isShown());
    }

    @Test
    public void typedAddressComesBackFromTheAddressScreenAndLoads() {
        start("example.org");
        view(UrlField.class).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 2 is how the main screen recognises the address screen's answer.
        assertEquals(2, request.requestCode);
        AddressBarActivity screen = Robolectric.buildActivity(AddressBarActivity.class, request.intent).setup().get();
        EditText field = screen.findViewById(R.id.address_bar);
        assertEquals("http://example.org", field.getText().toString());

        field.setText("other.org");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("http://other.org", loaded());
    }

    @Test
    public void addressScreenListsMatchingHistoryFirstByStartAndAnswersTapsAndKeys() {
        start(null);
        AppPrefs.cachedSettings.addHistory("example.org");
        AppPrefs.cachedSettings.addHistory("my.example.org");

        AddressBarActivity screen = addressScreen("exam");
        MbmHistoryView history = screen.findViewById(R.id.history_view);
        // Only example.org starts with the text, so it leads; the others merely contain it.
        assertEquals(list("example.org", "my.example.org", "homepage.example"), entries(history));
        ((EditText) screen.findViewById(R.id.address_bar)).setText("my.");
        // The list is filtered again as the text changes; example.org does not contain my. and
        // drops out.
        assertEquals(list("my.example.org"), entries(history));

        history.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("my.example.org", shadowOf(screen).getResultIntent().getStringExtra("URL"));

        screen = addressScreen("typed.org");
        // Enter answers with the field text unchanged; the scheme is added later by the main
        // screen.
        key(screen, KeyEvent.KEYCODE_ENTER);
        assertEquals("typed.org", shadowOf(screen).getResultIntent().getStringExtra("URL"));

        // Back and Menu both cancel the screen.
        for (int code : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU }) {
            screen = addressScreen("typed.org");
            key(screen, code);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void longPressedHistoryEntryIsRemovedAndSavedButPopularSitesStay() {
        start(null);
        AppPrefs.cachedSettings.addHistory("example.org");
        MbmHistoryView history = addressScreen("").findViewById(R.id.history_view);

        // A long press asks for confirmation in a dialog titled with the entry.
        history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
        assertEquals("example.org", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(entries(history).contains("example.org"));
        // The removal reaches the saved store, so a fresh load no longer has the entry.
        assertFalse(Arrays.asList(BookmarkStore.load(activity).getHistory()).contains("example.org"));

        // google.com is a popular site rather than a history entry, so removal fails with a toast
        // and the row stays.
        history.getOnItemLongClickListener().onItemLongClick(history, null, entries(history).indexOf("google.com"), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Failed to remove", toast());
        assertTrue(entries(history).contains("google.com"));

        AppPrefs.cachedSettings.addHistory("again.org");
        // A history view built outside the screen, with no search text, is given the screen as
        // parent; removal works there too.
        MbmHistoryView unsearched = new MbmHistoryView(activity, null);
        unsearched.setParent(addressScreen(""));
        unsearched.getOnItemLongClickListener().onItemLongClick(unsearched, null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(entries(unsearched).contains("again.org"));
    }

    @Test
    public void addressRules() {
        start(null);
        // g followed by words searches with hl and oe parameters, while plain words without a dot
        // search with source=hp instead.
        assertEquals("https://www.google.com/search?hl=en&oe=UTF-8&q=cheap+flights", Util.translateUrl("g cheap flights"));
        // w alone opens the portal and w with a word the English article; a single second letter
        // picks a language, s giving Spanish and an unknown letter the bare site, while x alone is
        // read as the article name.
        assertEquals("https://www.wikipedia.org/", Util.translateUrl("w"));
        assertEquals("https://en.wikipedia.org/wiki/Moon", Util.translateUrl("w Moon"));
        assertEquals("https://es.wikipedia.org/wiki/Luna", Util.translateUrl("w s Luna"));
        assertEquals("https://wikipedia.org", Util.translateUrl("w q Luna"));
        assertEquals("https://en.wikipedia.org/wiki/x", Util.translateUrl("w x"));
        // t alone opens translation; two letters after t map to a source and target language, eg
        // giving en to de, and an unknown or missing letter falls back to the bare site.
        assertEquals("https://translate.google.com/", Util.translateUrl("t"));
        assertEquals("https://translate.google.com/#en|de|my text", Util.translateUrl("t eg my text"));
        assertEquals("https://translate.google.com/", Util.translateUrl("t xq text"));
        assertEquals("https://translate.google.com/", Util.translateUrl("t e"));
        assertEquals("https://maps.google.com/", Util.translateUrl("m"));
        assertEquals("https://www.google.com/", Util.translateUrl(""));
        assertEquals("https://www.google.com/", Util.translateUrl("g"));
        assertEquals("https://www.google.com/search?hl=en&source=hp&q=red+fox", Util.translateUrl("red fox"));
        assertEquals("https://www.google.com/search?hl=en&source=hp&q=fox", Util.translateUrl("fox"));
        // Text with a dot is kept exactly as typed, and null gives an empty string.
        assertEquals("example.org/a?b=c", Util.translateUrl("example.org/a?b=c"));
        assertEquals("", Util.translateUrl(null));

        // .help is taken as a command: nothing is loaded, the tab keeps no WebView and a toast
        // lists the export commands.
        activity.loadUrl(".help");
        assertNull(web());
        assertEquals("exportwhitelist\nexporttalist\nexportblacklist", toast());
    }

    @Test
    public void tabsOpenSwitchAndClose() {
        start("one.org");
        MbmWebView first = web();
        // The + button opens an empty tab that shows the command table instead of a page, so it
        // has no WebView.
        newTabButton().performClick();
        assertEquals(2, views(TabView.class).size());
        assertNull(web());
        assertTrue(view(TabController.class).isShown());
        assertTrue(commandHint().isShown());

        // Switching back restores the first WebView and removes the command table from the screen.
        tabIcon(0).performClick();
        assertSame(first, web());
        assertTrue(views(TabController.class).isEmpty());

        tabClose(1).performClick();
        assertEquals(1, activity.tabs.getTabCount());
        assertSame(first, web());

        // A new tab becomes current, while a background tab loads without changing the current
        // index.
        activity.loadUrlInNewTab("two.org");
        assertEquals(1, activity.tabs.getCurrentIndex());
        assertEquals("http://two.org", loaded());
        activity.loadUrlInBackgroundTab("three.org");
        assertEquals(1, activity.tabs.getCurrentIndex());
        assertEquals("http://three.org", shadowOf(activity.tabs.getTab(2).webView).getLastLoadedUrl());

        // Closing the current last tab makes the one before it current: index 2 closed, index 1
        // selected.
        activity.switchTab(2);
        tabClose(2).performClick();
        assertEquals(1, activity.tabs.getCurrentIndex());

        // Closing every tab leaves one new empty tab rather than none.
        tabClose(1).performClick();
        tabClose(0).performClick();
        assertEquals(1, activity.tabs.getTabCount());
        assertNull(web());
    }

    @Test
    public void tabBarShowsOnlyTheLastTabsThatFit() {
        start(null);
        for (int i = 0; i < 4; i++) newTabButton().performClick();
        // Tabs that fit beside the + button, by integer division; for example a 480 wide screen, a
        // 60 wide button and 100 wide tabs give 420 / 100 = 4.
        int fit = (AppPrefs.screenWidth - Dimens.newTabButtonWidth) / Dimens.tabWidth;
        assertTrue(fit < 5);
        assertEquals(fit, views(TabView.class).size());
        tabIcon(0).performClick();
        // The leftmost shown tab is the oldest one still visible: with five tabs and fit shown,
        // that is index 5 - fit.
        assertEquals(5 - fit, activity.tabs.getCurrentIndex());
    }

    @Test
    public void backAndMenuKeys() {
        start("one.org");
        MbmToolBar toolBar = view(MbmToolBar.class);
        // Menu toggles the toolbar, and Back shows it again when hidden.
        key(activity, KeyEvent.KEYCODE_MENU);
        assertFalse(toolBar.isShown());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(toolBar.isShown());
        key(activity, KeyEvent.KEYCODE_MENU);
        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(toolBar.isShown());

        // With page history, Back goes back once inside the WebView.
        shadowOf(web()).setCanGoBack(true);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());

        // Without page history, Back turns the tab back into the command table instead of closing
        // it.
        shadowOf(web()).setCanGoBack(false);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertNull(web());
        assertEquals(1, activity.tabs.getTabCount());

        // On an empty tab Menu leaves the toolbar up, and Back asks whether to leave the browser.
        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(toolBar.isShown());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("Exit MiniBrowser", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void pageLoadingTurnsGoIntoStopAndBackAndRecordsTheTypedHost() {
        start("example.org/some/path");
        // While a page loads, the go button shows the stop picture and the tab shows its loading
        // mark.
        client().onPageStarted(web(), "http://example.org/some/path", null);
        assertEquals(R.drawable.stop_selector, background(goButton()));
        assertEquals(View.VISIBLE, views(TabView.class).get(0).getChildAt(1).getVisibility());

        view(UrlField.class).setText("other.org");
        // Pressing the button during a load does not load the typed text, so the last loaded URL
        // stays the first one.
        goButton().performClick();
        assertEquals("http://example.org/some/path", loaded());

        // The finished URL has a different scheme from the requested one; the field shows it
        // without a scheme, and only the host is recorded, at the front of history.
        client().onPageFinished(web(), "https://example.org/some/path");
        assertEquals(R.drawable.go_selector, background(goButton()));
        assertEquals(View.GONE, views(TabView.class).get(0).getChildAt(1).getVisibility());
        assertEquals("example.org/some/path", view(UrlField.class).getText().toString());
        assertEquals("example.org", AppPrefs.cachedSettings.getHistory()[0]);
    }

    @Test
    public void historyIsNotRecordedInIncognitoAfterClearingOrWithAScheme() {
        start(null);
        // Three loads each skip history for a different reason: incognito on, an address typed
        // with a scheme, and historyCleared set.
        AppPrefs.setFlag("ws_incognito_mode", true);
        activity.loadUrl("secret.org");
        pageLoads("http://secret.org/");
        AppPrefs.setFlag("ws_incognito_mode", false);
        activity.loadUrl("https://schemed.org/");
        pageLoads("https://schemed.org/");
        activity.historyCleared = true;
        activity.loadUrl("cleared.org");
        pageLoads("http://cleared.org/");
        List<String> history = Arrays.asList(AppPrefs.cachedSettings.getHistory());
        assertFalse(history.contains("secret.org"));
        assertFalse(history.contains("schemed.org"));
        assertFalse(history.contains("cleared.org"));
    }

    @Test
    public void rotationReadsTheDisplayAgainAndLaysOutForIt() {
        start("example.org");
        int portraitWidth = AppPrefs.screenWidth;
        // Switching to landscape changes the configuration while the tab keeps its WebView, and
        // the screen size is read again from the display.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertNotNull(web());
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), AppPrefs.screenWidth);
        assertTrue(AppPrefs.screenWidth > portraitWidth);
        // The WebView takes the height less three button heights, and the address field the width
        // less two buttons.
        assertEquals(AppPrefs.screenHeight - Dimens.buttonSize * 3, web().getLayoutParams().height);
        assertEquals(AppPrefs.screenWidth - Dimens.buttonSize * 2, view(UrlField.class).getLayoutParams().width);
    }
}
