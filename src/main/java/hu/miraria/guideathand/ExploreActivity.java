/*
 * Shows the localized discover page from the data directory in a WebView configured by
 * WebLinkHandler. AppConfig.installed decides the behaviour: when it is set, back goes to the menu
 * and the intro is shown. Otherwise back and missing data simply close this screen.
 */
package hu.miraria.guideathand;

import android.webkit.WebView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;

import config.AppConfig;

import app.web.WebLinkHandler;
import app.web.ActivityHelper;
import app.web.ActivityFeatures;

import localization.Localizer;

public class ExploreActivity
  extends GAHActivity
{
  @Override
  public void handleBack()
  {
    if (AppConfig.installed) ActivityHelper.goToMenu(this);
    else finish();
  }

  @Override
  public void onDataMissing()
  {
    if (!AppConfig.installed) finish();
  }

  @Override
  protected void setupLayout()
  {
    setContentView(R.layout.explore_activity);
    
    ActivityFeatures.enableFeature(this, 3);
    
    Localizer localizer = ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(Localizer.class);
    
    if (AppConfig.installed) ActivityHelper.showIntro(this);
    
    // With language "en" this resolves "discover_en.html" under the data path.
    String discoverPath = AppConfig.getDataPath("discover_" + localizer.getLanguage() + ".html");
    
    WebView wvPanel = (WebView)findViewById(R.id.explore_activity_wv_panel);
    
    WebLinkHandler.configureWebView(wvPanel, this);
    
    wvPanel.loadUrl("file://" + discoverPath);
  }
}
