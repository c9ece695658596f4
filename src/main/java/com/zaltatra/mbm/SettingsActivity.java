/*
 * SettingsActivity is a preference screen that copies values from AppPrefs into checkbox and list
 * preferences when it is created, and writes each change back through one shared listener. Each
 * preference is found by key in settings_layout, set from AppPrefs, then given that listener. The
 * listener maps the preference to its flag key or setter and keeps list summaries showing the
 * chosen entry. Theme availability is recomputed after every change, and the list background
 * follows the panel color on create, on theme change and on configuration change.
 */
package com.zaltatra.mbm;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;

import com.zaltatra.mbmbeta.R;

/**
 * PreferenceActivity's resource and lookup methods and Display's getWidth and getHeight are
 * deprecated, and this class relies on them.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    /**
     * Each field is assigned in onCreate before its listener is attached, and the listener tells
     * preferences apart by comparing against these fields.
     */
    private CheckBoxPreference
            fullScreenPref,
            bigButtonsPref,
            autosizePref,
            showFlashPref,
            blockAbImagesPref,
            blockAbSocialPref,
            exitShowPref,
            clearCachePref,
            clearCookiesPref,
            clearHistoryPref,
            clearAbWhiteListPref;

    /**
     * List values are strings holding integers, parsed with Integer.parseInt when they change.
     */
    private ListPreference themePref, zoomPref, textSizePref, minTextSizePref;

    /**
     * Called on create, on theme change and on configuration change, so the background follows
     * AppPrefs.getPanelColor.
     */
    private void applyListBackground() {
        getListView().setBackgroundColor(AppPrefs.getPanelColor());
    }

    /**
     * Returning true lets the framework store the new value as well. Each branch also writes it to
     * AppPrefs under its own key.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference p, Object newValue) {
            if (p.equals(showFlashPref)) {
                // The warning is shown but the flag is still stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Util.msgWarning("Not supported in Android KitKat and higher yet");
                }
                AppPrefs.setFlag("ws_show_flash", (Boolean)newValue);
            } else if (p.equals(fullScreenPref)) {
                AppPrefs.setFlag("ws_fullscreen", (Boolean)newValue);
            } else if (p.equals(bigButtonsPref)) {
                AppPrefs.setFlag("ws_bigbuttons", (Boolean)newValue);

                // Runs after the flag is written, the same call made on configuration change.
                Dimens.compute();
            } else if (p.equals(themePref)) {
                String colorValue = (String)newValue;
                AppPrefs.setThemeColorIndex(Integer.parseInt(colorValue));
                // The listener runs before the framework stores newValue, so the value is set here
                // first. Otherwise getEntry would return the old label for the summary.
                themePref.setValue(colorValue);
                CharSequence strEntry = themePref.getEntry();
                themePref.setSummary(strEntry);

                applyListBackground();
            } else if (p.equals(autosizePref)) {
                AppPrefs.setFlag("ws_autosize", (Boolean)newValue);
            } else if (p.equals(zoomPref)) {
                String strValue = (String)newValue;
                AppPrefs.setZoom(Integer.parseInt(strValue));
                zoomPref.setValue(strValue);
                CharSequence strEntry = zoomPref.getEntry();
                zoomPref.setSummary(strEntry);
            } else if (p.equals(textSizePref)) {
                String strValue = (String)newValue;
                AppPrefs.setTextSize(Integer.parseInt(strValue));
                textSizePref.setValue(strValue);
                CharSequence strEntry = textSizePref.getEntry();
                textSizePref.setSummary(strEntry);
            } else if (p.equals(minTextSizePref)) {
                String strValue = (String)newValue;
                AppPrefs.setMinTextSize(Integer.parseInt(strValue));
                minTextSizePref.setValue(strValue);
                CharSequence strEntry = minTextSizePref.getEntry();
                minTextSizePref.setSummary(strEntry);
            } else if (p.equals(blockAbImagesPref)) {
                AppPrefs.setFlag("ws_block_ab_images", (Boolean)newValue);
            } else if (p.equals(blockAbSocialPref)) {
                AppPrefs.setFlag("ws_block_ab_social", (Boolean)newValue);
            } else if (p.equals(exitShowPref)) {
                AppPrefs.setFlag("exit_show", (Boolean)newValue);
            } else if (p.equals(clearCachePref)) {
                AppPrefs.setFlag("clear_cache", (Boolean)newValue);
            } else if (p.equals(clearCookiesPref)) {
                AppPrefs.setFlag("clear_cookies", (Boolean)newValue);
            } else if (p.equals(clearHistoryPref)) {
                AppPrefs.setFlag("clear_history", (Boolean)newValue);
            } else if (p.equals(clearAbWhiteListPref)) {
                AppPrefs.setFlag("clear_ab_white_list", (Boolean)newValue);
            }

            // Runs after every change. No branch here changes ws_incognito_mode or ws_night_mode,
            // so this only restates the current state.
            updateThemeEnabled();

            return true;
        }
    };

    private void updateThemeEnabled() {
        // With night mode on, this gives false and the theme list is greyed out.
        themePref.setEnabled(!AppPrefs.isFeatureEnabled("ws_incognito_mode") && !AppPrefs.isFeatureEnabled("ws_night_mode"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen size is read again from the default display, then Dimens.compute uses it.
        AppPrefs.screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        AppPrefs.screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();

        Dimens.compute();

        applyListBackground();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before the findPreference lookups below. A key missing
        // from the layout gives null, and the next call on it fails.
        addPreferencesFromResource(R.layout.settings_layout);

        setContentView(R.layout.settings_activity_layout);

        applyListBackground();


        showFlashPref = (CheckBoxPreference) getPreferenceScreen().findPreference("show_flash");
        showFlashPref.setChecked(AppPrefs.isFeatureEnabled("ws_show_flash"));
        showFlashPref.setOnPreferenceChangeListener(preferenceChangeListener);


        // On KitKat and later the flag is forced true and the checkbox is removed. Its listener
        // stays attached but cannot fire.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppPrefs.setFlag("ws_show_flash", true);
            PreferenceCategory generalCategory = (PreferenceCategory) getPreferenceScreen().findPreference("general");
            generalCategory.removePreference(showFlashPref);
        }

        fullScreenPref = (CheckBoxPreference) getPreferenceScreen().findPreference("full_screen");
        fullScreenPref.setChecked(AppPrefs.isFeatureEnabled("ws_fullscreen"));
        fullScreenPref.setOnPreferenceChangeListener(preferenceChangeListener);

        bigButtonsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("big_buttons");
        bigButtonsPref.setChecked(AppPrefs.isFeatureEnabled("ws_bigbuttons"));
        bigButtonsPref.setOnPreferenceChangeListener(preferenceChangeListener);

        themePref = (ListPreference)getPreferenceScreen().findPreference("theme");
        // Theme index 2 becomes "2" and selects the entry whose value is "2". If no entry has that
        // value, getEntry returns null and the summary is empty.
        themePref.setValue("" + AppPrefs.getThemeColorIndex());

        CharSequence strEntry = themePref.getEntry();
        themePref.setSummary(strEntry);

        themePref.setOnPreferenceChangeListener(preferenceChangeListener);

        autosizePref = (CheckBoxPreference) getPreferenceScreen().findPreference("autosize");
        autosizePref.setChecked(AppPrefs.isFeatureEnabled("ws_autosize"));
        autosizePref.setOnPreferenceChangeListener(preferenceChangeListener);

        zoomPref = (ListPreference)getPreferenceScreen().findPreference("zoom");
        zoomPref.setValue("" + AppPrefs.getZoom());
        strEntry = zoomPref.getEntry();
        zoomPref.setSummary(strEntry);
        zoomPref.setOnPreferenceChangeListener(preferenceChangeListener);

        textSizePref = (ListPreference)getPreferenceScreen().findPreference("text_size");
        textSizePref.setValue("" + AppPrefs.getTextSize());
        strEntry = textSizePref.getEntry();
        textSizePref.setSummary(strEntry);
        textSizePref.setOnPreferenceChangeListener(preferenceChangeListener);

        minTextSizePref = (ListPreference)getPreferenceScreen().findPreference("min_text_size");
        minTextSizePref.setValue("" + AppPrefs.getMinTextSize());
        strEntry = minTextSizePref.getEntry();
        minTextSizePref.setSummary(strEntry);
        minTextSizePref.setOnPreferenceChangeListener(preferenceChangeListener);

        blockAbImagesPref = (CheckBoxPreference) getPreferenceScreen().findPreference("block_ab_images");
        blockAbImagesPref.setChecked(AppPrefs.isFeatureEnabled("ws_block_ab_images"));
        blockAbImagesPref.setOnPreferenceChangeListener(preferenceChangeListener);

        blockAbSocialPref = (CheckBoxPreference) getPreferenceScreen().findPreference("block_ab_social");
        blockAbSocialPref.setChecked(AppPrefs.isFeatureEnabled("ws_block_ab_social"));
        blockAbSocialPref.setOnPreferenceChangeListener(preferenceChangeListener);

        exitShowPref = (CheckBoxPreference) getPreferenceScreen().findPreference("exit_show");
        exitShowPref.setChecked(AppPrefs.isFeatureEnabled("exit_show"));
        exitShowPref.setOnPreferenceChangeListener(preferenceChangeListener);

        // The clear options use preference keys starting "exit_" but store their flags under
        // "clear_" names.
        clearCachePref = (CheckBoxPreference) getPreferenceScreen().findPreference("exit_cache");
        clearCachePref.setChecked(AppPrefs.isFeatureEnabled("clear_cache"));
        clearCachePref.setOnPreferenceChangeListener(preferenceChangeListener);

        clearCookiesPref = (CheckBoxPreference) getPreferenceScreen().findPreference("exit_cookies");
        clearCookiesPref.setChecked(AppPrefs.isFeatureEnabled("clear_cookies"));
        clearCookiesPref.setOnPreferenceChangeListener(preferenceChangeListener);

        clearHistoryPref = (CheckBoxPreference) getPreferenceScreen().findPreference("exit_address");
        clearHistoryPref.setChecked(AppPrefs.isFeatureEnabled("clear_history"));
        clearHistoryPref.setOnPreferenceChangeListener(preferenceChangeListener);

        clearAbWhiteListPref = (CheckBoxPreference) getPreferenceScreen().findPreference("exit_ab");
        clearAbWhiteListPref.setChecked(AppPrefs.isFeatureEnabled("clear_ab_white_list"));
        clearAbWhiteListPref.setOnPreferenceChangeListener(preferenceChangeListener);

        // Sets the theme list's initial enabled state from the incognito and night-mode flags.
        updateThemeEnabled();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back closes the screen directly and returns true, so no other handler sees the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
