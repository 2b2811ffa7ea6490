/*
 * Runs the app from its launcher activity against local stub servers for content, map and points
 * of interest. It then follows each screen that finishes to the screen it started, until one stays
 * open. The remaining screen's visible texts are printed depth first, and its view tree is drawn
 * at 480 by 800 into target/start-screen.png. Native graphics mode is what makes that drawing
 * produce real pixels.
 */
package hu.miraria.guideathand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ContentStub;
import stubserver.MapStub;
import stubserver.PoiStubs;
import stubserver.StubServers;

/**
 * The host's part of the README start command: starts the stub servers, starts the manifest's
 * launcher, follows it to the first screen that stays, prints that screen's visible texts and
 * saves a picture of it as target/start-screen.png. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServers.start();
		ContentStub.install();
		MapStub.install();
		PoiStubs.install();
		Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// A finishing screen must have started a next one; otherwise the chain has nowhere to go
		// and the run stops with an exception.
		while (activity.isFinishing()) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				throw new IllegalStateException(activity.getClass().getName() + " finished without a next screen");
			}
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			// Half a second of simulated time lets the new screen's posted work run before it is
			// checked for finishing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		System.out.println("Screen: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// Measuring with EXACTLY at 480 by 800 and laying out at that size gives the tree the same
		// bounds as the bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start-screen.png");
	}

	private static void printTexts(View view) {
		// A view that is not visible hides its whole subtree, so its children are not printed
		// either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
