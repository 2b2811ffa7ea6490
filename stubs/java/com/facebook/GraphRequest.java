// Stand-in for the Facebook SDK's com.facebook.GraphRequest: no network; "/me" answers the profile a
// test set with setProfile, for a request that has a token; otherwise the request fails, and its
// response holds no JSON object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** A request to the Facebook graph, answered on the main thread. */
public class GraphRequest {

	/** Told the answer of a request. */
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private static JSONObject profile;

	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	/** Sets the profile that "/me" answers (a test's own call). */
	public static void setProfile(JSONObject profile) {
		GraphRequest.profile = profile;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		// No network request is made, and the parameters and method are ignored: only "/me" with a
		// token gets an answer, the profile set by setProfile, unlike the SDK, which queries the
		// Graph API.
		final JSONObject answer = "/me".equals(graphPath) && accessToken != null ? profile : null;
		new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(answer)));
	}
}
