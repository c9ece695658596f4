/*
 * Builds a bottom-anchored strip of seven image buttons and routes their taps to the hosting
 * MbmActivity and to AppPrefs flags. The constructor creates every button with this view as its
 * click listener, then calls reLayout, which places the buttons left to right and picks several
 * icons from current navigation and preference state. The handlers that flip a flag through
 * AppPrefs.setFlag call reLayout again so the icons follow the new values. The tools button fills
 * arrOptions with option labels, shows them in a dialog, and runSelection maps the chosen index
 * back through that same list.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zaltatra.mbmbeta.R;

import java.util.ArrayList;

public class MbmToolBar extends FrameLayout implements View.OnClickListener {


    /**
     * These labels are both the dialog text and the keys that runSelection compares against, so
     * editing one string changes what is shown and what is matched at once.
     */
    private static final String LINKS = "Show requested URLs";
    private static final String FIND = "Find on page";
    private static final String SHARE = "Share page";
    private static final String ABOUT = "About browser and Help";
    private static final String SHOW_DOWNLOADS = "Downloads";
    private static final String SHOW_SETTINGS = "Settings";
    private static final String IMPORT_BM = "Import bookmarks";
    private static final String EXPORT_BM = "Export bookmarks";
    private static final String INSTALL_FLASH = "Install Flash Player plugin";
    private MbmActivity mbmActivity;
    /**
     * Holds the labels from the most recent getOptions call; runSelection indexes into it, so it
     * must still match the list the open dialog was built from.
     */
    private ArrayList<CharSequence> arrOptions;
    private ImageButton btnFwd;
    private ImageButton btnNightMode;
    private ImageButton btnIncognitoMode;
    private ImageButton btnAB;
    private ImageButton btnMode;
    private ImageButton btnTools;
    private ImageButton btnExit;
    /**
     * Decides whether the Flash install option is offered and shows the install prompt after the
     * delayed call.
     */
    private FlashInstaller downloader;

    public MbmToolBar(Context context) {
        super(context);
        // The cast throws ClassCastException unless the toolbar is created with an MbmActivity as
        // its context.
        mbmActivity = (MbmActivity) context;
        this.setBackgroundColor(AppPrefs.getBackgroundColor());
        downloader = new FlashInstaller(mbmActivity);
        // The drawables set while creating the buttons are starting values; reLayout then replaces
        // them for forward, night mode, incognito, ad-block and mode according to current state.
        btnFwd = new ImageButton(context);
        btnFwd.setBackgroundResource(R.drawable.forward_selector);
        btnFwd.setOnClickListener(this);
        btnFwd.setScaleType(ImageView.ScaleType.FIT_XY);
        btnFwd.setAdjustViewBounds(false);
        this.addView(btnFwd);

        btnNightMode = new ImageButton(context);
        btnNightMode.setBackgroundResource(R.drawable.night_mode_selector);
        btnNightMode.setOnClickListener(this);
        btnNightMode.setScaleType(ImageView.ScaleType.FIT_XY);
        btnNightMode.setAdjustViewBounds(false);
        this.addView(btnNightMode);

        btnIncognitoMode = new ImageButton(context);
        btnIncognitoMode.setBackgroundResource(R.drawable.incognito_mode_selector);
        btnIncognitoMode.setOnClickListener(this);
        btnIncognitoMode.setScaleType(ImageView.ScaleType.FIT_XY);
        btnIncognitoMode.setAdjustViewBounds(false);
        this.addView(btnIncognitoMode);

        btnAB = new ImageButton(context);
        btnAB.setBackgroundResource(R.drawable.ab_disabled_selector);
        btnAB.setOnClickListener(this);
        btnAB.setScaleType(ImageView.ScaleType.FIT_XY);
        btnAB.setAdjustViewBounds(false);
        this.addView(btnAB);


        btnMode = new ImageButton(context);
        btnMode.setBackgroundResource(R.drawable.desktop_mode_selector);
        btnMode.setOnClickListener(this);
        btnMode.setScaleType(ImageView.ScaleType.FIT_XY);
        btnMode.setAdjustViewBounds(false);
        this.addView(btnMode);

        btnTools = new ImageButton(context);
        btnTools.setBackgroundResource(R.drawable.tools_selector);
        btnTools.setOnClickListener(this);
        btnTools.setScaleType(ImageView.ScaleType.FIT_XY);
        btnTools.setAdjustViewBounds(false);
        this.addView(btnTools);

        btnExit = new ImageButton(context);
        btnExit.setBackgroundResource(R.drawable.exit_selector);
        btnExit.setOnClickListener(this);
        btnExit.setScaleType(ImageView.ScaleType.FIT_XY);
        btnExit.setAdjustViewBounds(false);
        this.addView(btnExit);

        // Must run after every button is created, because reLayout sets layout params on each of
        // them.
        reLayout();
    }


    /**
     * Rebuilds the label list from scratch on each call. With a page loaded the order is Find,
     * Share, Requested URLs, Downloads, Settings, then Install Flash if unsupported, then About.
     * Without a page it is Downloads, Settings, Import, Export, the optional Flash entry, then
     * About.
     */
    private CharSequence[] getOptions() {
        if (arrOptions == null) arrOptions = new ArrayList<CharSequence>();
        else arrOptions.clear();
        if (mbmActivity.hasPage()) {
            arrOptions.add(FIND);
            arrOptions.add(SHARE);
            arrOptions.add(LINKS);
        }
        arrOptions.add(SHOW_DOWNLOADS);
        arrOptions.add(SHOW_SETTINGS);
        // Page actions and bookmark import/export are mutually exclusive, since both branches test
        // the same hasPage result.
        if (!mbmActivity.hasPage()) {
            arrOptions.add(IMPORT_BM);
            arrOptions.add(EXPORT_BM);
        }
        if (!downloader.isFlashSupported()) {
            arrOptions.add(INSTALL_FLASH);
        }
        arrOptions.add(ABOUT);
        // The dialog gets an array copy, while arrOptions keeps the same order for looking up the
        // selected index.
        return this.arrOptions.toArray(new CharSequence[arrOptions.size()]);
    }

    private void launchSelectionDlg() {
        CharSequence[] opts = getOptions();
        AlertDialog.Builder selectDlg = new AlertDialog.Builder(mbmActivity);
        selectDlg.setTitle("Tools and settings");
        selectDlg.setItems(opts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // which is the tapped position in opts, which has the same order as arrOptions.
                runSelection(which);
            }
        });
        selectDlg.create().show();
    }

    private void runSelection(int which) {
        // The cast holds because getOptions adds only the String constants, and equals compares by
        // content, not identity.
        String item = (String) arrOptions.get(which);
        if (item.equals(FIND)) {
            mbmActivity.findOnPage();
        } else if (item.equals(SHARE)) {
            mbmActivity.sharePage();
        } else if (item.equals(LINKS)) {
            // In BETA this option shows an upgrade dialog instead of opening LinksActivity.
            if (AppPrefs.isBeta()) {
                Util.showUpgradeDlg(mbmActivity, "Feature not available in BETA");
                return;
            } else
                mbmActivity.startActivity(new Intent(mbmActivity, LinksActivity.class));
        } else if (item.equals(ABOUT)) {
            showAboutDlg();
        } else if (item.equals(SHOW_DOWNLOADS)) {
            // An implicit intent with the system action for viewing downloads, so no activity
            // class of this app is involved.
            Intent intent = new Intent();
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            mbmActivity.startActivity(intent);
        } else if (item.equals(SHOW_SETTINGS)) {
            mbmActivity.startActivity(new Intent(mbmActivity, SettingsActivity.class));
        } else if (item.equals(IMPORT_BM)) {
            mbmActivity.importBookmarks();
        } else if (item.equals(EXPORT_BM)) {
            mbmActivity.exportBookmarks();
        } else if (item.equals(INSTALL_FLASH)) {
            // Loads an external page first, then triggers the install prompt later.
            // askForDownloadFlashPlugin is named here only by a string, so that method must keep
            // this exact name and remain public.
            mbmActivity.loadUrl("http://helpx.adobe.com/flash-player/kb/archived-flash-player-versions.html");
            Util.callWithDelay(this, "askForDownloadFlashPlugin", 2000);
        }
    }

    /**
     * The BETA message replaces the full-version text entirely rather than appending to it. More
     * info opens the help page in a new tab, and Close only dismisses.
     */
    private void showAboutDlg() {
        AlertDialog.Builder helpDlg = new AlertDialog.Builder(mbmActivity);
        helpDlg.setTitle("About MiniBrowser");
        helpDlg.setCancelable(true);
        String msg = "MiniBrowser Mobile 3.09" +
                "\n\nFor Help topics click <More info>" +
                "\n\nminibrowser.example" + "\n(c)2023 " + " Acme Apps";

        if (AppPrefs.isBeta()) {
            msg = "MiniBrowser Mobile 3.09 BETA" +
                    "\n\nIn order to get Full version click <Upgrade>";
            msg += "\n\nminibrowser.example" + "\n(c)2023 " + " Acme Apps";
        }
        helpDlg.setMessage(msg);
        helpDlg.setPositiveButton("More info", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mbmActivity.loadUrlInNewTab("http://minibrowser.example/mbmandr/index.html");
            }
        });
        // The Upgrade button is added only in BETA. It opens the store listing for the
        // com.zaltatra.mbm package.
        if (AppPrefs.isBeta()) {
            helpDlg.setNeutralButton("Upgrade", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.zaltatra.mbm"));
                    mbmActivity.startActivity(intent);
                }
            });
        }
        // The empty listener still gives the dialog a Close button, and pressing a dialog button
        // dismisses the dialog.
        helpDlg.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        helpDlg.create().show();
    }

    /**
     * Public and with no parameters because it is reached through the delayed call that passes
     * only its name.
     */
    public void askForDownloadFlashPlugin() {
        downloader.showInstallPrompt();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by reference, comparing v with each stored field.
        if (v == btnFwd)
            mbmActivity.goForward();
        else if (v == btnNightMode) {
            // Night mode, incognito and ad-block are gated behind the BETA check, but the browsing
            // mode toggle is not.
            if (!AppPrefs.isBeta()) {
                mbmActivity.toggleNightMode();
                // The flag is read after the toggle, so the message describes the new state.
                String msg = AppPrefs.isFeatureEnabled("ws_night_mode") ? "Night mode ENABLED" :
                        "Night mode DISABLED";
                Util.msg(msg);
            } else
                Util.showUpgradeDlg(mbmActivity, "Night mode not available in BETA");
        } else if (v == btnIncognitoMode) {
            if (!AppPrefs.isBeta()) {
                mbmActivity.toggleIncognitoMode();
                String msg = AppPrefs.isFeatureEnabled("ws_incognito_mode") ? "Incognito mode ENABLED" :
                        "Incognito mode DISABLED";
                Util.msg(msg);
            } else
                Util.showUpgradeDlg(mbmActivity, "Incognito mode not available in BETA");
        } else if (v == btnAB) {
            if (!AppPrefs.isBeta()) {
                String msg;
                // Flips ab_enabled and then calls reLayout, which swaps btnAB between its enabled
                // and disabled icons.
                if (AppPrefs.isFeatureEnabled("ab_enabled")) {
                    AppPrefs.setFlag("ab_enabled", false);
                    msg = "Ad-block DISABLED";
                } else {
                    AppPrefs.setFlag("ab_enabled", true);
                    msg = "Ad-block ENABLED";
                }
                Util.msg(msg);
                reLayout();
            } else
                Util.showUpgradeDlg(mbmActivity, "Ad-block filter not available in BETA");
        } else if (v == btnMode) {
            String msg;
            // Flips between mobile and desktop user agent. reLayout updates the icon and
            // refreshTabState lets the activity apply the change to its tabs.
            if (AppPrefs.isFeatureEnabled("user_agent_mobile")) {
                AppPrefs.setFlag("user_agent_mobile", false);
                msg = "Browsing mode set to Desktop View";
            } else {
                AppPrefs.setFlag("user_agent_mobile", true);
                msg = "Browsing mode set to Mobile View (Android User Agent)";
            }
            Util.msg(msg);
            reLayout();
            mbmActivity.refreshTabState();
        } else if (v == btnTools) {
            launchSelectionDlg();
        } else if (v == btnExit) {
            mbmActivity.showExitDialog();
        }
    }

    /**
     * The toolbar spans the parent width at buttonSize height, pinned to the bottom. Each button
     * is sideWidth wide, and its left margin grows by sideWidth plus sideGap per slot. With
     * sideGap 20 and sideWidth 100, the margins are 10, 130, 250, 370, 490, 610 and 730.
     */
    public void reLayout() {
        this.setBackgroundColor(AppPrefs.getBackgroundColor());
        int leftPos;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Dimens.buttonSize);
        lp.setMargins(0, 0, 0, 0);
        lp.gravity = Gravity.BOTTOM;
        setLayoutParams(lp);

        leftPos = Dimens.sideGap / 2;
        lp = new FrameLayout.LayoutParams(
                Dimens.sideWidth, Dimens.buttonSize);
        lp.setMargins(leftPos, 0, Dimens.sideGap / 2, 0);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        btnFwd.setLayoutParams(lp);
        // The forward icon is greyed whenever the activity reports no forward history.
        if (mbmActivity.canGoForward())
            btnFwd.setBackgroundResource(R.drawable.forward_selector);
        else
            btnFwd.setBackgroundResource(R.drawable.forward_grey);
        btnFwd.setVisibility(View.VISIBLE);


        leftPos += (Dimens.sideWidth + Dimens.sideGap);
        lp = new FrameLayout.LayoutParams(
                Dimens.sideWidth, Dimens.buttonSize);
        lp.setMargins(leftPos, 0, Dimens.sideGap / 2, 0);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        btnNightMode.setLayoutParams(lp);
        // The night mode icon shows the coloured selector only while ws_night_mode is enabled.
        if (AppPrefs.isFeatureEnabled("ws_night_mode"))
            btnNightMode.setBackgroundResource(R.drawable.night_mode_selector);
        else
            btnNightMode.setBackgroundResource(R.drawable.night_mode_grey_selector);
        btnNightMode.setVisibility(View.VISIBLE);

        leftPos += (Dimens.sideWidth + Dimens.sideGap);
        lp = new FrameLayout.LayoutParams(
                Dimens.sideWidth, Dimens.buttonSize);
        lp.setMargins(leftPos, 0, Dimens.sideGap / 2, 0);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        btnIncognitoMode.setLayoutParams(lp);
        if (AppPrefs.isFeatureEnabled("ws_incognito_mode"))
            btnIncognitoMode.setBackgroundResource(R.drawable.incognito_mode_selector);
        else
            btnIncognitoMode.setBackgroundResource(R.drawable.incognito_mode_grey_selector);


        leftPos += (Dimens.sideWidth + Dimens.sideGap);
        lp = new FrameLayout.LayoutParams(
                Dimens.sideWidth, Dimens.buttonSize);
        lp.setMargins(leftPos, 0, Dimens.sideGap / 2, 0);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        btnAB.setLayoutParams(lp);
        // The ad-block icon follows ab_enabled, matching the toggle in onClick.
        if (AppPrefs.isFeatureEnabled("ab_enabled"))
            btnAB.setBackgroundResource(R.drawable.ab_enabled_selector);
        else
            btnAB.setBackgroundResource(R.drawable.ab_disabled_selector);


        leftPos += (Dimens.sideWidth + Dimens.sideGap);
        lp = new FrameLayout.LayoutParams(
                Dimens.sideWidth, Dimens.buttonSize);
        lp.setMargins(leftPos, 0, Dimens.sideGap / 2, 0);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        btnMode.setLayoutParams(lp);
        // The mobile icon is shown when user_agent_mobile is set and the desktop icon otherwise.
        if (AppPrefs.isFeatureEnabled("user_agent_mobile"))
            btnMode.setBackgroundResource(R.drawable.mobile_mode_selector);
        else
            btnMode.setBackgroundResource(R.drawable.desktop_mode_selector);


        leftPos += (Dimens.sideWidth + Dimens.sideGap);
        lp = new FrameLayout.LayoutParams(
                Dimens.sideWidth, Dimens.buttonSize);
        lp.setMargins(leftPos, 0, Dimens.sideGap / 2, 0);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // Tools and exit have fixed icons, so only their positions are set here.
        btnTools.setLayoutParams(lp);
        leftPos += (Dimens.sideWidth + Dimens.sideGap);
        lp = new FrameLayout.LayoutParams(
                Dimens.sideWidth, Dimens.buttonSize);
        lp.setMargins(leftPos, 0, Dimens.sideGap / 2, 0);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        btnExit.setLayoutParams(lp);
    }
}
