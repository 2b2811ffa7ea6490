package app.web;

import android.app.Activity;

import com.facebook.AccessToken;

/**
 * The Facebook sign-in state of the app.
 */
public class FacebookHelper {

	public static boolean isSignedIn() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * Forgets the current access token; activity is the screen asking for it.
	 */
	public static void signOut(Activity activity) {
		AccessToken.setCurrentAccessToken(null);
	}
}
