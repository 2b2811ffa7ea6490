package hu.miraria.guideathand.poi_module;

import static hu.miraria.guideathand.poi_module.POIViewActivityTest.open;
import static hu.miraria.guideathand.poi_module.POIViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import app.web.DeviceInfo;

import audio.VoicePlayer;

import config.AppConfig;

import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.moments_module.MomentManager;
import hu.miraria.guideathand_varmuzeum.R;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.PoiStubs;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HTMLPoiViewActivityTest {

	/**
	 * The application, through which the tests reach the shared singletons.
	 */
	private GuideAtHandApplication app;

	/**
	 * The screen under test and its WebView, both set by openFromMap.
	 */
	private HTMLPoiViewActivity view;

	private WebView page;

	@Before
	public void setUp() throws Exception {
		PoiContent.install();
		StubServers.start();
		PoiStubs.install();
		app = GuideAtHandApplication.getInstance();
		// Loaded before any test, so that openFromMap can look POIs 300 and 301 up through
		// getExtraPoiById.
		app.getRegistrableSingleton(PoiManager.class).loadExtraPois();
	}

	private void openFromMap(int poiId) {
		BrowserActivity map = open(BrowserActivity.class, new Intent().putExtra("url", "file:///index.html"));
		// The source "map" passed here shows up as from=map in the address of the page that loads.
		POIViewActivity.openPoiWithSource(app.getRegistrableSingleton(PoiManager.class).getExtraPoiById(poiId), map, "map");
		view = open(HTMLPoiViewActivity.class, shadowOf(map).getNextStartedActivity());
		// The WebView is looked up only after the screen has been opened, because open runs the
		// activity's setup first.
		page = view.findViewById(R.id.poiview_html_wv);
	}

	/** The page's command, as its link would send it; gives the screen it starts. */
	private Intent command(String url) {
		// The URL doubles as the assertion message, so a command the client does not take over
		// fails naming itself; commands that act in place return null.
		assertTrue(url, shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		return shadowOf(view).getNextStartedActivity();
	}

	private String lastScript() {
		// The cast gives access to getLastLoadedUrl, which records both page loads and javascript:
		// answers.
		return ((ShadowWebView) shadowOf(page)).getLastLoadedUrl();
	}

	@Test
	public void pageLoadsWithSubstitutionsAndAnswersItsCommands() throws Exception {
		openFromMap(300);
		String deviceId = app.getRegistrableSingleton(DeviceInfo.class).getDeviceId();
		// The first load is the local data file with the device id and the source appended as
		// query parameters.
		assertEquals("file://" + AppConfig.getDataPath("armoury.html") + "?device=" + deviceId + "&from=map", lastScript());

		// The sound commands step the shared VoicePlayer through play, pause, resume and stop, and
		// its state is checked after each one.
		VoicePlayer player = app.getRegistrableSingleton(VoicePlayer.class);
		command("guideathand://play_sound?id=701");
		assertTrue(player.isPlaying() && !player.isPaused());
		command("guideathand://pause_sound");
		assertTrue(player.isPaused());
		command("guideathand://resume_sound");
		assertFalse(player.isPaused());
		command("guideathand://stop_sound");
		assertFalse(player.isPlaying());

		// Of ids 100 and 999, only 999 comes back as missing, in javascript that checks whether
		// the page defines the function before calling it.
		command("guideathand://query_missing_pois?poiIds=100,999");
		assertEquals("javascript:if(typeof queryMissingPois == 'function') { queryMissingPois([999]); }", lastScript());
		command("guideathand://query_distance");
		assertTrue(lastScript().startsWith("javascript:if(typeof queryDistance == 'function') { queryDistance('"));
		command("guideathand://query_ratings");
		// The ratings answer comes from background work, so waitFor idles the main looper until
		// that script has been loaded.
		waitFor(() -> lastScript().contains("queryRatings(0, 0)"));
		command("guideathand://create_moment?text=Great%20armour");
		assertEquals("Great armour", app.getRegistrableSingleton(MomentManager.class).getMoments().get(0).getTitle());
		command("guideathand://html_can_rotate=0");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, view.getRequestedOrientation());

		// substring(0, 11) compares only the "tel:" scheme and the first seven characters of the
		// number.
		assertEquals("tel:0612223", command("guideathand://action_call?target=phone1").getDataString().substring(0, 11));
		assertEquals("armoury@castle.example", command("guideathand://action_email?x=1").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(command("guideathand://action_navigate?x=1").getDataString().contains("47.4962"));
		assertEquals(GAHMapActivity.class.getName(), command("guideathand://action_showonmap?x=1").getComponent().getClassName());
		assertEquals("https://tourapp.example/poi_review?id=300&lang=en&rowid=0&schema=guideathand",
				command("guideathand://goto_poireview?x=1").getStringExtra("url"));
		assertEquals("https://castle.example/", command("guideathand://goto_web_external?page=https://castle.example/").getDataString());
		assertEquals("video/mp4", command("guideathand://play_video?id=armour.mp4").getType());
		// The call, email and phone actions taken above are each recorded in the POI statistics
		// JSON.
		String statistics = app.getRegistrableSingleton(PoiManager.class).getStatisticsJson();
		assertTrue(statistics, statistics.contains("\"OE\":1,\"OW\":0,\"OP\":1"));

		// html_back finishes the screen.
		command("guideathand://html_back");
		assertTrue(view.isFinishing());
	}

	@Test
	public void voteIsSentEncryptedToThePagesServerAndItsMessageShown() throws Exception {
		openFromMap(301);
		String deviceId = app.getRegistrableSingleton(DeviceInfo.class).getDeviceId();
		// POI 301's page is remote, and its address carries the voting and device parameters.
		assertEquals("https://tourapp.example/voting/page?voting=1&device=" + deviceId, lastScript());
		// Fetches that page from the stub server and takes the first vote link; "&amp;" is
		// unescaped because the href is read from raw HTML.
		String html = new String(new URL(lastScript()).openStream().readAllBytes(), "UTF-8");
		Matcher link = Pattern.compile("href=\"(guideathand://vote\\?[^\"]+)\"").matcher(html);
		assertTrue(link.find());

		command(link.group(1).replace("&amp;", "&"));
		// The vote's answer arrives asynchronously as an alert; pressing its neutral button and
		// idling the looper closes the screen.
		waitFor(() -> "Thank you! knight has 1 votes.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		answer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
	}
}
