package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import billing.BillingService;

import config.PreferenceStore;

import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.TestContent;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.MomentManager;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.guideathand.poi_module.LocalStore;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import records.Track;
import stubserver.StubServers;
import tracking.TrackManager;

/**
 * The link commands, sent to the WebViewClient that WebLinkHandler gives MainActivity's page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLinkHandlerTest {

	private GuideAtHandApplication app;
	private MainActivity menu;
	/**
	 * The WebView that click sends links to; pageDataIsStoredAndHandedBack swaps in a recording
	 * one.
	 */
	private WebView page;

	@Before
	public void openMenu() throws Exception {
		app = TestContent.install("en", "hu");
		menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		page = menu.findViewById(R.id.main_wv_panel);
	}

	private static void idle() {
		// Runs 200 ms of main-looper time so that posted dialog and handler work completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private boolean click(String url) {
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	/** The screen the link opens. */
	private Intent open(String url) {
		// The URL is the assertion message, so a failure inside a loop names the link that failed.
		assertTrue(url, click(url));
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertTrue(url, next != null);
		return next;
	}

	private static String screen(Intent intent) {
		// Strips the package and a trailing Activity, so a class name ending in .BrowserActivity
		// becomes Browser.
		return intent.getComponent().getClassName().replaceAll(".*\\.|Activity$", "");
	}

	private static String data(String name) {
		// Local pages are expected as file URLs of the data files TestContent installed.
		return "file://" + TestContent.dataFile(name).getPath();
	}

	private static String dialogText() {
		// Reads the newest Robolectric alert dialog; there must be one, or this throws.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void screenLinksOpenTheirScreens() {
		// Pairs of a command and the screen name it should open, in the shortened form screen()
		// gives.
		String[][] links = {{"goto_about", "About"}, {"goto_notificationcenter", "Alarms"},
				{"goto_unlock", "Unlock"}, {"goto_mycollections", "Collections"},
				{"goto_unitmanager", "DistanceUnit"}, {"goto_storagemanager", "StorageSettings"},
				{"goto_socialprofiles", "SocialConnections"}, {"goto_partner", "VodafoneAjanlatok"},
				{"goto_qrreader", "Capture"}, {"goto_howto", "HowToUse"},
				{"goto_taster", "Foretaste"}, {"goto_elmenylista", "Moments"},
				{"goto_more", "More"}, {"goto_timeline", "EventCalendar"},
				{"goto_cards", "CardsWeb"}, {"goto_contentpackages", "ContentPackage"},
				{"goto_walks", "TourList"}, {"goto_moments", "Tracks"}};
		for (String[] link : links) {
			assertEquals(link[0], link[1], screen(open("guideathand://" + link[0])));
		}
		// Numbered and named page links open the browser on the page for the current language, en
		// here, and that file must exist.
		String[][] pages = {{"1", "megkozelites"}, {"2", "nyitvatartas"}, {"3", "jegyarak"}, {"4", "kapcsolat"},
				{"orokbefogadas", "orokbefogadas"}};
		for (String[] link : pages) {
			Intent next = open("guideathand://goto_" + link[0]);
			assertEquals("Browser", screen(next));
			assertEquals(data(link[1] + "_en.html"), next.getStringExtra("url"));
			assertTrue(TestContent.dataFile(link[1] + "_en.html").exists());
		}
	}

	@Test
	public void listAndMapLinksPassTheirParameters() {
		// Numeric query values go into int extras here, while category and tourId below stay
		// strings.
		Intent events = open("guideathand://goto_events?root=12");
		assertEquals("EventList", screen(events));
		assertEquals(12, events.getIntExtra("parent_category", -1));
		// A bare chooseGroup parameter with no value still sets non_grouped to 1.
		assertEquals(1, open("guideathand://goto_events?chooseGroup").getIntExtra("non_grouped", 0));

		Intent explore = open("guideathand://goto_explore");
		assertEquals("GAHMap", screen(explore));
		assertEquals("explore", explore.getStringExtra("mode"));
		assertEquals("walk", open("guideathand://goto_explore?mode=walk").getStringExtra("trackType"));
		Intent track = open("guideathand://goto_track_map?id=4");
		assertEquals("track", track.getStringExtra("mode"));
		assertEquals(4, track.getIntExtra("track_id", 0));

		assertEquals("2", open("guideathand://goto_walks?category=2").getStringExtra("category"));
		Intent walk = open("guideathand://goto_walk?id=9");
		assertEquals("TourList", screen(walk));
		assertEquals("9", walk.getStringExtra("tourId"));

		Intent places = open("guideathand://goto_places?parent=20&events=1");
		assertEquals("POICategoryList", screen(places));
		assertEquals(20, places.getIntExtra("parent_category", 0));
		assertEquals(1, places.getIntExtra("events", 0));
		// With root instead of parent, the places link opens the event list.
		assertEquals("EventList", screen(open("guideathand://goto_places?root=852")));
		// Favorites opens with parent_category 5 even though the link gives none.
		assertEquals(5, open("guideathand://goto_favorites").getIntExtra("parent_category", 0));

		Intent moment = open("guideathand://goto_moment?id=3");
		assertEquals("Ketosz", screen(moment));
		assertEquals(data("ketosz/index_en.html"), moment.getStringExtra("url"));
		assertEquals("3", moment.getStringExtra("id"));

		// These links only switch the map_offline preference; their return value is not checked.
		click("guideathand://goto_online_map");
		assertEquals(false, app.getRegistrableSingleton(PreferenceStore.class).get("map_offline"));
		click("guideathand://goto_offline_map");
		assertEquals(true, app.getRegistrableSingleton(PreferenceStore.class).get("map_offline"));
	}

	@Test
	public void poiLinkOpensThePoi() throws Exception {
		Intent poi = open("guideathand://goto_poi?id=101");
		assertEquals("POIView", screen(poi));
		// An id with no matching POI is still consumed, but it opens nothing.
		assertTrue(click("guideathand://goto_poi?id=999"));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void webAndOutsideLinks() throws Exception {
		Intent local = open("guideathand://goto_web?page=kapcsolat_en.html");
		assertEquals("Browser", screen(local));
		assertEquals(data("kapcsolat_en.html"), local.getStringExtra("url"));
		// catch_urls is set for local pages.
		assertTrue(local.getBooleanExtra("catch_urls", false));
		assertEquals("https://tourapp.example/", open("guideathand://goto_web?page=https://tourapp.example/")
				.getStringExtra("url"));
		// Clearing the active network makes a remote page show a message instead of opening.
		shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(click("guideathand://goto_web?page=https://tourapp.example/"));
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals("This page needs an internet connection.", dialogText());

		assertEquals(Uri.parse("https://tourapp.example/x"),
				open("guideathand://goto_web_external?page=https://tourapp.example/x").getData());
		// goto_more_regions opens a store page, recognised by its market scheme.
		click("guideathand://goto_more_regions");
		assertEquals("market", shadowOf(menu).getNextStartedActivity().getData().getScheme());
		// For outside links, store and app schemes pass through as intent data, a PDF goes in the
		// url extra, other web pages go as data, and a video is sent with its MIME type.
		assertEquals(Uri.parse("market://details?id=x"), open("market://details?id=x").getData());
		assertEquals("app://twitter?v=1", open("app://twitter?v=1").getDataString());
		assertEquals("https://tourapp.example/a.pdf", open("https://tourapp.example/a.pdf").getStringExtra("url"));
		assertEquals(Uri.parse("https://tourapp.example/news"), open("https://tourapp.example/news").getData());
		assertEquals("video/mp4", open("https://tourapp.example/film.mp4").getType());
		// A local video is shared through a content URI from the app's provider with read
		// permission granted, so the player can open a file that is private to the app.
		Intent local3gp = open("guideathand://play_video?id=intro.3gp&closeHtml=1");
		assertEquals("video/3gp", local3gp.getType());
		assertEquals("content://hu.miraria.guideathand_varmuzeum.provider/root"
				+ TestContent.dataFile("intro.3gp").getPath(), local3gp.getData().toString());
		assertTrue((local3gp.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Unknown commands are still consumed, while an asset page returns false so that the
		// WebView loads it itself.
		assertTrue(click("guideathand://unknown"));
		assertFalse(click("file:///android_asset/x.html"));
		// A URL carrying an access token in its fragment is consumed and opens nothing.
		assertTrue(click("http://fsq.tourapp.example/#access_token=t"));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void browserPagesEndOnTheirCallbackScheme() {
		// schema names the URL scheme that ends the browser.
		Intent intent = new Intent(menu, BrowserActivity.class).putExtra("url", data("kapcsolat_en.html"))
				.putExtra("schema", "gahreview");
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		idle();
		WebView view = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(data("kapcsolat_en.html"), shadowOf(view).getLastLoadedUrl());
		// A relative link returns false and loads in the same view.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "kapcsolat_hu.html"));
		assertEquals("kapcsolat_hu.html", shadowOf(view).getLastLoadedUrl());
		// A link in the callback scheme finishes the browser with RESULT_OK and puts the rest of
		// the URL after the scheme and ://, here sent?id=5, in the url extra.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "gahreview://sent?id=5"));
		assertTrue(browser.isFinishing());
		ShadowActivity shadow = shadowOf(browser);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("sent?id=5", shadow.getResultIntent().getStringExtra("url"));
	}

	@Test
	public void pageDataIsStoredAndHandedBack() throws Exception {
		// Location permission and a simulated GPS location give init_complete a position to send.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.5);
		fix.setLongitude(19.25);
		fix.setAccuracy(8);
		fix.setTime(1000);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(fix);
		List<String> sent = new ArrayList<String>();
		// Records each loadUrl call instead of loading it, so the JavaScript sent back can be
		// compared in order.
		WebView recorded = new WebView(menu) {
			@Override
			public void loadUrl(String url) {
				sent.add(url);
			}
		};
		// The handler is attached to this view too, and from here click sends links to it.
		WebLinkHandler.configureWebView(recorded, menu);
		page = recorded;

		// Both schemes accept set_data and remove_data; values arrive percent-encoded and are
		// stored decoded.
		click("guideathand://set_data?key=name&value=J%C3%A1nos%20K");
		click("gameportalofflineapi://set_data?key=level&value=3");
		click("guideathand://set_data?key=gone&value=1");
		click("gameportalofflineapi://remove_data?key=gone");
		// The store is exposed to page scripts as ghLocalStore, so items the page sets directly
		// are seen by later commands.
		LocalStore store = (LocalStore) shadowOf(recorded).getJavascriptInterface("ghLocalStore");
		assertEquals("János K", store.getItem("name"));
		store.setItem("score", "10");
		assertTrue(click("guideathand://init_complete"));
		// init receives every stored item as JSON, and then setGPS receives the latitude,
		// longitude and accuracy of the location.
		assertEquals(Arrays.asList("javascript: init({\"score\":\"10\",\"level\":\"3\",\"name\":\"János K\"})",
				"javascript: setGPS(47.5,19.25,8.0)"), sent);
		// cb changes the JavaScript function that the stored data is passed to.
		click("gameportalofflineapi://init_complete?cb=restore");
		assertTrue(sent.get(2).startsWith("javascript: restore({") && sent.get(2).contains("\"level\":\"3\""));
		assertNull(store.getItem("gone"));

		BlockingQueue<String> uploads = new LinkedBlockingQueue<String>();
		// Registers a handler that records each request body, and then starts the servers.
		StubServers.register("stats.example/game", exchange -> {
			uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		StubServers.start();
		// The url parameter is percent-encoded; the stored value is posted as key=value, here
		// score=10.
		click("guideathand://upload_data?key=score&url=https%3A%2F%2Fstats.example%2Fgame");
		// poll waits up to 10 seconds for the server thread to record the body.
		assertEquals("score=10", uploads.poll(10, TimeUnit.SECONDS));

		open("guideathand://goto_moments");
		// With ketoszModeEnabled stored as 1, goto_moments opens the browser on the ketosz page
		// instead of its usual screen.
		click("guideathand://set_data?key=ketoszModeEnabled&value=1");
		// Switches back to the menu's own view; the stored flag is shared with it.
		page = menu.findViewById(R.id.main_wv_panel);
		Intent ketosz = open("guideathand://goto_moments");
		assertEquals("Browser", screen(ketosz));
		assertEquals(data("ketosz/index_en.html"), ketosz.getStringExtra("url"));
	}

	@Test
	public void trackTotalsListAndDelete() throws Exception {
		// Writes tracks.ser before TrackManager is first used, because it reads the file only
		// once.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getFilesDir(), "tracks.ser")))) {
			out.writeObject(new ArrayList<Track>(Arrays.asList(new Track(1, "2024-05-01 10:00:00", null, "run", 2500, 900000),
					new Track(2, "2024-05-03 18:30:00", "2024-05-03 19:00:00", "walk", 1230, 1830000))));
		}
		app.getRegistrableSingleton(PreferenceStore.class).put("valueRank", 4);
		assertTrue(click("guideathand://init_complete?totals=1"));
		// The totals work out as 2500 + 1230 m = 3.73 km and 900000 + 1830000 ms = 2730000 ms =
		// 0:45:30. The rank comes from the valueRank preference, and community km stays 0.0.
		assertEquals("javascript: init({valueCommunityKm: '0.0', valueTotalKm: '3.73', valueSumTime: '0:45:30', "
				+ "valueSumActivities:'2', valueRank:'4'});", shadowOf(page).getLastLoadedUrl());

		assertTrue(click("guideathand://get_moments"));
		// Each track shows km from metres, time as h:mm:ss and tempo per km. For example, 1830 s /
		// 1.23 km = 1487.8 s, shown as 0:24:48. sent is 0 for the track whose third argument is
		// null.
		assertEquals("javascript: getMoments([{ id: 1, date: '2024-05-01', description: {  sent: 0,  futoType: 'run',"
				+ "  futoDistance: '2.5',  futoTime: '0:15:00',  futoTempo: '0:06:00' }},{ id: 2, date: '2024-05-03',"
				+ " description: {  sent: 1,  futoType: 'walk',  futoDistance: '1.23',  futoTime: '0:30:30',"
				+ "  futoTempo: '0:24:48' }},]);", shadowOf(page).getLastLoadedUrl());

		// Deleting asks first, and cancelling keeps both tracks.
		assertTrue(click("guideathand://delete_track?id=1"));
		assertEquals("Delete this activity?", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, app.getRegistrableSingleton(TrackManager.class).getTracks().size());
		click("guideathand://delete_track?id=1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After the delete is confirmed, the page is told through onDeleteTrackComplete.
		assertEquals("javascript: onDeleteTrackComplete();", shadowOf(page).getLastLoadedUrl());
		// app.free drops the cached manager, so the kept list is read back from the file.
		app.free();
		List<Track> kept = app.getRegistrableSingleton(TrackManager.class).getTracks();
		assertEquals(1, kept.size());
		assertEquals(2, kept.get(0).getId());
	}

	@Test
	public void savePoiKeepsTheMomentWithItsPictures() throws Exception {
		// A save_poi without an id creates moment 1; image names are stored without their
		// extension, and the picture folder is ketosz.
		String desc = URLEncoder.encode("{\"title\":\"Run\",\"images\":[\"p1.jpg\",\"p2.jpg\"]}", "UTF-8");
		assertTrue(click("guideathand://save_poi?desc=" + desc));
		MomentManager moments = app.getRegistrableSingleton(MomentManager.class);
		Moment saved = moments.getMoment(1);
		assertEquals("{\"title\":\"Run\",\"images\":[\"p1.jpg\",\"p2.jpg\"]}", saved.getDescription());
		assertEquals("ketosz", ReflectionHelpers.getField(saved, "pictureDir"));
		List<MomentPicture> pictures = ReflectionHelpers.getField(saved, "pictures");
		assertEquals(Arrays.asList("p1", "p2"), Arrays.asList(ReflectionHelpers.getField(pictures.get(0), "name"),
				ReflectionHelpers.getField(pictures.get(1), "name")));

		// With id=1 the same moment is replaced, and a description without images leaves it with
		// no pictures.
		click("guideathand://save_poi?id=1&desc=" + URLEncoder.encode("{\"title\":\"Walk\"}", "UTF-8"));
		// Reloading shows the change was saved and not only kept in memory.
		app.free();
		moments = app.getRegistrableSingleton(MomentManager.class);
		assertEquals(1, moments.getMoments().size());
		assertEquals("{\"title\":\"Walk\"}", moments.getMoment(1).getDescription());
		assertTrue(((List<?>) ReflectionHelpers.getField(moments.getMoment(1), "pictures")).isEmpty());
	}

	@Test
	public void sendEmailKeepsTextAttachmentsInTheStorageFolder() throws Exception {
		// The second attachment name contains a parent-directory step; the last check makes sure
		// no file of that name appears in the files directory.
		String texts = URLEncoder.encode("{\"texts\":[{\"name\":\"note.txt\",\"content\":\"Árvíztűrő\"},"
				+ "{\"name\":\"../escape.txt\",\"content\":\"x\"}]}", "UTF-8");
		String images = URLEncoder.encode("{\"images\":[\"file:///sdcard/DCIM/a.jpg\"]}", "UTF-8");
		// The body is HTML, and the mail's text extra reads as its plain text, Hi.
		assertTrue(click("guideathand://send_email?to=info@tourapp.example&subject=Hello%20there"
				+ "&body=%3Cb%3EHi%3C%2Fb%3E&images=" + images + "&texts=" + texts));
		ShadowActivity.IntentForResult sent = shadowOf(menu).getNextStartedActivityForResult();
		// Request code 2 marks the mail intent.
		assertEquals(2, sent.requestCode);
		Intent mail = sent.intent;
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("info@tourapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		File note = new File(app.getSettings().storagePath, "note.txt");
		// Image URLs are attached as given; text attachments are written into storagePath and
		// attached by content URI.
		assertEquals(Arrays.asList(Uri.parse("file:///sdcard/DCIM/a.jpg"),
				Uri.parse("content://hu.miraria.guideathand_varmuzeum.provider/root" + note.getPath())),
				mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		// Text files are written in Cp1250, so reading them back in that charset gives the
		// accented text unchanged.
		assertEquals("Árvíztűrő", new String(Files.readAllBytes(note.toPath()), "Cp1250"));
		assertFalse(new File(app.getFilesDir(), "escape.txt").exists());
	}

	@Test
	public void photoPurchasesAndPageDialogs() {
		// With no camera activity installed, the photo link is consumed and starts nothing.
		assertTrue(click("guideathand://create_photo"));
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		// A fake camera activity with an IMAGE_CAPTURE filter lets the link resolve; it is started
		// with request code 1.
		shadowOf(menu.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(menu.getPackageManager()).addIntentFilterForActivity(camera, capture);
		click("guideathand://create_photo");
		ShadowActivity.IntentForResult photo = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(1, photo.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());

		// The purchases link shows the owned items in a dialog, or a message when there are none.
		assertTrue(click("guideathand://goto_purchases"));
		assertEquals("Nothing has been purchased.", dialogText());
		BillingService.setPurchases("audio_guide");
		assertTrue(click("guideathand://goto_purchases"));
		assertTrue(dialogText().contains("audio_guide"));
		// Clears the purchases again so the other tests start with none.
		BillingService.setPurchases();

		List<Boolean> answers = new ArrayList<Boolean>();
		// onJsAlert shows the message as a native dialog; OK confirms the result, which adds true
		// to answers.
		assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, "", "Saved", jsResult(answers)));
		assertEquals("Saved", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JsResult sure = jsResult(answers);
		assertTrue(shadowOf(page).getWebChromeClient().onJsConfirm(page, "", "Sure?", sure));
		// Declining a confirm cancels it, so answers keeps only the one true from the alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList(true), answers);
		assertTrue(shadowOf(sure).wasCancelled());
		// Dismissed with back, the confirm still answers the page.
		JsResult dismissed = jsResult(answers);
		shadowOf(page).getWebChromeClient().onJsConfirm(page, "", "Sure?", dismissed);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(shadowOf(dismissed).wasCancelled());
	}

	/** A JsResult that reports its confirm (true); Robolectric records a cancel in its shadow. */
	private static JsResult jsResult(List<Boolean> answers) {
		try {
			// The receiver interface of JsResult is hidden, so it is looked up by name and
			// implemented with a dynamic proxy.
			Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
			Object proxy = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver},
					(p, method, args) -> "onJsResultComplete".equals(method.getName())
							&& answers.add(ReflectionHelpers.callInstanceMethod(args[0], "getResult")));
			// The JsResult is built through its constructor by reflection, with the proxy as its
			// receiver.
			return ReflectionHelpers.callConstructor(JsResult.class, ClassParameter.from(receiver, proxy));
		} catch (ClassNotFoundException e) {
			// Rethrown unchecked, because the test cannot go on without the class.
			throw new IllegalStateException(e);
		}
	}
}
