package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.jwetherell.quick_response_code.CaptureActivity;

import config.AppConfig;
import config.PreferenceStore;
import hu.miraria.guideathand.AboutActivity;
import hu.miraria.guideathand.AlarmsActivity;
import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.DistanceUnitActivity;
import hu.miraria.guideathand.KetoszActivity;
import hu.miraria.guideathand.MapsActivity;
import hu.miraria.guideathand.MoreActivity;
import hu.miraria.guideathand.SocialConnectionsActivity;
import hu.miraria.guideathand.StorageSettingsActivity;
import hu.miraria.guideathand.TwitterCallbackActivity;
import hu.miraria.guideathand.UnlockActivity;
import hu.miraria.guideathand.VodafoneAjanlatokActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.bidl.CollectionsActivity;
import hu.miraria.guideathand.cards.CardsWebActivity;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.download_module.InvalidVersionException;
import hu.miraria.guideathand.download_module.UpdateChecker;
import hu.miraria.guideathand.foretaste_module.ForetasteActivity;
import hu.miraria.guideathand.gps_module.GpsService;
import hu.miraria.guideathand.howto_module.HowToUseActivity;
import hu.miraria.guideathand.language_module.SelectLanguageActivity;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.moments_module.MomentManager;
import hu.miraria.guideathand.moments_module.MomentsActivity;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.guideathand.poi_module.ContentPackageActivity;
import hu.miraria.guideathand.poi_module.EventCalendarActivity;
import hu.miraria.guideathand.poi_module.EventListActivity;
import hu.miraria.guideathand.poi_module.LocalStore;
import hu.miraria.guideathand.poi_module.POICategoryListActivity;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.settings_module.UpdateActivity;
import hu.miraria.guideathand.tour_module.TourListActivity;
import hu.miraria.guideathand.track_module.TracksActivity;
import localization.Localizer;
import records.Track;
import statistics.StatisticsSender;
import tracking.TrackManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebLinkHandler {
    private static Pattern playVideoPattern = Pattern.compile("guideathand\\:\\/\\/play_video\\?id=([0-9\\.a-zA-Z_\\-]+)(&closeHtml=1)?");

    /**
     * Package-private accessor that the URL router below uses to test for play_video commands.
     */
    static Pattern getPlayVideoPattern() {
        return playVideoPattern;
    }

    /**
     * With embedded false, url goes to whatever system handler accepts ACTION_VIEW for it. With
     * embedded true, it opens in the app's BrowserActivity, which receives the address in its
     * "url" extra. The router below uses the embedded form for PDFs and the external form for
     * plain http(s) links.
     */
    public static void openUrl(Activity context, String url, boolean embedded) {
        Intent i;
        if (!embedded) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            i = new Intent(context, BrowserActivity.class);
            i.putExtra("url", url);
        }

        context.startActivity(i);
    }

    /**
     * Hands a video to an external player through ACTION_VIEW. Remote http(s) URLs are passed
     * unchanged. Anything else is mapped to a local file under the app's data directory and
     * exposed as a FileProvider content URI, so the receiving app reads it only through the
     * granted read permission.
     */
    public static void playVideo(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);

        Log.i("playVideo", "playVideo: "+url);

        // The MIME type is chosen only by suffix. A URL ending in 3gp gets video/3gp, and every
        // other URL, including one with no extension, is declared video/mp4.
        String type = "video/mp4";
        if (url.endsWith("3gp")) {
            type = "video/3gp";
        }

        Uri uri = null;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            uri = Uri.parse(url);
        } else {
            String path;
            if (url.startsWith("file://")) {
                int pos = url.indexOf("/content/");

                if (pos < 0) {
                    return;
                }

                pos += "/content/".length();

                path = AppConfig.getDataDirectory() + url.substring(pos);
            } else {
                // Bare names, such as the id from a play_video command, are resolved through
                // AppConfig.getDataPath.
                path = AppConfig.getDataPath(url);
            }

            // The authority is the package name plus .provider. It has to match the FileProvider
            // declared for the app, otherwise getUriForFile throws.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(path));
        }
        i.setDataAndType(uri, type);
        // Without this flag the external player cannot open the content URI built above.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(i);

    }

    /**
     * Convenience setup with no callback scheme, no inline loading and no UrlCallback, so only the
     * built-in command routing applies.
     */
    public static void configureWebView(WebView v, Activity activity) {
        configureWebViewFull(v, activity, null, false, null);
    }

    /**
     * Prepares v for the app's HTML pages and installs the URL router and the JavaScript dialog
     * handling. If callbackScheme is given, URLs in that scheme have their remainder returned to
     * the calling activity as its result. inlineLoad makes remaining non-command URLs load inside
     * v. callback sees each URL before any built-in rule. The parameters are final because the
     * anonymous clients capture them and use them long after this method returns.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebViewFull(final WebView v, final Activity activity, final String callbackScheme, final boolean inlineLoad, final UrlCallback callback) {
        v.getSettings().setJavaScriptEnabled(true);
        // Exposes a LocalStore bound to the application instance to page scripts under the global
        // name ghLocalStore.
        v.addJavascriptInterface(new LocalStore(GuideAtHandApplication.getInstance()), "ghLocalStore");

        // Scale 0 leaves the initial zoom to the WebView default. Together with the wide viewport
        // and overview mode set below, pages are laid out at their own width and zoomed out to fit
        // the screen.
        v.setInitialScale(0);
        v.getSettings().setAllowFileAccess(true);
        v.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        v.getSettings().setUseWideViewPort(true);
        v.getSettings().setLoadWithOverviewMode(true);

        // These are looked up once here and captured by the client, so every URL handled later
        // uses the same Localizer and StatisticsSender instances.
        final Localizer localizer = GuideAtHandApplication.getInstance().getRegistrableSingleton(Localizer.class);
        final StatisticsSender statsSender = GuideAtHandApplication.getInstance().getRegistrableSingleton(StatisticsSender.class);

        v.setWebViewClient(new WebViewClient() {
            // Called for each navigation. The checks run in a fixed order, and a match usually
            // returns true, meaning the WebView does not load the URL itself. Order matters
            // wherever one command is a prefix of another: goto_web_external comes before
            // goto_web, goto_walks before goto_walk, and the exact goto_explore and init_complete
            // matches before their prefix forms. Handlers that do not return keep flowing into the
            // later checks and finally reach the generic branches at the end.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                // A UrlCallback that returns true claims the URL completely, and no built-in
                // command runs. Returning false lets routing continue.
                if (callback != null) {
                    if (callback.handleUrl(url)) {
                        return true;
                    }
                }

                // Finishes the hosting activity but does not return. The URL therefore continues
                // through the remaining checks, and the generic branches at the end decide the
                // return value.
                if (url.startsWith("guideathand://html_back")) {
                    activity.finish();
                }

                // The page parameter is opened, outside the app, by whatever handles ACTION_VIEW
                // for it.
                if (url.startsWith("guideathand://goto_web_external")) {
                    Map<String, String> params = UrlParams.parse(url);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(params.get("page")));

                    activity.startActivity(i);

                    return true;
                }

                if (url.startsWith("guideathand://goto_web")) {
                    try {
                        String page = url.substring(url.indexOf("?") + 6);

                        // Remote pages need connectivity. When statsSender reports offline, an
                        // error dialog is shown and the URL is consumed without opening a browser.
                        if (page.startsWith("http://") || page.startsWith("https://")) {
                            if (!statsSender.isOnline()) {
                                new AlertDialog.Builder(activity)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage(localizer.getString("ConnectionError2"))
                                        .setNeutralButton(localizer.getString("Close"), null)
                                        .show();
                                return true;
                            }
                        } else {
                            page = "file://" + AppConfig.getDataPath(page);
                        }

                        Intent i = new Intent(activity, BrowserActivity.class);
                        i.putExtra("url", page);
                        i.putExtra("catch_urls", true);
                        activity.startActivity(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }

                // goto_1 to goto_4 and goto_orokbefogadas each open a fixed local page whose file
                // name ends with the current language code. For example, language en gives
                // megkozelites_en.html for goto_1.
                if ("guideathand://goto_1".equals(url)) {
                    Intent i = new Intent(activity, BrowserActivity.class);
                    i.putExtra("url", "file://" + AppConfig.getDataPath("megkozelites_" + localizer.getLanguage() + ".html"));
                    activity.startActivity(i);
                    return true;
                }
                if ("guideathand://goto_2".equals(url)) {
                    Intent i = new Intent(activity, BrowserActivity.class);
                    i.putExtra("url", "file://" + AppConfig.getDataPath("nyitvatartas_" + localizer.getLanguage() + ".html"));
                    activity.startActivity(i);
                    return true;
                }
                if ("guideathand://goto_3".equals(url)) {
                    Intent i = new Intent(activity, BrowserActivity.class);
                    i.putExtra("url", "file://" + AppConfig.getDataPath("jegyarak_" + localizer.getLanguage() + ".html"));
                    activity.startActivity(i);
                    return true;
                }
                if ("guideathand://goto_4".equals(url)) {
                    Intent i = new Intent(activity, BrowserActivity.class);
                    i.putExtra("url", "file://" + AppConfig.getDataPath("kapcsolat_" + localizer.getLanguage() + ".html"));
                    activity.startActivity(i);
                    return true;
                }
                if ("guideathand://goto_orokbefogadas".equals(url)) {
                    Intent i = new Intent(activity, BrowserActivity.class);
                    i.putExtra("url", "file://" + AppConfig.getDataPath("orokbefogadas_" + localizer.getLanguage() + ".html"));
                    activity.startActivity(i);
                    return true;
                }

                if ("guideathand://goto_notificationcenter".equals(url)) {
                    Intent i = new Intent(activity, AlarmsActivity.class);
                    activity.startActivity(i);
                    return true;
                }

                // The online and offline map commands only store the map_offline preference; no
                // screen is opened.
                if ("guideathand://goto_online_map".equals(url)) {
                    PreferenceStore pStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);
                    pStore.put("map_offline", false);

                    return true;
                }
                if ("guideathand://goto_offline_map".equals(url)) {
                    PreferenceStore pStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);
                    pStore.put("map_offline", true);

                    return true;
                }

                if ("guideathand://goto_about".equals(url)) {
                    Intent i = new Intent(activity, AboutActivity.class);
                    activity.startActivity(i);
                    return true;
                }

                if ("guideathand://goto_unlock".equals(url)) {
                    Intent i = new Intent(activity, UnlockActivity.class);
                    activity.startActivity(i);
                    return true;
                }

                if ("guideathand://goto_mycollections".equals(url)) {
                    Intent i = new Intent(activity, CollectionsActivity.class);
                    activity.startActivity(i);
                    return true;
                }

                // Fetches the list of available updates for the current language, tagged with the
                // update_screen event, before deciding what to show. fetchList is called directly
                // inside this callback, so the dialog or next screen appears only after it has
                // returned.
                if ("guideathand://goto_updatemanager".equals(url)) {
                    Localizer l = GuideAtHandApplication.getInstance().getRegistrableSingleton(Localizer.class);
                    UpdateChecker uc = GuideAtHandApplication.getInstance().getRegistrableSingleton(UpdateChecker.class);

                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("event", "update_screen");
                    parameters.put("lang", l.getLanguage());

                    // This default is replaced by the fetched list on success. It is never used
                    // after a failure, because both catch clauses return.
                    UpdateChecker.TaskList updateLines = new UpdateChecker.TaskList();
                    try {
                        updateLines = uc.fetchList(parameters);
                    } catch (InvalidVersionException e) {
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(l.getString("InvalidVersion"))
                                .setNeutralButton(l.getString("OK"), null)
                                .show();
                        return true;
                    } catch (Exception e) {
                        Log.e(DownloadActivity.class.getName(), "Cannot download update list!", e);
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(l.getString("ConnectionError3"))
                                .setNeutralButton(l.getString("OK"), null)
                                .show();
                        return true;
                    }

                    // An empty entries array shows a NoUpdates dialog. Otherwise the entries and
                    // the event name are handed to UpdateActivity.
                    if (updateLines.entries.length == 0) {
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(l.getString("NoUpdates"))
                                .setNeutralButton(l.getString("OK"), null)
                                .show();
                    } else {
                        Intent i = new Intent(activity, UpdateActivity.class);
                        i.putExtra("lines", updateLines.entries);
                        i.putExtra("event", "update_screen");
                        activity.startActivity(i);
                    }

                    return true;
                }

                if ("guideathand://goto_unitmanager".equals(url)) {
                    Intent i = new Intent(activity, DistanceUnitActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task,
                    // the activities above it are finished and that instance is brought forward
                    // instead of stacking a second copy. Most screen-launching commands below use
                    // the same flag.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if ("guideathand://goto_storagemanager".equals(url)) {
                    Intent i = new Intent(activity, StorageSettingsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if ("guideathand://goto_socialprofiles".equals(url)) {
                    Intent i = new Intent(activity, SocialConnectionsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if ("guideathand://goto_languageselector".equals(url)) {
                    Intent i = new Intent(activity, SelectLanguageActivity.class);
                    i.putExtra("change_language", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if ("guideathand://goto_partner".equals(url)) {
                    Intent i = new Intent(activity, VodafoneAjanlatokActivity.class);
                    activity.startActivity(i);

                    return true;
                }

                // Two spellings of the map manager command are accepted.
                if ("guideathand://goto_mapmanager".equals(url) || "guideathand://goto_map_manager".equals(url)) {
                    System.gc();
                    Intent i = new Intent(activity, MapsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if ("guideathand://goto_qrreader".equals(url)) {
                    System.gc();
                    Intent i = new Intent(activity, CaptureActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if (url.startsWith("guideathand://goto_events")) {
                    System.gc();

                    // The query is parsed by position. A query starting with root takes the number
                    // after ?root=, so goto_events?root=12 gives parent category 12. A query
                    // starting with chooseGroup sets non_grouped to 1. An unparsable number is
                    // printed and leaves the parent at 0, which is also the value when there is no
                    // query.
                    int pos = url.indexOf("?");
                    int parentCategoryId = 0;
                    Intent i = new Intent(activity, EventListActivity.class);

                    if (pos > -1) {
                        String paramString = url.substring(pos + 1);
                        try {
                            if (paramString.startsWith("root")) {
                                parentCategoryId = Integer.valueOf(url.substring(pos + 6));
                            }
                            if (paramString.startsWith("chooseGroup")) {
                                i.putExtra("non_grouped", 1);
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    i.putExtra("parent_category", parentCategoryId);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    activity.startActivity(i);
                    return true;
                }

                // The exact command opens the explore map in its default state. The prefixed form
                // below adds the mode query parameter as trackType, which is null if the query has
                // no mode.
                if ("guideathand://goto_explore".equals(url)) {
                    System.gc();
                    Intent i = new Intent(activity, GAHMapActivity.class);
                    i.putExtra("mode", "explore");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if (url.startsWith("guideathand://goto_explore")) {
                    System.gc();

                    Map<String, String> params = UrlParams.parse(url);

                    Intent i = new Intent(activity, GAHMapActivity.class);
                    i.putExtra("mode", "explore");
                    i.putExtra("trackType", params.get("mode"));
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if ("guideathand://goto_walks".equals(url)) {
                    System.gc();
                    Intent i = new Intent(activity, TourListActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                // This check comes before goto_walk, because every goto_walks URL also starts with
                // goto_walk. The optional category parameter is forwarded as the category extra.
                if (url.startsWith("guideathand://goto_walks")) {
                    System.gc();
                    Intent i = new Intent(activity, TourListActivity.class);

                    try {
                        Map<String, String> params = UrlParams.parse(url);
                        if (params.containsKey("category")) {
                            i.putExtra("category", params.get("category"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                // Any other goto_walk URL forwards its id parameter as tourId. Parse failures are
                // printed, and the list opens without that extra.
                if (url.startsWith("guideathand://goto_walk")) {
                    System.gc();
                    Intent i = new Intent(activity, TourListActivity.class);

                    try {
                        Map<String, String> params = UrlParams.parse(url);
                        if (params.containsKey("id")) {
                            i.putExtra("tourId", params.get("id"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                // Both parent and root set the category, and root wins when both are present, so
                // ?parent=3&root=7 gives 7. If one value fails to parse, the values read before it
                // are kept. Without a positive id, the top-level category list opens with only the
                // events flag.
                if (url.startsWith("guideathand://goto_places")) {
                    int parentId = 0;
                    int showEvents = 0;

                    try {
                        Map<String, String> params = UrlParams.parse(url);
                        if (params.containsKey("parent")) {
                            parentId = Integer.valueOf(params.get("parent"));
                        }
                        if (params.containsKey("root")) {
                            parentId = Integer.valueOf(params.get("root"));
                        }
                        if (params.containsKey("events")) {
                            showEvents = Integer.valueOf(params.get("events"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                    Intent i;
                    if (parentId > 0) {
                        // category 852 is shown as the event list
                        if (parentId == 852) {
                            i = new Intent(activity, EventListActivity.class);
                        } else {
                            i = new Intent(activity, POICategoryListActivity.class);
                            i.putExtra("parent_category", parentId);
                            i.putExtra("events", showEvents);
                        }
                    } else {
                        i = new Intent(activity, POICategoryListActivity.class);
                        i.putExtra("events", showEvents);
                    }

                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if ("guideathand://goto_favorites".equals(url)) {
                    Intent i = new Intent(activity, POICategoryListActivity.class);
                    // Favorites are a fixed category id passed to the same list screen.
                    i.putExtra("parent_category", 5);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                if ("guideathand://goto_howto".equals(url)) {
                    Intent i = new Intent(activity, HowToUseActivity.class);
                    activity.startActivity(i);

                    return true;
                }

                // goto_taster and several later commands, among them goto_moments,
                // goto_elmenylista, goto_more, goto_timeline, goto_purchases, goto_cards,
                // create_photo and send_email, do not return after acting. Routing continues, and
                // the generic branches at the end decide the return value.
                if ("guideathand://goto_taster".equals(url)) {
                    Intent i = new Intent(activity, ForetasteActivity.class);
                    activity.startActivity(i);
                }

                // Picks the screen from the ketoszModeEnabled entry of the shared wvInitMap. The
                // string 1 opens the language-specific ketosz index page in BrowserActivity. A
                // missing, different or unparsable value opens TracksActivity.
                if ("guideathand://goto_moments".equals(url)) {
                    PreferenceStore pStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);

                    HashMap<String, String> params = (HashMap<String, String>) pStore.get("wvInitMap", new HashMap<String, String>());

                    int ketoszModeEnabled = 0;
                    try {
                        if (params.containsKey("ketoszModeEnabled")) {
                            ketoszModeEnabled = Integer.parseInt(params.get("ketoszModeEnabled"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Intent i;
                    if (ketoszModeEnabled == 1) {
                        i = new Intent(activity, BrowserActivity.class);
                        i.putExtra("url", "file://" + AppConfig.getDataPath("ketosz/index_" + localizer.getLanguage() + ".html"));
                    } else {
                        i = new Intent(activity, TracksActivity.class);
                    }

                    activity.startActivity(i);
                }

                if ("guideathand://goto_elmenylista".equals(url)) {
                    Intent i = new Intent(activity, MomentsActivity.class);
                    activity.startActivity(i);
                }

                if ("guideathand://goto_mmore".equals(url) || "guideathand://goto_more".equals(url)) {
                    Intent i = new Intent(activity, MoreActivity.class);
                    activity.startActivity(i);
                }

                // Opens a fixed store search through ACTION_VIEW.
                if ("guideathand://goto_more_regions".equals(url)) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://search?q=Tour+Apps+Publisher&c=apps"));

                    activity.startActivity(marketIntent);
                }

                // The POI id is read by position after ?id=, so goto_poi?id=42 gives 42. Extra
                // POIs and POI files are loaded before the lookup. A missing query leaves the id
                // at -1, and nothing opens. Errors are printed, and the URL is still consumed.
                if (url.startsWith("guideathand://goto_poi")) {
                    try {
                        int pos = url.indexOf("?");
                        int poiId = -1;

                        if (pos > -1) {
                            poiId = Integer.valueOf(url.substring(pos + 4));
                        }

                        if (poiId > -1) {
                            PoiManager pMan = ((GuideAtHandApplication)activity.getApplication()).getRegistrableSingleton(PoiManager.class);

                            pMan.loadExtraPois();
                            pMan.loadPoiFiles();

                            POIViewActivity.openPoi(pMan.getExtraPoiById(poiId), activity);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }

                if ("guideathand://goto_timeline".equals(url)) {
                    Intent i = new Intent(activity, EventCalendarActivity.class);
                    activity.startActivity(i);
                }

                if ("guideathand://goto_purchases".equals(url)) {
                    // Purchases are shown by the PurchaseManager singleton, which receives the
                    // current activity.
                    GuideAtHandApplication.getInstance().getRegistrableSingleton(PurchaseManager.class).launchPurchases(activity);
                }

                if ("guideathand://goto_cards".equals(url)) {
                    Intent i = new Intent(activity, CardsWebActivity.class);
                    activity.startActivity(i);
                }

                // Starts the camera with request code 1, and the result arrives in the hosting
                // activity's onActivityResult. When the callback supplies a photo URI, it is
                // passed as the output location. Nothing happens if no app can capture images.
                if ("guideathand://create_photo".equals(url)) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                        if (callback != null && callback.getPhotoUri() != null) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, callback.getPhotoUri());
                        }

                        activity.startActivityForResult(takePictureIntent, 1);
                    }
                }

                // Builds a multi-attachment HTML email from the query after send_email?, split on
                // &. Each part is recognised by its leading key. to is used as is, while subject
                // and body are URL-decoded, and body is rendered from HTML. images carries a JSON
                // object with an images array of URI strings. texts carries a JSON object whose
                // texts array lists name/content pairs that are written to files. The result
                // returns to the hosting activity with request code 2.
                if (url.startsWith("guideathand://send_email")) {
                    String[] parts = url.substring("guideathand://send_email".length() + 1).split("&");

                    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.setType("text/html");

                    ArrayList<Uri> attachments = new ArrayList<Uri>();

                    for (String part:parts) {
                        if (part.startsWith("to")) {
                            emailIntent.putExtra(
                                    Intent.EXTRA_EMAIL,
                                    new String[] {
                                            part.substring("to".length()+1),
                                    });
                        }
                        if (part.startsWith("subject")) {
                            emailIntent.putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    URLDecoder.decode(part.substring("subject".length() + 1)));
                        }
                        if (part.startsWith("body")) {
                            emailIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    Html.fromHtml(URLDecoder.decode(part.substring("body".length() + 1))));
                        }
                        // A malformed images payload is printed and skipped, and the other parts
                        // still apply.
                        if (part.startsWith("images")) {
                            try {
                                String json = URLDecoder.decode(part.substring("images".length() + 1));
                                JSONObject jsn = new JSONObject(json);

                                JSONArray jsArr = jsn.optJSONArray("images");

                                for (int i = 0; i < jsArr.length(); i++) {
                                    String path = jsArr.optString(i);
                                    attachments.add(Uri.parse(path));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (part.startsWith("texts")) {
                            try {
                                String json = URLDecoder.decode(part.substring("texts".length() + 1));
                                Log.i("texts", json);

                                JSONObject jsn = new JSONObject(json);

                                JSONArray jsArr = jsn.optJSONArray("texts");

                                // Text attachments are written under the storage path. Both the
                                // base and each target are canonicalised, so names containing ..
                                // or symbolic links are resolved before the prefix test. A name of
                                // ../x.txt, for example, resolves outside the base and is skipped
                                // with a warning.
                                String storagePath = GuideAtHandApplication.getInstance().getSettings().storagePath;
                                String baseDir = new File(storagePath + "/").getCanonicalPath();
                                if (!baseDir.endsWith(File.separator)) {
                                    baseDir = baseDir + File.separator;
                                }

                                for (int i = 0; i < jsArr.length(); i++) {
                                    JSONObject jsItem = jsArr.optJSONObject(i);
                                    String filename = jsItem.optString("name");
                                    String text = jsItem.optString("content");

                                    File file = new File(storagePath + "/" + filename);
                                    if (!file.getCanonicalPath().startsWith(baseDir)) {
                                        Log.w("texts", "Skipping attachment outside storage folder: " + filename);
                                        continue;
                                    }

                                    FileOutputStream os = new FileOutputStream(file);
                                    // The content is encoded in the Cp1250 charset before writing.
                                    os.write(text.getBytes("Cp1250"));
                                    os.close();

                                    // Each written file is exposed through the same FileProvider
                                    // authority that playVideo uses.
                                    attachments.add(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Attachments from the images and texts parts are sent together, and the list
                    // may be empty.
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

                    activity.startActivityForResult(emailIntent, 2);
                }

                // On an exact init_complete, the stored wvInitMap is injected as a JSON object
                // into the page's init function. Next the last GPS fix is sent as setGPS(latitude,
                // longitude, accuracy), and only then is the callback notified, so onInitComplete
                // runs after both scripts have been queued.
                if (url.equals("guideathand://init_complete")) {
                    PreferenceStore pStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);

                    HashMap<String, String> params = (HashMap<String, String>) pStore.get("wvInitMap", new HashMap<String, String>());
                    JSONObject json = new JSONObject(params);
                    v.loadUrl("javascript: init("+json.toString()+")");

                    GpsService gps = GuideAtHandApplication.getInstance().getRegistrableSingleton(GpsService.class);
                    Location loc = gps.getLastLocation();
                    v.loadUrl("javascript: setGPS("+loc.getLatitude()+","+loc.getLongitude()+","+loc.getAccuracy()+")");

                    if (callback != null) {
                        callback.onInitComplete();
                    }

                    return true;
                }

                // Any other init_complete URL feeds the statistics page instead. Track distances
                // are summed as longs and shown with two decimals after division by 1000: integer
                // division by 10, then float division by 100, so 12345 becomes 1234 and then
                // 12.34. The community value uses the same scaling, and rank is passed unchanged.
                if (url.startsWith("guideathand://init_complete")) {
                    TrackManager trMan = GuideAtHandApplication.getInstance().getRegistrableSingleton(TrackManager.class);
                    List<Track> tracks = trMan.getTracks();

                    long distance = 0;
                    long duration = 0;
                    long count = 0;

                    for (Track tr:tracks) {
                        distance += (long) tr.getDistance();
                        duration += tr.getDuration();
                        count++;
                    }

                    PreferenceStore pStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);
                    Integer valueRank = (Integer) pStore.get("valueRank", 0);

                    Integer valueCommunityKm = (Integer) pStore.get("valueCommunityKm", 0);

                    // The values are embedded as quoted strings in an object literal for the
                    // page's init function.
                    String js = "javascript: init({"+
                            "valueCommunityKm: '"+((valueCommunityKm.intValue()/10) / 100.f)+"', "+
                            "valueTotalKm: '"+((distance/10) / 100.f)+"', "+
                            "valueSumTime: '"+ FormatUtils.formatDuration(duration)+"', "+
                            "valueSumActivities:'"+count+"', "+
                            "valueRank:'"+valueRank+"'"+
                            "});";

                    v.loadUrl(js);

                    return true;
                }

                // Game portal variant: the cb query parameter names the page function that
                // receives the wvInitMap JSON. Without cb, nothing is called.
                if (url.startsWith("gameportalofflineapi://init_complete")) {
                    PreferenceStore pStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);

                    HashMap<String, String> params = (HashMap<String, String>) pStore.get("wvInitMap", new HashMap<String, String>());
                    JSONObject json = new JSONObject(params);

                    Map<String, String> urlParams = UrlParams.parse(url);
                    String cb = urlParams.get("cb");
                    if (cb != null) {
                        v.loadUrl("javascript: "+cb+"("+json.toString()+")");
                    }
                }

                // Stores a URL-decoded value under key in wvInitMap and writes the whole map back.
                // Without a value parameter, the map is still written back unchanged.
                if (url.startsWith("guideathand://set_data") || url.startsWith("gameportalofflineapi://set_data")) {
                    Map<String, String> params = UrlParams.parse(url);

                    PreferenceStore pStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);
                    HashMap<String, String> map = (HashMap<String, String>) pStore.get("wvInitMap", new HashMap<String, String>());

                    if (params.get("value") != null) {
                        map.put(params.get("key"), URLDecoder.decode(params.get("value")));
                    }

                    pStore.put("wvInitMap", map);
                }

                // Removes key from wvInitMap and writes the map back. A key that is not present
                // removes nothing.
                if (url.startsWith("guideathand://remove_data") || url.startsWith("gameportalofflineapi://remove_data")) {
                    Map<String, String> params = UrlParams.parse(url);

                    PreferenceStore pStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);
                    HashMap<String, String> map = (HashMap<String, String>) pStore.get("wvInitMap", new HashMap<String, String>());

                    map.remove(params.get("key"));
                    pStore.put("wvInitMap", map);
                }

                // Posts one wvInitMap entry to the decoded url parameter, and both url and key are
                // required. The post runs on a new thread, so the URL handling continues at once.
                if (url.startsWith("guideathand://upload_data") || url.startsWith("gameportalofflineapi://upload_data")) {
                    Map<String, String> params = UrlParams.parse(url);
                    String wvUrl = params.get("url");
                    String key = params.get("key");

                    if (wvUrl != null && key != null) {
                        PreferenceStore pStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);
                        HashMap<String, String> map = (HashMap<String, String>) pStore.get("wvInitMap", new HashMap<String, String>());

                        String val = map.get(key);

                        // The stored value goes to the page's url as a form field named by the key.
                        final HashMap<String, String> form = new HashMap<String, String>();
                        form.put(key, val);
                        final String target = URLDecoder.decode(wvUrl);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The form holds exactly one field. A key absent from the map
                                    // is posted with a null value, and any failure is only logged.
                                    statsSender.post(target, form);
                                } catch (Exception ex) {
                                    Log.e("upload_data", "Cannot upload " + target, ex);
                                }
                            }
                        }).start();
                    }
                }

                // Creates or updates a moment from the desc parameter. A known id loads the
                // existing moment, and an unknown id or no id creates a new one. The decoded
                // description is also parsed as JSON, and each name in its images array becomes a
                // picture named up to its first dot, so photo.jpg gives photo. Invalid JSON leaves
                // the picture list empty. The moment is saved with the ketosz type.
                if (url.startsWith("guideathand://save_poi?")) {
                    Map<String, String> params = UrlParams.parse(url);

                    String id = params.get("id");

                    MomentManager momentManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(MomentManager.class);

                    Moment moment = null;
                    if (id != null) {
                        moment = momentManager.getMoment(Integer.parseInt(id));
                    }

                    if (moment == null) {
                        moment = new Moment();
                    }
                    moment.setDescription(URLDecoder.decode(params.get("desc")));
                    List<MomentPicture> pictures = new ArrayList<MomentPicture>();

                    try {
                        JSONObject jsn = new JSONObject(moment.getDescription());
                        JSONArray jsonArray = jsn.optJSONArray("images");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            MomentPicture pic = new MomentPicture();
                            String str = jsonArray.optString(i);

                            pic.setName(str.split("\\.")[0]);

                            pictures.add(pic);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    momentManager.saveMoment(moment, "ketosz", pictures);
                }

                // Answers the page's getMoments with one object per track. Each holds the id, the
                // first ten characters of the date, a sent flag of 1 when a sync date exists, the
                // type, the distance divided by 1000, the total time and the time per distance
                // unit. Every object is followed by a comma, which JavaScript array literals
                // accept.
                if (url.startsWith("guideathand://get_moments")) {
                    TrackManager trMan = GuideAtHandApplication.getInstance().getRegistrableSingleton(TrackManager.class);
                    List<Track> tracks = trMan.getTracks();

                    StringBuilder sb = new StringBuilder();

                    for (Track tr:tracks) {
                        sb.append("{");
                        sb.append(" id: "+tr.getId()+",");
                        sb.append(" date: '"+tr.getDate().substring(0, 10)+"',");
                        sb.append(" description: {");

                        sb.append("  sent: "+ (tr.getSyncDate() == null ? "0" : "1")+",");

                        sb.append("  futoType: '"+tr.getType()+"',");

                        float distance = ((tr.getDistance() / 10) / 100.f);
                        sb.append("  futoDistance: '"+distance+"',");
                        sb.append("  futoTime: '"+FormatUtils.formatDuration(tr.getDuration())+"',");
                        sb.append("  futoTempo: '"+ FormatUtils.formatDuration(tr.getDuration() / distance)+"'");

                        sb.append(" }");

                        sb.append("},");
                    }

                    v.loadUrl("javascript: getMoments(["+sb.toString()+"]);");

                    return true;
                }

                // Opens KetoszActivity on the language-specific ketosz index page and passes the
                // id parameter as a string.
                if (url.startsWith("guideathand://goto_moment?")) {
                    Map<String, String> params = UrlParams.parse(url);

                    Intent i = new Intent(activity, KetoszActivity.class);
                    i.putExtra("url", "file://"+AppConfig.getDataPath("ketosz/index_" + localizer.getLanguage() + ".html"));
                    i.putExtra("id", params.get("id"));
                    activity.startActivity(i);
                }

                if (url.startsWith("guideathand://goto_contentpackages")) {
                    Intent i = new Intent(activity, ContentPackageActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                // Deletes a track only after confirmation. The parameters are parsed when Yes is
                // tapped, the id must be an integer, and the page's onDeleteTrackComplete is
                // called afterwards. The URL itself is consumed at once, before the user answers.
                if (url.startsWith("guideathand://delete_track")) {
                    DialogUtils.showYesNo(activity, localizer.getString("DeleteActivity"), localizer.getString("MapAlertYes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Map<String, String> params = UrlParams.parse(url);

                            TrackManager trMan = GuideAtHandApplication.getInstance().getRegistrableSingleton(TrackManager.class);
                            trMan.deleteTrack(Integer.parseInt(params.get("id")));

                            v.loadUrl("javascript: onDeleteTrackComplete();");
                        }
                    }, localizer.getString("MapAlertNo"), null);

                    return true;
                }

                // Opens the map in track mode for the id parameter, which must parse as an
                // integer.
                if (url.startsWith("guideathand://goto_track_map")) {
                    System.gc();

                    Map<String, String> params = UrlParams.parse(url);

                    Intent i = new Intent(activity, GAHMapActivity.class);
                    i.putExtra("mode", "track");
                    i.putExtra("track_id", Integer.parseInt(params.get("id")));
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);

                    return true;
                }

                // These generic branches are reached by URLs not claimed above, and their order
                // decides which rule wins.
                Matcher playVideoMatch = getPlayVideoPattern().matcher(url);

                if (playVideoMatch.matches()) {
                    playVideo(activity, playVideoMatch.group(1));
                    return true;
                } else if (callbackScheme != null && url.startsWith(callbackScheme+"://")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", url.substring(callbackScheme.length()+"://".length()));

                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                    return true;
                } else if (url.startsWith("http://fsq.tourapp.example/#access_token=")) {
                    return true;
                } else if (url.startsWith("app")) {
                    Intent i = new Intent(activity, TwitterCallbackActivity.class);
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);

                    return true;
                } else if (url.startsWith("market")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);

                    return true;
                } else if (url.endsWith("pdf")) {
                    openUrl(activity, url, true);
                    return true;
                } else if (inlineLoad) {
                    view.loadUrl(url);
                    return false;
                } else if (url.endsWith("mp4")) {
                    playVideo(activity, url);
                    return true;
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    openUrl(activity, url, false);

                    return true;
                } else if (url.startsWith("guideathand:")) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        v.setWebChromeClient(new WebChromeClient() {
            // Replaces the JavaScript alert with a native dialog. The dialog cannot be cancelled,
            // so the only way out is OK, which confirms the JsResult. Returning true tells the
            // WebView that the dialog is handled here, and the page script stays paused until
            // confirm is called.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(v.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
            // Confirm dialog in which every exit resolves the JsResult. OK confirms, while Cancel
            // and dismissing the dialog both cancel, so the page's confirm() receives false rather
            // than staying paused.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(v.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }
        });

        // Passing true also deletes the cached disk files, not just the in-memory cache.
        v.clearCache(true);
    }

    /**
     * Hook for hosts of the configured WebView. All defaults are no-ops, so subclasses override
     * only what they need. handleUrl runs before every built-in rule and returns true to claim a
     * URL. getPhotoUri supplies the camera output location for create_photo. onInitComplete runs
     * after the exact init_complete injection.
     */
    public static class UrlCallback {
        public boolean handleUrl(String url) {
            return false;
        }

        public Uri getPhotoUri() {
            return null;
        }

        public void onInitComplete() {

        }
    }
}
