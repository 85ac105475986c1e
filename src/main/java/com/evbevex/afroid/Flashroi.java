package com.evbevex.afroid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

/**
 * App widget provider that toggles the flash LED on click and, when a time
 * limit is set, turns it off again once the limit has elapsed.
 */
public class Flashroi extends AppWidgetProvider {

	static final String TAG = "AOSI_LOG======>";
	/** Extra key for the on/off state **/
	private static final String CHECKED = "checked";

	static String ACTION_CLICK_RELOAD = "com.android.widget.message.action.CLICK_RELOAD";

	static String APPWIDGET_ENABLED = "android.appwidget.action.APPWIDGET_ENABLED";

	/** App widget used to access registered application app widgets **/
	private static AppWidgetManager appWidgetManager;

	/** Indicator **/
	public static boolean isOn = false;

	/** Repeat variable **/
	private int value = 0;

	/** Android RemoteViews **/
	RemoteViews views;

	/** Android Context **/
	Context hcontext;

	/** Id of the app widget being updated **/
	int appWidgetId;

	/** Flash API **/
	FlashXT720Api flashApi = new FlashXT720Api();

	SharedPreferences pref;

	/** Time limit or not **/
	private boolean unlimit;

	/** Sec pref extra value **/
	private int sec = 0;

	PendingIntent pi;

	/** Intent intent **/
	Intent intent = new Intent(ACTION_CLICK_RELOAD);

	/**
	 * Method Name: onReceive Method Description: Here implements specific
	 * actions when the RemoteViews button is clicked
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// The click intent carries the state shown before the click, and flipping it gives the new
		// state.
		if (action.equals(ACTION_CLICK_RELOAD)) {
			/** type -> CHECKED : isChecked **/
			isOn = intent.getBooleanExtra(CHECKED, false);
			/** 
			 * ^=> Toggle the state
			 * */
			isOn = !isOn;
			/** 
			 * ^=> Android 앱 위젯 관리 클래스의 인스턴스 반환.
			 * */
			appWidgetManager = AppWidgetManager.getInstance(context);
			/** AppWidget Update Method Access **/
			onUpdate(
					context,
					appWidgetManager,
					appWidgetManager.getAppWidgetIds(new ComponentName(context,
							Flashroi.class)));

		} else {

			super.onReceive(context, intent);

		}

	}

	/**
	 * Method Name: onUpdate Method Description: This method creates and
	 * assigns a view on the widget and an intent to send when a user clicks the
	 * widget, and switches the flash accordingly
	 */

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		final int N = appWidgetIds.length;
		

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			
			
			appWidgetId = appWidgetIds[i];
			// type -> CHECKED : isChecked && this's actual status
			intent.putExtra(CHECKED, isOn);

			/** RemoteViews **/
			views = new RemoteViews(context.getPackageName(),
					R.layout.flashwidget_layout);
			/** PendingIntent intent **/
			pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if(isOn) {
				pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
				unlimit = pref.getBoolean("unlimit", true);

				if (!unlimit) {
				
					// For example, "3" gives ticks at 0, 1, 2 and 3 s that raise value to 4, so
					// the light goes off about 3 s after turning on. An empty limit gives 0, which
					// turns it off at the first tick.
					if ("".equals(pref.getString("timelimit", "0"))) {
						sec = 0;
					} else {
						sec = Integer.parseInt(pref.getString("timelimit", "0"));
					}
					views.setImageViewResource(R.id.btnOnOff, R.drawable.widget_on);
					flashApi.setFlashFromJni('1');
					// Kept so the handler can run onUpdate again once the limit expires.
					hcontext = context;
					// The first tick runs at once, and each later tick is scheduled one second
					// after the previous one.
					mHandler.sendMessage(mHandler.obtainMessage(0));
					} 

				else {

					views.setImageViewResource(R.id.btnOnOff, R.drawable.widget_on);
					flashApi.setFlashFromJni('1');
				}
			}
			else {

				views.setImageViewResource(R.id.btnOnOff, R.drawable.widget_off);
				flashApi.setFlashFromJni('0');
				isOn = false;

			}

			/** In RemoteViews , initializing PendingIntent when its onClicked  **/
			views.setOnClickPendingIntent(R.id.btnOnOff, pi);
			appWidgetManager.updateAppWidget(appWidgetId,views);
			

		}
	}

	/**
	 * Method Name: mHandler Method Description: Counts seconds while the flash
	 * is on and turns it off once the time limit has elapsed
	 */

	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			
			
			switch (msg.what) {

			/* On/Off Case */
			case 0:

				/* Count elapsed seconds against the time limit */

				if (++value > sec) {
					/** Initialization **/
					value = 0;
					// This switches it off, also when the user already did in the last second, and
					// the onUpdate below then draws every widget in the off state.
					isOn = false;
					views.setImageViewResource(R.id.btnOnOff,
							R.drawable.widget_off);
					flashApi.setFlashFromJni('0');
					views.setOnClickPendingIntent(R.id.btnOnOff, pi);
					appWidgetManager.updateAppWidget(appWidgetId, views);
					onUpdate(hcontext, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(hcontext, Flashroi.class)));
					

				} else {

					// If the user switched off before the limit, the count resets and no further
					// tick is scheduled.
					if (isOn) {

					   /** Repeat every 1sec **/
				
					   mHandler.sendEmptyMessageDelayed(0, 1000);

					} else {

						value = 0;
						mHandler.removeMessages(0);
						break;
						

					}

				}

				break;
				

			}
			
		}

	};

}
