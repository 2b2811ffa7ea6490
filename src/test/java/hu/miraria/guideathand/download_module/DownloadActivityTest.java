/*
 * Drives DownloadActivity against the stub servers: cancelling mid-download, summing and checking
 * the listed package sizes, adding a tour's package, restarting after a cancel, the digit
 * drawables and skipping straight to the next screen. Each test builds a fresh EULA screen as the
 * caller and calls startDownload on it. The download screen is then built from the intent that
 * call started. Each update list is registered as a stub response with one package per line, its
 * URL, size in bytes and target separated by #. DownloadRun.awaitNext waits for the background
 * download to start the next screen.
 */
package hu.miraria.guideathand.download_module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.web.BackHandler;

import config.AppConfig;

import hu.miraria.guideathand.EulaActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.TestContent;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

	/**
	 * Rebuilt before every test, so intents started in one test are not seen by the next.
	 */
	private EulaActivity caller;

	@Before
	public void serve() throws Exception {
		DownloadRun.serve();
		caller = Robolectric.buildActivity(EulaActivity.class).setup().get();
	}

	private static HashMap<String, String> firstRun() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lang", "en");
		params.put("event", "first_run");
		return params;
	}

	private ActivityController<DownloadActivity> openDownload() {
		// Opened as the EULA opens it: the application is freed only on a second back press.
		assertTrue(DownloadActivity.startDownload(caller, MainActivity.class, firstRun(), null, false, 1, false, true));
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup();
	}

	private static void list(String lines) {
		// Replaces the update list route, so each call sets the list for the screens opened after
		// it.
		StubServers.register("tourapp.example/get_updates", exchange -> StubServers.send(exchange, 200, lines));
	}

	@Test
	public void cancelStopsTheDownloadAndDeletesTheZip() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// The content route promises 100000 bytes but sends only 10000, then holds the connection
		// until the latch opens, which keeps the download in progress as long as the test needs.
		StubServers.register("tourapp.example/content/", exchange -> {
			exchange.sendResponseHeaders(200, 100000);
			exchange.getResponseBody().write(new byte[10000]);
			exchange.getResponseBody().flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		ActivityController<DownloadActivity> screen = openDownload();
		// Polls up to 500 times 20 ms for the partial zip to appear in the cache directory.
		for (int i = 0; i < 500 && cache.list().length == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, cache.list().length);

		screen.get().findViewById(R.id.download_cancel_button).performClick();
		assertTrue(screen.get().isFinishing());
		// The content is not there yet: the hint comes from the bundled strings.
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		// BackHandler keeps the press in a static, which outlives this test in the sandbox.
		ReflectionHelpers.setStaticField(BackHandler.class, "lastPress", 0L);
		// The screen is stopped before the server is released, so the cancel acts while the
		// transfer is still open; afterwards the zip must be gone from the cache.
		screen.pause().stop();
		release.countDown();
		for (int i = 0; i < 500 && cache.list().length > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, cache.list().length);
		// Whatever the cancel posted has run by now; no next screen may have been started and no
		// package version written.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		assertTrue(!TestContent.dataFile("packages/7/version").exists());
	}

	@Test
	public void theListsSizesAreSummedAndNeedTwoPointTwoTimesTheSpace() throws Exception {
		// 1048576 + 524288 = 1572864 bytes, shown as 1.5 MB; the second line's target 6_7 is
		// parsed as in targetsAndDigits.
		list("https://tourapp.example/content/en.zip#1048576#0\nhttps://tourapp.example/content/en/7.zip#524288#6_7\n");
		DownloadActivity screen = openDownload().get();
		assertEquals("1.5 MB", ((TextView) screen.findViewById(R.id.download_size)).getText().toString());
		assertEquals(MainActivity.class.getName(), DownloadRun.awaitNext(screen).getComponent().getClassName());

		long free = new File(AppConfig.getDataDirectory()).getUsableSpace();
		// A size of free/2.1 fits in the free space on its own but not once multiplied by any
		// factor above 2.1, so the screen warns and closes when the alert is confirmed.
		list("https://tourapp.example/content/en.zip#" + (long) (free / 2.1) + "#0\n");
		screen = openDownload().get();
		DownloadRun.dialogSaying("Not enough free space").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// A size that is not a number closes the screen without starting any next screen.
		list("https://tourapp.example/content/en.zip#many#0\n");
		screen = openDownload().get();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aToursPackageIsAppendedToTheListWithItsUserInTheUrl() throws Exception {
		list("https://tourapp.example/content/en.zip#1048576#0\n");
		HashMap<String, Serializable> extras = new HashMap<String, Serializable>();
		// Split at #, this tour string has three parts, and its 524288 bytes are added to the
		// listed 1048576, again 1.5 MB; its points-of-interest file is expected in the data dir
		// afterwards.
		extras.put("tour", new Tour("https://guest#tourapp.example/content/en/7.zip#524288"));
		assertTrue(DownloadActivity.startDownload(caller, MainActivity.class, firstRun(), extras, false, 1, false, false));
		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		assertEquals("1.5 MB", ((TextView) screen.findViewById(R.id.download_size)).getText().toString());
		Intent next = DownloadRun.awaitNext(screen);
		assertTrue(next.getSerializableExtra("tour") instanceof Tour);
		assertTrue(TestContent.dataFile("poidata_7_en.gh").exists());

		// A package string of fewer than three parts adds nothing, and the list still downloads.
		extras.put("tour", new Tour("https://tourapp.example/content/en/7.zip"));
		assertTrue(DownloadActivity.startDownload(caller, MainActivity.class, firstRun(), extras, false, 1, false, false));
		screen = Robolectric.buildActivity(DownloadActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		// Only the listed 1048576 bytes remain, shown as 1.0 MB.
		assertEquals("1.0 MB", ((TextView) screen.findViewById(R.id.download_size)).getText().toString());
		assertEquals(MainActivity.class.getName(), DownloadRun.awaitNext(screen).getComponent().getClassName());
	}

	@Test
	public void aScreenStartedAgainAfterAStopDownloadsAnew() throws Exception {
		assertTrue(DownloadActivity.startDownload(caller, MainActivity.class, firstRun(), null, false, 1, false, false));
		// The screen is only created here, so the cancel lands before start, as if a stop had come
		// in between.
		ActivityController<DownloadActivity> screen =
				Robolectric.buildActivity(DownloadActivity.class, shadowOf(caller).getNextStartedActivity()).create();
		// What an earlier stop left: the download cancelled.
		screen.get().cancelDownload();
		// Completing the lifecycle must start a new download that still reaches the main screen.
		screen.start().postCreate(null).resume().visible();
		assertEquals(MainActivity.class.getName(), DownloadRun.awaitNext(screen.get()).getComponent().getClassName());
	}

	@Test
	public void targetsAndDigits() {
		// The underscore splits the start and the end; a single number gets -1 as its end.
		assertArrayEquals(new int[] {6, 12}, DownloadActivity.parseTarget("6_12"));
		assertArrayEquals(new int[] {0, -1}, DownloadActivity.parseTarget("0"));

		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).get();
		// 7%: blank, blank, 7; 40%: blank, 4, 0
		assertEquals(R.drawable.empty, DownloadActivity.digitDrawableFor(screen, 0, true));
		assertEquals(R.drawable.d7, DownloadActivity.digitDrawableFor(screen, 7, false));
		assertEquals(R.drawable.d4, DownloadActivity.digitDrawableFor(screen, 4, true));
		assertEquals(R.drawable.d0, DownloadActivity.digitDrawableFor(screen, 0, false));
	}

	@Test
	public void skipOnErrorDownloadsInTheBackground() {
		// With skip-on-error set, the caller itself starts the main screen. The package version
		// and English EULA files are also expected in place as soon as startDownload returns.
		assertTrue(DownloadActivity.startDownload(caller, MainActivity.class, firstRun(), null, true, 1, false, false));
		Intent next = shadowOf(caller).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(TestContent.dataFile("packages/7/version").exists());
		assertTrue(TestContent.dataFile("eula_en.txt").exists());
	}
}
