package app.web;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import localization.Localizer;

/**
 * Guards leaving the app with back: the first press only shows a short hint; a second press
 * within two seconds goes through.
 */
public class BackHandler {

	private static final long INTERVAL = 2000;

	/** Time of the last consumed press (elapsedRealtime), 0 when none. */
	private static long lastPress = 0;

	/**
	 * Returns true when the press is consumed (the hint "PressBackAgain" is shown), false when it
	 * comes within two seconds of the consumed one and should be let through.
	 */
	public static boolean handleBack(Activity activity) {
		long now = SystemClock.elapsedRealtime();
		if (lastPress > 0 && now - lastPress < INTERVAL) {
			lastPress = 0;
			return false;
		}
		lastPress = now;
		Localizer localizer = GuideAtHandApplication.getInstance().getRegistrableSingleton(Localizer.class);
		Toast.makeText(activity, localizer.getString("PressBackAgain"), Toast.LENGTH_SHORT).show();
		return true;
	}
}
