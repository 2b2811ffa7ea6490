// Stand-in for the Facebook SDK's com.facebook.CallbackManager: hands the result of the sign-in screen to
// the callback that the login button registered under that screen's request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

/** Takes the activity results of sign-in screens. */
public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/** Registers a callback for the results that come back with requestCode. */
	void registerCallback(int requestCode, FacebookCallback<LoginResult> callback);

	/** Makes callback managers. */
	class Factory {

		public static CallbackManager create() {
			return new CallbackManager() {
				private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

				@Override
				public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
					callbacks.put(requestCode, callback);
				}

				/** A cancelled screen cancels; an accepted one succeeds with the current token, if there is one. */
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// The result intent's data is never read here; success comes from the current
					// token, whereas the Facebook SDK reads the sign-in outcome from the returned
					// data.
					FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
					if (callback == null) {
						return false;
					}
					AccessToken token = AccessToken.getCurrentAccessToken();
					if (resultCode == Activity.RESULT_CANCELED) {
						callback.onCancel();
					} else if (resultCode == Activity.RESULT_OK && token != null) {
						callback.onSuccess(new LoginResult(token));
					} else {
						callback.onError(new FacebookException("Sign-in gave no token"));
					}
					return true;
				}
			};
		}
	}
}
