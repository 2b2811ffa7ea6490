/*
 * Runs the first-run map screen: it lists the available maps, offers an online/offline switch and
 * a button that continues to MainActivity. The activity registers itself as the MapManager
 * listener and rebuilds the map panels whenever the map list changes. The offline state lives in
 * the mapOffline field and in the "map_offline" preference, and the switch and map clicks update
 * both. The listener is cleared before every move to MainActivity, and when no map panel was added
 * the screen forwards there immediately. Because GAHActivity runs initViews on each resume, the
 * maps are loaded again on every resume.
 */
package hu.miraria.guideathand;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import config.PreferenceStore;

import app.web.StreamUtils;

import app.maps.MapEventListener;
import app.maps.MapManager;

import localization.Localizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstRunActivity
  extends GAHActivity
  implements MapEventListener
{
  /**
   * True means offline; it mirrors the "map_offline" preference, and the switch icon shows "off"
   * while it is true.
   */
  private boolean mapOffline;
  
  
  /**
   * This callback and the center and zoom callbacks are no-ops, because this screen only reacts to
   * changes in the map list.
   */
  @Override
  public void onDownloadsChanged()
  {}
  
  
  @Override
  public void onCenterTo(double lat, double lng)
  {}
  
  
  @Override
  public void handleBack()
  {
    // The activity finishes first, then the application's free() is called.
    super.handleBack();
    
    ((GuideAtHandApplication)getApplication()).free();
  }


  @Override
  public void onZoomTo(int progress)
  {}
  

  @Override
  public void onMapListChanged()
  {
    // The container is emptied first so that loadMaps fills it from scratch.
    clearMapPanels();
    loadMaps();
  }

  
  @Override
  protected void initViews()
  {
    setContentView(R.layout.first_run);
    
    final GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
    Localizer localizer = app.getRegistrableSingleton(Localizer.class);
    
    ((TextView)findViewById(R.id.first_run_desc)).setText(localizer.getString("MapListFirstRunDesc"));
    ((TextView)findViewById(R.id.first_run_start_main_button)).setText(localizer.getString("NextFromMapList"));
    
    loadMaps();
    
    final PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
    // The online state is stored only when nothing is stored yet, so a choice made here survives a
    // resume.
    if (!preferences.contains("map_offline")) preferences.put("map_offline", Boolean.FALSE);
    
    Boolean storedMapOffline = (Boolean)preferences.get("map_offline");
    // A stored null counts as offline.
    mapOffline = storedMapOffline == null ? true : storedMapOffline.booleanValue();
    
    ((ImageView)findViewById(R.id.explore_activity_map_switch_button))
      .setImageResource(mapOffline ? R.drawable.off : R.drawable.on);
    
    ((TextView)findViewById(R.id.maps_activity_on_off_map)).setText(localizer.getString("Map_OnlineOffline"));
    
    findViewById(R.id.explore_activity_map_switch_button).setOnClickListener(new View.OnClickListener()
    {        
      @Override
      public void onClick(View v)
      {
        ImageView switcherButton = ((ImageView)findViewById(R.id.explore_activity_map_switch_button));
        // Each click flips the state and its icon, then stores the new value.
        if (mapOffline)
        {
          mapOffline = false;
          switcherButton.setImageResource(R.drawable.on);
        }
        else
        {
          mapOffline = true;
          switcherButton.setImageResource(R.drawable.off);
        }
        // The value is autoboxed to Boolean, the type that is cast back when the preference is
        // read.
        preferences.put("map_offline", mapOffline);
      }
    });
  }
  
  
  private void clearMapPanels()
  {
    ((LinearLayout)findViewById(R.id.maps_panel_container)).removeAllViews();
  }
  
  
  private void loadMaps()
  {
    final GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
    final MapManager mapManager = app.getRegistrableSingleton(MapManager.class);
    final LinearLayout panelContainer = (LinearLayout)findViewById(R.id.maps_panel_container);
    
    // The listener lets onMapListChanged rebuild the panels. Every path that leaves for
    // MainActivity clears it again.
    mapManager.setListener(this);
    
    // Stays null without offline maps. With offline maps it holds the ids of maps whose
    // "objectsets" include AppConfig.OBJECT_SET_ID.
    List<String> supportedMaps = null;
    
    // A read or parse failure is only printed and keeps the ids collected before it, possibly
    // none. A map that lists the object set id more than once gets its id added once per match.
    if (AppConfig.installed)
    {
      supportedMaps = new ArrayList<String>();
      
      try
      {
        String mapsJson = StreamUtils.readString(new FileInputStream(AppConfig.getDataPath("maps.gh")));
        JSONObject mapsJsonObject = new JSONObject(mapsJson);
        JSONArray mapItemsJsonArray = mapsJsonObject.getJSONArray("maps");
        
        for (int i = 0; i < mapItemsJsonArray.length(); i++)
        {
          JSONObject mapItemJsonObject = mapItemsJsonArray.getJSONObject(i);
          JSONArray objectSets = mapItemJsonObject.getJSONArray("objectsets");
          
          // optString returns "" for a missing entry, and "" never equals a non-empty object set
          // id.
          for (int j = 0; j < objectSets.length(); j++)
            if (objectSets.optString(j, "").equals(AppConfig.OBJECT_SET_ID))
              supportedMaps.add(mapItemJsonObject.getString("id"));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    // The returned count decides below whether this screen is skipped. The click handler runs when
    // a map panel is clicked.
    int mapCount = mapManager.addMapItems(this, panelContainer, bitmapCache, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      { 
        ((ImageView)findViewById(R.id.explore_activity_map_switch_button))
          .setImageResource(R.drawable.off);
        // Picking a map switches to offline mode in the icon, the switch and the stored preference.
        mapOffline = true;
        app.getRegistrableSingleton(PreferenceStore.class).put("map_offline", Boolean.TRUE);
      }
    }, supportedMaps, false);
    
    findViewById(R.id.first_run_start_main).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Clearing the listener means the application-wide MapManager no longer calls back into
        // this finished activity.
        mapManager.setListener(null);
        finish();
        Intent intent = new Intent(FirstRunActivity.this, MainActivity.class);
        startActivity(intent);
      }
    });
    
    // With no map to offer, the screen goes straight to MainActivity, the same way the continue
    // button does.
    if (mapCount == 0)
    {
      mapManager.setListener(null);
      finish();
      startActivity(new Intent(this, MainActivity.class));
    }
  }
}
