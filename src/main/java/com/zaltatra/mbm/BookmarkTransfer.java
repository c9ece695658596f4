package com.zaltatra.mbm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Scanner;

public class BookmarkTransfer {
	private Context context;
	private String fileName;
	
	public BookmarkTransfer(Context context) {
		this.context = context;
	}

	private void showInvalidFormatError() {
		Util.msgOkDialog(context, "Error", "File bookmarks.html has no valid format. Please, export bookmarks from your PC web browser, copy the file to the device folder /Android/data/com.zaltatra.mbm/files/ as 'bookmarks.html' and try import again.");
	}

	private void showNotFoundError() {
		Util.msgOkDialog(context, "Error", "File bookmarks.html not found. Please, export bookmarks from your PC web browser, copy the file to the device folder /Android/data/com.zaltatra.mbm/files/ as 'bookmarks.html' and try import again.");
	}
	
	private void writeBookmarksFile() {
	    try {
	    	//create directory if it does not exist
	    	File directory = new File(Util.getMbmFilePath("Downloads"));
	    	directory.mkdirs();

	    	String fileContent = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n";
			fileContent +=  "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n";
			fileContent +=  "<!--This is an automatically generated file.\n";
			fileContent +=  "It will be read and overwritten.\n";
			fileContent +=  "Do Not Edit! -->\n";
			fileContent +=  "<TITLE>Bookmarks</TITLE>\n";
			fileContent +=  "<H1>Bookmarks</H1>\n";
			fileContent +=  "<DL><P>\n";
			fileContent +=  "    ";
			fileContent +=  "<DT><H3 ADD_DATE=\"0\">";
			fileContent +=  "MiniBrowser Homepage";
			fileContent +=  "</H3>\n";
			fileContent +=  "    ";
			fileContent +=  "<DL><P>\n";

    		int count = AppPrefs.cachedSettings.getBookmarkCount();
			Bookmark item;
	    	for (int index = 0; index < count; index++) {
	    		item = AppPrefs.cachedSettings.getBookmark(index);
				fileContent +=  "        ";
				fileContent +=  "<DT><A HREF=\"";
				fileContent +=  item.getUrl();
				fileContent +=  "\" ADD_DATE=\"0\" LAST_VISITED=\"0\">";
				fileContent +=  item.getTitle();
				fileContent +=  "</A>\n";
	    	}
			fileContent +=  "    ";
			fileContent +=  "</DL><P>\n";
	    	fileContent +=  "</DL><P>";
			
	    	BufferedWriter writer = new BufferedWriter(new FileWriter(Util.getMbmFilePath("bookmarks.html")));
	    	writer.write(fileContent);
	    	try {
	    		writer.close();
	    	} catch (Exception e) {
				e.printStackTrace();
	    	}
			Util.msgOkDialog(context, "Export bookmarks", "Bookmarks exported to the device folder /Android/data/com.zaltatra.mbm/files/ to 'bookmarks.html' file. Now you can use it for backup purpose or import to any PC web browser.");
		} catch (Exception e) {
			e.printStackTrace();
			Util.msgWarningLong("Oops! Something went wrong. " + e.getMessage());
		}
	}
	
	private void readBookmarksFile() {
	    try {
			Scanner scanner = new Scanner(new FileInputStream(Util.getMbmFilePath(fileName)), "UTF-8");
			String sUpper;
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				sUpper = line.toUpperCase();
				if (sUpper.contains("<DT><A HREF=")) {
					importBookmarkLine(line);
				}
			}
			scanner.close();
			Util.msg("Bookmarks imported to the list");
	    	((MbmActivity)context).reloadTabs();
		} catch (Exception e) {
			showInvalidFormatError();
		}
	}
	
	private void importBookmarkLine(String line) {
    	String urlString = "<A HREF=\"";
    	String titleString1 = "\">";
    	String titleString2 = "\" >";
    	String titleString3 = "</A>";
    	
        try {
        	// upper-cased char by char, so offsets found in it hold in the line
        	char[] upper = line.toCharArray();
        	for (int i = 0; i < upper.length; i++) upper[i] = Character.toUpperCase(upper[i]);
        	String sUpper = new String(upper);
			int index = sUpper.indexOf(urlString) + urlString.length();
			int index2 = sUpper.indexOf("\" ADD_DATE", index);
			String url = Html.fromHtml(line.substring(index, index2)).toString();
			
			int index3 = sUpper.indexOf(titleString1) + titleString1.length();
			if (index3 < 5) {
				index3 = sUpper.indexOf(titleString2) + titleString2.length();
			}
			int index4 = sUpper.indexOf(titleString3, index3);
			String title = Html.fromHtml(line.substring(index3, index4)).toString();
        	
			if (!title.equals("") && !url.equals("")) {
				AppPrefs.cachedSettings.addBookmark(null, title, url, true, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void confirmExport() {
		if (AppPrefs.cachedSettings.getBookmarkCount() == 0) {
			Util.msg("Nothing to export");            		
			return;
		}
        try {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle("Export bookmarks");
	        builder.setCancelable(true);
	        builder.setMessage("Do you wish to export bookmarks to the device folder /Android/data/com.zaltatra.mbm/files/ to 'bookmarks.html' file?");
	        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	        		writeBookmarksFile();
	            }
	        });
	        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	        AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        	e.printStackTrace();
    		Util.msgWarning("Oops! Something went wrong. " + e.getMessage());
        }
	}
	
	public void confirmImport() {
        try {
        	fileName = "bookmarks.html";
        	File fileExists = new File(Util.getMbmFilePath(fileName));
        	if (!fileExists.exists()) {
            	fileName = "bookmarks.htm";
            	fileExists = new File(Util.getMbmFilePath(fileName));
        	}
        	if (!fileExists.exists()) {
        		showNotFoundError();
        	} else {
		        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		        builder.setTitle("Import bookmarks");
		        builder.setCancelable(true);
		        builder.setMessage("Do you wish to import bookmarks from folder /Android/data/com.zaltatra.mbm/files/ from 'bookmarks.html' file?");
		        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int which) {
			            	readBookmarksFile();
		               }
		           });
		        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int which) {
		               }
		           });
		        AlertDialog alert = builder.create();
		        alert.show();
		   }
	    } catch (Exception e) {
			showNotFoundError();
		 }
	}
}
