// Stand-in for the Facebook SDK's com.facebook.CallbackManager.
package com.facebook;

import android.content.Intent;

/** Takes the activity results of sign-in screens; this build starts none, so it handles no result. */
public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/** Makes callback managers. */
	class Factory {

		public static CallbackManager create() {
			return (requestCode, resultCode, data) -> false;
		}
	}
}
