/*
 * Test helpers for the download screens. serve starts the stub servers and content routes, and
 * appVersion changes the version the package manager reports. awaitNext polls, with the main
 * looper running, until a screen started by background work appears. dialogSaying finds a shown
 * alert by its message.
 */
package hu.miraria.guideathand.download_module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ContentStub;
import stubserver.StubServers;

/**
 * Test helper: puts the content stub up, and waits for a screen whose work runs on a background
 * thread (DownloadActivity) to start its next screen.
 */
public final class DownloadRun {

	private DownloadRun() {
	}

	public static void serve() throws Exception {
		StubServers.start();
		ContentStub.install();
	}

	/** Makes the app report the given versionName (read when UpdateChecker is made). */
	public static void appVersion(String versionName) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = versionName;
	}

	/** The next screen the activity starts, running the main looper meanwhile; null when it finishes without one. */
	public static Intent awaitNext(Activity activity) throws InterruptedException {
		// Gives the background work at most 20 seconds of real time; null on timeout.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				// One more idle lets work posted together with the start run before the caller
				// checks results.
				shadowOf(Looper.getMainLooper()).idle();
				return next;
			}
			// Sleeping in real time lets the background thread move on between idles.
			Thread.sleep(20);
		}
		return null;
	}

	/** The last shown alert whose message starts with the text. */
	public static AlertDialog dialogSaying(String message) {
		AlertDialog found = null;
		// Every matching dialog overwrites the one found before, so the latest one shown wins; a
		// null message is compared as the text null.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog
					&& String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage()).startsWith(message)) {
				found = (AlertDialog) dialog;
			}
		}
		if (found == null) {
			throw new AssertionError("no dialog: " + message);
		}
		return found;
	}
}
