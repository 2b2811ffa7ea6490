/*
 * Lists the maps that belong to the configured object set, and lets the user toggle a stored
 * online/offline map preference. setupLayout builds the map panel through loadMaps, reads
 * map_offline and wires the switch button to flip and persist it. loadMaps registers this activity
 * as the MapManager listener, and a later onMapListChanged clears the container and rebuilds it.
 * In an installed build, the map ids come from the maps.gh JSON file; otherwise null ids are
 * handed to MapManager.
 */
package hu.miraria.guideathand;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;
import config.AppConfig;
import config.PreferenceStore;
import app.web.ActivityHelper;
import app.web.StreamUtils;
import localization.Localizer;
import app.maps.MapEventListener;
import app.maps.MapManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity provides the maps available to the participant.
 */
public class MapsActivity extends GAHActivity implements MapEventListener {
    /**
     * Indicates whether the map is offline.
     */
    private boolean mapOffline;

    /**
     * Removes panels from the view.
     */
    private void clearPanels() {
        ((LinearLayout) findViewById(R.id.maps_panel_container)).removeAllViews();
    }

    /**
     * Sets up the panel with the available maps.
     */
    private void loadMaps() {
        MapManager mapManager = ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(MapManager.class);

        LinearLayout layout = (LinearLayout) findViewById(R.id.maps_panel_container);

        // ids stays null unless the build is installed, and null is passed on to addMapItems as
        // is.
        List<String> ids = null;
        // Because each rebuild passes through here, the listener is registered again every time
        // the map list changes.
        mapManager.setListener(this);

        if (AppConfig.installed) {
            ids = new ArrayList<String>();

            try {
                // maps.gh is parsed as one JSON object holding a "maps" array; each entry needs an
                // "objectsets" array and an "id".
                FileInputStream fis = new FileInputStream(AppConfig.getDataPath("maps.gh"));
                String json = StreamUtils.readString(fis);
                JSONObject container = new JSONObject(json);
                JSONArray mapArray = container.getJSONArray("maps");
                // A map is listed once for each objectsets entry equal to AppConfig.OBJECT_SET_ID. A
                // map naming that set twice is added twice.
                for (int i = 0; i < mapArray.length(); i++) {
	            	JSONObject map = mapArray.getJSONObject(i);
                    JSONArray objectSetArray = map.getJSONArray("objectsets");
                    for (int j = 0; j < objectSetArray.length(); j++) {
                        // optString always yields a non-null string, so the equals call below
                        // cannot throw on missing or null entries.
                        String objectSetId = objectSetArray.optString(j, "");
                    	if (objectSetId.equals(AppConfig.OBJECT_SET_ID)) {
                            ids.add(map.getString("id"));
                    	}
	                }
                }
            } catch (Exception ex) {
                // A read or parse error is only printed, and the ids collected before it still
                // reach addMapItems, possibly as an empty list.
                ex.printStackTrace();
            }
        }

        // In an installed build, a set with no matching maps gives an empty list here rather than
        // the null used by other builds.
        mapManager.addMapItems(this, layout, bitmapCache, null, ids, true);
    }

    @Override
    public void onCenterTo(double latitude, double longitude) {}

    @Override
    public void onMapListChanged() {
        // The old panels are cleared first so the rebuilt ones do not stack on top of them.
        clearPanels();
        loadMaps();
    }

    @Override
    public void onDownloadsChanged() {}

    @Override
    public void onZoomTo(int zoom) {}

    @Override
    protected void setupLayout() {
        setContentView(R.layout.maps_activity);

        GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
        Localizer localizer = app.getRegistrableSingleton(Localizer.class);

        ActivityHelper.setup(this);

        loadMaps();

        final PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
        Boolean off = (Boolean) preferences.get("map_offline");
        // A missing preference counts as offline: null becomes true.
        this.mapOffline = off == null ? true : off;

        ((ImageView) findViewById(R.id.explore_activity_map_switch_button)).setImageResource(mapOffline ? R.drawable.off : R.drawable.on);
        ((TextView) findViewById(R.id.maps_activity_on_off_map)).setText(localizer.getString("Map_OnlineOffline"));

        findViewById(R.id.explore_activity_map_switch_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView)findViewById(R.id.explore_activity_map_switch_button);
				// The flag flips and the icon follows it (off for offline, on for online), and the
				// new value is stored at once, so MoreActivity reads it from map_offline.
				if (mapOffline) {
                    mapOffline = false;
                    iv.setImageResource(R.drawable.on);
                } else {
                    mapOffline = true;
                    iv.setImageResource(R.drawable.off);
                }

                preferences.put("map_offline", mapOffline);
			}
        });
    }
}
