// Stand-in for the Facebook SDK's com.facebook.AccessToken (sign-in is not possible in this build).
package com.facebook;

/** A sign-in token; the current one is set only by a test's own call. */
public class AccessToken {

	private static AccessToken current;

	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}
}
