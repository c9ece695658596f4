/*
 * Holds a browser's bookmarks, history, request log for the current page, and several domain
 * lists, and saves them to a private app file. A store is built by load, which creates an empty
 * instance and fills it through readState; saveToFile writes it back through writeState. Bookmark
 * icons live in separate PNG files named from each bookmark's URL and position. A bookmark count
 * kept in AppPrefs is updated by the constructor, readState, addBookmark and removeBookmark, and
 * saveToFile refuses to write when it no longer matches the list. Callers mostly get copies of the
 * domain lists.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zaltatra.mbmbeta.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serializable, but persisted through readState/writeState in a fixed field order. trustedDomains,
 * requestedUrls, currentPageUrl and the two pattern lists are never written. Lists start null and
 * are created on first use by the ensure methods.
 */
public class BookmarkStore implements Serializable {
	/**
	 * Read back into this field on load and written first on save; no code here compares it
	 * against anything.
	 */
	private int version = 1;
	private ArrayList<String> history = null;
	private ArrayList<Bookmark> bookmarks = null;
	/**
	 * requestedUrls and requestStates are parallel lists: addRequestedUrl appends to both, so the
	 * same index pairs a URL with its state, and setCurrentPageUrl creates or clears both
	 * together.
	 */
	private ArrayList<String> requestedUrls = null;
	private ArrayList<Integer> requestStates = null;
	private String currentPageUrl = "";

	private ArrayList<String> adUrlPatterns = null;
	private ArrayList<String> socialUrlPatterns = null;
	private ArrayList<String> trustedDomains = null;
	private ArrayList<String> allowedDomains = null;
	private ArrayList<String> whiteListDomains = null;
	private ArrayList<String> reservedDomains = null;
	private ArrayList<String> blackListDomains = null;

	/**
	 * Resets the shared AppPrefs bookmark count to zero, so building a store anywhere also resets
	 * the figure saveToFile checks; load depends on readState to set it to the number of bookmarks
	 * actually read.
	 */
	public BookmarkStore() {
		ensureWhiteListDomains();
		AppPrefs.setBookmarkCount(0);
	}

	private void ensureTrustedDomains() {
		if (trustedDomains == null) {
			trustedDomains = new ArrayList<>();
		}
	}

	private void ensureWhiteListDomains() {
		if (whiteListDomains == null) {
			whiteListDomains = new ArrayList<>();
		}
	}

	private void ensureAllowedDomains() {
		if (allowedDomains == null) {
			allowedDomains = new ArrayList<>();
		}
	}

	private void ensureHistory() {
		if (history == null) {
			history = new ArrayList<>();
		}
	}

	private void ensureBookmarks() {
		if (bookmarks == null) {
			bookmarks = new ArrayList<>();
		}
	}

	/**
	 * Must read in exactly the order writeState writes: version, history, count, then title, url
	 * and an icon byte list per bookmark, then white, black, allowed and reserved lists.
	 */
	private synchronized void readState(Context ctx, ObjectInputStream s)
			throws IOException, ClassNotFoundException {
		this.version = s.readInt();
		this.history = (ArrayList<String>) s.readObject();
		// size is the count writeState wrote, while counter counts only entries that were read
		// without an exception, so the count stored in AppPrefs matches the list as loaded.
		int size = s.readInt();
		int counter = 0;
		for (int i = 0; i < size; i++) {
			try {
				String title = s.readUTF();
				String url = s.readUTF();
				ArrayList<Byte> tempArr = (ArrayList<Byte>) s.readObject();
				Bitmap bmp = null;
				// more than two bytes means the icon is stored inline, otherwise it is kept in its own file
				if (tempArr.size() > 2) {
					byte[] imgByte = new byte[tempArr.size()];
					for (int j = 0; j < tempArr.size(); j++) {
						imgByte[j] = tempArr.get(j).byteValue();
					}
					bmp = BitmapFactory.decodeByteArray(imgByte, 0,
							imgByte.length);
				} else {
					try {
						// The file name comes from the URL and the loop position i;
						// BitmapFactory.decodeFile returns null for a missing or undecodable file,
						// and the bookmark is then kept with no icon.
						bmp = BitmapFactory.decodeFile(Util.getBmpFileName(ctx,
								url, i));
					} catch (Exception e) {
					}
				}
				Bookmark bm = new Bookmark(bmp, title, url);
				ensureBookmarks();
				bookmarks.add(bm);
				counter++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		AppPrefs.setBookmarkCount(counter);
		// These reads come after the bookmark loop, so an exception here reaches load with the
		// history and bookmarks already filled in; a list stored as null comes back as null and
		// the matching ensure method recreates it on next use.
		whiteListDomains = (ArrayList<String>) s.readObject();
		blackListDomains = (ArrayList<String>) s.readObject();
		allowedDomains = (ArrayList<String>) s.readObject();
		reservedDomains = (ArrayList<String>) s.readObject();
	}

	/**
	 * Returns true only when writeState finishes without an exception. A count of -1 in AppPrefs
	 * is treated as unset and taken from the list size. Any other mismatch between the list and
	 * the count blocks the save and shows a warning.
	 */
	public static boolean saveToFile(Context ctx, BookmarkStore state) {
		state.ensureBookmarks();
		if (AppPrefs.getBookmarkCount() == -1) {
			AppPrefs.setBookmarkCount(state.bookmarks.size());
		}
		if (state.bookmarks.size() != AppPrefs.getBookmarkCount()) {
			Util.msgWarning("Problems with data integrity! Please restart the browser.");
			return false;
		}
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		try {
			// openFileOutput without MODE_APPEND truncates the existing data file, so every save
			// replaces the whole file.
			fos = ctx.openFileOutput(AppPrefs.getDataFileName(),
					Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			state.writeState(ctx, os);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Util.msgWarning("Cannot save the data!");
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e2) {
			}
		}
	}

	private synchronized void writeState(Context ctx, ObjectOutputStream os)
			throws IOException {
		os.writeInt(this.version);
		os.writeObject(this.history);
		os.writeInt(bookmarks.size());
		int index = 0;
		for (Bookmark bm : bookmarks) {
			try {
				os.writeUTF(bm.getTitle());
				os.writeUTF(bm.getUrl());
				// placeholder marking that the icon is written to its own file
				ArrayList<Byte> tempArr = new ArrayList<Byte>();
				// A one-element list keeps the size at or below readState's two-byte threshold, so
				// data written here is always read back through the icon-file branch.
				tempArr.add(new Byte("1"));
				os.writeObject(tempArr);
				// The icon is written as a PNG at quality 100 to a file named from the URL and
				// index; a bookmark with no icon writes no file.
				if (bm.getIcon() != null) {
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(Util.getBmpFileName(ctx,
								bm.getUrl(), index));
						bm.getIcon().compress(Bitmap.CompressFormat.PNG, 100,
								out);
						out.flush();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							out.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			// index advances only after an entry's title, URL and marker were written without an
			// exception, so it numbers the written entries.
			index++;
		}
		os.writeObject(this.whiteListDomains);
		os.writeObject(this.blackListDomains);
		os.writeObject(this.allowedDomains);
		os.writeObject(this.reservedDomains);

	}

	/**
	 * Adds every AppPrefs.mediaHosts entry not already present. Mutates and returns the list
	 * passed in.
	 */
	private ArrayList<String> mergeMediaHosts(ArrayList<String> list) {
		for (String value : AppPrefs.mediaHosts) {
			if (list.indexOf(value) == -1) {
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * Adds every AppPrefs.popularSites entry not already present. Mutates and returns the list
	 * passed in.
	 */
	private ArrayList<String> mergePopularSites(ArrayList<String> list) {
		for (String value : AppPrefs.popularSites) {
			if (list.indexOf(value) == -1) {
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * Bitmaps of different sizes return false without reading any pixels. For equal sizes, every
	 * ARGB pixel is copied and compared, so two 16 by 16 icons need two 256-element arrays.
	 */
	private static boolean sameBitmap(Bitmap b1, Bitmap b2) {
		if (b1.getWidth() == b2.getWidth() && b1.getHeight() == b2.getHeight()) {
			int[] pixels1 = new int[b1.getWidth() * b1.getHeight()];
			int[] pixels2 = new int[b2.getWidth() * b2.getHeight()];
			b1.getPixels(pixels1, 0, b1.getWidth(), 0, 0, b1.getWidth(),
					b1.getHeight());
			b2.getPixels(pixels2, 0, b2.getWidth(), 0, 0, b2.getWidth(),
					b2.getHeight());
			if (Arrays.equals(pixels1, pixels2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Always returns a store. If the data file is missing or a read throws, the exception is
	 * printed and the store keeps what readState filled in before the failure. With no file at
	 * all, that is an empty store and a bookmark count of zero.
	 */
	public static BookmarkStore load(Context ctx) {
		BookmarkStore state = new BookmarkStore();

		FileInputStream fis = null;
		ObjectInputStream is = null;
		try {
			fis = ctx.openFileInput(AppPrefs.getDataFileName());
			is = new ObjectInputStream(fis);
			state.readState(ctx, is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
			}
		}
		return state;
	}

	private void ensureBlackListDomains() {
		if (blackListDomains == null) {
			blackListDomains = new ArrayList<String>();
		}
	}

	/**
	 * Exact match on the extracted domain. A URL yielding an empty domain is never white-listed.
	 */
	public boolean isWhiteListed(String url) {
		ensureWhiteListDomains();
		url = Util.getDomainFromUrl(url);
		if (!url.equals("") && whiteListDomains.contains(url)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Exact match of the extracted domain against the allowed list; a URL that yields an empty
	 * domain is never allowed.
	 */
	public boolean isAllowed(String url) {
		ensureAllowedDomains();
		url = Util.getDomainFromUrl(url);
		if (!url.equals("") && allowedDomains.contains(url)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The request lists stay null until setCurrentPageUrl runs. Before that the add fails silently.
	 */
	public void addRequestedUrl(String url, int state) {
		try {
			requestedUrls.add(url);
			requestStates.add(Integer.valueOf(state));
		} catch (Exception e) {
		}
	}

	public String getCurrentPageUrl() {
		return currentPageUrl;
	}

	/**
	 * Returns the live list, which is null until setCurrentPageUrl first runs; the same holds for
	 * getRequestedUrls.
	 */
	public ArrayList<Integer> getRequestStates() {
		return requestStates;
	}

	public ArrayList<String> getRequestedUrls() {
		return requestedUrls;
	}

	/**
	 * Starting a new page discards the requests collected for the previous one.
	 */
	public void setCurrentPageUrl(String s) {
		currentPageUrl = Util.toString(s);
		if (requestedUrls == null) {
			requestedUrls = new ArrayList<String>();
		} else {
			requestedUrls.clear();
		}
		if (requestStates == null) {
			requestStates = new ArrayList<Integer>();
		} else {
			requestStates.clear();
		}
	}

	/**
	 * Inserts a second reference and then removes the old slot, shifting by one when it lies after
	 * the insert. Example: [A,B,C,D], from 1 to 3, gives [A,B,C,B,D], then remove(1) gives
	 * [A,C,B,D]. From 3 to 1 gives [A,D,B,C,D], then remove(4) gives [A,D,B,C]. Out-of-range
	 * indexes are ignored.
	 */
	public void moveBookmark(int fromIndex, int toIndex) {
		try {
			bookmarks.add(toIndex, bookmarks.get(fromIndex));
			bookmarks.remove(fromIndex + (toIndex > fromIndex ? 0 : 1));
		} catch (Exception e) {
		}
	}

	/**
	 * Only the first bookmark with this exact URL is checked. The result is true only when its
	 * icon was null or differed pixel for pixel and was replaced; an identical icon, no match, or
	 * a blank URL gives false.
	 */
	public boolean updateIcon(Bitmap icon, String url) {
		if (Util.getSafeString(url).equals("") || icon == null) {
			return false;
		}
		try {
			ensureBookmarks();
			for (Bookmark bm : bookmarks) {
				if (bm.getUrl().equals(url)) {
					Bitmap oldIcon = bm.getIcon();
					if (oldIcon == null || !sameBitmap(oldIcon, icon)) {
						Util.log("refresh bookmark icon");
						bm.setIcon(icon);
						return true;
					}
					break;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The argument is reduced to its domain first, so a full page URL removes its domain's entry;
	 * an unknown domain is ignored. removeWhiteListDomain and removeAllowedDomain follow the same
	 * pattern.
	 */
	public void removeBlackListDomain(String url) {
		ensureBlackListDomains();
		url = Util.getDomainFromUrl(url);
		if (!url.equals("") && blackListDomains.contains(url)) {
			try {
				blackListDomains.remove(blackListDomains.indexOf(url));
			} catch (Exception e) {
			}
		}
	}

	public void removeWhiteListDomain(String url) {
		ensureWhiteListDomains();
		url = Util.getDomainFromUrl(url);
		if (!url.equals("") && whiteListDomains.contains(url)) {
			try {
				whiteListDomains.remove(whiteListDomains.indexOf(url));
			} catch (Exception e) {
			}
		}
	}

	public void removeAllowedDomain(String url) {
		ensureAllowedDomains();
		url = Util.getDomainFromUrl(url);
		if (!url.equals("") && allowedDomains.contains(url)) {
			try {
				allowedDomains.remove(allowedDomains.indexOf(url));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Removes only the first exact match, the only one since addHistory keeps entries unique.
	 * Popular sites that getHistory merges in are not stored, so removing one of them reports
	 * failure.
	 */
	public void removeHistory(String value) {
		ensureHistory();
		int counter = history.indexOf(value);
		if (counter > -1) {
			history.remove(counter);
		} else {
			Util.msg("Failed to remove");
		}
	}

	/**
	 * Reuses the download dialog layout and its file_name field as the title editor, filled with
	 * the current title. A blank entry leaves the title unchanged, and a bad position shows the
	 * error message.
	 */
	public void renameBookmark(final Context ctx, int pos) {
		try {
			final Bookmark bookmark = bookmarks.get(pos);
			LayoutInflater factory = LayoutInflater.from(ctx);
			final View dialogView = factory.inflate(R.layout.download_dlg_layout,
					null);

			AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
			dialog.setTitle("Rename bookmark");
			dialog.setView(dialogView);
			dialog.create();

			final EditText fileName = dialogView.findViewById(R.id.file_name);
			fileName.setText(bookmark.getTitle());

			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newTitle = fileName.getText().toString();
					if (!Util.getSafeString(newTitle).equals("")) {
						// ctx must be an MbmActivity here; this cast runs when the button is
						// clicked, long after the surrounding try has returned.
						bookmark.setTitle(newTitle);
						((MbmActivity) ctx).reloadTabs();
					}
				}
			});

			dialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

			dialog.create().show();
		} catch (Exception e) {
			Util.msg("Oops! Cannot rename.");
		}
	}

	/**
	 * The white and black lists are exclusive: black-listing a domain takes it off the white list.
	 * The raw URL is passed because removeWhiteListDomain extracts the domain itself.
	 */
	public void addBlackListDomain(String url) {
		ensureBlackListDomains();
		String domain = Util.getDomainFromUrl(url);
		if (!domain.equals("") && !blackListDomains.contains(domain)) {
			removeWhiteListDomain(url);
			try {
				blackListDomains.add(domain);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Unlike the white and black lists, adding a trusted domain touches no other list.
	 */
	public void addTrustedDomain(String url) {
		ensureTrustedDomains();
		url = Util.getDomainFromUrl(url);
		if (!url.equals("") && !trustedDomains.contains(url)) {
			try {
				trustedDomains.add(url);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * White-listing a domain takes it off the black list.
	 */
	public void addWhiteListDomain(String url) {
		ensureWhiteListDomains();
		String domain = Util.getDomainFromUrl(url);
		if (!domain.equals("") && !whiteListDomains.contains(domain)) {
			removeBlackListDomain(url);
			try {
				whiteListDomains.add(domain);
			} catch (Exception ignore) {
			}
		}
	}

	public void addAllowedDomain(String url) {
		ensureAllowedDomains();
		url = Util.getDomainFromUrl(url);
		if (!url.equals("") && !allowedDomains.contains(url)) {
			try {
				allowedDomains.add(url);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Duplicates are detected by exact URL only, so the same page with a different title is still
	 * rejected. The AppPrefs count is raised only when a bookmark is really added, keeping
	 * saveToFile's check satisfied.
	 */
	public void addBookmark(Bitmap icon, String bookmarkTitle, String url,
			boolean silentMode, boolean addTop) {
		if (Util.getSafeString(bookmarkTitle).equals("")
				|| Util.getSafeString(url).equals("")) {
			return;
		}

		ensureBookmarks();
		for (Bookmark bm : bookmarks) {
			if (bm.getUrl().equals(url)) {
				if (!silentMode) {
					Util.msg("Bookmark already exists");
				}
				return;
			}
		}
		Bookmark bm = new Bookmark(icon, bookmarkTitle, url);
		if (addTop) {
			bookmarks.add(0, bm);
		} else {
			bookmarks.add(bm);
		}
		AppPrefs.setBookmarkCount(AppPrefs.getBookmarkCount() + 1);
		if (!silentMode) {
			Util.msg("Bookmark added to the list");
		}
	}

	/**
	 * Moves an existing entry to the front instead of duplicating it. For example, [b,a,c] plus a
	 * gives [a,b,c], so the list stays unique and most-recent first.
	 */
	public void addHistory(String url) {
		ensureHistory();
		try {
			int counter = history.indexOf(url);
			if (counter > -1) {
				history.remove(counter);
			}
			history.add(0, url);
		} catch (Exception e) {
		}
	}

	public void clearBlackListDomains() {
		ensureBlackListDomains();
		blackListDomains.clear();
	}

	public void clearWhiteListDomains() {
		ensureWhiteListDomains();
		whiteListDomains.clear();
	}

	public void clearAllowedDomains() {
		ensureAllowedDomains();
		allowedDomains.clear();
	}

	public void clearHistory() {
		ensureHistory();
		history.clear();
	}

	public void removeAllBookmarks(Context ctx) {
		try {
			// Iterating from the end keeps each remaining index valid while entries are removed.
			for (int i = bookmarks.size() - 1; i >= 0; i--) {
				removeBookmark(ctx, i);
			}
		} catch (Exception e) {
		}
	}

	public void removeBookmark(Context ctx, int index) {
		try {
			// An out-of-range index throws here, before the list or count change, so nothing
			// happens. Otherwise the count drops by one and the icon file named from this URL and
			// index is deleted.
			String bmUrl = bookmarks.get(index).getUrl();
			bookmarks.remove(index);
			AppPrefs.setBookmarkCount(AppPrefs.getBookmarkCount() - 1);
			try {
				(new File(Util.getBmpFileName(ctx, bmUrl, index))).delete();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Built once from AppPrefs.adUrlPatterns. Returns the live list, not a copy.
	 */
	public ArrayList<String> getAdUrlPatterns() {
		if (adUrlPatterns == null) {
			adUrlPatterns = new ArrayList<String>(
					Arrays.asList(AppPrefs.adUrlPatterns));
		}
		return adUrlPatterns;
	}

	public ArrayList<String> getBlackListDomains() {
		ensureBlackListDomains();
		// A shallow copy, so callers cannot change the stored list through it; getAllowedDomains
		// works the same way.
		return (ArrayList<String>) blackListDomains.clone();
	}

	public ArrayList<String> getSocialUrlPatterns() {
		if (socialUrlPatterns == null) {
			socialUrlPatterns = new ArrayList<String>(
					Arrays.asList(AppPrefs.socialUrlPatterns));
		}
		return socialUrlPatterns;
	}

	public ArrayList<String> getTrustedDomains() {
		ensureTrustedDomains();
		// Unlike the black, white and allowed getters, this returns the live list.
		return trustedDomains;
	}

	/**
	 * A copy with every AppPrefs.mediaHosts entry missing from it appended. It can therefore list
	 * hosts for which isWhiteListed returns false, and those extra hosts are never saved.
	 */
	public ArrayList<String> getWhiteListDomains() {
		ensureWhiteListDomains();
		ArrayList<String> temp = (ArrayList<String>) whiteListDomains.clone();
		return mergeMediaHosts(temp);
	}

	public ArrayList<String> getAllowedDomains() {
		ensureAllowedDomains();
		return (ArrayList<String>) allowedDomains.clone();
	}

	public Bookmark getBookmark(int counter) {
		// Returns the stored Bookmark itself, so setTitle or setIcon on it changes the store;
		// counter must be below getBookmarkCount.
		return bookmarks.get(counter);
	}

	public int getBookmarkCount() {
		ensureBookmarks();
		return bookmarks.size();
	}

	/**
	 * A copy, most recent first, with AppPrefs.popularSites entries not already present appended
	 * after the real history.
	 */
	public String[] getHistory() {
		ensureHistory();
		ArrayList<String> temp = (ArrayList<String>) history.clone();
		temp = mergePopularSites(temp);
		return temp.toArray(new String[temp.size()]);
	}
}
