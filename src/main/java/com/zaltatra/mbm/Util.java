/*
 * Static helpers shared across the app: styled toasts and dialogs, turning typed address-bar text
 * into URLs, pulling hosts, domains and file names out of URLs and headers, null-safe string
 * slicing, app storage paths and hashed icon names, and delayed reflective calls. translateUrl is
 * the main entry: it sends shortcut prefixes to the search, Wikipedia and translate builders and
 * sends dot commands to processHiddenCommands, which writes the app's lists to Downloads and
 * returns an empty string. Every toast helper inflates its layout through MbmApp.mainActivity, so
 * that activity must already be set when they are called.
 */
package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatra.mbmbeta.R;

import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Util {
	//--------------------------------------------------------------------------------------------------------
    public static void log(String s) {}
    //--------------------------------------------------------------------------------------------------------
    public static void log2(String s) {}
    //--------------------------------------------------------------------------------------------------------
    public static void msg(String s) {
    	// The custom layout is inflated through the main activity's inflater; the toast sits
    	// centred, moved 50 pixels up, and takes its background from the user's bar colour
    	// preference.
    	Toast toast = new Toast(MbmApp.getAppContext());
    	toast.setDuration(Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0 , -50);
    	LayoutInflater inflater = MbmApp.mainActivity.getLayoutInflater();
    	View layout = inflater.inflate(R.layout.toast_layout,
    		   MbmApp.mainActivity.findViewById(R.id.toast_layout_root));
    	TextView textview = layout.findViewById(R.id.toast_text);
    	textview.setBackgroundColor(AppPrefs.getBarColor());
    	textview.setText(s);
    	toast.setView(layout);
    	toast.show();
    }
    //--------------------------------------------------------------------------------------------------------
    public static void msgGreenTop(String s) {
    	// Same layout and position as msg, but the background is a fixed opaque ARGB colour rather
    	// than the preference colour.
    	Toast toast = new Toast(MbmApp.getAppContext());
    	toast.setDuration(Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0 , -50);
    	LayoutInflater inflater = MbmApp.mainActivity.getLayoutInflater();
    	View layout = inflater.inflate(R.layout.toast_layout,
    		   MbmApp.mainActivity.findViewById(R.id.toast_layout_root));
    	TextView textview = layout.findViewById(R.id.toast_text);
    	textview.setBackgroundColor(0xFF00B712);
    	textview.setText(s);
    	toast.setView(layout);
    	toast.show();
    }
    //--------------------------------------------------------------------------------------------------------
  	public static String processHiddenCommands(String url) {
  		// The first command and its reply text are both supplied by getTxt.
  		if (url.equals(Util.getTxt(101))) msgGreenTop(Util.getTxt(102));
    	else if (url.equals("help")) {
    		msgWarningLong("exportwhitelist\nexporttalist\nexportblacklist");
    	} else if (url.equals("exportwhitelist")) {
    		// Each export creates Downloads if needed, writes one entry per line, and reports
    		// DONE, or ERROR on any exception, including a failure to open the file.
    		try {
    			File dir = new File (getMbmFilePath("Downloads"));
    			dir.mkdirs();
    			File file = new File(dir + File.separator + "mbm_whitelist.txt");
	    		FileWriter fw = new FileWriter(file);
	    		for (String s : AppPrefs.cachedSettings.getWhiteListDomains()) { fw.append(s); fw.append("\n\r"); }
	    		fw.flush();
	    		fw.close();
	    		msgGreenTop("DONE");
	    	}
	    	catch (Exception e) { msgWarning("ERROR"); }
    	} else if (url.equals("exportblacklist")) {
    		try {
    			File dir = new File (getMbmFilePath("Downloads"));
    			dir.mkdirs();
    			File file = new File(dir + File.separator + "mbm_blacklist.txt");
	    		FileWriter fw = new FileWriter(file);
	    		for (String s : AppPrefs.cachedSettings.getBlackListDomains()) { fw.append(s); fw.append("\n\r"); }
	    		fw.flush();
	    		fw.close();
	    		msgGreenTop("DONE");
	    	}
	    	catch (Exception e) { msgWarning("ERROR"); }
    	}
    	else if (url.equals("exporttalist")) {
    		try {
    			File dir = new File (getMbmFilePath("Downloads"));
    			dir.mkdirs();
    			File file = new File(dir + File.separator + "mbm_talist.txt");
	    		FileWriter fw = new FileWriter(file);
	    		String[] talist = AppPrefs.cachedSettings.getHistory();
	    		for (String s : talist) { fw.append(s); fw.append("\n\r"); }
	    		fw.flush();
	    		fw.close();
	    		msgGreenTop("DONE");
	    	}
	    	catch (Exception e) { msgWarning("ERROR"); }
    	}
    	// Every input, known command or not, ends as an empty string, so translateUrl returns ""
    	// for any dot command.
    	url = "";

		return url;
	}
    //--------------------------------------------------------------
    public static String getTxt(int n) {
    	// Only 100, 101 and 102 produce text; any other n, or a failed decode, returns the empty
    	// string.
    	String s = "";
    	try {
	    	switch (n) {
	    		case 100: byte[] data = Base64.decode("Lndobw==", Base64.DEFAULT); s = new String(data, "UTF-8"); break;
	        	case 101: byte[] data2 = Base64.decode("d2hv".getBytes(), Base64.DEFAULT); s = new String(data2, "UTF-8"); break;
	        	case 102: byte[] data3 = Base64.decode("TWFkZSBieSBEbWl0cmkgTHVuZA==", Base64.DEFAULT); s = new String(data3, "UTF-8"); break;
	    	}
    	} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
    	return s;
    }
    //--------------------------------------------------------------------------------------------------------
    public static String getHostFromUrl(String url) {
    	String ret = "";
    	// data: URLs have no host, and an unparsable URL is caught, so both return "".
    	try { if (url.startsWith("data:")) return ret; else ret = new URL(url).getHost(); } catch (Exception e) { e.printStackTrace(); }
    	return ret;
    }
    //--------------------------------------------------------------------------------------------------------
    public static String getDomainFromUrl(String url) {
    	String ret = "";
    	try {
    		if (url.startsWith("data:")) return ret;
    		ret = new URL(url).getHost();
    		int pos = ret.lastIndexOf(".");
    		if (pos > 0) pos = ret.lastIndexOf(".", pos-1);
    		if (pos > 0) ret = ret.substring(pos+1);
    	}
    	catch (Exception e) { e.printStackTrace(); }
    	return ret;
    }
    //------------------------------------------------------
    public static String stripFileName(String s) {
    	// Null becomes "", the listed punctuation is removed and spaces become underscores; for
    	// example "a b?(1).txt" becomes "a_b1.txt". A name that ends up empty becomes "noname".
    	s = toString(s);
    	s = s.replace("%", "");
    	s = s.replace(" ", "_");
    	s = s.replace("-", "");
    	s = s.replace("&", "");
    	s = s.replace("\\", "");
    	s = s.replace(",", "");
    	s = s.replace("[", "");
    	s = s.replace("]", "");
    	s = s.replace("+", "");
    	s = s.replace("|", "");
    	s = s.replace(";", "");
    	s = s.replace(":", "");
    	s = s.replace("@", "");
    	s = s.replace("(", "");
    	s = s.replace(")", "");
    	s = s.replace("?", "");
    	s = s.replace("/", "");
    	if (s.equals("")) s = "noname";
    	return s;
    }
    //------------------------------------------------------
    public static String getMbmFilePath (String fn) {
    	String sep = "";
    	// Adds a slash only when fn lacks one, so "Downloads" and "/Downloads" both resolve to the
    	// same folder under the app's external files directory.
    	if (!fn.startsWith("/"))  sep = "/";
    	fn = MbmApp.getAppContext().getExternalFilesDir(null).getAbsolutePath() + sep + fn;
    	return fn;
    }
    //------------------------------------------------------
    public static void callWithDelay(final Object obj, final String functionName, int milliseconds) {
		// Using the full delay as the tick interval means onFinish runs once, after the delay, on
		// the looper of the thread that created the timer.
		new CountDownTimer(milliseconds, milliseconds) {
		     @Override
			 public void onTick(long millisUntilFinished) {}

		     @Override
			 public void onFinish() {
				// getMethod finds only public methods that take no arguments; a missing method or
				// an exception thrown by it is printed and swallowed.
				try { Method m = obj.getClass().getMethod(functionName); m.invoke(obj); } catch (Exception e) { e.printStackTrace(); }
		     }
		  }.start();
	}
    //------------------------------------------------------
    public static String getFileNameFromDownloadRequest(String fn) {
    	String res = "";
    	try {
    		
    		// Reads a Content-Disposition style value such as attachment; filename="a.pdf" and
    		// returns a.pdf, the text between the 10-character filename=" marker and the next
    		// quote. Strings of 12 characters or fewer, a marker at index 0, or no closing quote
    		// all give "".
    		if (toString(fn).length() > 12) {
	    		
	    		int pos = fn.indexOf("filename=\"");
	    		if (pos > 0) {
	    			fn = fn.substring(pos + 10);
	    			pos = fn.indexOf("\"");
	    			if (pos > 0) { fn = fn.substring(0, pos); res = fn; }
	    		}
    		}
    		
    	} catch (Exception ex) {}
    	return res;
    }
    //------------------------------------------------------
  	public static String getDownloadFileNameFromUrl(String url) {
      	String fileName = "noname";
      	try {
      		URL urlObj = new URL(url);
      		// getFile returns the path with its query, so the name is taken after the last slash
      		// and cut at '?'. For a path of /x/My File.PDF?v=1 this gives "My File.PDF", and after
      		// stripping and lowercasing, "my_file.pdf". A URL that cannot be parsed keeps
      		// "noname".
      		fileName = urlObj.getFile();
      		int pos = fileName.lastIndexOf("/");
      		if (pos >= 0) fileName = fileName.substring(pos+1);
      		pos = fileName.indexOf("?");
      		if (pos >= 0) fileName = fileName.substring(0, pos);
      		fileName = stripFileName(fileName).toLowerCase();
      	}
      	catch (Exception e) {}
    	return fileName;
    }
    //--------------------------------------------------------------------------------------------------------
  	public static int dpToPx(int dp) { return (int) (dp * AppPrefs.screenDensity + 0.5f); }
  	//------------------------------------------------------
  	public static String strRight(String str, int length) {
  		str = toString(str);
  		// A length that reaches or exceeds the string's length returns the whole string, and null
  		// is treated as "".
  		if ((length >= str.length())) return str;
        return str.substring(str.length() - length);
  	}
  	//------------------------------------------------------
  	public static String strLeft(String str, int length) {
  		str = toString(str);
  		if ((length >= str.length())) return str;
        return str.substring(0, length);
  	}
  	//------------------------------------------------------
  	public static String strLeftBack(String str, int length) {
  		str = toString(str);
  		// Drops the first length characters, so ("g cats", 2) gives "cats"; the result is "" when
  		// length covers the whole string, and the string is unchanged when length is 0 or less.
  		if (length >= str.length()) return "";
  		if (length <= 0) return str;
  		return str.substring(length);
  	}
  	//------------------------------------------------------
  	// cuts the url after the host part
  	public static String trimUrl(String url) {
  		String str = toString(url);
  		int pos = str.indexOf("/", str.contains("://") ? 9 : 3);
  		return pos >= 0 ? str.substring(0, pos) : str;
  	}
  	//------------------------------------------------------
  	public static String toString(String s) { return (s == null) ? "" : s; }
  	//------------------------------------------------------
  	public static String getSafeString(String s) { return (s == null) ? "" : s; }
  	//-----------------------------------------------------------
  	public static String MD5(String s, int fallback) {
	    try {
	        // Each digest byte is masked to 0..255 and padded to two lowercase hex digits, so 0x0a
	        // becomes "0a" and the result is always 32 characters. s.getBytes() uses the
	        // platform's default charset.
	        java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
	        md.update(s.getBytes());
	        byte[] digest = md.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i < digest.length; i++) {
	            String ss = Integer.toHexString(digest[i] & 0xff);
	            while (ss.length() < 2) ss = "0" + ss;
	            hexString.append(ss);
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
	    // If MD5 is unavailable, the caller's number is returned as text instead of a hash.
	    return fallback + "";
	}
  	//------------------------------------------------------
  	public static String getBmpFileName(Context ctx, String url, int index) {
  		// The icon file sits in internal storage, named by the URL's hash; index matters only when
  		// hashing falls back.
  		return ctx.getFilesDir() + "/ico" + MD5(url, index);
  	}
  	
  	//------------------------------------------------------
  	
  	public static String translateUrl(String url) {
  		
  		// The branches are tested in order, so the one- and two-letter shortcuts win over the
  		// generic dotted-address test. "g cats dogs" loses its "g " prefix, is encoded to
  		// cats+dogs and becomes a search; "" or "g" opens the search home page; ".help" has one
  		// dot, at index 0, and goes to processHiddenCommands("help"). Other text with a dot and no
  		// space is used as an address, anything else is encoded and searched, and null becomes "".
  		if (url != null) {
  			
	  		if (strLeft(url, 2).equals("g ")) {
	  		    url = strLeftBack(url, 2);
	  			try { url = URLEncoder.encode(url, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	  			url ="https://www.google.com/search?hl=en&oe=UTF-8&q=" + url;		
	  	    } else if (url.equals("w")) {
	  			url ="https://www.wikipedia.org/";		
	  	    } else if (strLeft(url, 2).equals("w ")) {
	  	    	url = interpretWikipediaRequest(url);
	  		} else if (url.equals("t")) {
	  			url ="https://translate.google.com/";		
	  	    } else if (strLeft(url, 2).equals("t ")) {
	  	    	url = interpretGoogleTranslateRequest(url);
	  		} else if (url.equals("m")) {
	  			url ="https://maps.google.com/";		
	  	    } else if (url.length() == 0 || url.equals("g")) {
	  			url ="https://www.google.com/";		
	  		} else if (strLeft(url, 1).equals(".") && url.lastIndexOf(".") == 0) {
	  			url = processHiddenCommands(strRight(url, url.length() - 1));		
	  		} else if (url.contains(".") && !url.contains(" ")) {
	  			// looks like an address, used as it is
	  	    } else {
	  	    	try { url = URLEncoder.encode(url, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	  	        url ="https://www.google.com/search?hl=en&source=hp&q=" + url;
	  		}
  			
  		} else url = "";
  		
  		return url;
  	}
  	//------------------------------------------------------
  	
  	public static String getLanguageValue(String s, boolean zh) {
  		// Maps a one-letter code to a language tag, and returns null for any other letter. The
  		// flag chooses the tag for 'c': Wikipedia requests pass true, translate requests pass
  		// false.
  		HashMap<String, String> langs = new HashMap<String, String>();
  		langs.put("e", "en");
  		langs.put("g", "de");
  		langs.put("f", "fr");
  		langs.put("i", "it");
  		langs.put("p", "pt");
  		langs.put("u", "nl");
  		langs.put("r", "ru");
  		langs.put("s", "es");
  		langs.put("j", "ja");
  		langs.put("d", "da");
  		langs.put("c", zh ? "zh" : "zh-CN");
  		langs.put("w", "sv");
  		langs.put("n", "no");
  		langs.put("b", "bg");
  		langs.put("l", "fi");
  		return langs.get(s);
  	}
  	//------------------------------------------------------
  	
  	public static String interpretWikipediaRequest(String url) {
  		String lang = "en";
  		String term = "";
  		// "w g Berlin" has a space at index 3, so the letter at index 2 picks the de subdomain and
  		// the term is "Berlin". "w Berlin" uses English. An unknown letter yields null, which
  		// falls back to the Wikipedia home page.
  		if (url.substring(1, 2).equals(" ")) {
  			if (url.length() > 3 && url.substring(3, 4).equals(" ")) {
  		    	lang = getLanguageValue(url.substring(2, 3), true);
  		    	term = url.substring(4);
  		    } else {
  		    	lang = "en";
  		    	term = url.substring(2);
  		    }
  		    if (lang != null && lang.length() > 0) url = "https://" + lang + ".wikipedia.org/wiki/" + term;
  		    else url = "https://wikipedia.org";
  		} else url = "https://wikipedia.org";
  		return url;
  	}
  	//------------------------------------------------------
  	
  	public static String interpretGoogleTranslateRequest(String url) {
  		// Characters at indexes 2 and 3 choose the source and target languages, and the text
  		// starts at index 5. "t eg hello" gives en, de and a fragment of en|de|hello. "t eg" alone
  		// leaves the term as just "|", and an unknown letter opens the translate home page.
  		if (url.length() > 3 && url.substring(1, 2).equals(" ")) {
  	    		
  	    	String fromL = getLanguageValue(url.substring(2, 3), false);
  	    	String toL = getLanguageValue(url.substring(3, 4), false);
  	    	String term = "|";
  	    	if (url.length() > 5) term += strRight(url, url.length() - 5);
  	    	if (fromL != null && toL != null && !fromL.equals("") && !toL.equals("")) {
  	    		url = "https://translate.google.com/#" + fromL + "|" + toL + term;
  	    	}
  	    	else url = "https://translate.google.com/";
  	    } else url ="https://translate.google.com/";
  		return url;
  	}
  	//---------------------------------------------------------------------------------------
  	
  	public static void msgWarning(String text) {
	  	Toast toast = new Toast(MbmApp.getAppContext());
	  	toast.setDuration(Toast.LENGTH_SHORT);
	  	// Same layout and position as msg, with a fixed warning background and short duration;
	  	// msgWarningLong differs only in using LENGTH_LONG.
	  	toast.setGravity(Gravity.CENTER, 0 , -50);
	  	LayoutInflater inflater = MbmApp.mainActivity.getLayoutInflater();
	  	View layout = inflater.inflate(R.layout.toast_layout,MbmApp.mainActivity.findViewById(R.id.toast_layout_root));
	  	TextView textview = layout.findViewById(R.id.toast_text);
	  	textview.setBackgroundColor(0xFFFF5E28);
	  	textview.setText(text);
	  	toast.setView(layout);
	  	toast.show();
	}
  	//---------------------------------------------------------------------------------------
  	
  	public static void msgWarningLong(String text) {
	  	Toast toast = new Toast(MbmApp.getAppContext());
	  	toast.setDuration(Toast.LENGTH_LONG);
	  	toast.setGravity(Gravity.CENTER, 0 , -50);
	  	LayoutInflater inflater = MbmApp.mainActivity.getLayoutInflater();
	  	View layout = inflater.inflate(R.layout.toast_layout,MbmApp.mainActivity.findViewById(R.id.toast_layout_root));
	  	TextView textview = layout.findViewById(R.id.toast_text);
	  	textview.setBackgroundColor(0xFFFF5E28);
	  	textview.setText(text);
	  	toast.setView(layout);
	  	toast.show();
	}
  	//---------------------------------------------------------------------------------------

  	public static void msgOkDialog(Context ctx, String title, String s) {
  		
  		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ctx);
  		alertDialogBuilder.setTitle(title);
  		alertDialogBuilder.setCancelable(true);
  		alertDialogBuilder.setMessage(s);
  		// The button's listener does nothing, so pressing it only dismisses the dialog.
  		alertDialogBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int id) {
  				
  			}
  		});
  		alertDialogBuilder.create().show();
  	}
  	//---------------------------------------------------------------------------------------

  	public static void showUpgradeDlg(final Context ctx, String s) {
  		
  		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
  		alertDialogBuilder.setTitle("Upgrade to PRO version");
  		alertDialogBuilder.setCancelable(true);
  		alertDialogBuilder.setMessage(s);
  		alertDialogBuilder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int id) {
  				// Opens the app's store listing through a market: URI; ctx is final so that this
  				// listener can reach it.
  				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zaltatra.mbm"));
  				ctx.startActivity(intent);
  			}
  		});
  		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int id) {
  				
  			}
  		});
  		alertDialogBuilder.create().show();
  	}

  	//------------------------------------------------------
  	
  	public static boolean isKnownFileExtention(String url) {
  		
  		// The match is case-sensitive and on the raw string end, so ".JPG" or a trailing query
  		// such as ".mp4?x" is not recognised. The three suffix lengths cover ".js", the
  		// four-character extensions, and ".jpeg", ".html" and ".mpeg".
  		String ext3 = strRight(url, 3);
  		String ext4 = strRight(url, 4);
  		String ext5 = strRight(url, 5);
  		return ext4.equals(".flv") || ext4.equals(".mp4") || ext4.equals(".mp3") || ext4.equals(".avi") || ext4.equals(".mkv")
  		|| ext4.equals(".jpg") || ext5.equals(".jpeg") || ext4.equals(".gif") || ext4.equals(".png") || ext4.equals(".swf")
  		|| ext4.equals(".xml") || ext4.equals(".css") || ext4.equals(".htm") || ext4.equals(".php") || ext4.equals(".mpg")
  		|| ext4.equals(".bmp") || ext4.equals(".exe") || ext4.equals(".apk") || ext4.equals(".ico") || ext3.equals(".js")
  		|| ext5.equals(".html") || ext4.equals(".mov") || ext4.equals(".bmp") || ext4.equals(".pdf") || ext4.equals(".doc")
  		|| ext4.equals(".txt") || ext4.equals(".m4v") || ext5.equals(".mpeg");
  	}
	//------------------------------------------------------
	
}
