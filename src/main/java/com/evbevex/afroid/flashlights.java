/*
 * Runs a flashlight screen with four modes, each shown as one of linear1 to linear4 and picked
 * through a long-press context menu on ivMode, with the starting mode read from the "default"
 * preference. The on/off button switches the flash through setFlashFromJni, and can arm a Timer
 * whose task turns the flash off again from a background thread. The SOS button starts a fresh
 * SosThread, and the police mode adds a PoliceMode view and can loop the shared Assets.police
 * sound. A battery broadcast receiver keeps the battery icon and status text current. init must
 * run after the views are found and audio is created, and onDestroy undoes its receiver
 * registration and sound loading.
 */
package com.evbevex.afroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbevex.afroid.framework.Audio;
import com.evbevex.afroid.framework.impl.AndroidAudio;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The class is its own click and touch listener. curPage records the current mode from 0 to 3 and
 * mirrors which of the four layouts is visible.
 */
public class flashlights extends Activity implements View.OnTouchListener,
		View.OnClickListener {
	
	private static final String TAG = "AOSILOG";

	private static ImageButton btnOnOff;
	private static ImageButton ibSos;
	public static boolean soundEnabled = true;
	private TextView tvStatus;

	FlashXT720Api flashLight = new FlashXT720Api();

	SosThread sosThread = null;

	private int sec = 0;
	public static int ii;
	private int curBright = 0;

	private int curPage = 0;
	private boolean unlimit;

	/**
	 * Volatile because timerCancel clears it on the Timer thread while onClick and
	 * onContextItemSelected read and flip it on the UI thread.
	 */
	private volatile boolean mIsFlashlightOn = false;

	ImageView ivBattery;
	ImageView ivMode;

	/**
	 * Holds at most one pending turn-off task. onClick cancels and replaces it each time the flash
	 * is turned on with a time limit.
	 */
	Timer timer = null;
	/**
	 * True while the SOS loop should run. ibSos flips it, and every mode change in
	 * onContextItemSelected clears it.
	 */
	boolean isRunning = false;
	ImageButton imgPanal;
	LinearLayout linear1, linear2, linear3, linear4;
	LinearLayout linMenu;

	private static final String sos = "000111000";
	Audio audio;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);

		btnOnOff = (ImageButton) findViewById(R.id.btnOnOff);
		ibSos = (ImageButton) findViewById(R.id.ibSos);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		ivBattery = (ImageView) findViewById(R.id.ivBattery);
		ivMode = (ImageView) findViewById(R.id.ivMode);
		imgPanal = (ImageButton) findViewById(R.id.imgPanal);

		linear1 = (LinearLayout) findViewById(R.id.linear1);
		linear2 = (LinearLayout) findViewById(R.id.linear2);
		linear3 = (LinearLayout) findViewById(R.id.linear3);
		linear4 = (LinearLayout) findViewById(R.id.linear4);
		linMenu = (LinearLayout) findViewById(R.id.linMenu);

		imgPanal.setOnTouchListener(this);
		btnOnOff.setOnClickListener(this);
		ibSos.setOnClickListener(this);

		audio = new AndroidAudio(this);

		// Called only after every view lookup and after audio exists, since init touches linMenu,
		// the four layouts and audio.newMusic.
		init();

		registerForContextMenu(ivMode);

	}
	
	/**
	 * Registers the battery receiver, shows the saved mode's layout, loads the police sound and
	 * requests an ad. onDestroy relies on the receiver and sound created here.
	 */
	public void init() {
		
		linMenu.bringToFront();

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is called with the current
		// battery state right after registering.
		registerReceiver(mReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		if (mIsFlashlightOn) {
			btnOnOff.setImageResource(R.drawable.led_on);

		} else {
			btnOnOff.setImageResource(R.drawable.led_off);

		}

		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		soundEnabled = pref.getBoolean("soundEnabled", true);

		// With no saved value the brightness page (1) is shown. A value outside 0 to 3 leaves all
		// four layouts as the layout file sets them.
		curPage = pref.getInt("default", 1);
		if (curPage == 0) {
			linear1.setVisibility(LinearLayout.VISIBLE);
			linear2.setVisibility(LinearLayout.GONE);
			linear3.setVisibility(LinearLayout.GONE);
			linear4.setVisibility(LinearLayout.GONE);
		} else if (curPage == 1) {
			linear1.setVisibility(LinearLayout.GONE);
			linear2.setVisibility(LinearLayout.VISIBLE);
			linear3.setVisibility(LinearLayout.GONE);
			linear4.setVisibility(LinearLayout.GONE);
		} else if (curPage == 2) {
			linear1.setVisibility(LinearLayout.GONE);
			linear2.setVisibility(LinearLayout.GONE);
			linear3.setVisibility(LinearLayout.VISIBLE);
			linear4.setVisibility(LinearLayout.GONE);
			// Emptying linear3 first keeps exactly one PoliceMode view in it.
			linear3.removeAllViews();
			linear3.addView(new PoliceMode(flashlights.this));

		} else if (curPage == 3) {
			linear1.setVisibility(LinearLayout.GONE);
			linear2.setVisibility(LinearLayout.GONE);
			linear3.setVisibility(LinearLayout.GONE);
			linear4.setVisibility(LinearLayout.VISIBLE);
		}

		Assets.police = audio.newMusic("police.ogg");

		AdView adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest();
	    
	    adView.loadAd(adRequest);
	    adView.bringToFront();

	}

	@Override
	protected void onResume() {
		// Re-read on every return to the front, so a changed "soundEnabled" value applies to
		// police mode without restarting.
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		soundEnabled = pref.getBoolean("soundEnabled", true);

		// Only police mode plays sound. It stops the sound when disabled, or starts it looping
		// when enabled and silent, so a playing sound is never restarted.
		if (curPage == 2) {
			if (Assets.police.isPlaying() == true && soundEnabled == false) {
				Assets.police.stop();
			} else if (Assets.police.isPlaying() == false
					&& soundEnabled == true) {
				Assets.police.play();
				Assets.police.setLooping(true);
			}
		}

		super.onResume();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.screen_mode, menu);
		menu.setHeaderIcon(R.drawable.flashlight);
		menu.setHeaderTitle("Screen Mode");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Leaving any mode turns the flash off first, so the light is never left on behind a
		// different layout.
		if (mIsFlashlightOn) {
			mIsFlashlightOn = false;
			
			flashLight.setFlashFromJni('0');
		}
		
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		soundEnabled = pref.getBoolean("soundEnabled", true);
		
		switch (item.getItemId()) {
		case R.id.mode_af:
			curPage = 0;
			btnOnOff.setImageResource(R.drawable.led_off);
			linear1.setVisibility(LinearLayout.VISIBLE);
			linear2.setVisibility(LinearLayout.GONE);
			linear3.setVisibility(LinearLayout.GONE);
			linear4.setVisibility(LinearLayout.GONE);

			if (Assets.police.isPlaying() == true) {
				Assets.police.stop();
			}
			isRunning = false;
			if (sosThread != null)
				sosThread.setLoop(isRunning);

			break;
		case R.id.mode_bl:
			curPage = 1;
			// The brightness mode always restarts at level 0, matching the bright0 image.
			imgPanal.setImageResource(R.drawable.bright0);
			curBright = 0;
			linear1.setVisibility(LinearLayout.GONE);
			linear2.setVisibility(LinearLayout.VISIBLE);
			linear3.setVisibility(LinearLayout.GONE);
			linear4.setVisibility(LinearLayout.GONE);
			if (Assets.police.isPlaying() == true) {
				Assets.police.stop();
			}
			isRunning = false;
			if (sosThread != null)
				sosThread.setLoop(isRunning);

			break;
		// Police mode starts the sound only when enabled. Every other branch stops it if it is
		// playing.
		case R.id.mode_police:
			curPage = 2;
			linear1.setVisibility(LinearLayout.GONE);
			linear2.setVisibility(LinearLayout.GONE);
			linear3.setVisibility(LinearLayout.VISIBLE);
			linear4.setVisibility(LinearLayout.GONE);
			linear3.removeAllViews();
			linear3.addView(new PoliceMode(flashlights.this));

			if (soundEnabled) {
				Assets.police.play();
				Assets.police.setLooping(true);
			}
			isRunning = false;
			if (sosThread != null)
				sosThread.setLoop(isRunning);

			break;
		case R.id.mode_sos:
			curPage = 3;
			// The SOS button is reset to its off image because isRunning is cleared below, so the
			// next tap starts a new thread.
			ibSos.setImageResource(R.drawable.sosoff);
			linear1.setVisibility(LinearLayout.GONE);
			linear2.setVisibility(LinearLayout.GONE);
			linear3.setVisibility(LinearLayout.GONE);
			linear4.setVisibility(LinearLayout.VISIBLE);
			
			if (Assets.police.isPlaying() == true) {
				Assets.police.stop();
			}

			isRunning = false;
			if (sosThread != null)
				sosThread.setLoop(false);
			break;

		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean r = false;
		switch (item.getItemId()) {
		// The single handled item opens FlashConfig. Any other item goes to the default handling.
		case R.id.item1:
			Intent intent = new Intent(flashlights.this, FlashConfig.class);
			startActivity(intent);

			r = true;

			break;
		default:
			r = super.onMenuItemSelected(featureId, item);
		}
		return r;

	}

	@Override
	public void onClick(View v) {

		if (v == btnOnOff) { // Flash On/Off

			// The flag is flipped first, and the branch below acts on its new value.
			mIsFlashlightOn = !mIsFlashlightOn;

			if (mIsFlashlightOn) {
				SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
				// The default is true, so without a saved setting the flash stays on with no
				// timer.
				unlimit = pref.getBoolean("unlimit", true);
				if (!unlimit) {

					// An empty "timelimit" is mapped to 0 because Integer.parseInt throws on an
					// empty string. With 0 the task fires at once. With "30", sec is 30 and the
					// delay is 30000 ms.
					if ("".equals(pref.getString("timelimit", "0"))) {
						sec = 0;
					} else {
						sec = Integer.parseInt(pref.getString("timelimit", "0"));
					}
					

					flashLight.setFlashFromJni('1');

					// Timer.cancel discards its scheduled tasks, so an earlier turn-off cannot cut
					// the new session short.
					if (timer != null) {
						timer.cancel();
					}

					timer = new Timer();
					timer.schedule(new timerCancel(), sec * 1000);

				} else {
					flashLight.setFlashFromJni('1');

				}

				btnOnOff.setImageResource(R.drawable.led_on);
			} else {
				// A pending turn-off task is dropped with the light.
				if (timer != null) {
					timer.cancel();
				}
				btnOnOff.setImageResource(R.drawable.led_off);
				flashLight.setFlashFromJni('0');
			}
		} else if (v == ibSos) {
			// Each start creates a new daemon SosThread. Stopping keeps the reference and only
			// passes false to setLoop.
			isRunning = !isRunning;

			if (isRunning) {
				sosThread = new SosThread();
				ibSos.setImageResource(R.drawable.soson);
				sosThread.setDaemon(isRunning);
				sosThread.start();

			} else {
				ibSos.setImageResource(R.drawable.sosoff);
				sosThread.setLoop(isRunning);

			}

		}

	}

	/**
	 * Turns the flash off when the time limit has passed.
	 */
	class timerCancel extends TimerTask {
		public void run() {

			// the button image must be changed on the UI thread
			Runnable r = new Runnable() {
				public void run() {
					showFlashOff();

				}
			};
			btnOnOff.post(r);

			// This runs on the Timer thread, so the flag is cleared here, while the button image
			// is changed on the UI thread through the post above.
			mIsFlashlightOn = false;

			flashLight.setFlashFromJni('0');

		}

	}

	/**
	 * Shows the flash button as off.
	 */

	public void showFlashOff() {
		// Runs on the UI thread, posted from timerCancel, because views may only be changed there.
		btnOnOff.setImageResource(R.drawable.led_off);

	}

	/*
	 * Swiping up or down on the panel changes the brightness image
	 */

	float xAtDown, yAtDown, xAtUp, yAtUp;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		boolean r = false;

		// Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP for
		// this gesture. Touches on other views return false.
		if (v == imgPanal) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				xAtDown = event.getX();
				yAtDown = event.getY();

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				xAtUp = event.getX();
				yAtUp = event.getY();

				// Screen y grows downward, so an upward swipe brightens. Down at y=400 and up at
				// y=300 raises curBright from 3 to 4 and shows bright4. The level stops at 10, and
				// equal y values change nothing.
				if (yAtUp < yAtDown) {
					if (curBright < 10)
						curBright++;

					switch (curBright) {
					case 0:
						imgPanal.setImageResource(R.drawable.bright0);
						break;
					case 1:
						imgPanal.setImageResource(R.drawable.bright1);
						break;
					case 2:
						imgPanal.setImageResource(R.drawable.bright2);
						break;
					case 3:
						imgPanal.setImageResource(R.drawable.bright3);
						break;
					case 4:
						imgPanal.setImageResource(R.drawable.bright4);
						break;
					case 5:
						imgPanal.setImageResource(R.drawable.bright5);
						break;
					case 6:
						imgPanal.setImageResource(R.drawable.bright6);
						break;
					case 7:
						imgPanal.setImageResource(R.drawable.bright7);
						break;
					case 8:
						imgPanal.setImageResource(R.drawable.bright8);
						break;
					case 9:
						imgPanal.setImageResource(R.drawable.bright9);
						break;
					case 10:
						imgPanal.setImageResource(R.drawable.bright10);
						break;

					}

				} else if (yAtUp > yAtDown) {
					// A downward swipe lowers the level by one, stopping at 0. In this class the
					// level only picks the panel image.
					if (curBright > 0)
						curBright--;

					switch (curBright) {
					case 0:
						imgPanal.setImageResource(R.drawable.bright0);
						break;
					case 1:
						imgPanal.setImageResource(R.drawable.bright1);
						break;
					case 2:
						imgPanal.setImageResource(R.drawable.bright2);
						break;
					case 3:
						imgPanal.setImageResource(R.drawable.bright3);
						break;
					case 4:
						imgPanal.setImageResource(R.drawable.bright4);
						break;
					case 5:
						imgPanal.setImageResource(R.drawable.bright5);
						break;
					case 6:
						imgPanal.setImageResource(R.drawable.bright6);
						break;
					case 7:
						imgPanal.setImageResource(R.drawable.bright7);
						break;
					case 8:
						imgPanal.setImageResource(R.drawable.bright8);
						break;
					case 9:
						imgPanal.setImageResource(R.drawable.bright9);
						break;
					case 10:
						imgPanal.setImageResource(R.drawable.bright10);
						break;

					}

				}

			}
			r = true;
		}

		return r;

	}

	/**
	 * Turns everything off and releases the receiver and sound. The try keeps a failing step from
	 * skipping super.onDestroy, though the steps after it are skipped.
	 */
	protected void onDestroy() {
		try{
			
		
			if (timer != null) {
				timer.cancel();
			}
			if (flashLight != null) {
				flashLight.setFlashFromJni('0');
				// Cleared after the final off call, so the null check guards against a second call
				// here.
				flashLight = null;
			}
			
			if (sosThread != null) {
				sosThread.setLoop(false);
				sosThread = null;
			}

			Assets.police.dispose();
			unregisterReceiver(mReceiver);
		
		}catch(Throwable e){
			Log.d(TAG, e.getMessage());
		}
		super.onDestroy();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// Missing extras give level 0 and scale 100.
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);

				// The icon follows the raw level in steps of ten, with an extra step at 5. Level
				// 85 gives battery10. Level 3, or any value above 100, falls to battery1.
				if (level == 100) {
					ivBattery.setImageResource(R.drawable.battery12);
				} else if (level < 100 && level >= 90) {
					ivBattery.setImageResource(R.drawable.battery11);
				} else if (level < 90 && level >= 80) {
					ivBattery.setImageResource(R.drawable.battery10);
				} else if (level < 80 && level >= 70) {
					ivBattery.setImageResource(R.drawable.battery9);
				} else if (level < 70 && level >= 60) {
					ivBattery.setImageResource(R.drawable.battery8);
				} else if (level < 60 && level >= 50) {
					ivBattery.setImageResource(R.drawable.battery7);
				} else if (level < 50 && level >= 40) {
					ivBattery.setImageResource(R.drawable.battery6);
				} else if (level < 40 && level >= 30) {
					ivBattery.setImageResource(R.drawable.battery5);
				} else if (level < 30 && level >= 20) {
					ivBattery.setImageResource(R.drawable.battery4);
				} else if (level < 20 && level >= 10) {
					ivBattery.setImageResource(R.drawable.battery3);
				} else if (level < 10 && level >= 5) {
					ivBattery.setImageResource(R.drawable.battery2);
				} else {
					ivBattery.setImageResource(R.drawable.battery1);
				}

				// Integer percentage of the scale. Level 50 with scale 200 shows "25%".
				tvStatus.setText(String.valueOf(level * 100 / scale) + "%");

				int status = intent.getIntExtra("status",
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				// Starts from the percentage just set. Discharging or not charging keeps it, and
				// any other status replaces it with a status string.
				String statusString = tvStatus.getText().toString();

				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					statusString = getString(R.string.battery_info_status_charging);
				} else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING
						|| status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
					// keep showing the percentage
				} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
					statusString = getString(R.string.battery_info_status_full);
				} else {
					statusString = getString(R.string.battery_info_status_unknown);
				}

				tvStatus.setText(statusString);

			}
		}
	};
}
