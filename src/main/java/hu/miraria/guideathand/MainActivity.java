/*
 * Shows the main menu as a localized HTML index page in a WebView, and handles back presses,
 * missing data and an app-update prompt. setupLayout sets the static initialized flag, stores the
 * current language as the default and loads extra POIs and categories. initViews inflates the main
 * layout and loads index_<language>.html from the data path. bindListeners offers a store update
 * when the launching intent carries a newer version code. Back presses go to BackHandler first;
 * only an unconsumed press reaches the activity's own handling.
 */
package hu.miraria.guideathand;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand_varmuzeum.R;
import ui.SystemUiManager;
import config.AppConfig;
import config.PreferenceStore;
import app.web.ActivityFeatures;
import app.web.ActivityHelper;
import app.web.ActivityTracker;
import app.web.BackHandler;
import app.web.WebLinkHandler;
import localization.Localizer;

import java.io.File;

/**
 * The main menu activity, showing the localized index page.
 */
public class MainActivity extends GAHActivity {
    @Override
    public void handleBack() {
        // BackHandler gets the first chance, and a true result means the press was consumed, so
        // nothing else happens here.
        if (BackHandler.handleBack(this)) {
            return;
        }

        // An installed build returns to the intro instead of closing; otherwise the activity
        // finishes and the application's free() is called after finish().
        if (AppConfig.installed) {
            ActivityHelper.showIntro(this);
        } else {
            finish();

            ((GuideAtHandApplication)getApplication()).free();
        }
    }

    @Override
    public void onDataMissing() {
        // Only an installed build closes on missing data; otherwise the activity stays open.
        if (AppConfig.installed) {
            finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void setupLayout() {
        // The static flag is set before any other step, so it is already true even if a later call
        // in this method throws.
        initialized = true;

        GuideAtHandApplication app = (GuideAtHandApplication)getApplication();

        Localizer localizer = app.getRegistrableSingleton(Localizer.class);
        PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);

        // A null language is not stored, so any earlier default_language2 value stays as it was.
        if (localizer.getLanguage() != null) {
            // Remember the current language as the default one.
            preferences.put("default_language2", localizer.getLanguage());
        }

        PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);
        poiManager.loadExtraPois();
        poiManager.loadCategories();

        // Immersive mode is applied only on API 19 (KitKat) and above; the NewApi lint suppression
        // covers this guarded call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            app.getRegistrableSingleton(SystemUiManager.class).applyImmersiveMode();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        setContentView(inflateView(R.layout.main));

        GuideAtHandApplication app = (GuideAtHandApplication)getApplication();

        Localizer localizer = app.getRegistrableSingleton(Localizer.class);

        // Full screen is applied only in an installed build.
        if (AppConfig.installed) {
            ActivityHelper.applyFullScreen(this);
        }

        ActivityFeatures.enableFeature(this, 1);

        // The property must be exactly the string "1"; a missing key gives null, and
        // "1".equals(null) is false, so the header stays visible.
        boolean isFullScreen = "1".equals(app.getSettings().properties.get("fullScreenMainMenu"));
        if (isFullScreen) {
            findViewById(R.id.header).setVisibility(View.GONE);
        }

        // For language "en" this resolves to AppConfig.getDataPath("index_en.html").
        String file = AppConfig.getDataPath("index_" + localizer.getLanguage() + ".html");
        File f = new File(file);
        // A missing index file is only logged; the WebView still loads the URL and shows whatever
        // it gets.
        if (!f.exists()) {
            Log.e("MainActivity", "index_" + localizer.getLanguage() + ".html does not exist");
        }
        WebView wvPanel = (WebView)findViewById(R.id.main_wv_panel);
        WebLinkHandler.configureWebView(wvPanel, this);
        // The local file URL carries device=android as a query string.
        wvPanel.loadUrl("file://" + file + "?device=android");
    }

    @SuppressLint("NewApi")
    @Override
    protected void bindListeners() {
        ActivityTracker.track(this);

        Localizer localizer = GuideAtHandApplication.getInstance().getRegistrableSingleton(Localizer.class);

        Intent intent = getIntent();
        // The update check runs only when the intent has an android_version extra; that value is
        // compared with this package's installed versionCode.
        if (intent.hasExtra("android_version")) {
            int newestVersion = intent.getExtras().getInt("android_version");
            try {
                int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // For example, an extra of 12 with versionCode 10 shows the dialog, while 10 or
                // lower shows nothing.
                if (newestVersion > currentVersion) {
                    // The dialog is not cancelable, so the user must pick a button; the No button
                    // only dismisses it.
                    new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(localizer.getString("AppUpdateAvailable"))
                            .setPositiveButton(localizer.getString("AppUpdateYes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("market://details?id=hu.miraria.guideathand"));
                                    startActivity(i);
                                    // After the store listing is started, the whole process is
                                    // terminated.
                                    System.exit(0);
                                }
                            }).setNegativeButton(localizer.getString("AppUpdateNo"), null).show();
                }
            } catch (Exception ex) {
                // Any exception in the package lookup or dialog building is logged, and no prompt
                // appears.
                Log.e("android version", "Cannot get android version!", ex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // This follows the same BackHandler-first rule as handleBack, but falls back to the
        // default back behaviour.
        if (BackHandler.handleBack(this)) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // A transient layout replaces the main layout and its WebView before the pause is passed
        // on.
        setContentView(R.layout.transient_layout);

        super.onPause();
    }

    /**
     * Initialised flag.
     */
    public static boolean initialized = false;
}
