// Stand-in for the Facebook SDK's com.facebook.FacebookCallback.
package com.facebook;

/** The outcome of a Facebook operation. */
public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
