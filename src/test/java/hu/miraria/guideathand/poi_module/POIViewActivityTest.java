/*
 * Tests the POI detail screen and also holds static helpers that other tests in this package use.
 * open builds an activity through its lifecycle and idles. follow routes a link through a screen's
 * WebViewClient. gotoPoiFromMenu opens a POI through the menu page's goto_poi link, and waitFor
 * polls the main looper for results posted back by background work. Setup installs POI content,
 * starts the stub servers with their POI handlers and clears the recorded reviews, so each test
 * starts with none. The tests cover content, pictures, voices, linked POIs, favourites, contacts,
 * sharing, reminders, ratings and reviews, image zoom, and the landscape layout.
 */
package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import audio.VoicePlayer;

import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.notify.NotifyReceiver;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.views.PictureBoxView;
import hu.miraria.guideathand_varmuzeum.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.PoiStubs;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class POIViewActivityTest {

	/**
	 * The shared POI manager, used to check favourites, reminders, statistics and reviews.
	 */
	private PoiManager poiManager;

	@Before
	public void setUp() throws Exception {
		PoiContent.install();
		StubServers.start();
		PoiStubs.install();
		PoiStubs.REVIEWS.clear();
		poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
	}

	/**
	 * Advances the looper clock by 200 ms and runs any tasks that fall due in that time, which is
	 * far shorter than the 61 s a voice needs to end.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks the condition before each sleep, so a condition that already holds returns at
		// once; 200 rounds of 25 ms give about 5 s before "timed out".
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("timed out");
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup drives the activity through its creation and resume, and idle then runs the work
		// it posted.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static Activity open(Intent intent) throws Exception {
		// The class comes from the intent's component; an intent without one throws, as does a
		// class that is not an Activity.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Follows a link of the screen's page as its WebView would; gives the screen it starts. */
	static Intent follow(Activity activity, WebView webView, String url) {
		// The client's return value is ignored here; the result is null when the link started
		// nothing.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		return shadowOf(activity).getNextStartedActivity();
	}

	static WebView pageOf(Activity browser) {
		// Assumes the browser screen's content view is its WebView.
		return (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The screen that the guideathand://goto_poi link of the menu page opens. */
	static Activity gotoPoiFromMenu(int id) throws Exception {
		MainActivity menu = open(MainActivity.class, new Intent());
		return open(follow(menu, menu.findViewById(R.id.main_wv_panel), "guideathand://goto_poi?id=" + id));
	}

	static POIViewActivity gotoPoi(int id) throws Exception {
		return (POIViewActivity) gotoPoiFromMenu(id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click lets posted work run before the started activity is read.
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void gotoPoiShowsThePoiWithPicturesVoicesAndLinkedPois() throws Exception {
		POIViewActivity view = gotoPoi(100);
		// The title view shows the name in upper case, while the shared mail subject keeps
		// "Castle".
		assertEquals("CASTLE", text(view, R.id.poiview_title));
		String content = text(view, R.id.poiview_content);
		for (String part : new String[] {"About the Castle.", "Castle Hill 1", "Tel: +36 1 234-5678", "fax: +36 1 999",
				"skype: castle.desk", "Email: info@castle.example", "Web: Castle site"}) {
			assertTrue(part, content.contains(part));
		}
		// The gallery holds two pictures, the voice container two entries, and the linked POI at
		// index 1 opens POI 101.
		assertEquals(2, ((Gallery) view.findViewById(R.id.slider_gallery)).getAdapter().getCount());
		assertEquals(View.VISIBLE, view.findViewById(R.id.poiview_interior_map).getVisibility());
		assertEquals("Interior map", text(view, R.id.poiview_interior_map_text));
		LinearLayout voices = view.findViewById(R.id.poiview_other_container);
		assertEquals(2, voices.getChildCount());
		LinearLayout linked = view.findViewById(R.id.poiview_event_more_pois);
		assertEquals("Chapel", ((TextView) linked.getChildAt(1).findViewById(R.id.event_poi_item_title)).getText().toString());
		linked.getChildAt(1).performClick();
		assertEquals(101, ((POI) shadowOf(view).getNextStartedActivity().getSerializableExtra("poi")).getId());
		assertEquals(BrowserActivity.class.getName(), click(view, R.id.poiview_more).getComponent().getClassName());

		// the voice plays from the start; the panel pauses it; a second voice replaces it and ends
		VoicePlayer player = GuideAtHandApplication.getInstance().getRegistrableSingleton(VoicePlayer.class);
		// Opening the screen has already started its first voice.
		assertTrue(player.isPlaying() && !player.isPaused());
		// The pause control is the first child of the panel's first child.
		ViewGroup panel = (ViewGroup) ((ViewGroup) view.findViewById(R.id.audio_control_panel)).getChildAt(0);
		panel.getChildAt(0).performClick();
		assertTrue(player.isPaused());
		voices.getChildAt(1).performClick();
		assertEquals("702", view.currentVoiceId);
		assertFalse(player.isPaused());
		// Advancing the clock 61 s lets the second voice run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(player.isPlaying());
	}

	@Test
	public void favouriteContactsAndSharing() throws Exception {
		POIViewActivity view = gotoPoi(100);
		// Waits until the rating stars show, so the screen's background loading has posted back
		// before the clicks.
		waitFor(() -> view.findViewById(R.id.poiview_rate_stars).getVisibility() == View.VISIBLE);
		// The favourite button toggles: the first click marks the POI and the second unmarks it.
		click(view, R.id.share_panel_favorite_button);
		assertTrue(poiManager.isFavoritePoi(poiManager.getExtraPoiById(100)));
		click(view, R.id.share_panel_favorite_button);
		assertFalse(poiManager.isFavoritePoi(poiManager.getExtraPoiById(100)));

		assertEquals("tel:+3612345678", click(view, R.id.extra_poiview_phone_call).getDataString());
		assertEquals("info@castle.example", click(view, R.id.extra_poiview_email).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("https://castle.example/", click(view, R.id.extra_poiview_web).getDataString());
		String statistics = poiManager.getStatisticsJson();
		// The call, email and web clicks above are each recorded in the statistics JSON.
		assertTrue(statistics, statistics.contains("\"OE\":1,\"OW\":1,\"OP\":1"));

		// The share buttons start chooser intents, so the actual share intent is read from their
		// EXTRA_INTENT.
		Intent link = click(view, R.id.share_panel_link_button).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://tourapp.example/en/sight/100"));
		Intent mail = click(view, R.id.share_panel_mail_button).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Castle", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Intent message = click(view, R.id.share_panel_text_button).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Castle http://tourapp.example/en/sight/100", message.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void reminderSchedulesTheNotificationThatOpensTheEventAndCancels() throws Exception {
		// POI 201 is an event from 10:00 to 11:00, so its screen offers a reminder.
		POIViewActivity view = gotoPoi(201);
		assertTrue(text(view, R.id.poiview_event_time).contains("10:00 - 11:00"));
		assertEquals(View.VISIBLE, view.findViewById(R.id.poiview_reminder_button).getVisibility());
		AlarmManager alarms = (AlarmManager) view.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadowAlarms = shadowOf(alarms);

		click(view, R.id.poiview_reminder_button);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.getNextScheduledAlarm();
		// The alarm is set for the POI's next opening time as the manager computes it.
		assertEquals(poiManager.getNextOpeningTime(poiManager.getExtraPoiById(201), null).getTime(), alarm.getTriggerAtMs());
		assertTrue(poiManager.isReminderSet(poiManager.getExtraPoiById(201)));

		// The alarm's saved intent is handed straight to NotifyReceiver, as the alarm would
		// deliver it when it fires.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new NotifyReceiver().onReceive(view, fired);
		NotificationManager notifications = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the POI's own id, 201, and its content intent opens
		// that event.
		android.app.Notification notification = shadowOf(notifications).getNotification(201);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(POIViewActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("Concert", ((POI) opens.getSerializableExtra("poi")).getTitle());

		// A second click cancels both the alarm and the stored reminder.
		click(view, R.id.poiview_reminder_button);
		assertNull(shadowAlarms.getNextScheduledAlarm());
		assertFalse(poiManager.isReminderSet(poiManager.getExtraPoiById(201)));
	}

	@Test
	public void ratingShowsTheServersScoreAndTheReviewComesBack() throws Exception {
		// One quick view is recorded before the screen opens; the last statistics payload the stub
		// receives holds it along with the screen's own count, and the local statistics are then
		// empty.
		poiManager.incrementQuickViews(100);
		POIViewActivity view = gotoPoi(100);
		waitFor(() -> view.findViewById(R.id.poiview_rate_stars).getVisibility() == View.VISIBLE);
		// The Castle has linked POIs: their panel takes the POI elements' place, not the rating's.
		assertTrue(view.findViewById(R.id.poiview_rate_stars).isShown());
		assertEquals("(0)", text(view, R.id.poiview_rate_num));
		String sent = PoiStubs.STATISTICS.get(PoiStubs.STATISTICS.size() - 1);
		assertTrue(sent, sent.contains("\"QV\":1,\"DV\":1"));
		assertEquals("[]", poiManager.getStatisticsJson());

		// The rate button starts a BrowserActivity on the review page, which loads that same URL.
		Intent review = click(view, R.id.poiview_rate);
		assertEquals("https://tourapp.example/poi_review?id=100&lang=en&rowid=0&schema=guideathand", review.getStringExtra("url"));
		BrowserActivity browser = open(BrowserActivity.class, review);
		assertEquals(review.getStringExtra("url"), shadowOf(pageOf(browser)).getLastLoadedUrl());
		// Submitting the form yields a guideathand callback; following it finishes the browser,
		// its result is passed back to the view, and review id 1 is stored.
		String callback = submitReview(review.getStringExtra("url"), "4");
		shadowOf(pageOf(browser)).getWebViewClient().shouldOverrideUrlLoading(pageOf(browser), callback);
		assertTrue(browser.isFinishing());
		shadowOf(view).receiveResult(review, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertEquals(1, poiManager.getReviewDbId(100));

		// a review sent without a score comes back as a message
		String empty = submitReview(review.getStringExtra("url"), "");
		// Request code 1 with the callback minus its scheme, as the browser would return it; a
		// form with no score comes back as an alert.
		view.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("url", empty.substring("guideathand://".length())));
		assertEquals("Choose a score first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		POIViewActivity again = gotoPoi(100);
		// Reopening waits for the count of one review, then shows four full stars and an empty
		// fifth.
		waitFor(() -> "(1)".equals(text(again, R.id.poiview_rate_num)));
		assertEquals(R.drawable.fullstar, starOf(again, R.id.poiview_star4));
		assertEquals(R.drawable.star, starOf(again, R.id.poiview_star5));
		// Only the scored review was recorded by the stub.
		assertEquals(1, PoiStubs.REVIEWS.size());
	}

	private static int starOf(Activity activity, int id) {
		// getCreatedFromResId tells which drawable resource the star ImageView shows.
		return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Submits the review form of the page (as its submit button would) and gives the callback it leads to. */
	private static String submitReview(String page, String score) throws Exception {
		// Reuses the page's own query and appends a score and text; redirects are not followed, so
		// the 302 and its Location header can be read.
		String query = page.substring(page.indexOf('?') + 1);
		HttpURLConnection connection = (HttpURLConnection) new URL("https://tourapp.example/poi_review/save?" + query
				+ "&score=" + score + "&text=Nice").openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	@Test
	public void ratingFailureAsksForInternet() throws Exception {
		// The review endpoint answers 500, so rating fails, the message asks for internet access,
		// and the statistics are not cleared.
		StubServers.register("tourapp.example/get_poi_review", exchange -> StubServers.send(exchange, 500, "down"));
		POIViewActivity view = gotoPoi(100);
		waitFor(() -> "Rating needs an internet connection".equals(text(view, R.id.poiview_rate_text)));
		assertEquals(View.VISIBLE, view.findViewById(R.id.poiview_rate_text).getVisibility());
		assertFalse(poiManager.getStatisticsJson().equals("[]"));
	}

	@Test
	public void imageZoomDownloadsTheOriginalOnceAfterTheAlert() throws Exception {
		// Resets the flag so that the alert is shown before the first download.
		config.AppConfig.originalImageAlertShown = false;
		POIViewActivity view = gotoPoi(100);
		click(view, R.id.imageZoomIcon);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The original image is downloaded from the internet.", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] viewer = new Intent[1];
		// A one-element array holds the intent, because the lambda can only capture effectively
		// final variables.
		waitFor(() -> (viewer[0] = shadowOf(view).getNextStartedActivity()) != null);
		String path = viewer[0].getStringExtra("img_file_path");
		assertTrue(new java.io.File(path).length() > 0);
		assertNotNull(open(viewer[0]));

		// A second zoom skips the alert, reuses the same file path, and the stub counts only one
		// download.
		assertEquals(path, click(view, R.id.imageZoomIcon).getStringExtra("img_file_path"));
		assertEquals(Integer.valueOf(1), PoiStubs.IMAGE_DOWNLOADS.get("501"));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeListsThePicturesAsPictureBoxes() throws Exception {
		POIViewActivity view = gotoPoi(100);
		Gallery gallery = view.findViewById(R.id.slider_gallery);
		assertTrue(gallery.getAdapter().getView(1, null, gallery) instanceof PictureBoxView);
	}
}
