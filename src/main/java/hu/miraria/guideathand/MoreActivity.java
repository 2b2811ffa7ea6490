/*
 * Shows the localized more_<language>.html page in a WebView. The stored map mode and whether to
 * hide the language choice are passed to it as query parameters.
 */
package hu.miraria.guideathand;

import android.webkit.WebView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;
import config.AppConfig;
import config.PreferenceStore;
import app.web.ActivityFeatures;
import app.web.ActivityHelper;
import app.web.WebLinkHandler;
import localization.Localizer;

public class MoreActivity extends GAHActivity {
    /**
     * Copy of the map_offline preference, read once in setupLayout.
     */
    private boolean mapOffline;

    @Override
    public void onDataMissing() {
        // Unlike the main menu, this activity closes only when the build is not installed.
        if (!AppConfig.installed) {
            finish();
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.more);

        ActivityFeatures.enableFeature(this, 5);

        GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
        Localizer localizer = app.getRegistrableSingleton(Localizer.class);

        if (AppConfig.installed) {
            ActivityHelper.applyFullScreen(this);
        }

        ActivityHelper.setup(this);

        final PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
        Boolean off = (Boolean) preferences.get("map_offline");
        // A missing preference counts as offline, as in MapsActivity.
        mapOffline = off == null ? true : off;
        
        // With exactly one language, the page is given hideLanguages=1.
        boolean hideLanguages = localizer.getLanguages().size() == 1; 

        String file = AppConfig.getDataPath("more_" + localizer.getLanguage() + ".html");
        WebView wvPanel = (WebView)findViewById(R.id.more_wv_panel);
        WebLinkHandler.configureWebView(wvPanel, this);
        // For example, offline mode and language "en" with two languages loads the more_en.html
        // path followed by ?device=android&map=offline.
        wvPanel.loadUrl("file://" + file + "?device=android&map=" + (mapOffline ? "offline" : "online") + (hideLanguages ? "&hideLanguages=1" : ""));
    }
}
