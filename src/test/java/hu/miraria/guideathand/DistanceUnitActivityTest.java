/*
 * Opens the distance-unit screen through the menu link and checks that ticking a unit, by its box
 * or by its label, keeps the two boxes exclusive and stores distance_unit.
 * FormatUtils.formatDistance then uses that stored value to print metres, or miles and feet.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import app.web.FormatUtils;

import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceUnitActivityTest {

	/**
	 * Set by open(), so listText can only be used after it.
	 */
	private PreferenceStore preferences;

	private DistanceUnitActivity open() throws Exception {
		GuideAtHandApplication app = TestContent.install("en");
		preferences = app.getRegistrableSingleton(PreferenceStore.class);
		Intent intent = SocialConnectionsActivityTest.openFromMenu("guideathand://goto_unitmanager");
		assertEquals(DistanceUnitActivity.class.getName(), intent.getComponent().getClassName());
		DistanceUnitActivity activity = Robolectric.buildActivity(DistanceUnitActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return activity;
	}

	/** The distance text as the lists and the POI view make it from the stored unit. */
	private String listText(int metres) {
		return FormatUtils.formatDistance(metres, (String) preferences.get("distance_unit"));
	}

	@Test
	public void tappingALabelStoresTheUnitThatDistancesUse() throws Exception {
		DistanceUnitActivity activity = open();
		CheckBox km = activity.findViewById(R.id.distance_unit_km);
		CheckBox mile = activity.findViewById(R.id.distance_unit_mile);
		TextView mileLabel = activity.findViewById(R.id.distance_unit_mile_text);
		assertEquals("Miles / feet", mileLabel.getText().toString());
		assertTrue(km.isChecked());
		assertFalse(mile.isChecked());
		assertEquals("2.0 km", listText(2000));

		mileLabel.performClick();
		assertTrue(mile.isChecked());
		assertFalse(km.isChecked());
		assertEquals("mile", preferences.get("distance_unit"));
		// Worked numbers: 2000 m is about 1.24 mi, printed as 1.2 mi, and 250 m is about 820.2 ft,
		// printed as 820 ft.
		assertEquals("1.2 mi", listText(2000));
		assertEquals("820 ft", listText(250));
	}

	@Test
	public void aStoredMileReopensCheckedAndTheKmBoxWinsOverTheMileListener() throws Exception {
		open().findViewById(R.id.distance_unit_mile).performClick();
		assertEquals("mile", preferences.get("distance_unit"));

		// The second open reinstalls the content, yet the stored mile comes back checked.
		DistanceUnitActivity again = open();
		CheckBox km = again.findViewById(R.id.distance_unit_km);
		CheckBox mile = again.findViewById(R.id.distance_unit_mile);
		assertTrue(mile.isChecked());
		assertFalse(km.isChecked());

		km.performClick();
		assertFalse(mile.isChecked());
		assertEquals("km", preferences.get("distance_unit"));
		// Back in km, 250 m stays below a kilometre and prints in metres.
		assertEquals("250 m", listText(250));
	}
}
