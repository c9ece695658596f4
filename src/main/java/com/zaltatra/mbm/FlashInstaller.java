package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 * Offers to download and install a plugin APK. showInstallPrompt asks the user, then either opens
 * the package installer on an already downloaded file or starts a FlashDownloadTask, whose outcome
 * comes back to onResult. A file counts as downloaded only when its length equals the expected
 * byte count. A failed or cancelled download deletes the partial file so that the next check
 * starts clean.
 */
public class FlashInstaller implements FlashDownloadTask.DownloadListener {
	private Context context;
	private FlashDownloadTask downloadTask;

	public FlashInstaller(Context ctx) {
		context = ctx;
	}

	private void startDownload() {
		String url = "https://download.macromedia.com/pub/flashplayer/installers/archive/android/11.1.115.54/install_flash_player_ics.apk";

		// This byte count must match the one in isDownloaded; it also sets the progress dialog's
		// initial maximum.
		downloadTask = new FlashDownloadTask(context, this, 4708544L);
		downloadTask.execute(url, "flashplugin.apk");
	}

	private void installDownloadedApk() {
		File file = new File(Util.getMbmFilePath("Downloads/flashplugin.apk"));
		// ACTION_VIEW with the package-archive MIME type hands the file to the system installer,
		// which asks the user to confirm.
		Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(promptInstall);
	}

	@Override
	public void onResult(DownloadResult result) {

		switch (result) {
		case FINISHED:
			installDownloadedApk();
			break;
		case CANCELED:
		// CANCELED falls through to FAILED, so both show the same message and remove whatever part
		// of the file was written.
		case FAILED:
			Util.msg("Download failed.");
			try {
				new File(Util.getMbmFilePath("Downloads/flashplugin.apk")).delete();
			} catch (Exception ex) {}
			break;
		}
	}

	public void showInstallPrompt() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		dialogBuilder.setTitle("Adobe Flash Player plugin");
		dialogBuilder.setCancelable(true);
		// The phrase about downloading is dropped when a complete file is already present.
		dialogBuilder.setMessage("Do you wish to" + (isDownloaded() ? "" : " download and") + " install plugin from Adobe Flash Player archives?");
		dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				if (isDownloaded()) {
					installDownloadedApk();
				} else {
					startDownload();
				}
			}
		});
		dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		dialogBuilder.create().show();
	}

	public boolean isDownloaded() {
		try {
			// A missing file has length 0, so it fails the size check and counts as not
			// downloaded.
			if (new File(Util.getMbmFilePath("Downloads/flashplugin.apk")).length() == 4708544) { return true; }
		} catch (Exception ex) {}
		return false;
	}

	public boolean isFlashSupported() {
		// Versions newer than JELLY_BEAN_MR2 count as supported with no package check; older ones
		// are supported only when the plugin package is installed.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) return true;
		PackageManager mPackageManager = context.getPackageManager();
		try {
			mPackageManager.getPackageInfo("com.adobe.flashplayer", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) { return false; }
		return true;
	}
}
