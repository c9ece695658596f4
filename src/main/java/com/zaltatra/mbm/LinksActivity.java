/*
 * Lists the URLs recorded in AppPrefs.cachedSettings and offers actions on the one that is tapped.
 * onCreate copies the requested URLs and their states into three parallel lists and moves links
 * judged to be video to the top. LinkAdapter draws each row with an allowed/blocked icon and a
 * video icon. A tap stores the row's URL and state in selectedUrl and selectedState, and the
 * options dialog, download dialog, sharing and the white/black list calls all read them from
 * there.
 */
package com.zaltatra.mbm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zaltatra.mbmbeta.R;

import java.util.ArrayList;

public class LinksActivity extends ListActivity {
    /**
     * Parallel lists indexed by list position: the same index gives a row's URL, its stored
     * request state and its video flag (1 video, 0 not).
     */
    private ArrayList<String> linkUrls;
    private ArrayList<Integer> linkStates;
    private ArrayList<Integer> linkTypes;
    
    /**
     * Set by onListItemClick before any dialog opens; until then it is empty.
     */
    private String selectedUrl = ""; 
    private int selectedState;
    
    /**
     * Kept as a field because onOptionSelected looks up labels by the index the dialog reports, so
     * it must hold the list that buildMenuItems last returned.
     */
    private ArrayList<CharSequence> menuItems;
    
    /**
     * Rebuilds the labels for the current selection. onOptionSelected matches on these exact
     * strings, so any label change here needs the same change there.
     */
    private CharSequence[] buildMenuItems() {           
        if (menuItems == null) {
            menuItems = new ArrayList<CharSequence>(); 
        } else {
            menuItems.clear();
        }   

        menuItems.add("Copy link address");
        menuItems.add("Download link");
        menuItems.add("Share link");
        
        // selectedState comes from linkStates, the stored request state; 1 offers allowing the
        // server, anything else offers blocking it.
        if (selectedState == 1) {
            menuItems.add("Allow content from this server");
        } else {
            menuItems.add("Block content from this server");
        }
     
        return menuItems.toArray(new CharSequence[menuItems.size()]);
    }
    
    private boolean isVideoLink(String url) {
        // Lower-casing lets every pattern below match regardless of letter case. One pattern
        // checks the current page URL from cachedSettings instead of this link.
        url = Util.toString(url).toLowerCase();

        // Excluded links first, then known video patterns
        return 
            !(url.contains("xtube.com") && url.contains("thumb.flv")) &&  
            !(url.contains("dailymotion.com") && url.contains(".mp4")) &&
            !(url.contains("fishki.net") && url.contains(".swf?")) &&   
            !(url.contains("h2porn") && url.contains("format=.")) && 
            !url.contains("rutube.ru") && 
            !url.contains("google_analytics.com/") &&
            !url.contains("//counter.videopartner") &&
            !url.contains(".swf?url=https://") && 
       
            !Util.strRight(url, 4).equals(".jpg") &&
            !Util.strRight(url, 4).equals(".gif") &&
            !Util.strRight(url, 4).equals(".png") &&
       
            ((url.contains("tnaflix.com") && url.contains("//fck-") && url.contains(".fid")) ||  
            (url.contains("empflix.com") && url.contains("//fck-") && url.contains(".fid")) || (url.contains("cloudfront.net") && url.contains("/video?")) || 
            (AppPrefs.cachedSettings.getCurrentPageUrl().contains("intv.ru") && url.contains(".vm.intv.ru/w/")) ||

            url.contains(".mp4") ||
            url.contains(".flv") ||
            url.contains(".avi") ||
            url.contains(".mov") ||
            url.contains(".m4v") ||
            url.contains(".mkv")
            );                    
    }
      
    /**
     * Asks for a file name, prefilled from the selected URL. The download starts only when the
     * name is non-empty; an empty name shows a message and nothing is downloaded.
     */
    private void showDownloadDialog() {        
        LayoutInflater inflater = LayoutInflater.from(this);
        View dlgView = inflater.inflate(R.layout.download_dlg_layout, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);        
        builder.setTitle("Choose file name:");
        builder.setView(dlgView);            
        builder.create();       
      
        final EditText fileName = dlgView.findViewById(R.id.file_name);
      
        String dfltName = Util.getDownloadFileNameFromUrl(selectedUrl);  
        // A name that Util.isKnownFileExtention rejects gets ".flv" appended, so "video" becomes
        // "video.flv"; a name it accepts is kept as it is.
        fileName.setText(  Util.isKnownFileExtention(dfltName) ?  dfltName : (dfltName + ".flv") );
      
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String txt = fileName.getText().toString();                
                if (txt.length() > 0) {
                    downloadFile(txt);
                } else {
                    Util.msgGreenTop("File name cannot be blank");
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }      
    
    
    private void showOptionsDialog() {
        CharSequence[] items = buildMenuItems(); 
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Options");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choosenItem) {
                onOptionSelected(choosenItem);
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();   
    }
    
    /**
     * Dispatches on the label text rather than the index, because the fourth entry changes with
     * selectedState. Copy and allow both reach the shared green message at the end. Download,
     * block and share return early, and block shows its own warning instead.
     */
    private void onOptionSelected(int idx) { 
        String txt = (String) menuItems.get(idx);
        String msg = null;
        
        if (txt.equals("Copy link address")) {
            // The clipboard calls run only at or above this API level; older releases just get a
            // message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("url", selectedUrl);
                cm.setPrimaryClip(clip);
                msg = "Copied to clipboard";
            } else {
                msg = "Not supported in Android 2.x";
            }                
        } else if (txt.equals("Download link")) { 
            showDownloadDialog();            
            return;
        } else if (txt.equals("Allow content from this server")) {
            // The whole selected URL is passed; no host is extracted here.
            AppPrefs.cachedSettings.addWhiteListDomain(selectedUrl);
            msg = "Server added to white list. \nReload the page to see the changes take effect.";
        } else if (txt.equals("Block content from this server")) {
            AppPrefs.cachedSettings.addBlackListDomain(selectedUrl); 
            Util.msgWarningLong("Server added to black list. \nReload the page to see the changes take effect.");
            return;
        } else {
            if (txt.equals("Share link")) {
                shareLink();
            }
            return;
        } 
              
        Util.msgGreenTop(msg);
    }
    
    /**
     * Opens the system chooser so the user picks the app that receives the URL as plain text.
     */
    private void shareLink() {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "URL");
            i.putExtra(android.content.Intent.EXTRA_TEXT, selectedUrl);
            startActivity(Intent.createChooser(i, "Share via"));                    
    }
    
    
    /**
     * Queues the selected URL with the system DownloadManager into the public Downloads folder
     * under fileName, with a notification on completion. Any exception goes to the catch block. If
     * the storage permission is already granted, the exception message is shown. Otherwise a
     * warning is shown, and 2000 ms later the permission is requested; the user must then start
     * the download again.
     */
    private void downloadFile(final String fileName) {
    	try {
    		Uri uri = Uri.parse(selectedUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
            
            Context c = MbmApp.getInstance(); 
            DownloadManager m = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            m.enqueue(request);
            Util.msgGreenTop("Download started. Watch phone's status bar for download status.");
    	} catch (Exception e) {    		
            if( checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
            	Util.msgWarningLong( e.getMessage() );
            } else {
            	Util.msgWarningLong("Accept permission request first and then try download again.");
                final Activity p = this;
                Handler h = new Handler();
                h.postDelayed( new Runnable() {
        			public void run() {
        				String[] perm = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        			    final int REQ = 1;
        			    ActivityCompat.requestPermissions( p, perm, REQ );
        			}        			
                }, 2000);  
            }
    	}
  	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setBackgroundColor(AppPrefs.getBackgroundColor());
        getListView().setDivider(null); 
        getListView().setDividerHeight(3);
        getListView().setFadingEdgeLength(0);
        getListView().setFastScrollEnabled(true);

        // Fresh lists on each creation, so a recreated activity rebuilds them from the current
        // cachedSettings.
        linkUrls = new ArrayList<String>();
        linkStates = new ArrayList<Integer>();
        linkTypes = new ArrayList<Integer>();
                          
        // getRequestedUrls and getRequestStates are read by the same index, so both lists must have
        // the same length.
        for (int i = 0; i < AppPrefs.cachedSettings.getRequestedUrls().size(); i++) {
            String url = AppPrefs.cachedSettings.getRequestedUrls().get(i);
            // Video links are inserted at index 0, so they come first in reverse request order,
            // and other links keep their request order after them. For example, requests [a.mp4,
            // b.html, c.flv] give rows [c.flv, a.mp4, b.html]. States and types move the same way.
            if (isVideoLink(url)) {
                linkUrls.add(0, url);     
                linkStates.add(0, AppPrefs.cachedSettings.getRequestStates().get(i));
                linkTypes.add(0, 1);
            } else {
                linkUrls.add(url);  
                linkStates.add(AppPrefs.cachedSettings.getRequestStates().get(i));
                linkTypes.add(0);
            }
        }

        // The adapter takes (urls, states, types) in that order: the stored request states, then
        // the video flags (1 for video, 0 otherwise).
        setListAdapter(
            new LinkAdapter(
            	this, 
            	linkUrls.toArray(new String[linkUrls.size()]), 
            	linkStates.toArray(new Integer[linkStates.size()]), 
            	linkTypes.toArray(new Integer[linkTypes.size()])
            )
        );                          
    }
  
    /**
     * Row view over the three parallel arrays. A state of 0 shows the allowed icon and any other
     * state shows the blocked icon. A type of 1 shows the video icon and any other type shows an
     * empty one.
     */
    private class LinkAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] urls;
        private final Integer[] states;
        private final Integer[] types;

        public LinkAdapter(Context context, String[] urls, Integer[] states, Integer[] types) {
            super(context, R.layout.links_layout, R.id.link_url, urls);
            this.context = context;
            this.states = states;
            this.types = types;  
            this.urls = urls;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused: each call inflates a fresh links_layout row and fills it.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            View rowView = inflater.inflate(R.layout.links_layout, parent, false);
            TextView textView = rowView.findViewById(R.id.link_url);
            ImageView stateView = rowView.findViewById(R.id.link_state);
            ImageView typeView = rowView.findViewById(R.id.link_type);

            textView.setText(urls[position]);
            
            int id = (states[position] == 0) 
                    ? R.drawable.links_allowed 
                    : R.drawable.links_blocked;
            
            stateView.setImageResource(id);
            
            id = (types[position] ==1) 
                    ? R.drawable.links_video 
                    : R.drawable.links_empty;
            
            typeView.setImageResource(id);            
            
            return rowView;
        }
    }
    
    /**
     * Position indexes linkUrls and linkStates directly, which holds because the adapter arrays
     * were built from these lists in the same order.
     */
    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {       
        selectedUrl = linkUrls.get(position);
        selectedState = linkStates.get(position);
        showOptionsDialog();
    }    
}
