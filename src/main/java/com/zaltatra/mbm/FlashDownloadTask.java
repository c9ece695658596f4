/*
 * Downloads one URL into the app's Downloads folder on a background thread while a horizontal
 * progress dialog on the UI thread shows the bytes received, then tells a listener whether the
 * download finished, was cancelled or failed. The constructor builds the dialog, onPreExecute
 * shows it and links its cancel action to the task, doInBackground copies the stream and publishes
 * progress, and onPostExecute or onCancelled dismisses the dialog and reports once. execute must
 * be given two strings: the source URL and the target file name inside Downloads.
 */
package com.zaltatra.mbm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FlashDownloadTask extends AsyncTask<String, Long, Boolean> {
	DownloadListener listener;
	private ProgressDialog progressDialog;
	private long fileSize;

	public FlashDownloadTask(Context ctx, DownloadListener l, long size) {
		listener = l;
		fileSize = size;
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The expected size is only the starting maximum; the first progress update replaces it
		// with the server's reported content length.
		progressDialog.setMax((int) fileSize);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		InputStream is = null;
		OutputStream outStream = null;
		try {
			int count;
			URL url = new URL(params[0]);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			is = new BufferedInputStream(url.openStream(), 8192);
			File dir = new File(Util.getMbmFilePath("Downloads"));
			dir.mkdirs();
			outStream = new FileOutputStream(new File(dir, "/" + params[1]));
			byte data[] = new byte[1024];
			long total = 0;
			long lenghtOfFile = conexion.getContentLength();
			// cancel(false) does not interrupt the thread, so the flag is checked before every
			// 1024-byte chunk and the loop stops at the next chunk after a cancel.
			while ((count = is.read(data)) > 0 && !isCancelled()) {
				total += count;
				// Each update carries two values, bytes so far and total length, which
				// onProgressUpdate reads as values[0] and values[1].
				publishProgress(total, lenghtOfFile);
				outStream.write(data, 0, count);
			}

			outStream.flush();
			outStream.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
			}
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		progressDialog.dismiss();

		// Cancellation is checked after success, so a download stopped by the user reports
		// CANCELED even though the background method returned true.
		if (result && !isCancelled()) {
			listener.onResult(DownloadListener.DownloadResult.FINISHED);
		} else if (isCancelled()) {
			listener.onResult(DownloadListener.DownloadResult.CANCELED);
		} else {
			listener.onResult(DownloadListener.DownloadResult.FAILED);
		}
	}

	@Override
	protected void onCancelled(Boolean result) {
		// The framework calls this instead of onPostExecute after a cancel; passing false still
		// reaches the CANCELED branch, because isCancelled() is true.
		onPostExecute(false);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		progressDialog.setProgress(values[0].intValue());
		progressDialog.setMax(values[1].intValue());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog.setTitle("Downloading Flash plugin installation file...");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(false);
			}
		});
		progressDialog.show();
	}

	public interface DownloadListener {

		public enum DownloadResult {
			CANCELED, FINISHED, FAILED
		}

		public void onResult(DownloadResult result);
	}

}
