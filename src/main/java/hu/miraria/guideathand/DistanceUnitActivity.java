/*
 * Lets the user choose between kilometers and miles and stores the choice under "distance_unit" in
 * the shared PreferenceStore. bindListeners first sets the two checkboxes from the stored unit,
 * then wires each checkbox and its text label so that selecting one unit clears the other and
 * writes that unit. The two checkbox listeners trigger each other through setChecked, so the unit
 * written last decides what is stored. Finally it fills both labels with localized text.
 */
package hu.miraria.guideathand;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;

import config.PreferenceStore;

import localization.Localizer;

import app.web.ActivityHelper;

public class DistanceUnitActivity
  extends GAHActivity
{ 
  
  @Override
  protected void setupLayout()
  {
    setContentView(R.layout.distance_unit);
  }
  
  
  @Override
  protected void bindListeners()
  {
    GuideAtHandApplication app = ((GuideAtHandApplication)getApplication());
    final PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
      
    // A missing key counts as "km", and any stored value other than "km" selects miles.
    if ("km".equals(preferences.contains("distance_unit") ? (String)preferences.get("distance_unit") : "km"))
    {
      ((CheckBox)findViewById(R.id.distance_unit_km)).setChecked(true);
      ((CheckBox)findViewById(R.id.distance_unit_mile)).setChecked(false);
    }
    else
    {
      ((CheckBox)findViewById(R.id.distance_unit_km)).setChecked(false);
      ((CheckBox)findViewById(R.id.distance_unit_mile)).setChecked(true);
    }
    
    
    ((CheckBox)findViewById(R.id.distance_unit_km)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Unchecking the mile box fires the mile listener, which writes "mile". The put below must
        // therefore come after this call so that "km" is the value left stored.
        if (isChecked) ((CheckBox)findViewById(R.id.distance_unit_mile)).setChecked(false);
        // The unit is written whether this box was checked or unchecked.
        preferences.put("distance_unit", "km");
      }
    });
    
    
    ((CheckBox)findViewById(R.id.distance_unit_mile)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked) ((CheckBox)findViewById(R.id.distance_unit_km)).setChecked(false);
        preferences.put("distance_unit", "mile");
      }
    });
    
    
    findViewById(R.id.distance_unit_km_text).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ((CheckBox)findViewById(R.id.distance_unit_km)).setChecked(true);
        ((CheckBox)findViewById(R.id.distance_unit_mile)).setChecked(false);
        // Checking km has already run the km listener, which wrote "mile" and then "km". This
        // final put keeps "km" as the stored value either way.
        preferences.put("distance_unit", "km");
      }
    });
    
    
    findViewById(R.id.distance_unit_mile_text).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ((CheckBox)findViewById(R.id.distance_unit_km)).setChecked(false);
        ((CheckBox)findViewById(R.id.distance_unit_mile)).setChecked(true);
        // Unchecking km first wrote "km" through the km listener, then checking mile wrote "mile".
        // This put confirms "mile".
        preferences.put("distance_unit", "mile");
      }
    });
    
    
    final Localizer localizer = app.getRegistrableSingleton(Localizer.class);
    
    ActivityHelper.setup(this);
    
    ((TextView)findViewById(R.id.distance_unit_km_text)).setText(localizer.getString("KilometersMeters"));
    ((TextView)findViewById(R.id.distance_unit_mile_text)).setText(localizer.getString("MilesFeet"));
  }
}
