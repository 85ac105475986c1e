/*
 * Drives the flashlight app end to end under Robolectric. It launches the main activity from its
 * launcher intent, taps, long-presses and swipes views, sends battery broadcasts and widget taps,
 * and checks the LED state, the shown drawables, the saved preferences and the media players. The
 * LED is read through a FlashXT720Api whose state the app also changes, so reset clears it
 * together with the app's static fields before each test. Helpers map views to drawable resource
 * ids, find the single visible page and poll for LED changes that the app makes on other threads.
 */
package com.evbevex.afroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AfroidTest {

	/**
	 * Page ids in index order: index 0..3 is both the stored "default" value and the mode menu
	 * position for that page.
	 */
	private static final int[] PAGES = { R.id.linear1, R.id.linear2, R.id.linear3, R.id.linear4 };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A separate instance, yet it sees the LED state the app sets, which every LED check below
	 * relies on.
	 */
	private final FlashXT720Api led = new FlashXT720Api();
	/**
	 * Every MediaPlayer the app creates, in creation order, filled by the create listener set in
	 * reset.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void reset() {
		// App statics and the LED stand-in outlive a test in one JVM.
		Flashroi.isOn = false;
		Assets.police = null;
		// The tests read '0' as LED off and '1' as on.
		led.setFlashFromJni('0');
		// Every source reports a 1000 ms duration with no preparation delay, so prepare succeeds
		// without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Like a real player, one used in a wrong state goes into its error state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			// Recorded so tests can count players and check their playing, looping and end states.
			players.add(player);
		});
	}

	private SharedPreferences pref() {
		// The same file and mode the app reads, so values committed here take effect at the app's
		// next launch or resume.
		return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	private ActivityController<flashlights> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, postCreate, resume and visible, so the controller holds a
		// shown activity that can still be paused, stopped and destroyed.
		return Robolectric.buildActivity(flashlights.class, launcher).setup();
	}

	private static void idle() {
		// Runs everything queued on the main looper, so UI updates posted by receivers and
		// handlers land before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int shown(View image) {
		// Compares icons by the resource id the drawable was created from; a view that is not an
		// ImageView throws ClassCastException.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static int visiblePage(flashlights a) {
		// Returns 0 when no page is visible; a second visible page fails the assertion.
		int visible = 0;
		for (int page : PAGES) {
			if (a.findViewById(page).getVisibility() == View.VISIBLE) {
				assertEquals("one page at a time", 0, visible);
				visible = page;
			}
		}
		return visible;
	}

	/** Long-presses the mode icon and picks an item of the context menu that opens. */
	private static void chooseMode(flashlights a, int position) {
		// performLongClick is true only when something handled it; the menu then appears as the
		// latest dialog, whose item at position is clicked.
		assertTrue(a.findViewById(R.id.ivMode).performLongClick());
		((ShadowAlertDialog) shadowOf(ShadowDialog.getLatestDialog())).clickOnItem(position);
		idle();
	}

	private void awaitLed(char state) throws InterruptedException {
		// Polls every 10 ms for up to 500 tries, about five seconds, because the app switches the
		// LED on its own threads; on timeout the assertion reports the actual state.
		for (int i = 0; i < 500 && led.getStateFromJni() != state; i++) {
			Thread.sleep(10);
		}
		assertEquals(state, led.getStateFromJni());
	}

	private static String status(flashlights a) {
		return ((TextView) a.findViewById(R.id.tvStatus)).getText().toString();
	}

	private void battery(int level, int scale, int status) {
		// The extras use BatteryManager's level, scale and status keys; idle then lets the app's
		// receiver run.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
				.putExtra("scale", scale).putExtra("status", status));
		idle();
	}

	// Launch

	@Test
	public void launchShowsBacklightWithTheLedOffAndKeepsTheScreenOn() {
		flashlights a = launch().get();
		assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// With no saved default, the second page comes up.
		assertEquals(R.id.linear2, visiblePage(a));
		assertEquals(R.drawable.led_off, shown(a.findViewById(R.id.btnOnOff)));
		// Exactly one player exists right after launch, before any mode is chosen.
		assertEquals(1, players.size());
		assertTrue(a.findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void launchShowsTheSavedDefaultPage() {
		for (int saved = 0; saved < PAGES.length; saved++) {
			// Each pass commits a new default and launches a fresh activity, so every index 0..3
			// is read at startup.
			pref().edit().putInt("default", saved).commit();
			assertEquals(PAGES[saved], visiblePage(launch().get()));
		}
	}

	// Torch

	@Test
	public void torchButtonTogglesTheLed() {
		View button = launch().get().findViewById(R.id.btnOnOff);
		button.performClick();
		// The click switches the LED at once, so no awaitLed is needed.
		assertEquals('1', led.getStateFromJni());
		assertEquals(R.drawable.led_on, shown(button));
		button.performClick();
		assertEquals('0', led.getStateFromJni());
		assertEquals(R.drawable.led_off, shown(button));
	}

	@Test
	public void timeLimitTurnsTheLedOffAtOnceWhenEmptyElseAfterItsSeconds() throws Exception {
		// An empty limit with unlimit false counts as zero seconds: the tap lights the LED and it
		// goes off on another thread at once, which awaitLed waits for.
		pref().edit().putBoolean("unlimit", false).putString("timelimit", "").commit();
		View button = launch().get().findViewById(R.id.btnOnOff);
		button.performClick();
		awaitLed('0');
		// The icon update is posted to the main looper, so it shows only after idling.
		idle();
		assertEquals(R.drawable.led_off, shown(button));

		pref().edit().putString("timelimit", "1").commit();
		// Timed from just before the tap, so the check below proves the LED stayed on for the full
		// second.
		long start = System.nanoTime();
		button.performClick();
		assertEquals('1', led.getStateFromJni());
		awaitLed('0');
		assertTrue(System.nanoTime() - start >= 1_000_000_000L);
		idle();
		assertEquals(R.drawable.led_off, shown(button));

		// Switched off by hand before the limit, the next tap turns it on again.
		button.performClick();
		button.performClick();
		// Sleeping past the 1 s deadline lets the stale timer expire; it must not block the next
		// tap from turning the LED on.
		Thread.sleep(1500);
		idle();
		button.performClick();
		assertEquals('1', led.getStateFromJni());
		button.performClick();
	}

	// SOS

	@Test
	public void sosBlinksTheLedUntilTappedAgain() throws Exception {
		flashlights a = launch().get();
		View sos = a.findViewById(R.id.ibSos);
		sos.performClick();
		assertEquals(R.drawable.soson, shown(sos));
		// Waiting first for on and then for off proves the LED blinks rather than just lighting
		// up.
		awaitLed('1');
		awaitLed('0');
		// Kept before the second tap so the test joins the thread that was actually blinking.
		SosThread thread = a.sosThread;
		sos.performClick();
		assertEquals(R.drawable.sosoff, shown(sos));
		// The stopped thread must end within 8 s; if it is still alive, the stop was ignored.
		thread.join(8000);
		assertFalse(thread.isAlive());
	}

	// Screen modes

	@Test
	public void screenModeMenuTurnsTheLedOffAndShowsEachPage() throws Exception {
		flashlights a = launch().get();
		a.findViewById(R.id.btnOnOff).performClick();
		// Position 2 is police mode: it switches the torch off, fills linear3 with a PoliceMode
		// view and starts the first player looping.
		chooseMode(a, 2);
		assertEquals('0', led.getStateFromJni());
		assertEquals(R.id.linear3, visiblePage(a));
		assertTrue(((ViewGroup) a.findViewById(R.id.linear3)).getChildAt(0) instanceof PoliceMode);
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());

		chooseMode(a, 0);
		assertEquals(R.id.linear1, visiblePage(a));
		assertEquals(R.drawable.led_off, shown(a.findViewById(R.id.btnOnOff)));
		// Leaving police mode stops the siren, checked through the static Assets.police handle.
		assertFalse(Assets.police.isPlaying());
		chooseMode(a, 1);
		assertEquals(R.id.linear2, visiblePage(a));
		assertEquals(R.drawable.bright0, shown(a.findViewById(R.id.imgPanal)));

		chooseMode(a, 3);
		assertEquals(R.id.linear4, visiblePage(a));
		// Switching away from the SOS page must end a running SOS thread too.
		a.findViewById(R.id.ibSos).performClick();
		SosThread thread = a.sosThread;
		chooseMode(a, 1);
		thread.join(8000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void sirenFollowsTheSoundSetting() {
		ActivityController<flashlights> controller = launch();
		chooseMode(controller.get(), 2);
		assertTrue(Assets.police.isPlaying());

		// The sound setting is applied on resume, hence pause and resume after each change. Off
		// stops a playing siren and keeps police mode silent, and on restarts it while police mode
		// is still shown.
		pref().edit().putBoolean("soundEnabled", false).commit();
		controller.pause().resume();
		assertFalse(Assets.police.isPlaying());
		chooseMode(controller.get(), 2);
		assertFalse(Assets.police.isPlaying());
		pref().edit().putBoolean("soundEnabled", true).commit();
		controller.pause().resume();
		assertTrue(Assets.police.isPlaying());
	}

	@Test
	public void policeAsDefaultScreenShowsTheLightsCyclingWhiteRedBlue() {
		pref().edit().putInt("default", 2).commit();
		View lights = ((ViewGroup) launch().get().findViewById(R.id.linear3)).getChildAt(0);
		assertTrue(lights instanceof PoliceMode);
		// A 1x1 bitmap samples the color PoliceMode paints at its top-left corner.
		Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Each draw advances one frame, so five draws must give white, red, blue, blue, then white
		// again.
		for (int color : new int[] { Color.WHITE, Color.RED, Color.BLUE, Color.BLUE, Color.WHITE }) {
			lights.draw(new Canvas(frame));
			assertEquals(color, frame.getPixel(0, 0));
		}
	}

	// Backlight

	@Test
	public void swipesStepTheBacklightWithinZeroToTen() {
		// Index n is the icon for brightness level n, from 0 to 10.
		int[] steps = { R.drawable.bright0, R.drawable.bright1, R.drawable.bright2, R.drawable.bright3,
				R.drawable.bright4, R.drawable.bright5, R.drawable.bright6, R.drawable.bright7,
				R.drawable.bright8, R.drawable.bright9, R.drawable.bright10 };
		View panel = launch().get().findViewById(R.id.imgPanal);
		// Eleven upward swipes from level 0 raise it one step each up to 10, and min(11, 10) shows
		// the eleventh is clamped.
		for (int i = 1; i <= 11; i++) {
			swipe(panel, 200, 100);
			assertEquals(steps[Math.min(i, 10)], shown(panel));
		}
		// A swipe with no vertical movement leaves the level unchanged.
		swipe(panel, 100, 100);
		assertEquals(R.drawable.bright10, shown(panel));
		// Eleven downward swipes: i runs from 9 to -1, and max(-1, 0) shows the last swipe is
		// clamped at 0.
		for (int i = 9; i >= -1; i--) {
			swipe(panel, 100, 200);
			assertEquals(steps[Math.max(i, 0)], shown(panel));
		}
	}

	private static void swipe(View panel, float fromY, float toY) {
		// A press and release at x = 50 that differ only in y; toY below fromY is an upward swipe,
		// which raises the level.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	// Battery

	@Test
	public void batteryBroadcastShowsTheScaledPercentAndIcon() {
		flashlights a = launch().get();
		// 45 of scale 50 gives 45 * 100 / 50 = 90 percent in the text.
		battery(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("90%", status(a));
		assertEquals(R.drawable.battery6, shown(a.findViewById(R.id.ivBattery)));
	}

	@Test
	public void batteryIconThresholdsAndStatusTexts() {
		flashlights a = launch().get();
		// The levels sit at or beside icon boundaries, for example 90 still gives battery11 while
		// 89 gives battery10; with scale 100 the shown percent equals the level.
		int[][] icons = { { 100, R.drawable.battery12 }, { 90, R.drawable.battery11 }, { 89, R.drawable.battery10 },
				{ 70, R.drawable.battery9 }, { 60, R.drawable.battery8 }, { 50, R.drawable.battery7 },
				{ 40, R.drawable.battery6 }, { 30, R.drawable.battery5 }, { 20, R.drawable.battery4 },
				{ 10, R.drawable.battery3 }, { 5, R.drawable.battery2 }, { 4, R.drawable.battery1 } };
		for (int[] icon : icons) {
			battery(icon[0], 100, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
			assertEquals(icon[1], shown(a.findViewById(R.id.ivBattery)));
			assertEquals(icon[0] + "%", status(a));
		}
		int[][] texts = { { BatteryManager.BATTERY_STATUS_CHARGING, R.string.battery_info_status_charging },
				{ BatteryManager.BATTERY_STATUS_FULL, R.string.battery_info_status_full },
				{ BatteryManager.BATTERY_STATUS_UNKNOWN, R.string.battery_info_status_unknown } };
		// Charging, full and unknown statuses replace the percent with a status string, so level
		// 50 never reaches the text.
		for (int[] text : texts) {
			battery(50, 100, text[0]);
			assertEquals(a.getString(text[1]), status(a));
		}
	}

	// Settings

	@Test
	public void settingsOpenFromTheMenuAndSaveIntoPref() {
		flashlights main = launch().get();
		// Picks options item item1 without opening the menu; it must start FlashConfig, which is
		// then built from that very intent.
		assertTrue(main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.item1, 0));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(FlashConfig.class.getName(), opened.getComponent().getClassName());
		FlashConfig config = Robolectric.buildActivity(FlashConfig.class, opened).setup().get();
		CheckBox unlimited = config.findViewById(R.id.chkUnlimited);
		CheckBox sound = config.findViewById(R.id.chkSound);
		EditText seconds = config.findViewById(R.id.edtSec);
		Spinner screen = config.findViewById(R.id.spnDefaultScreen);
		// With empty preferences, unlimited and sound are on, the seconds box is disabled while
		// unlimited, and the default screen is position 1.
		assertTrue(unlimited.isChecked());
		assertTrue(sound.isChecked());
		assertFalse(seconds.isEnabled());
		assertEquals(1, screen.getSelectedItemPosition());

		// Unchecking unlimited enables the empty seconds box and fills in 3, which is what gets
		// saved as timelimit.
		unlimited.performClick();
		sound.performClick();
		screen.setSelection(2);
		// Idling runs the spinner's posted selection work before Done is pressed.
		idle();
		config.findViewById(R.id.btnDone).performClick();
		// Done saves all four values to pref and finishes the activity.
		assertTrue(config.isFinishing());
		assertEquals("3", pref().getString("timelimit", null));
		assertFalse(pref().getBoolean("unlimit", true));
		assertFalse(pref().getBoolean("soundEnabled", true));
		assertEquals(2, pref().getInt("default", 1));
	}

	@Test
	public void settingsShowStoredValuesAndFillThreeSecondsOnlyIntoAnEmptyBox() {
		pref().edit().putString("timelimit", "7").putBoolean("unlimit", false).putInt("default", 3).commit();
		// Built with no intent, so every value shown comes from the stored preferences.
		FlashConfig config = Robolectric.buildActivity(FlashConfig.class).setup().get();
		CheckBox unlimited = config.findViewById(R.id.chkUnlimited);
		EditText seconds = config.findViewById(R.id.edtSec);
		assertFalse(unlimited.isChecked());
		assertTrue(seconds.isEnabled());
		assertEquals(3, ((Spinner) config.findViewById(R.id.spnDefaultScreen)).getSelectedItemPosition());

		unlimited.performClick();
		assertFalse(seconds.isEnabled());
		unlimited.performClick();
		// Re-enabling the box keeps the stored 7 because the box is not empty.
		assertEquals("7", seconds.getText().toString());
		seconds.setText("");
		unlimited.performClick();
		unlimited.performClick();
		// Only an empty box gets 3 when unlimited is unchecked again.
		assertEquals("3", seconds.getText().toString());
	}

	// Widget

	private static View widgetButton(ShadowAppWidgetManager widgets, int id) {
		// Looked up on every call so it reflects the latest views the app pushed for that widget
		// id.
		return widgets.getViewFor(id).findViewById(R.id.btnOnOff);
	}

	@Test
	public void widgetTapTogglesTheLed() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget makes the shadow run the Flashroi provider's update for the new id, which
		// sets the first icon.
		int id = widgets.createWidget(Flashroi.class, R.layout.flashwidget_layout);
		assertEquals(R.drawable.widget_off, shown(widgetButton(widgets, id)));
		widgetButton(widgets, id).performClick();
		// The tap is handled through the main looper, so idle runs it before the checks.
		idle();
		assertEquals('1', led.getStateFromJni());
		assertEquals(R.drawable.widget_on, shown(widgetButton(widgets, id)));
		// A widget added while the light is on shows it on.
		int second = widgets.createWidget(Flashroi.class, R.layout.flashwidget_layout);
		assertEquals(R.drawable.widget_on, shown(widgetButton(widgets, second)));
		widgetButton(widgets, id).performClick();
		idle();
		assertEquals('0', led.getStateFromJni());
		assertEquals(R.drawable.widget_off, shown(widgetButton(widgets, id)));
	}

	@Test
	public void widgetCountsTheLimitsSecondsThenTurnsOff() {
		// As in the activity, an empty limit means zero seconds, so a widget tap leaves the LED
		// off.
		pref().edit().putBoolean("unlimit", false).putString("timelimit", "").commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(Flashroi.class, R.layout.flashwidget_layout);
		widgetButton(widgets, id).performClick();
		idle();
		assertEquals('0', led.getStateFromJni());
		assertEquals(R.drawable.widget_off, shown(widgetButton(widgets, id)));

		pref().edit().putString("timelimit", "3").commit();
		widgetButton(widgets, id).performClick();
		idle();
		// On at 0 ms, still on at 2999 ms, and off after 1 ms more: the countdown runs on the main
		// looper's paused clock, so idleFor drives it exactly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals('1', led.getStateFromJni());
		assertEquals(R.drawable.widget_on, shown(widgetButton(widgets, id)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals('0', led.getStateFromJni());
		assertEquals(R.drawable.widget_off, shown(widgetButton(widgets, id)));

		// Switched off by hand in the last second, it stays off.
		widgetButton(widgets, id).performClick();
		// On at 0 ms and off by hand at 2500 ms; the next 2000 ms pass the 3000 ms deadline, and
		// the expiring countdown must not switch the LED back on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		widgetButton(widgets, id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals('0', led.getStateFromJni());
		assertEquals(R.drawable.widget_off, shown(widgetButton(widgets, id)));
	}

	// Closing

	@Test
	public void closingTurnsTheLedSosAndSirenOffAndStopsBatteryUpdates() throws Exception {
		ActivityController<flashlights> controller = launch();
		flashlights a = controller.get();
		chooseMode(a, 2);
		// Siren, torch and SOS are all running before closing, so destroy must undo each one.
		a.findViewById(R.id.btnOnOff).performClick();
		a.findViewById(R.id.ibSos).performClick();
		SosThread thread = a.sosThread;
		// SOS first lights the LED 500 ms after it starts.
		controller.pause().stop().destroy();
		// Read at once, before SOS could light the LED, so '0' shows that closing turned the torch
		// off.
		assertEquals('0', led.getStateFromJni());
		// END is the state a MediaPlayer reaches after release, so the siren player was released,
		// not just stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		battery(50, 100, BatteryManager.BATTERY_STATUS_FULL);
		// The status is still empty after a broadcast sent after destroy, so the battery receiver
		// no longer runs.
		assertEquals("", status(a));
		thread.join(8000);
		assertFalse(thread.isAlive());
	}
}
