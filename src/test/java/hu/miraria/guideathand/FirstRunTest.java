package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.download_module.DownloadRun;
import hu.miraria.guideathand_varmuzeum.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentStub;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	private final GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();

	@Before
	public void serve() throws Exception {
		DownloadRun.serve();
	}

	private EulaActivity acceptEula() {
		Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		eula.findViewById(R.id.eula_accept_button).performClick();
		return eula;
	}

	@Test
	public void acceptingTheEulaDownloadsTheContentAndOpensTheMenu() throws Exception {
		EulaActivity eula = acceptEula();
		Intent download = shadowOf(eula).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());

		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
		Intent next = DownloadRun.awaitNext(screen);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertTrue(eula.isFinishing());

		assertTrue(TestContent.dataFile("strings_en.gh").exists());
		assertTrue(TestContent.dataFile("packages/1/version").exists());
		assertEquals("1", app.getSettings().properties.get("content_version"));
		Map<String, String> statistics = ContentStub.STATISTICS.get(0);
		assertEquals("en", statistics.get("language"));
		assertEquals("000", statistics.get("MCC"));
		assertEquals("00", statistics.get("MNC"));
		assertEquals(Boolean.TRUE, app.getRegistrableSingleton(PreferenceStore.class).get("was_first_run"));

		Intent afterwards = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(FirstRunActivity.class.getName(), afterwards.getComponent().getClassName());
	}
}
