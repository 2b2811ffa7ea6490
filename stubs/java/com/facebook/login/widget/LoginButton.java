// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton: a click only reports that
// signing in is not possible in this build.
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

	private List<String> permissions;
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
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
	}
}
