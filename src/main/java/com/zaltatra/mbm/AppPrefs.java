/*
 * Reads and writes the app's settings through one SharedPreferences store. The store name, the
 * data file name and the database names all depend on the is_beta resource flag, so beta and
 * release builds keep separate data. Typed getters return a default for each key when nothing is
 * stored, and setters write one key back with apply(). The three color getters are derived from
 * two stored flags and the theme index, with incognito checked before night mode and night mode
 * before the theme. Static fields also hold runtime screen metrics, a user agent, a cached
 * BookmarkStore, a selected index and fixed host and URL pattern lists.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatra.mbmbeta.R;

//Application preferences utility class.
public class AppPrefs {
   
   //is_beta marks the beta build, which uses separate preferences, data file and databases
   public static boolean isBeta() {
      // The flag is looked up from resources on every call rather than cached, so each name getter
      // below needs MbmApp.getAppContext() to return a context at the time of the call.
      return MbmApp.getAppContext().getResources().getBoolean(R.bool.is_beta);
   }
   
   public static String getPrefsName() {
      // Every preference read and write in this class goes through this name, so changing either
      // string would leave existing stored settings unread.
      return isBeta() ? "MBMANDRBETA" : "MBMANDR";
   }
   
   /**
    * These three names follow the same beta switch as getPrefsName, so a beta build uses file and
    * database names distinct from the release ones.
    */
   public static String getDataFileName() {
      return isBeta() ? "mbmandrbeta.dat" : "mbmandr.dat";
   }
   
   public static String getCacheDbName() {
      return isBeta() ? "mbmandrchbeta" : "webviewCache.db";
   }
   
   public static String getWebViewDbName() {
      return isBeta() ? "mbmandrdbbeta" : "webview.db";
   }
   
   /**
    * The screen metrics are plain static fields with no logic here; they read as 0 until other
    * code assigns them.
    */
   public static int screenWidth;
   
   public static int screenHeight;
   
   public static float screenDensity;
   
   /**
    * Starts as an empty string rather than null, so it can be concatenated or compared before a
    * real value is assigned.
    */
   public static String defaultUserAgent = "";
   
   /**
    * Stays null until assigned, so readers must handle the null case.
    */
   public static BookmarkStore cachedSettings = null;
   
   /**
    * Starts at -1, which is outside any valid array index, so initially it points at no element.
    */
   public static int selectedIndex = -1;
   
   //Array of popular site hosts.
   public static final String[] popularSites = new String[] {
         "google.com",
         "translate.google.com",
         "images.google.com",
         "maps.google.com",
         "video.google.com",
         "facebook.com",
         "yahoo.com",
         "live.com",
         "wikipedia.org",
         "en.wikipedia.org",
         "blogger.com",
         "baidu.com",
         "msn.com",
         "twitter.com",
         "wordpress.com",
         "myspace.com",
         "microsoft.com",
         "amazon.com",
         "bing.com",
         "ebay.com",
         "ebay.co.uk",
         "ebay.de",
         "yandex.ru",
         "flickr.com",
         "mail.com",
         "inbox.com",
         "gmail.com",
         "vkontakte.ru",
         "imdb.com",
         "bbc.co.uk",
         "go.com",
         "aol.com",
         "apple.com",
         "blogspot.com",
         "ask.com",
         "cnn.com",
         "cnet.com",
         "livejournal.com",
         "odnoklassniki.ru",
         "dailymotion.com",
         "weather.com",
         "filestube.com",
         "spiegel.de",
         "fastbrowsersearch.com",
         "indiatimes.com",
         "wordpress.org",
         "vimeo.com",
         "lenta.ru",
         "habrahabr.ru",
         "sql.ru",
         "homepage.example",
         "rsdn.ru",
         "stackoverflow.com",
         "d3.ru",
         "computerworld.com",
         "netflix.com",
         "engadget.com",
         "linkedin.com",
         "sina.com.cn",
         "taobao.com",
         "fishki.net",
         "qq.com",
         "news.yahoo.com",
         "news.google.com",
         "hotels.com",
         "china.com",
         "amazon.de",
         "rutube.ru",
         "mail.ru",
         "gismeteo.com",
         "gismeteo.ru",
         "lurkmore.ru",
         "svalko.org",        
         "ubuntu.com"
   };
   
   /**
    * Entries mix full domains, fragments ending in a dot such as "google." that leave the domain
    * suffix open, and host-plus-path fragments such as "vk.com/video_". A lookup that compared
    * whole host names could not match these, so they only work as substrings.
    */
   public static final String[] mediaHosts = new String[]{
      "jpg.wtf",
      "9cache.com",
      "forfun.com",
      "imgur.com",
      "dump.video",
      "firebaseio.com",
      "twimg.com",
      "phncdn.com",
      "dailyhaha.com",
      "dr.dk",
      "tumblr.com",
      "akamaized.net",
      "redd.it",
      "gfycat.com",
      "delimano.cz",
      "obozrevatel.com",
      "yapfiles.ru",
      "akamaihd.net",
      "36.15",
      "xvideos-cdn.com",
      "ampproject.org",
      "porntube.com",
      "femto.pw",
      "img-fotki.",
      "coub.com",
      "mnocdn.no",
      "googlevideo.com",
      "dropboxusercontent.com",
      "axcon.dk",
      "slon.ru",
      "redtubefiles.",
      "scene7.com",
      "wixstatic.",
      "licdn.",
      "google.",
      "ytimg.",
      "yimg.",
      "wikimedia.",
      "lygo.",
      "turner.",
      "aol.",
      "gstatic.",
      "lycos.",
      "bing.",
      "vimeocdn.",
      "facebook.",
      "youtube.",
      "yahoo.",
      "live.com",
      "wikipedia.",
      "blogcdn.com",
      "blogger.com",
      "dmcdn.net",
      "fbcdn.net",
      "favicon.ico",
      "vk.com/video_",
      "vkontakte.ru/video_",
      "bbcimg.co.uk",
      "video-loader.com",
      "disqus.com",
      "ggpht.com",
      "googleapis.com",
      "aimg.us",
      "staticworld.net",
      "amazonaws.com",
      "gismeteo.com",
      "dropbox.com",
      "phandroid.com",
      "vk.com",
      "ljplus.ru",
      "adobe.com",
      "viddler.com",
      "euroinvestor.com",
      "zune.net",
      "livejournal.",
      "lj-toys.com",
      "hypercomments.com",
      "fyre.co",
      "wordpress.com",
      "habrastorage.",
      "vimeo.com"
   };
   
   public static final String[] adUrlPatterns = new String[]{
      "/??adds/",
      "l-stat.livejournal.net/?",
      "mc.yandex.ru/",
      "/ljcounter/?",
      "/analytics.query.",
      "/y.analytics.",
      "/promo-content",
      "/promo_cat",
      "tns-counter",
      "_ads.js",
      "-ads.js",
      "/ads.js",
      ".ad?",
      "googlesyndication.com/",
      "googleadservices.com/",
      "adnxs.com/",
      "adroll.com/",
      "/advert/",
      "-advert.",
      "teasernet.com",
      "undere.com",
      "scorecardresearch.com",
      ".analytics.edgesuite.",
      "/static.creatives.",
      "-ban-",
      "/adv/",
      "?advplace",
      "doublepimp.com/",
      "plenomedia.com/",
      "/ad_script",
      ".longtailvideo.com",
      "/iframes/",
      "/_/apps-static/_/",
      "/adbucks/",
      "addthisedge.com/",
      "addthis.com/",
      ".exoclick.",
      "poptracking?",
      "/adcreative2/",
      ".google-analytics.com/",
      "/counter.",
      "/ads/",
      "/adcount/",
      "advertising.com/",
      "begun.ru/",
      ".agitmedia.com/",
      ".dt00.net",
      "luxup.ru/",
      "adriver.ru",
      "doubleclick.net",
      "banner",
      "adsence",
      "addclick",
      "advbnr.aspx",
      "advban.aspx",
      "adbnr.aspx",
      "adban.aspx",
      "/advert",
      "/getadv",
      "/ad/sponsor",
      "/adiframe",
      "/adimage.aspx",
      "/adimage.php?",
      "/adimages",
      "/adinjector",
      "/adinsert",
      "/adlink.",
      "/adlink_",
      "/adlinks.",
      "/ads-1.js",
      "/ads-2.js",
      "/adserve",
      "/get-ad.php?",
      "/get_player_ads_",
      "/getad.php?",
      "/getad.php|",
      "/getad?n=",
      "/getadframe.",
      "/getsponslinks.",
      "/getsponslinksauto.",
      "/getvdopiaads.",
      "/getvideoad.",
      "/gfx/ads/*",
      "/glam_ads.",
      "google-ad",
      "/google_afc.",
      "/googlead-",
      "/googlead.",
      "/googleadhtml/*",
      "/googleads-",
      "/googleads.html",
      "/googleads.js",
      "/googleads2.",
      "/googleads_",
      "/googleadsense.",
      "/graphics/ad_",
      "/iframe-ads/*",
      "/iframe/ad/*",
      "/iframe_ad.",
      "/iframe_ads/*",
      "/iframe_ads?",
      "/iframe_chitika_",
      "/iframead.",
      "/iframeadsensewrapper.",
      "/im-ad/im-",
      "/images/ad-",
      "/images/ad/*",
      "/images/ad1.",
      "/images/ad_",
      "/images/ads-",
      "/images/ads/*",
      "/img/ad_",
      "/img/ads/*",
      "/img/sponsor/*",
      "/inc/ads/*",
      "/include/ads/*",
      "/includes/ad_",
      "/includes/ads/*",
      "/page-ads.",
      "/pagead/ads?",
      "/pagead/imgad?",
      "/pageadimg/*",
      "/pageads/*",
      "/show_ad.",
      "/show_ad_",
      "/show_ads.js?",
      "/show_ads_",
      "/show_afs_ads.",
      "/showad.",
      "/showad/*",
      "/showads.",
      "/special-ads/*",
      "/special_ads/*",
      "/spo_show.asp?",
      "/sponsimages/*",
      "/sponslink_",
      "/sponsor-ad|",
      "/sponsorad.",
      "/sponsoradds/*",
      "/sponsorads/*",
      "/sponsored_links_",
      "/sponsored_text.",
      "/sponsored_top.",
      "/sponsoredlinks.",
      "/sponsoredlinks/",
      "/sponsors_box.",
      "/videoads.",
      "/videoads/",
      "?*&adspace=",
      "?*&clientype=*&adid=",
      "?*&google_adpage=",
      "?*&googleadword=",
      "?ad_ids=*&referer=",
      "?ad_type=",
      "?ad_width=",
      "?adarea=",
      "?adclass=",
      "?adpage=",
      "_ads.php?",
      "_ads_reporting.",
      "_adserve/",
      "_adtitle.",
      "_advert.",
      "_advert1.",
      "_advertisement.",
      "_advertisement_",
      "_adwrap.",
      "_images/ads/",
      "_overlay_ad.",
      "_topad.php",
      "_videoad.",
      "/ads-",
      "/ads.",
      "ad.doubleclick.",
      "?ad_type=pop&"
    };
    /**
     * These entries target share and like widget scripts of a few large sites, mostly as a full
     * host name plus a path.
     */
    public static final String[] socialUrlPatterns = new String[]{
       "apis.google.com/_/scs/apps-static/",
       "apis.google.com/_/+1/fastbutton",
       "apis.google.com/js/plusone.js",
       "google.com/buzz/api/",
       "/o.sa.aol.com/",
       "/connect.facebook.net/",
       "/c.aol.com/",
       "static.ak.facebook.com/",
       "/profile.ak.fbcdn.net/hprofile-ak",
       ".facebook.com/plugins/",
       "/static.ak.fbcdn.net/",
       ".facebook.com/connect/ping?",
       "/platform.tumblr.com/",
       "/platform.twitter.com/"
    };
   /**
    * Returns 8 when no minimum text size has been stored; setMinTextSize writes the same key.
    */
   public static int getMinTextSize() {
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      return prefs.getInt("ws_min_text_size", 8);
   }

   /**
    * feature must not be null, because equals is called on it. When the key is not stored, the
    * default is true only for the four keys listed here, and false for any other key.
    */
   public static boolean isFeatureEnabled(String feature) {
      boolean defaultValue = feature.equals("user_agent_mobile")
            || feature.equals("ws_show_flash")
            || feature.equals("exit_show")
            || feature.equals("ws_autosize");
      //clear_cookies inherits value from clear_cache by default
      if (feature.equals("clear_cookies")) {
         // For this key the fallback is the stored clear_cache value, which itself defaults to
         // false. So turning clear_cache on without ever setting clear_cookies also turns cookie
         // clearing on. The recursion is only one level deep, because clear_cache takes the plain
         // default path.
         defaultValue = isFeatureEnabled("clear_cache");
      }
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      // A stored value, true or false, always wins over the computed default.
      return prefs.getBoolean(feature, defaultValue);
   }
   
   /**
    * Incognito takes priority over night mode, and night mode takes priority over the theme, so
    * with both flags set the incognito color is returned.
    */
   public static int getBackgroundColor() {
      int result;
      if (isFeatureEnabled("ws_incognito_mode")) {
         result = 0xFF303F44;
      } else if (isFeatureEnabled("ws_night_mode")) {
         result = 0xFF000000;
      } else {
         // Theme indices 1 to 4 each pick a fixed color. Index 0 (the stored default) and any
         // other value, negative or larger, fall to the default branch. For example, index 3 gives
         // 0xFF435947 and index 9 gives 0xFF37617A.
         switch (getThemeColorIndex()) {
            case 1:
               result = 0xFF000000;
               break;
            case 2:
               result = 0xFF415359;
               break;
            case 3:
               result = 0xFF435947;
               break;
            case 4:
               result = 0xFF771616;
               break;
            default:
               result = 0xFF37617A;
         }
      }
      return result;
   }
   
   
   /**
    * Uses the same priority order and index mapping as getBackgroundColor, but with its own color
    * for each theme. Both methods return the same value for incognito, night mode and theme 1.
    */
   public static int getPanelColor() {
      int panelColor;
      if (isFeatureEnabled("ws_incognito_mode")) {
         panelColor = 0xFF303F44;
      } else if (isFeatureEnabled("ws_night_mode")) {
         panelColor = 0xFF000000;
      } else {
         switch (getThemeColorIndex()) {
            case 1:
               panelColor = 0xFF000000;
               break;
            case 2:
               panelColor = 0xFF657F88;
               break;
            case 3:
               panelColor = 0xFF5B8362;
               break;
            case 4:
               panelColor = 0xFF873E3E;
               break;
            default:
               panelColor = 0xFF4580A8;
         }
      }
      return panelColor;
   }

   /**
    * Incognito, night mode and theme 1 all produce the same bar color; every other case reuses the
    * background color.
    */
   public static int getBarColor() {
      int barColor;
      if (isFeatureEnabled("ws_incognito_mode")) {
         barColor = 0xFF1C627A;
      } else {
         if (isFeatureEnabled("ws_night_mode")) {
            barColor = 0xFF1C627A;
         } else {
            int themeColor = getThemeColorIndex();
            if (themeColor == 1) {
               barColor = 0xFF1C627A;
            } else {
               // This branch is reached only with both flags off and a theme other than 1.
               // getBackgroundColor rechecks the flags, finds them off and goes to its theme
               // switch; for example, theme 2 yields 0xFF415359.
               barColor = getBackgroundColor();
            }
         }
      }
      return barColor;
   }
   
   /**
    * Returns 100 when no text size is stored; setTextSize writes the same key.
    */
   public static int getTextSize() {
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      return prefs.getInt("ws_text_size", 100);
   }
   
   /**
    * Returns -1 when no count has ever been saved, which is distinct from a saved count of zero.
    */
   public static int getBookmarkCount() {
      return MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            .getInt("bm_count", -1);
   }
   
   public static int getZoom() {
      return MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            .getInt("ws_zoom", 0);
   }
   
   /**
    * All three color getters read this value. It is 0 when unset, which they map to their default
    * colors.
    */
   public static int getThemeColorIndex() {
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      return prefs.getInt("ws_theme_color", 0);
   }
   
   /**
    * Each setter opens the store by the current name, puts one key and calls apply(). apply()
    * updates the in-memory preferences at once and writes to disk in the background. A getter
    * called right afterwards therefore sees the new value, but a disk write failure is not
    * reported, unlike with commit().
    */
   public static void setBookmarkCount(int value) {
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("bm_count", value);
      editor.apply();
   }
   
   public static void setMinTextSize(int value) {
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("ws_min_text_size", value);
      editor.apply();
   }
   
   /**
    * Writes any boolean key and pairs with isFeatureEnabled. Once a key is stored, its value
    * replaces the computed default, including the clear_cache fallback for clear_cookies.
    */
   public static void setFlag(String feature, boolean value) {
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(feature, value);
      editor.apply();
   }
   
   public static void setTextSize(int value) {
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("ws_text_size", value);
      editor.apply();
   }
   
   /**
    * No range check is done, so an index outside 1 to 4 is stored as given and later maps to the
    * default colors.
    */
   public static void setThemeColorIndex(int value) {
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("ws_theme_color", value);
      editor.apply();
   }
   
   public static void setZoom(int value) {
      SharedPreferences prefs = MbmApp.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("ws_zoom", value);
      editor.apply();
   }
}
