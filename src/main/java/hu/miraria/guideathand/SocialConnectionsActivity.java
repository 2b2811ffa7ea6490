/*
 * Lets the user sign in to and out of Facebook, and shows the signed-in user's name. A visible
 * button forwards logins to the SDK LoginButton. onActivityResult passes login results to the
 * CallbackManager created in setupLayout, and on success fetchUserName queries /me for the name.
 * userName is the shared state, and updateLoginView redraws from it, choosing between the login
 * and logout setup. initViews restores that state from the current access token.
 */
package hu.miraria.guideathand;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;
import app.web.ActivityHelper;
import app.web.FacebookHelper;
import localization.Localizer;

import java.util.Collections;

import org.json.JSONObject;

/**
 * An activity for setting up the connection with a social network.
 */
public class SocialConnectionsActivity extends GAHActivity {
    /**
     * The display name of the logged in user.
     */
    String userName = null;

    /**
     * The Facebook callback manager.
     */
    CallbackManager callbackManager;

    /**
     * The Facebook sign-in button.
     */
    LoginButton loginButton;

    /**
     * Gets the name of the logged in user via a Facebook request.
     * @param token The Facebook token.
     */
    private void fetchUserName(AccessToken token) {
        // The signed-in check goes through FacebookHelper, not the token argument; when it reports
        // signed out, userName is cleared without any network request.
        if (FacebookHelper.isSignedIn()) {
            Bundle params = new Bundle();
            // id, email and name are requested, but only name is read back from the response.
            params.putString("fields", "id,email,name");

            GraphRequest request = new GraphRequest(
                    token,
                    "/me",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            try {
                                JSONObject graphObject = response.getJSONObject();

                                // A failed request (no JSON object) or a response without a "name"
                                // field leaves userName null, so the view shows the logged-out state.
                                userName = graphObject != null && graphObject.has("name") ? graphObject.getString("name") : null;

                                // Whether or not a name was found, the view is rebuilt, so the
                                // button switches to match userName.
                                updateLoginView();
                            } catch (Exception ex) {
                                // An exception here is printed and otherwise ignored; no retry
                                // happens.
                                ex.printStackTrace();
                            }
                        }
                    });
            request.setParameters(params);
            // The request runs asynchronously, so userName and the view change only once
            // onCompleted runs.
            request.executeAsync();
        } else {
            userName = null;

            updateLoginView();
        }
    }

    /**
     * Sets up the sign-in button.
     */
    private void updateLoginView() {
        Localizer localizer = ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(Localizer.class);

        // ActivityHelper.setup runs again on every redraw, not just once.
        ActivityHelper.setup(this);

        // userName alone picks the state: null shows Login, anything else shows the name and
        // Logout.
        if (userName == null) {
            ((TextView) findViewById(R.id.social_connections_fb_state)).setText(localizer.getString("NotCurrentlyLoggedIn"));
            findViewById(R.id.social_connections_fb_user).setVisibility(View.INVISIBLE);

            ((Button) findViewById(R.id.social_connections_facebook_button)).setText(localizer.getString("Login"));

            findViewById(R.id.social_connections_facebook_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The visible button only triggers the SDK button, whose result comes back
                    // through callbackManager.
                    loginButton.performClick();
                }
            });
        } else {
            ((TextView) findViewById(R.id.social_connections_fb_state)).setText(localizer.getString("SignedInAs"));
            findViewById(R.id.social_connections_fb_user).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.social_connections_fb_user)).setText(userName);

            ((Button) findViewById(R.id.social_connections_facebook_button)).setText(localizer.getString("Logout"));

            findViewById(R.id.social_connections_facebook_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After signing out, the name is cleared locally and the view redrawn at once,
                    // without another request.
                    FacebookHelper.signOut(SocialConnectionsActivity.this);

                    userName = null;

                    updateLoginView();
                }
            });
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.social_connections);

        loginButton = (LoginButton) findViewById(R.id.social_connections_facebook_button_original);
        // callbackManager is created here, and onActivityResult forwards results into it.
        callbackManager = CallbackManager.Factory.create();
        // Only the email permission is requested at login.
        loginButton.setPermissions(Collections.singletonList("email"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The new token is used straight away to fetch and show the user's name.
                fetchUserName(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Cancellation and errors are only logged, and the view keeps its current state.
                Log.e(SocialConnectionsActivity.class.getName(), "Facebook connection cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(SocialConnectionsActivity.class.getName(), "Cannot get user Facebook information!", exception);
            }
        });
    }

    @Override
    protected void initViews() {
        // The SDK's current token may be null; which branch runs depends on
        // FacebookHelper.isSignedIn.
        fetchUserName(AccessToken.getCurrentAccessToken());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the registered login callback never receives its result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
