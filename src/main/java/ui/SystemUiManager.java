/*
 * Puts whichever activity the application reports as resumed into sticky immersive full-screen
 * mode.
 */
package ui;

import android.app.Activity;
import android.view.View;

import hu.miraria.guideathand.application.GuideAtHandApplication;

/**
 * The system bars of the app's screens.
 */
public class SystemUiManager {

	private final GuideAtHandApplication app;

	public SystemUiManager(GuideAtHandApplication app) {
		this.app = app;
	}

	/**
	 * Hides the status and navigation bars of the resumed screen; a swipe from the edge shows them
	 * for a while.
	 */
	public void applyImmersiveMode() {
		Activity activity = app.getResumedActivity();
		// The LAYOUT flags lay content out as if the bars were hidden, so it does not shift when a
		// swipe brings them back.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
