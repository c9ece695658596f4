/*
 * Drives the browser's main screen through the BrowserTest helpers. Each test starts the activity,
 * clicks toolbar buttons by index or sets AppPrefs flags directly, then checks dialogs, started
 * intents, WebView settings, bar colours and the static sizes in Dimens. The private helpers read
 * the mode label, read a bar's solid colour, fetch the intent a Tools menu entry starts and click
 * a settings row by key. Flags set straight in AppPrefs show up in the next getter call, load or
 * Dimens.compute, and several tests rely on that.
 */
package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zaltatra.mbmbeta.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.RandomAccessFile;
import java.io.File;

/** Toolbar, beta gate, Tools menu, settings, night mode drawing, Flash install and sizes. */
public class ToolsTest extends BrowserTest {

    /**
     * Returns the text of the first TextView whose parent is the TabBar, or an empty string when
     * that label is hidden, so "no mode on" and "label hidden" compare the same; the test fails if
     * no such label exists.
     */
    private String modeLabel() {
        for (TextView label : views(TextView.class)) {
            if (label.getParent() instanceof TabBar) return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
        }
        throw new AssertionError("no mode label");
    }

    /**
     * Throws ClassCastException if the bar's background is not a ColorDrawable.
     */
    private static int color(View bar) {
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    /**
     * Opens the Tools menu from toolbar button 5, picks the entry by its label and returns the
     * intent it started, or null when it started none, as the beta-gated entries do.
     */
    private Intent tools(String entry) {
        tool(5).performClick();
        choose(entry);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void betaGateShowsTheUpgradeDialogAndChangesNoFlag() {
        start("http://news.org/");
        String[] flags = { "ws_night_mode", "ws_incognito_mode", "ab_enabled" };
        // Buttons 1 to 3 line up with flags[0..2]; each click must show the upgrade dialog yet
        // leave its flag off.
        for (int button = 1; button <= 3; button++) {
            tool(button).performClick();
            assertEquals("Upgrade to PRO version", shadowOf(dialog()).getTitle().toString());
            assertFalse(AppPrefs.isFeatureEnabled(flags[button - 1]));
        }
        assertEquals("Ad-block filter not available in BETA", shadowOf(dialog()).getMessage().toString());
        assertNull(tools("Show requested URLs"));
        assertEquals("Feature not available in BETA", shadowOf(dialog()).getMessage().toString());
        // The upgrade dialog's positive button opens the store page of the PRO package.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.zaltatra.mbm", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void nightAndIncognitoModesRecolourTheBarsAndResetOpenPages() {
        start("http://news.org/");
        activity.toggleNightMode();
        assertTrue(AppPrefs.isFeatureEnabled("ws_night_mode"));
        assertEquals("night mode ON", modeLabel());
        assertEquals(Color.BLACK, color(view(MbmToolBar.class)));
        assertTrue(web().getSettings().getDomStorageEnabled());

        activity.toggleIncognitoMode();
        // With both modes on, the incognito line comes first and the two lines are joined by a
        // newline.
        assertEquals("incognito mode ON\nnight mode ON", modeLabel());
        assertEquals(0xFF303F44, color(view(TabBar.class)));
        // Incognito turns off DOM storage and form saving; form saving is checked again after both
        // modes are switched off.
        assertFalse(web().getSettings().getDomStorageEnabled());
        assertFalse(web().getSettings().getSaveFormData());

        // Switching off in reverse order leaves no label and the default theme colour on the
        // address bar.
        activity.toggleIncognitoMode();
        activity.toggleNightMode();
        assertFalse(AppPrefs.isFeatureEnabled("ws_night_mode"));
        assertEquals("", modeLabel());
        assertEquals(0xFF37617A, color(view(AddressBar.class)));
        assertTrue(web().getSettings().getSaveFormData());
    }

    @Test
    public void colourRules() {
        start(null);
        // Each row holds the background, panel and bar colour for theme index 0 to 4, in the order
        // of the getters below; the settings test reaches index 1 by choosing Black.
        int[][] themes = { { 0xFF37617A, 0xFF4580A8, 0xFF37617A }, { 0xFF000000, 0xFF000000, 0xFF1C627A },
                { 0xFF415359, 0xFF657F88, 0xFF415359 }, { 0xFF435947, 0xFF5B8362, 0xFF435947 },
                { 0xFF771616, 0xFF873E3E, 0xFF771616 } };
        for (int theme = 0; theme < themes.length; theme++) {
            AppPrefs.setThemeColorIndex(theme);
            assertEquals(themes[theme][0], AppPrefs.getBackgroundColor());
            assertEquals(themes[theme][1], AppPrefs.getPanelColor());
            assertEquals(themes[theme][2], AppPrefs.getBarColor());
        }
        // With theme index 4 still set, night mode gives the background and bar colours of row 1,
        // so the override does not depend on the chosen theme.
        AppPrefs.setFlag("ws_night_mode", true);
        assertEquals(0xFF000000, AppPrefs.getBackgroundColor());
        assertEquals(0xFF1C627A, AppPrefs.getBarColor());
        // Incognito on top of night mode replaces background and panel with one shared colour.
        AppPrefs.setFlag("ws_incognito_mode", true);
        assertEquals(0xFF303F44, AppPrefs.getBackgroundColor());
        assertEquals(0xFF303F44, AppPrefs.getPanelColor());
    }

    @Test
    public void browsingModeButtonSwitchesTheUserAgent() {
        start("http://news.org/");
        // The first string is kept so the second click can be checked to restore it exactly, not
        // only to drop the desktop token.
        String mobile = web().getSettings().getUserAgentString();
        tool(4).performClick();
        assertEquals("Browsing mode set to Desktop View", toast());
        assertTrue(web().getSettings().getUserAgentString().contains("X11; Linux x86_64"));
        assertEquals(R.drawable.desktop_mode_selector, background(tool(4)));
        tool(4).performClick();
        assertEquals("Browsing mode set to Mobile View (Android User Agent)", toast());
        assertEquals(mobile, web().getSettings().getUserAgentString());
        assertEquals(R.drawable.mobile_mode_selector, background(tool(4)));
    }

    @Test
    public void forwardButtonGoesForwardOnlyWhenThePageCan() {
        start("http://news.org/");
        // With no forward history the button shows the grey icon, and a click must not call
        // goForward.
        assertEquals(R.drawable.forward_grey, background(tool(0)));
        tool(0).performClick();
        assertEquals(0, shadowOf(web()).getGoForwardInvocations());

        // Two history entries and a goBack leave one entry ahead; the icon is checked only after
        // pageLoads reports the page.
        shadowOf(web()).pushEntryToHistory("http://news.org/");
        shadowOf(web()).pushEntryToHistory("http://news.org/2");
        web().goBack();
        pageLoads("http://news.org/");
        assertEquals(R.drawable.forward_selector, background(tool(0)));
        tool(0).performClick();
        assertEquals(1, shadowOf(web()).getGoForwardInvocations());
    }

    @Test
    public void toolsMenuFollowsThePageAndOpensItsScreens() {
        start(null);
        // With no page loaded the menu offers bookmark import and export; once a page is loaded,
        // page actions take their place.
        tool(5).performClick();
        assertEquals(list("Downloads", "Settings", "Import bookmarks", "Export bookmarks", "About browser and Help"), items(dialog()));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, tools("Downloads").getAction());
        assertEquals(SettingsActivity.class.getName(), tools("Settings").getComponent().getClassName());

        activity.loadUrl("news.org");
        tool(5).performClick();
        assertEquals(list("Find on page", "Share page", "Show requested URLs", "Downloads", "Settings", "About browser and Help"),
                items(dialog()));
        Intent chooser = tools("Share page");
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://news.org", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(web().getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Find on page hides the toolbar; the back key is sent before the menu is used again.
        tools("Find on page");
        assertFalse(view(MbmToolBar.class).isShown());
        key(activity, KeyEvent.KEYCODE_BACK);

        tools("About browser and Help");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("MiniBrowser Mobile 3.09 BETA"));
        // Confirming the About dialog opens the help page in a second tab.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, activity.tabs.getTabCount());
        assertEquals("http://minibrowser.example/mbmandr/index.html", loaded());
    }

    /**
     * Walks every adapter row, categories included, until one has the key. It clicks that row by
     * position, with a null view and the position as id, then idles so the dialog or flag change
     * is in place before returning. It fails if no row has the key.
     */
    private Preference clickSetting(SettingsActivity settings, String key) {
        ListAdapter adapter = settings.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            if (key.equals(preference.getKey())) {
                settings.getListView().performItemClick(null, i, i);
                idle();
                return preference;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    @Test
    public void settingsStoreEachValueUnderTheKeyTheAppReads() {
        start(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, tools("Settings")).setup().get();
        // Each pair is the key shown on the settings screen and the flag name the app reads, which
        // differ for most entries; a click must flip the box and store the same value under the
        // second name.
        String[][] checkboxes = { { "full_screen", "ws_fullscreen" }, { "autosize", "ws_autosize" },
                { "block_ab_images", "ws_block_ab_images" }, { "block_ab_social", "ws_block_ab_social" },
                { "exit_show", "exit_show" }, { "exit_cache", "clear_cache" }, { "exit_cookies", "clear_cookies" },
                { "exit_address", "clear_history" }, { "exit_ab", "clear_ab_white_list" } };
        for (String[] pair : checkboxes) {
            boolean before = ((CheckBoxPreference) settings.getPreferenceScreen().findPreference(pair[0])).isChecked();
            CheckBoxPreference box = (CheckBoxPreference) clickSetting(settings, pair[0]);
            assertEquals(pair[0], !before, box.isChecked());
            assertEquals(pair[0], box.isChecked(), AppPrefs.isFeatureEnabled(pair[1]));
        }

        // Each pair is a list key and the label to pick; the picked label must become the summary,
        // and the stored numbers are checked once all four are set.
        String[][] lists = { { "theme", "Black" }, { "zoom", "150 percent" }, { "text_size", "Large" }, { "min_text_size", "12 pt" } };
        for (String[] pair : lists) {
            ListPreference list = (ListPreference) clickSetting(settings, pair[0]);
            choose(pair[1]);
            assertEquals(pair[1], list.getSummary().toString());
        }
        // Black maps to theme index 1, 150 percent to a zoom of 150, Large to a text size of 125
        // and 12 pt to 12.
        assertEquals(1, AppPrefs.getThemeColorIndex());
        assertEquals(150, AppPrefs.getZoom());
        assertEquals(125, AppPrefs.getTextSize());
        assertEquals(12, AppPrefs.getMinTextSize());
        // Picking Black recolours the settings list at once, and the title in row 1 must be light
        // enough to read against it.
        assertEquals(Color.BLACK, ((ColorDrawable) settings.getListView().getBackground()).getColor());
        TextView title = settings.getListView().getChildAt(1).findViewById(android.R.id.title);
        assertTrue(Color.luminance(title.getCurrentTextColor()) > 0.5f);

        PreferenceCategory general = (PreferenceCategory) settings.getPreferenceScreen().findPreference("general");
        // The Flash setting is missing from the general category while its flag still reads as on.
        assertNull(general.findPreference("show_flash"));
        assertTrue(AppPrefs.isFeatureEnabled("ws_show_flash"));

        key(settings, KeyEvent.KEYCODE_BACK);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void themeIsLockedInNightModeAndBigButtonsResizeAtOnce() {
        start("http://news.org/");
        AppPrefs.setFlag("ws_night_mode", true);
        // The night flag is set before the settings screen is built, so the theme entry starts out
        // disabled.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(settings.getPreferenceScreen().findPreference("theme").isEnabled());

        int small = Dimens.buttonSize;
        clickSetting(settings, "big_buttons");
        assertTrue(AppPrefs.isFeatureEnabled("ws_bigbuttons"));
        // The button size grows by 48/40 as soon as the setting is clicked, for example from 80 to
        // 96 at density 2.
        assertEquals(small * 48 / 40, Dimens.buttonSize);
        // The layout checks follow a pause and resume of the browser: the toolbar is one button
        // high, the WebView starts two buttons down and is three buttons shorter than the screen.
        controller.pause().resume();
        assertEquals(Dimens.buttonSize, view(MbmToolBar.class).getLayoutParams().height);
        assertEquals(Dimens.buttonSize * 2, ((android.widget.FrameLayout.LayoutParams) web().getLayoutParams()).topMargin);
        assertEquals(AppPrefs.screenHeight - Dimens.buttonSize * 3, web().getLayoutParams().height);
    }

    @Test
    public void fullScreenSettingHidesTheBarsOnLoadAndOnTouch() {
        start(null);
        // The flag is set before the load, so the load itself must hide the bars; Menu shows them,
        // and a touch-down on the page hides them again.
        AppPrefs.setFlag("ws_fullscreen", true);
        activity.loadUrl("news.org");
        MbmToolBar toolBar = view(MbmToolBar.class);
        assertFalse(toolBar.isShown());
        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(toolBar.isShown());
        long now = SystemClock.uptimeMillis();
        web().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(toolBar.isShown());
    }

    @Test
    public void flashPromptOffersInstallOnlyOnceTheFileIsThere() throws Exception {
        start(null);
        FlashInstaller installer = new FlashInstaller(activity);
        installer.showInstallPrompt();
        assertEquals("Do you wish to download and install plugin from Adobe Flash Player archives?",
                shadowOf(dialog()).getMessage().toString());

        // The file gets a length without any content being written; its presence in the Downloads
        // folder is what changes the prompt to install only.
        File apk = new File(Util.getMbmFilePath("Downloads/flashplugin.apk"));
        apk.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(4708544);
        }
        installer.showInstallPrompt();
        assertEquals("Do you wish to install plugin from Adobe Flash Player archives?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.net.Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nightModeLayoutDrawsItsChildrenInverted() {
        start(null);
        InvertFrameLayout layout = new InvertFrameLayout(activity);
        View child = new View(activity);
        child.setBackgroundColor(0xFFC81E64);
        layout.addView(child);
        // Each height is measured, laid out and drawn in turn; the pixel 5 above the bottom must
        // be the child's colour with each RGB channel inverted, for example 0xC8 becomes 0x37
        // because 0xC8 + 0x37 = 0xFF.
        for (int height : new int[] { 10, 20 }) { // a taller layout, as when the keyboard hides
            layout.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 10, height);
            Bitmap picture = Bitmap.createBitmap(10, height, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(picture));
            assertEquals(0xFF37E19B, picture.getPixel(5, height - 5));
        }
    }

    @Test
    public void sizesFollowTheBigButtonsSettingDensityAndOrientation() {
        start(null);
        // Density 2 on a 1000 by 600 screen gives a button of 40 times 2 = 80, and isWide is false
        // in this landscape case.
        AppPrefs.screenDensity = 2;
        AppPrefs.screenWidth = 1000;
        AppPrefs.screenHeight = 600;
        Dimens.compute();
        assertEquals(80, Dimens.buttonSize);
        assertFalse(Dimens.isWide);
        assertEquals(120, Dimens.cellWidth);
        assertEquals(200, Dimens.tabWidth);
        // Seven side cells and their gaps fill the screen width to within seven pixels, which
        // allows up to one pixel of rounding per cell.
        assertTrue(Math.abs((Dimens.sideWidth + Dimens.sideGap) * 7 - 1000) < 7);

        // Big buttons on a 600 by 1000 screen give 48 times 2 = 96, isWide becomes true, and the
        // cell width equals the button size.
        AppPrefs.setFlag("ws_bigbuttons", true);
        AppPrefs.screenWidth = 600;
        AppPrefs.screenHeight = 1000;
        Dimens.compute();
        assertEquals(96, Dimens.buttonSize);
        assertTrue(Dimens.isWide);
        assertEquals(96, Dimens.cellWidth);
        assertTrue(Math.abs((Dimens.sideWidth + Dimens.sideGap) * 7 - 600) < 7);
    }
}
