// Stand-in for the Facebook SDK's com.facebook.HttpMethod.
package com.facebook;

/** The HTTP method of a graph request. */
public enum HttpMethod {
	/**
	 * Only GET exists here; the SDK also has POST and DELETE.
	 */
	GET
}
