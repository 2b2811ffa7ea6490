package app.web;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.howto_module.HowToUseActivity;
import hu.miraria.guideathand_varmuzeum.R;

/**
 * Screen setup shared by the activities: the header's back button, full screen, the intro and the
 * way back to the main menu.
 */
public class ActivityHelper {

	/**
	 * Wires the back button of the layout's shared header, when the layout has one, to the
	 * activity's handleBack().
	 */
	public static void setup(final GAHActivity activity) {
		View back = activity.findViewById(R.id.header_back);
		if (back != null) {
			back.setOnClickListener(v -> activity.handleBack());
		}
	}

	public static void applyFullScreen(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void showIntro(Activity activity) {
		activity.startActivity(new Intent(activity, HowToUseActivity.class));
	}

	/**
	 * Returns to the main menu, closing the screens above it.
	 */
	public static void goToMenu(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
}
