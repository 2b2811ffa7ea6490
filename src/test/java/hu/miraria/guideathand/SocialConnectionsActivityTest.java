/*
 * Checks the social connections screen, opened from the menu page's link, through sign-in,
 * sign-out and restored sessions. Each test starts from English sample content. The current access
 * token and the profile set on GraphRequest are static, so both are cleared after every test to
 * keep one test's sign-in out of the next. The screen's state text, user name view and button
 * label are read back after each step.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.web.FacebookHelper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.widget.LoginButton;

import hu.miraria.guideathand_varmuzeum.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialConnectionsActivityTest {

	@Before
	public void content() throws Exception {
		TestContent.install("en");
	}

	@After
	public void signOut() {
		// Clearing both statics makes later tests in the same sandbox start signed out.
		AccessToken.setCurrentAccessToken(null);
		GraphRequest.setProfile(null);
	}

	private static void idle() {
		// Lets work posted to the main looper during setup or after a result run for 200 ms of
		// simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** The screen that the menu page's link opens, through the menu's own WebView client. */
	static Intent openFromMenu(String link) {
		// The link is handed to the menu's own WebView client, and the assert requires that the
		// client takes it over rather than letting the WebView load it. The screen it asks for is
		// read as the next started intent without being built.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		WebView page = main.findViewById(R.id.main_wv_panel);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		return shadowOf(main).getNextStartedActivity();
	}

	private SocialConnectionsActivity open() {
		Intent intent = openFromMenu("guideathand://goto_socialprofiles");
		assertEquals(SocialConnectionsActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the very intent the menu produced, so any extras the menu puts on it reach
		// the screen.
		SocialConnectionsActivity activity = Robolectric.buildActivity(SocialConnectionsActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void signInThroughTheResultShowsTheNameAndLogoutRedraws() throws Exception {
		SocialConnectionsActivity activity = open();
		assertEquals("Not logged in", text(activity, R.id.social_connections_fb_state));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.social_connections_fb_user).getVisibility());
		assertEquals("Log in", text(activity, R.id.social_connections_facebook_button));

		// Login forwards to the sign-in button, which here only says that signing in is not possible.
		activity.findViewById(R.id.social_connections_facebook_button).performClick();
		// The toast only has to contain the phrase, and the state text must not change.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not available"));
		assertEquals("Not logged in", text(activity, R.id.social_connections_fb_state));

		AccessToken.setCurrentAccessToken(new AccessToken("test-token"));
		GraphRequest.setProfile(new JSONObject().put("id", "7").put("name", "Anna Teszt"));
		// Sign-in is delivered as a successful result for the login button's request code, with
		// the token and profile already in place.
		activity.onActivityResult(LoginButton.REQUEST_CODE, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("Signed in as", text(activity, R.id.social_connections_fb_state));
		assertEquals("Anna Teszt", text(activity, R.id.social_connections_fb_user));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.social_connections_fb_user).getVisibility());
		assertEquals("Log out", text(activity, R.id.social_connections_facebook_button));

		// A click on the same button while signed in logs out: the helper reports no session and
		// the screen redraws to its logged-out texts.
		activity.findViewById(R.id.social_connections_facebook_button).performClick();
		assertFalse(FacebookHelper.isSignedIn());
		assertEquals("Not logged in", text(activity, R.id.social_connections_fb_state));
		assertEquals("Log in", text(activity, R.id.social_connections_facebook_button));
	}

	@Test
	public void aHeldTokenShowsSignedInButANamelessProfileDoesNot() throws Exception {
		// A token held before the screen opens is enough to show the profile's name; this profile
		// has no id, so the name alone decides.
		AccessToken.setCurrentAccessToken(new AccessToken("earlier-session"));
		GraphRequest.setProfile(new JSONObject().put("name", "Béla"));
		assertEquals("Béla", text(open(), R.id.social_connections_fb_user));

		// A profile with an id but no name is shown as logged out even though a token is held.
		GraphRequest.setProfile(new JSONObject().put("id", "7"));
		SocialConnectionsActivity nameless = open();
		assertEquals("Not logged in", text(nameless, R.id.social_connections_fb_state));
		assertEquals("Log in", text(nameless, R.id.social_connections_facebook_button));

		// The profile request fails: the screen still shows the logged-out state.
		GraphRequest.setProfile(null);
		SocialConnectionsActivity failed = open();
		assertEquals("Not logged in", text(failed, R.id.social_connections_fb_state));
		assertEquals("Log in", text(failed, R.id.social_connections_facebook_button));
	}
}
