// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton: a click only reports that
// signing in is not possible in this build; the sign-in result reaches its callback through the callback manager.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.List;

/** The Facebook sign-in button. */
public class LoginButton extends Button {

	static final String UNAVAILABLE = "Facebook sign-in is not available in this build";

	/** The request code that the sign-in screen's result comes back with. */
	public static final int REQUEST_CODE = 0xface;

	private List<String> permissions;
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A click only shows a toast and reports an error, unlike the Facebook SDK's button, which
		// starts the sign-in flow.
		setOnClickListener(v -> {
			Toast.makeText(getContext(), UNAVAILABLE, Toast.LENGTH_SHORT).show();
			if (callback != null) {
				callback.onError(new FacebookException(UNAVAILABLE + " (asked for " + permissions + ")"));
			}
		});
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
		callbackManager.registerCallback(REQUEST_CODE, callback);
	}
}
