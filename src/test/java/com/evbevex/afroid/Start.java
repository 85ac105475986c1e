/*
 * Launches whatever activity the launcher intent names, after first posting a sticky battery
 * broadcast and setting fake media info. It then prints the visible page, the status text and the
 * LED state, and renders the window to a PNG. The broadcast goes out before setup, so a receiver
 * that the activity registers gets the sticky intent as soon as it registers.
 */
package com.evbevex.afroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (see README), not one of the tests: opens the app from its launcher intent as a phone
 * does, prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The phone's battery service keeps its last broadcast sticky; the media player knows police.ogg.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80)
				.putExtra("scale", 100).putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Any source reports 1000 ms with no preparation delay, so the player prepares without
		// real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Resolves the activity class from the intent's component instead of naming it, as the
		// launcher would.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Delivers the sticky battery intent and any posted UI work before the screen is read.
		shadowOf(activity.getMainLooper()).idle();

		for (int id : new int[] { R.id.linear1, R.id.linear2, R.id.linear3, R.id.linear4 }) {
			if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
				System.out.println("visible page: " + activity.getResources().getResourceEntryName(id));
			}
		}
		System.out.println("status: " + ((TextView) activity.findViewById(R.id.tvStatus)).getText());
		// A fresh instance reads the LED state the app set.
		System.out.println("LED: " + (new FlashXT720Api().getStateFromJni() == '1' ? "on" : "off"));

		View screen = activity.getWindow().getDecorView();
		// Sized from the decor view laid out by setup; a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist,
		// or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}
}
