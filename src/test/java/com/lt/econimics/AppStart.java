/*
 * Starts the app the way a launcher does: it reads the package's launch intent, builds that
 * activity, and lets 1.5 seconds of main-looper time pass so the first screen gets started. It
 * then builds the activity that was started, lays its window out at 480x800, draws it into a
 * bitmap, writes target/start.png and prints the screen's class name. EconServer runs for the
 * length of the test.
 */
package com.lt.econimics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import weiboserver.EconServer;

/**
 * The start command (see README): runs the app in Robolectric as a phone starts it, against the server
 * stand-in, prints which screen shows and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		EconServer server = EconServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lt.econimics");
		// The launch activity's class is loaded by name from the intent, so the test does not
		// depend on which class the manifest marks as the launcher.
		Activity splash = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Advancing the paused main looper by 1500 ms runs any messages posted with delays up to
		// that length, including a delayed start of the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The next screen is built from the exact intent it was started with, so it sees the same
		// extras it would on a phone.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = screen.getWindow().getDecorView();
		// Measuring and laying out by hand gives the view tree a 480x800 size, because in this
		// environment no real window sizes it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Drawing produces real pixels only because the class runs in NATIVE graphics mode.
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target directory must already
		// exist or opening the stream fails.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen shown: " + screen.getClass().getSimpleName() + " (picture: target/start.png)");
		server.stop();
	}
}
