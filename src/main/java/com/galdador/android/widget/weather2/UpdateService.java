/*
 * Runs as a sticky Android service that fetches weather XML for each app widget, stores it through
 * WeatherDBController and redraws the widgets with RemoteViews. onStartCommand dispatches on the
 * intent action. updateWidget marks a widget as updating, renders it and starts a WeatherUpdater
 * thread. That thread either parses the forecast for the widget's city code or, for a location
 * widget, waits up to a minute for a network fix and fetches by coordinates in an
 * LbsWeatherThread. After each fetch the status is written and getWeatherInformation redraws the
 * widget; automatic refreshes come from an AlarmManager alarm re-armed by every scheduleUpdate,
 * plus clock, screen and connectivity events that check for a missed update. A separate pool of
 * GettingCityNameForLang threads looks up one city's name in every language of Cities.LangIdArray
 * and stores the names once all have answered.
 */
package com.galdador.android.widget.weather2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.galdador.android.widget.weather2.constant.Cities;
import com.galdador.android.widget.weather2.constant.Constant;
import com.galdador.android.widget.weather2.constant.Weathers;
import com.galdador.android.widget.weather2.debug.L;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

//-----------------For update the weather---------------------
public class UpdateService extends Service {
	private static final String TAG = "WeatherUpdateService";

	/**
	 * Failure reason later passed to FailDialog. It is reset from the network snapshot on every
	 * start command, then overwritten by updater threads (no provider, no network, service
	 * unavailable). It is shared by all widgets, so the last writer wins, and it also gates the
	 * animation in setDataFromRecordToUI.
	 */
	private int mFailType;

	private Context mContext;

	/**
	 * Alarm target that restarts this service with the autoupdate action. It is built once in
	 * onCreate and reused, so AlarmManager.cancel in setupSchedule and calculateNextUpdateTime
	 * matches the alarm set earlier.
	 */
	private PendingIntent sender;

	/**
	 * Coordinates of the most recent location fix from any WeatherUpdater; getWeatherDataForLBS
	 * builds its request from these service fields, not from the thread's own x and y.
	 */
	private Double mLatitude = 0.0, mLongitude = 0.0;
	/**
	 * Taken from the "userclickreloadbutton" extra of each start command. While true, a successful
	 * fetch does not record last_success_update_time, and stopUpdateWidgetOrView opens the fail
	 * dialog once and then clears it.
	 */
	private boolean mUserClickReloadButton;

	/**
	 * Guard for scheduleUpdate: while true, further calls return without work; it is reset at the
	 * end of the same call.
	 */
	private boolean scheduleUpdateInUpdate = false;

	ConnectivityManager CM;
	/**
	 * Snapshot of the active network taken at the start of each onStartCommand; updater
	 * constructors and fetches started afterwards read this snapshot rather than a fresh state.
	 */
	private NetworkInfo netWorkInfo;

	/**
	 * Updater threads, running or finished but not yet pruned, with at most one syncing per widget
	 * id in normal flow. Every access is synchronized on the list because updater threads remove
	 * themselves from it.
	 */
	private LinkedList<WeatherUpdater> mWeatherUpdaterList;
	/**
	 * Per-language city-name lookup threads; each removes itself when its run ends, and
	 * stopallthreads or onDestroy interrupts and drops the rest.
	 */
	private LinkedList<GettingCityNameForLang> mGettingCityNameForLangThreadPool;

	/**
	 * Language id to city name, filled by the lookup threads under this map's own monitor; it is
	 * written to the city tables only once it holds one entry per language.
	 */
	private HashMap<String, String> mLangsForCityNameByInternetSearch;

	private UpdateServiceReceiver mBroadcastReceiver;

	/**
	 * Large icons in the order used by mapIconNumToIconArrayNum: 40 entries for icon numbers 1–8,
	 * 11–26 and 29–44, so the array index is not the icon number (icon 11 is index 8).
	 */
	private static int[] weatherIconArray = {
		R.drawable.weather_icon_01,
		R.drawable.weather_icon_02,
		R.drawable.weather_icon_03,
		R.drawable.weather_icon_04,
		R.drawable.weather_icon_05,
		R.drawable.weather_icon_06,
		R.drawable.weather_icon_07,
		R.drawable.weather_icon_08,
		R.drawable.weather_icon_11,
		R.drawable.weather_icon_12,
		R.drawable.weather_icon_13,
		R.drawable.weather_icon_14,
		R.drawable.weather_icon_15,
		R.drawable.weather_icon_16,
		R.drawable.weather_icon_17,
		R.drawable.weather_icon_18,
		R.drawable.weather_icon_19,
		R.drawable.weather_icon_20,
		R.drawable.weather_icon_21,
		R.drawable.weather_icon_22,
		R.drawable.weather_icon_23,
		R.drawable.weather_icon_24,
		R.drawable.weather_icon_25,
		R.drawable.weather_icon_26,
		R.drawable.weather_icon_29,
		R.drawable.weather_icon_30,
		R.drawable.weather_icon_31,
		R.drawable.weather_icon_32,
		R.drawable.weather_icon_33,
		R.drawable.weather_icon_34,
		R.drawable.weather_icon_35,
		R.drawable.weather_icon_36,
		R.drawable.weather_icon_37,
		R.drawable.weather_icon_38,
		R.drawable.weather_icon_39,
		R.drawable.weather_icon_40,
		R.drawable.weather_icon_41,
		R.drawable.weather_icon_42,
		R.drawable.weather_icon_43,
		R.drawable.weather_icon_44};

	/**
	 * Forecast-day icons, index-aligned with weatherIconArray so the same mapped index picks
	 * matching artwork.
	 */
	private static int[] weatherSmallIconArray = {
		R.drawable.ic_weather_small_01,
		R.drawable.ic_weather_small_02,
		R.drawable.ic_weather_small_03,
		R.drawable.ic_weather_small_04,
		R.drawable.ic_weather_small_05,
		R.drawable.ic_weather_small_06,
		R.drawable.ic_weather_small_07,
		R.drawable.ic_weather_small_08,
		R.drawable.ic_weather_small_11,
		R.drawable.ic_weather_small_12,
		R.drawable.ic_weather_small_13,
		R.drawable.ic_weather_small_14,
		R.drawable.ic_weather_small_15,
		R.drawable.ic_weather_small_16,
		R.drawable.ic_weather_small_17,
		R.drawable.ic_weather_small_18,
		R.drawable.ic_weather_small_19,
		R.drawable.ic_weather_small_20,
		R.drawable.ic_weather_small_21,
		R.drawable.ic_weather_small_22,
		R.drawable.ic_weather_small_23,
		R.drawable.ic_weather_small_24,
		R.drawable.ic_weather_small_25,
		R.drawable.ic_weather_small_26,
		R.drawable.ic_weather_small_29,
		R.drawable.ic_weather_small_30,
		R.drawable.ic_weather_small_31,
		R.drawable.ic_weather_small_32,
		R.drawable.ic_weather_small_33,
		R.drawable.ic_weather_small_34,
		R.drawable.ic_weather_small_35,
		R.drawable.ic_weather_small_36,
		R.drawable.ic_weather_small_37,
		R.drawable.ic_weather_small_38,
		R.drawable.ic_weather_small_39,
		R.drawable.ic_weather_small_40,
		R.drawable.ic_weather_small_41,
		R.drawable.ic_weather_small_42,
		R.drawable.ic_weather_small_43,
		R.drawable.ic_weather_small_44};

	/**
	 * Description strings, index-aligned with weatherIconArray; setDataFromRecordToUI reads one
	 * with the same mapped index as the large icon.
	 */
	private static int[] weatherDescriptionArray = {
		R.string.weather_description_01,
		R.string.weather_description_02,
		R.string.weather_description_03,
		R.string.weather_description_04,
		R.string.weather_description_05,
		R.string.weather_description_06,
		R.string.weather_description_07,
		R.string.weather_description_08,
		R.string.weather_description_11,
		R.string.weather_description_12,
		R.string.weather_description_13,
		R.string.weather_description_14,
		R.string.weather_description_15,
		R.string.weather_description_16,
		R.string.weather_description_17,
		R.string.weather_description_18,
		R.string.weather_description_19,
		R.string.weather_description_20,
		R.string.weather_description_21,
		R.string.weather_description_22,
		R.string.weather_description_23,
		R.string.weather_description_24,
		R.string.weather_description_25,
		R.string.weather_description_26,
		R.string.weather_description_29,
		R.string.weather_description_30,
		R.string.weather_description_31,
		R.string.weather_description_32,
		R.string.weather_description_33,
		R.string.weather_description_34,
		R.string.weather_description_35,
		R.string.weather_description_36,
		R.string.weather_description_37,
		R.string.weather_description_38,
		R.string.weather_description_39,
		R.string.weather_description_40,
		R.string.weather_description_41,
		R.string.weather_description_42,
		R.string.weather_description_43,
		R.string.weather_description_44};

	/**
	 * Widget backgrounds, indexed by the GOODWEATHER, BADWEATHER or NIGHTWEATHER value returned by
	 * mapIconNumToProperBackGround.
	 */
	private static int[] weatherBackGroundArray = {
		R.drawable.weather_goodweather_bg,
		R.drawable.weather_badweather_bg,
		R.drawable.weather_nightweather_bg};

	/**
	 * Receiver registered at runtime for clock, time-zone, screen-on and locale events; it exists
	 * only while the service is created.
	 */
	private class UpdateServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			L.e(TAG, "UpdateServiceReceiver get act = %s", action);
			// A changed clock or zone can move the stored attempt time outside the current
			// schedule, so the stored times are checked against the next slot and a missed update
			// runs now.
			if (action.equals(Intent.ACTION_TIME_CHANGED)) {
				checkIfScheduleUpdateExpired(context);
			} else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				checkIfScheduleUpdateExpired(context);
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Screen-on is a point to catch a missed update, because the RTC alarm set in
				// setupSchedule does not wake a sleeping device.
				checkIfScheduleUpdateExpired(context);
			} else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {

				// A locale change sends every widget through updateWidget, which redraws it and
				// starts a new fetch whose request carries the language id from
				// Cities.chooseLangIdBySystem.
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(new ComponentName(context,
								WeatherAppWidgetProvider.class));

				for (int i = 0; i < appWidgetIds.length; i++) {
					updateWidget(mContext, appWidgetIds[i]);
				}
			} else {
				// The filter built in onCreate admits only the four actions above, so this branch
				// runs only if that filter gains an action without a matching case here.
				throw new IllegalArgumentException(
						"The intent's action is illegal:" + action);
			}
		}
	}

	/**
	 * Sets up shared state before any start command: the alarm PendingIntent, the thread lists,
	 * the name map and the event receiver. It then arms the first alarm from the saved interval,
	 * so a newly created service resumes scheduling.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		Intent intent = new Intent(mContext, UpdateService.class);
		intent.setAction("com.galdador.android.widget.weather2.autoupdate");
		sender = PendingIntent.getService(mContext, 0, intent, 0);
		mWeatherUpdaterList = new LinkedList<WeatherUpdater>();
		mGettingCityNameForLangThreadPool = new LinkedList<GettingCityNameForLang>();
		mLangsForCityNameByInternetSearch = new HashMap<String, String>();
		mBroadcastReceiver = new UpdateServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.content.Intent.ACTION_TIME_CHANGED);
		filter.addAction(android.content.Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(android.content.Intent.ACTION_SCREEN_ON);
		filter.addAction(android.content.Intent.ACTION_LOCALE_CHANGED);
		// Registered on this service and released in onDestroy; the receiver's handlers use
		// service state, so it must not outlive the service.
		registerReceiver(mBroadcastReceiver, filter);
		calculateNextUpdateTime(mContext);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Entry point for every command. It runs on the main thread, so the dispatch below handles one
	 * command at a time while updater and lookup threads run in parallel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A sticky restart delivers a null intent; it is replaced by a refresh-all command so the
		// widgets are redrawn from stored data.
		if (intent == null) {
			intent = new Intent();
			intent.setAction("com.galdador.android.widget.weather2.action.refreshallwidget");
			Log.w(TAG, "## Weather receive null intent ##");
		}
		String action = intent.getAction();

		CM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// The network snapshot is taken before dispatch because WeatherUpdater constructors and
		// startThreadsToGetAllLangsForClickedCityName read netWorkInfo during the commands below.
		netWorkInfo = CM.getActiveNetworkInfo();
		mUserClickReloadButton = intent.getBooleanExtra(
				"userclickreloadbutton", false);
		// The shared fail reason is reset for each command; an update started below may overwrite
		// it.
		if (netWorkInfo != null
				&& netWorkInfo.getState().equals(NetworkInfo.State.CONNECTED))
			mFailType = Weathers.Weather.NORMAL;
		else
			mFailType = Weathers.Weather.NO_NETWORK_CONNECTION;

		if (action != null) {

			L.e(TAG, "onStartCommand, action = " + action);
			// Missing extras give widget id 0 and null strings, which the handlers below receive
			// as they are.
			int mywidgetId = intent.getIntExtra("widgetid", 0);
			String myLocation = intent.getStringExtra("displaycityname");
			String cityCode = intent.getStringExtra("citycode");
			boolean fromCreate = intent.getBooleanExtra("fromcreate", false);

			if (action.equals("com.galdador.android.widget.weather2.action.checkIsFromCreate")) {
				// A widget being created gets only its click targets and an optional city label;
				// other callers get a full redraw from the database.
				checkIsFromCreate(mContext, mywidgetId, fromCreate, myLocation);
			} else if (action.equals("com.galdador.android.widget.weather2.action.addwidget")) {
				// Adding a widget and a manual update take the same path; updateWidget ignores the
				// request while an updater for this widget is still syncing.
				updateWidget(mContext, mywidgetId);
			} else if (action.equals("com.galdador.android.widget.weather2.action.doupdatewidget")) {
				updateWidget(mContext, mywidgetId);
			} else if (action.equals("com.galdador.android.widget.weather2.action.dostopupdatewidget")) {
				// Stop button: cancels the widget's updater and resets its status, not only the
				// views (onlyUI false).
				stopUpdateWidgetOrView(mContext, mywidgetId, false);
			} else if (action.equals("com.galdador.android.widget.weather2.action.deletewidget")) {
				deleteWidget(mContext, mywidgetId);
			} else if (action.equals("com.galdador.android.widget.weather2.autoupdate")) {
				// Fired by the alarm from setupSchedule; scheduleUpdate updates every stored
				// widget and arms the next alarm.
				scheduleUpdate(mContext);
			} else if (action.equals("com.galdador.android.widget.weather2.action.refreshallwidget")) {
				refreshAllWidget(mContext);
			} else if (action.equals("com.galdador.android.widget.settings.update")) {
				// After a settings change the alarm is re-armed for the new interval first, then
				// the stored times are checked so an update already due under that interval runs
				// now.
				calculateNextUpdateTime(mContext);
				checkIfScheduleUpdateExpired(mContext);
			} else if (action.equals("com.galdador.android.widget.weather2.action.startthreads")) {
				// Starts one lookup thread per language; each reports back with getcitynamedone.
				startThreadsToGetAllLangsForClickedCityName(cityCode);
			} else if (action.equals("com.galdador.android.widget.weather2.action.getcitynamedone")) {
				// Each lookup thread sends this once; every arrival before the last finds the map
				// incomplete and does nothing.
				synchronized (mLangsForCityNameByInternetSearch) {
					// The map is keyed by language id, so its size reaches the language count only
					// after every language has answered; a failed lookup stores an empty name,
					// which still counts.
					if (mLangsForCityNameByInternetSearch.size() == Cities.LangIdArray.length) {
						// Insert into preference DBs
						ContentValues cv = new ContentValues();
						// One timestamp is shared by all rows of this insert.
						String time = String.valueOf(Calendar.getInstance()
								.getTimeInMillis());
						ContentResolver cr = getContentResolver();

						// English is at index 0
						String en_CityName = mLangsForCityNameByInternetSearch
								.get(Cities.LangIdArray[0]);
						// Names arrive with bare commas, and a space is added after each, so "A,B"
						// becomes "A, B".
						en_CityName = en_CityName.replace(",", ", ");
						for (int i = 0; i < Cities.tableNameArray.length; i++) {
							// English should insert a "" with its English city
							// name into local city name column
							if (i == 0) {
								cv.put("cityname", "");
								cv.put("cityname_local", en_CityName);
								L.d(TAG, "en_CityName = "
										+ en_CityName);
							} else {
								String local_CityName = mLangsForCityNameByInternetSearch
										.get(Cities.LangIdArray[i]);
								local_CityName = local_CityName.replace(",",
										", ");
								cv.put("cityname", en_CityName);
								cv.put("cityname_local", local_CityName);
								L.d(TAG, "local_CityName = "
										+ local_CityName);
							}
							cv.put("citycode", cityCode);
							cv.put("updatetime", time);
							cv.put("isinpreloaddatabase", 0);
							// The appended id is the loop index i, the same index used for
							// Cities.LangIdArray, so both arrays must list languages in the same
							// order.
							Uri uri = ContentUris.withAppendedId(
									Cities.City.PREFERENCE_CONTENT_URI, i);
							cr.insert(uri, cv);
						}
						// Cleared after writing so the next search starts counting from zero.
						mLangsForCityNameByInternetSearch.clear();
					}
				}
			} else if (action.equals("com.galdador.android.widget.weather2.action.stopallthreads")) {

				// Stops every lookup for this city, alive or not, and drops it from the pool; a
				// lookup thread sends this when its request fails.
				synchronized (mGettingCityNameForLangThreadPool) {
					for (int i = 0; i < mGettingCityNameForLangThreadPool
							.size(); i++) {
						GettingCityNameForLang temp = mGettingCityNameForLangThreadPool
								.get(i);
						if (TextUtils.equals(temp.mCityCode, cityCode)) {
							if (temp.isAlive()) {
								temp.interrupt();
							}
							mGettingCityNameForLangThreadPool.remove(temp);
							// remove shifts later elements left, so the index steps back to visit
							// the element now at i.
							i--;
						}
					}
				}
				// Names already collected are discarded so a partial set from this search is not
				// kept.
				synchronized (mLangsForCityNameByInternetSearch) {
					mLangsForCityNameByInternetSearch.clear();
				}
			} else if (action.equals("com.galdador.android.widget.weather2.action.connectivitychange")) {
				handleConnectivityChange(mContext);
			}
		}
		// Sticky: if the process is killed the system recreates the service and calls this method
		// with a null intent, handled at the top.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only threads still alive are interrupted and removed; finished ones stay in the list,
		// which is discarded with the service.
		synchronized (mGettingCityNameForLangThreadPool) {
			for (int i = 0; i < mGettingCityNameForLangThreadPool.size(); i++) {
				GettingCityNameForLang temp = mGettingCityNameForLangThreadPool
						.get(i);
				if (temp.isAlive()) {
					temp.interrupt();
					mGettingCityNameForLangThreadPool.remove(temp);
					i--;
				}
			}
		}
		synchronized (mLangsForCityNameByInternetSearch) {
			mLangsForCityNameByInternetSearch.clear();
		}
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; it supports no binding.
		return null;
	}

	/**
	 * Fetches one city's name in one language and stores it in mLangsForCityNameByInternetSearch;
	 * each instance sits in mGettingCityNameForLangThreadPool until its run ends.
	 */
	private class GettingCityNameForLang extends Thread {
		String mCityCode = "";
		String mLangId = "";

		GettingCityNameForLang(String cityCode, String langId) {
			this.mCityCode = cityCode;
			this.mLangId = langId;
		}

		public void run() {
			String result = "";
			String path = "http://weather-feed.example/widget/weather-data.asp?location=";
			NodeList nodelist = null;
			try {
				// The request carries the city code and the language id as query parameters;
				// WeatherConfigure turns the response into a node list.
				URL url = new URL(path + this.mCityCode + "&langid=" + mLangId);
				nodelist = WeatherConfigure
						.getNodeListFromHttpURLConnectionwithDoc(url);
			} catch (Exception e) {
				// On any failure the service is told to stop every lookup for this city; this
				// thread still continues below with an empty result.
				e.printStackTrace();
				Intent intent = new Intent(mContext, UpdateService.class);
				intent.setAction("com.galdador.android.widget.weather2.action.stopallthreads");
				intent.putExtra("citycode", mCityCode);
				mContext.startService(intent);
			}

			/** The data which get from weather server */
			if (nodelist != null) {
				// result stays "" when no node list came back.
				result = WeatherConfigure
						.getAttributeStringFromNodeList(nodelist);
			}

			synchronized (mLangsForCityNameByInternetSearch) {
				mLangsForCityNameByInternetSearch.put(mLangId, result);
			}

			// Completion is reported through startService so the map check and database writes run
			// on the service's main thread.
			Intent intent = new Intent(mContext, UpdateService.class);
			intent.setAction("com.galdador.android.widget.weather2.action.getcitynamedone");
			intent.putExtra("citycode", this.mCityCode);
			mContext.startService(intent);

			// Threads need to be removed from thread pool
			// when they finish FYI: memory leakage
			synchronized (mGettingCityNameForLangThreadPool) {
				mGettingCityNameForLangThreadPool.remove(this);
			}
		}
	}

	/**
	 * Starts one thread per language id, but only when the snapshot for this command shows a
	 * connected network; otherwise nothing starts and this search sends no getcitynamedone.
	 */
	private void startThreadsToGetAllLangsForClickedCityName(String cityCode) {
		if (netWorkInfo != null
				&& netWorkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
			for (int i = 0; i < Cities.LangIdArray.length; i++) {
				GettingCityNameForLang temp = new GettingCityNameForLang(cityCode, Cities.LangIdArray[i]);
				synchronized (mGettingCityNameForLangThreadPool) {
					mGettingCityNameForLangThreadPool.add(temp);
				}
				temp.start();
			}
		}
	}

	/**
	 * The container is emptied before the new layout is added, so repeated updates hold one
	 * animation layout instead of a growing stack.
	 */
	private void triggerLayoutAnimation(int mAppWidgetId,
			RemoteViews remoteViews, int mIconNum) {
		// trigger animation
		// judge iconNum
		remoteViews.removeAllViews(R.id.Anim_WeatherIconImageViewAndBackGround);
		int weather_animation = judgeAnimation(mIconNum);
		RemoteViews views = new RemoteViews(mContext.getPackageName(),
				weather_animation);
		remoteViews.addView(R.id.Anim_WeatherIconImageViewAndBackGround, views);

	}

	/**
	 * Picks the animation layout for an icon number: the sun, cloud or moon groups below, and the
	 * default layout for every other number, including 30–32 and unknown values.
	 */
	private int judgeAnimation(int mIconNum) {
		int layout;
		switch (mIconNum) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 13:
		case 14:
		case 16:
		case 17:
		case 20:
		case 21:
		case 23:
			layout = R.layout.weather_animation_sun;
			break;
		case 7:
		case 8:
		case 11:
		case 12:
		case 15:
		case 18:
		case 19:
		case 22:
		case 24:
		case 25:
		case 26:
		case 29:
			layout = R.layout.weather_animation_cloud;
			break;
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
			layout = R.layout.weather_animation_moon;
			break;
		default:
			layout = R.layout.weather_animation_default;
			break;
		}

		return layout;
	}

	// schedule the next automatic update from the interval in shared preference
	private void calculateNextUpdateTime(Context context) {
		// The interval is read on every call, so a settings change takes effect at the next call.
		int weatherUpdateInterval = getUpdateInterval();

		// no schedule for manual update only
		if (weatherUpdateInterval != Constant.WEATHER_INTERVAL_MANUAL) {
			// nextTime starts at the top of the current hour; each listed interval adds whole
			// hours to reach its next slot boundary, which lies after the current time.
			Calendar nextTime = Calendar.getInstance();
			int CurrentHour = nextTime.get(Calendar.HOUR_OF_DAY);
			nextTime.set(Calendar.MINUTE, 0);
			nextTime.set(Calendar.SECOND, 0);
			switch (weatherUpdateInterval) {
			case Constant.WEATHER_INTERVAL_1HR:
				// Hourly: any hour modulo 1 is 0, so one hour is added; at 14:37 the next run is
				// 15:00.
				nextTime.add(Calendar.HOUR_OF_DAY,
						1 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 1));
				break;
			case Constant.WEATHER_INTERVAL_3HR:
				// At 14:37, 14 % 3 = 2 and 3 - 2 = 1 hour, giving 15:00; at 15:10 it gives 18:00.
				nextTime.add(Calendar.HOUR_OF_DAY,
						3 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 3));
				break;
			case Constant.WEATHER_INTERVAL_6HR:
				// Slots are 00, 06, 12 and 18; at 14:37, 14 % 6 = 2 and adding 4 gives 18:00.
				nextTime.add(Calendar.HOUR_OF_DAY,
						6 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 6));
				break;
			case Constant.WEATHER_INTERVAL_12HR: // 06:00:00 and 18:00:00
				// Slots are 06:00 and 18:00; at 20:00, 20 % 12 = 8 and 12 - 8 + 6 = 10 hours,
				// landing on 06:00 the next day.
				if (CurrentHour < 6) {
					nextTime.add(Calendar.HOUR_OF_DAY,
							6 - (nextTime.get(Calendar.HOUR_OF_DAY)));
				} else if (CurrentHour >= 6 && CurrentHour < 18)
					nextTime.add(Calendar.HOUR_OF_DAY,
							18 - nextTime.get(Calendar.HOUR_OF_DAY));
				else
					nextTime.add(
							Calendar.HOUR_OF_DAY,
							12 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 12)
									+ 6);
				break;
			case Constant.WEATHER_INTERVAL_24HR:
				// 06:00:00
				if (CurrentHour < 6) {
					nextTime.add(Calendar.HOUR_OF_DAY,
							6 - (nextTime.get(Calendar.HOUR_OF_DAY)));
				} else
					nextTime.add(
							Calendar.HOUR_OF_DAY,
							24 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 24)
									+ 6);
				break;
			default:
				break;
			}
			String temp = String.format("NextTime = %d/%d %d:%d:%d",
					nextTime.get(Calendar.MONTH) + 1,
					nextTime.get(Calendar.DAY_OF_MONTH),
					nextTime.get(Calendar.HOUR_OF_DAY),
					nextTime.get(Calendar.MINUTE),
					nextTime.get(Calendar.SECOND));
			L.d(TAG, temp);
			// Arms the single alarm; setupSchedule cancels any earlier one first.
			setupSchedule(nextTime.getTimeInMillis());
		} else {
			// Manual mode removes the pending alarm, so no automatic update fires.
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(sender);
		}
	}

	/**
	 * Interval from the app's private preferences, or Constant.WEATHER_INTERVAL_DEFAULT when none
	 * was saved.
	 */
	private int getUpdateInterval() {
		return getSharedPreferences("com.galdador.android.widget.weather2",
				Context.MODE_PRIVATE).getInt(
				"TempInterval", Constant.WEATHER_INTERVAL_DEFAULT);
	}

	/**
	 * Decides whether a scheduled update was missed by comparing the stored last-attempt and
	 * last-success times with now and with the next slot. The slot is computed the same way as in
	 * calculateNextUpdateTime, so the two switches must stay in step. When an update was missed it
	 * runs scheduleUpdate, which also re-arms the alarm.
	 */
	private void checkIfScheduleUpdateExpired(Context context) {
		int weatherUpdateInterval = getUpdateInterval();
		if (weatherUpdateInterval != Constant.WEATHER_INTERVAL_MANUAL) {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// 0 when no fetch has succeeded yet, so any recorded attempt counts as newer and
			// triggers an update.
			long lastSuccessUpdateTime = getSharedPreferences(
					"com.galdador.android.widget.weather2", Context.MODE_PRIVATE).getLong(
					"last_success_update_time", 0);
			// Defaults to now when absent; the equality test below uses that to detect the first
			// check and store a starting attempt time.
			long lastUpdateTime = getSharedPreferences("com.galdador.android.widget.weather2",
					Context.MODE_PRIVATE).getLong("last_update_time",
					currentTime);
			if (lastUpdateTime == currentTime) {
				SharedPreferences settings = getSharedPreferences(
						"com.galdador.android.widget.weather2", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("last_update_time", Calendar.getInstance()
						.getTimeInMillis());
				editor.commit();
			}

			Calendar nextTime = Calendar.getInstance();
			int CurrentHour = nextTime.get(Calendar.HOUR_OF_DAY);
			nextTime.set(Calendar.MINUTE, 0);
			nextTime.set(Calendar.SECOND, 0);
			switch (weatherUpdateInterval) {
			case Constant.WEATHER_INTERVAL_1HR:
				nextTime.add(Calendar.HOUR_OF_DAY,
						1 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 1));
				break;
			case Constant.WEATHER_INTERVAL_3HR:
				nextTime.add(Calendar.HOUR_OF_DAY,
						3 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 3));
				break;
			case Constant.WEATHER_INTERVAL_6HR:
				nextTime.add(Calendar.HOUR_OF_DAY,
						6 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 6));
				break;
			case Constant.WEATHER_INTERVAL_12HR:
				if (CurrentHour < 6) {
					nextTime.add(Calendar.HOUR_OF_DAY,
							6 - (nextTime.get(Calendar.HOUR_OF_DAY)));
				} else if (CurrentHour >= 6 && CurrentHour < 18)
					nextTime.add(Calendar.HOUR_OF_DAY,
							18 - nextTime.get(Calendar.HOUR_OF_DAY));
				else
					nextTime.add(
							Calendar.HOUR_OF_DAY,
							12 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 12)
									+ 6);
				break;
			case Constant.WEATHER_INTERVAL_24HR:
				// 06:00:00
				if (CurrentHour < 6) {
					nextTime.add(Calendar.HOUR_OF_DAY,
							6 - (nextTime.get(Calendar.HOUR_OF_DAY)));
				} else
					nextTime.add(
							Calendar.HOUR_OF_DAY,
							24 - ((nextTime.get(Calendar.HOUR_OF_DAY)) % 24)
									+ 6);
				break;
			default:
				break;
			}
			L.d(TAG, "LastUpdateTime: "
					+ formatUpdateTime(lastUpdateTime) + ", CurrentTime: "
					+ formatUpdateTime(currentTime) + ", NextTime: "
					+ formatUpdateTime(nextTime.getTimeInMillis()));
			// Any one condition triggers an update: the clock moved back past the last attempt,
			// the attempt lies beyond the next slot, now is past the next slot, or the attempt is
			// newer than the last success. Example: an attempt at 12:00 with the last success at
			// 09:00 means the 12:00 attempt did not succeed, so the update runs again now.
			if (lastUpdateTime > currentTime // time is set back
					|| lastUpdateTime > nextTime.getTimeInMillis()
					|| currentTime > nextTime.getTimeInMillis()
					|| lastUpdateTime > lastSuccessUpdateTime)
			// last time update is failed
			{
				L.d(TAG,
						"Not normal case, do scheduleUpdate");
				scheduleUpdate(context);
			} else {
				L.d(TAG,
						"## Normal case, not do scheduleUpdate");
			}
		} else {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(sender);
			L.d(TAG, "Set to Manual update");
		}

	}

	// return true if an updater of the widget is still syncing
	private boolean updateWidget(Context context, int widgetId) {
		/** Check already start "update" thread ? */
		boolean checkUpdateOrNot = false;
		// Looks for an updater already registered for this widget: a syncing one makes this
		// request a no-op, and a finished one is pruned so a new one can start.
		synchronized (mWeatherUpdaterList) {
			int size = mWeatherUpdaterList.size();
			for (int i = 0; i < size; i++) {
				WeatherUpdater temp = mWeatherUpdaterList.get(i);
				if (temp.widgetId == widgetId) {
					/**
					 * sync for fixing the problem that some widget can not update
					 * the update
					 */
					if (temp.isSyncing == false) {
						// The loop exits right after the removal, so the shrunken list is not
						// indexed with the old size.
						mWeatherUpdaterList.remove(temp);
						checkUpdateOrNot = false;
						break;
					} else
						checkUpdateOrNot = true;
				}
			}
		}

		// The status is set to updating before rendering, so getWeatherInformation reads it and
		// updateStatusDialog shows the progress bar and stop button.
		if (!checkUpdateOrNot) {
			// set status to "updating view"
			WeatherDBController mController = new WeatherDBController(context);
			mController.setWidgetId(widgetId);
			mController.setStatus(Constant.WEATHER_STATUS_UPDATING);
			mController.updateStatus();
			getWeatherInformation(context, widgetId, false);
			// The constructor runs here on the main thread, so a location widget's request and its
			// Handler are tied to the main looper.
			WeatherUpdater thread = new WeatherUpdater(widgetId);
			synchronized (mWeatherUpdaterList) {
				mWeatherUpdaterList.add(thread);
			}
			L.d(TAG, "Create new Updater:widgetId = " + widgetId);
			// Set before start; the thread discards its result if a stop or delete clears the flag
			// in the meantime.
			thread.isSyncing = true;
			thread.start();
		}
		return checkUpdateOrNot;
	}

	// be called when doing AddWidget or DoUpdateWidget Or checking expired
	private class WeatherUpdater extends Thread {
		// one minute to wait for a location
		private static final long UPDATE_TIMEOUT = 60 * 1000;
		/**
		 * Widget this thread updates; updateWidget, deleteWidget and removeWeatherUpdaterThread
		 * match requests against it.
		 */
		public int widgetId = -1;
		/**
		 * True when the widget's row has dynamic == 1, meaning the fetch goes by location rather
		 * than by city code.
		 */
		private boolean isLBS = false;
		private Double x = 0.0, y = 0.0;
		/**
		 * Set by LbsWeatherThread after its fetch; if it is still false when run stops waiting,
		 * the update is recorded as failed.
		 */
		boolean isFinish = false;
		private boolean noLocationProvider = false;
		/**
		 * Set by removeUpdate when the user stops the update, so run skips the redraw after its
		 * wait.
		 */
		private boolean isStop = false;
		/**
		 * Makes the listener act on the first fix only; later callbacks return at once.
		 */
		private boolean mLocationReceived = false;
		private LocationManager mgr;
		/**
		 * Flag cleared from other threads to cancel; getWeatherData and getWeatherDataForLBS write
		 * nothing once it is false.
		 */
		public Boolean isSyncing;
		/**
		 * Monitor for the location wait in run; mHandler notifies it.
		 */
		Object lock = new Object();

		/**
		 * Callbacks arrive on the main looper because requestLocationUpdates is called from the
		 * constructor, which runs on the main thread.
		 */
		private LocationListener callLocation = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (mLocationReceived) {
					return;
				}
				mLocationReceived = true;
				x = location.getLatitude();
				y = location.getLongitude();
				L.d(TAG, "x=" + Double.toString(x) + "y=" + Double.toString(y));
				// Copied to the service fields that getWeatherDataForLBS reads.
				mLatitude = x;
				mLongitude = y;
				// The network fetch runs on its own thread so the main thread, which delivers this
				// callback, is not blocked.
				LbsWeatherThread lbsWeatherThread = new LbsWeatherThread(x, y);
				lbsWeatherThread.start();
				// One fix is enough, so listening stops after the first.
				mgr.removeUpdates(callLocation);
				L.v(TAG, "remove update: widgetId = %d", widgetId);
			}

			@Override
			public void onProviderDisabled(String provider) {
				L.d(TAG);
			}

			public void onProviderEnabled(String provider) {
				L.d(TAG);
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				L.d(TAG);
			}
		};

		/**
		 * Runs on the caller's thread, the service's main thread, so location setup for a dynamic
		 * widget happens before start.
		 */
		public WeatherUpdater(int id) {
			widgetId = id;
			L.d(TAG, "create new weatherUpdate,widgerId=" + Integer.toString(widgetId));
			isLBS = checkLBS();
			if (isLBS) {
				setLBS();
			}
		}

		/**
		 * Reads the dynamic column of this widget's row; when several rows match the last value
		 * read wins, and a missing row counts as not dynamic.
		 */
		private boolean checkLBS() {
			ContentResolver cr = getContentResolver();
			// cur means get the database from the Weather Table
			Uri uri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, widgetId);
			String[] projection = { "dynamic" };
			Cursor cur = cr.query(uri, projection, null, null, null);
			int isLocation = 0;
			if (cur.moveToFirst()) {
				int isLocationColumn = cur
						.getColumnIndex("dynamic");
				do {
					isLocation = cur.getInt(isLocationColumn);
				} while (cur.moveToNext());
			}
			if (cur != null) {
				cur.close();
				cur = null;
			}
			return (isLocation == 1);
		}

		/**
		 * Requests updates only from the network location provider. Without that provider, or
		 * without a connected snapshot, noLocationProvider is set and run fails at once without
		 * waiting.
		 */
		private void setLBS() {
			if (netWorkInfo != null
					&& netWorkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
				mFailType = Weathers.Weather.NORMAL;
				mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
				List<String> strLocationProvider = mgr.getProviders(true);
				L.d(TAG, "request location updates: widgetId = " + widgetId);
				L.d(TAG, "LocationProvider = " + strLocationProvider.toString());
				if (strLocationProvider.contains("network")) {
					mFailType = Weathers.Weather.NORMAL;
					mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							0, 0, callLocation);
				} else {
					mFailType = Weathers.Weather.NO_LOCATION_PROVIDER;
					noLocationProvider = true;
				}

			} else {
				mFailType = Weathers.Weather.NO_NETWORK_CONNECTION;
				noLocationProvider = true;
			}
		}

		/**
		 * A city widget fetches directly on this thread. A location widget blocks up to
		 * UPDATE_TIMEOUT until LbsWeatherThread finishes or the user stops it, then records a
		 * failure if no result arrived.
		 */
		public void run() {

			L.d(TAG, "isLBS = %s isFinish = %s", String.valueOf(isLBS), String.valueOf(isFinish));
			if (!isLBS)
				getWeatherData();
			else {
				L.d(TAG, "noLocationProvider: " + noLocationProvider);
				try {
					// Without a provider no fix can arrive to wake the lock, so the wait is
					// skipped and the failure path below runs at once.
					if (!noLocationProvider) {
						synchronized (lock) {
							// Wakes early when mHandler calls notifyAll; after the timeout the
							// location request is withdrawn so a late fix cannot start a fetch.
							lock.wait(UPDATE_TIMEOUT);
							L.d(TAG,
									"after wait(60000), remove update: widgetId="
											+ Integer.toString(widgetId));
							mgr.removeUpdates(callLocation);
						}
					}
				} catch (Exception e) {
					// An interrupt from removeWeatherUpdaterThread or deleteWidget lands here: the
					// request is withdrawn and the thread unregisters itself without writing a
					// status.
					L.e(TAG,
							"exception=" + e.toString());
					mgr.removeUpdates(callLocation);
					isSyncing = false;
					synchronized (mWeatherUpdaterList) {
						mWeatherUpdaterList.remove(this);
					}
					return;
				}
				L.d(TAG, "isFinish: %b, isStop: %b",
						isFinish, isStop);
				// Timeout, user stop or missing provider: the widget is marked failed.
				if (!isFinish) {
					// set status: network fail
					WeatherDBController mController = new WeatherDBController(
							getApplicationContext());
					mController.setWidgetId(widgetId);
					mController.setStatus(Constant.WEATHER_STATUS_UPDATE_FAIL);
					mController.updateStatus();
					// After a user stop the redraw is skipped, because stopUpdateWidgetOrView has
					// already reset the views.
					if (!isStop) {
						updateWidgetViewDone(mContext, widgetId, null);
						isStop = false;
					}
					/** sync for fixing the problem that can not update */
					isSyncing = false;
					synchronized (mWeatherUpdaterList) {
						mWeatherUpdaterList.remove(this);
					}
				}
			}
		}

		/**
		 * Called while stopping: withdraws the location request, marks the stop and wakes run
		 * through mHandler so it does not wait out the full timeout.
		 */
		public void removeUpdate() {
			if (isLBS && mgr != null) {
				mgr.removeUpdates(callLocation);
				isStop = true;
				mHandler.sendEmptyMessage(0);
			}
		}

		/**
		 * Created with the WeatherUpdater on the main thread, so messages are handled there; each
		 * message becomes a notifyAll on lock.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		};

		/**
		 * Looks up the widget's city code, then fetches and SAX-parses the feed with the language
		 * id from Cities.chooseLangIdBySystem. Unless cancelled meanwhile, it stores the record
		 * with a success or fail status and redraws.
		 */
		private void getWeatherData() {
			WeatherRecord local_nowadaysWeather = null;
			String en_path = "http://weather-feed.example/widget/weather-data.asp?location=";
			ContentResolver cr = getContentResolver();
			// cur means get the database from the Weather Table
			Uri uri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, widgetId);
			String[] projection = { "citycode" };
			Cursor cur = cr.query(uri, projection, null, null, null);
			String cityCode = "";
			// With no row the request goes out with an empty location value.
			if (cur.moveToFirst()) {
				int cityCodeColumn = cur.getColumnIndex("citycode");
				do {
					cityCode = cur.getString(cityCodeColumn);
				} while (cur.moveToNext());
				en_path = en_path + cityCode;
			}
			if (cur != null) {
				cur.close();
				cur = null;
			}
			// Without a connected snapshot no request is made and the record stays null, so a fail
			// status is written below.
			if (netWorkInfo != null
					&& netWorkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
				mFailType = Weathers.Weather.NORMAL;
				try {
					/** Create a URL we want to load some xml-based data from */
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					try {
						// External entities are turned off when the reader supports it; a reader
						// that rejects the feature still parses.
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// the reader cannot turn off external entities
					}
					/** Create a new ContentHandler and apply it to the */
					/** XML-Reader*/
					WeatherXMLHandler weatherHandler = new WeatherXMLHandler();
					xr.setContentHandler(weatherHandler);

					String local_path = en_path + "&langid=" + Cities.chooseLangIdBySystem();
					L.d(TAG, "getWeatherData(), local_path = " + local_path);

					// Spaces in the city code or language id are percent-encoded so the URL can be
					// built from the path.
					local_path = local_path.replace(" ", "%20");
					URL local_url = new URL(local_path);
					/** Parse the xml-data from our URL */
					InputStream in = local_url.openStream();
					try {
						xr.parse(new InputSource(in));
					} finally {
						in.close();
					}
					/**
					 * The handler now provides the parsed data to us.
					 */
					local_nowadaysWeather = weatherHandler
							.getWeather();
					dumpWeatherInfo(local_nowadaysWeather);
				} catch (Exception e) {
					e.printStackTrace();
					mFailType = Weathers.Weather.SERVICE_IS_NOT_AVAILABLE;
				}
			}

			// When a stop or delete cleared isSyncing during the fetch, the result is dropped and
			// the thread stays in the list for updateWidget to prune.
			if (isSyncing) {
				WeatherDBController mController = new WeatherDBController(
						getApplicationContext());
				if (local_nowadaysWeather != null) {
					mController.setWidgetId(widgetId);
					mController.updateDBrow(local_nowadaysWeather);
					mController.setStatus(Constant.WEATHER_STATUS_UPDATE_SUCCESS);
					mController.updateStatus();
					// While the latest command was a manual reload, a success does not move
					// last_success_update_time.
					if (!mUserClickReloadButton) {
						SharedPreferences pref = getSharedPreferences(
								"com.galdador.android.widget.weather2", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putLong("last_success_update_time",
								System.currentTimeMillis());
						editor.commit();
					}
				} else {
					// set status: network fail
					mController.setWidgetId(widgetId);
					mController.setStatus(Constant.WEATHER_STATUS_UPDATE_FAIL);
					mController.updateStatus();
				}
				// Hides the progress UI and redraws from the stored row with animation.
				updateWidgetViewDone(mContext, widgetId, null);

				/** sync for fixing the problem that can not update */
				isSyncing = false;

				synchronized (mWeatherUpdaterList) {
					mWeatherUpdaterList.remove(this);
				}
			}
		}

		/**
		 * Runs on LbsWeatherThread after a fix: fetches by the service's latitude and longitude,
		 * then records the result as getWeatherData does, with an extra check that a non-zero fix
		 * was received.
		 */
		private void getWeatherDataForLBS() {
			/** sync for fixing the problem that can not update */
			if (isSyncing) {
				WeatherRecord local_nowadaysWeather = null;
				String en_path = "http://weather-feed.example/widget/weather-data.asp?latitude="
						+ Double.toString(mLatitude)
						+ "&longitude=" + Double.toString(mLongitude);
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// the reader cannot turn off external entities
					}

					/** Create a new ContentHandler and apply it to the */
					/** XML-Reader*/
					WeatherXMLHandler weatherHandler = new WeatherXMLHandler();
					xr.setContentHandler(weatherHandler);

					String local_path = en_path + "&langid=" + Cities.chooseLangIdBySystem();
					L.d(TAG, "getWeatherDataForLBS(), local_path=" + local_path);

					local_path = local_path.replace(" ", "%20");
					URL local_url = new URL(local_path);

					/** Parse the xml-data from our URL */
					InputStream in = local_url.openStream();
					try {
						xr.parse(new InputSource(in));
					} finally {
						in.close();
					}
					/**
					 * The handler now provides the parsed data to us.
					 */
					local_nowadaysWeather = weatherHandler
							.getWeather();
					dumpWeatherInfo(local_nowadaysWeather);
				} catch (Exception e) {
					e.printStackTrace();
					mFailType = Weathers.Weather.SERVICE_IS_NOT_AVAILABLE;
				}

				/** sync for fixing the problem that can not update */
				if (!isSyncing) {
					// Cancelled during the fetch: the widget's views and status are reset and
					// nothing is stored.
					stopUpdateWidgetOrView(mContext, widgetId, false);
				} else {
					WeatherDBController mController = new WeatherDBController(
							getApplicationContext());
					/**
					 * Set status Fail when no data was parsed or no location
					 * was received
					 */
					if (local_nowadaysWeather != null) {
						// A zero latitude or longitude counts as no fix, so the parsed record is
						// not stored and the update is marked failed.
						if (x != 0 && y != 0) {
							mController.setWidgetId(widgetId);
							mController.updateDBrow(local_nowadaysWeather);
							mController.setStatus(Constant.WEATHER_STATUS_UPDATE_SUCCESS);
							mController.updateStatus();
							if (!mUserClickReloadButton) {
								SharedPreferences settings = getSharedPreferences(
										"com.galdador.android.widget.weather2", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putLong("last_success_update_time",
										System.currentTimeMillis());
								editor.commit();
							}
						} else {
							mController.setWidgetId(widgetId);
							mController.setStatus(Constant.WEATHER_STATUS_UPDATE_FAIL);
							mController.updateStatus();
						}
					} else {
						// set status: network fail
						mController.setWidgetId(widgetId);
						mController.setStatus(Constant.WEATHER_STATUS_UPDATE_FAIL);
						mController.updateStatus();
					}
					// Redraws, clears the flag and unregisters the thread; the waiting run then
					// sees isFinish and skips its failure path.
					updateWidgetViewDone(mContext, widgetId, null);
					isSyncing = false;
					synchronized (mWeatherUpdaterList) {
						mWeatherUpdaterList.remove(this);
					}
				}

			}
		}

		/**
		 * Debug log of the parsed record; null is ignored.
		 */
		private void dumpWeatherInfo(WeatherRecord record) {
			if (record != null) {
				L.d(TAG, "City: " + record.getCity());
				L.d(TAG, "HighTemp: " + record.getHighTemp(0));
				L.d(TAG, "LowTemp: " + record.getLowTemp(0));
				L.d(TAG, "CurrentTemp: " + record.getmTemp());
				L.d(TAG, "WeatherIcon: "
						+ record.getmTempIcon());
			}
		}

		/**
		 * Background fetch started by the first location fix; when done it sets isFinish and wakes
		 * run through mHandler.
		 */
		class LbsWeatherThread extends Thread {
			double x = 0, y = 0;

			public LbsWeatherThread(double xx, double yy) {
				x = xx;
				y = yy;
			}

			public void run() {
				getWeatherDataForLBS();
				isFinish = true;
				try {
					// Any queued wake-up is dropped first so only one message is pending.
					mHandler.removeMessages(0);
					mHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Finishes an update: optionally writes a city label, hides the progress UI without touching
	 * the database, then redraws from stored data with animation enabled.
	 */
	private void updateWidgetViewDone(Context context, int widgetId,
			String myLocation) {
		if (myLocation != null) {
			if (widgetId == 0) {
				widgetId = context.getSharedPreferences("com.galdador.android.widget.weather2",
						Context.MODE_PRIVATE).getInt("widgetid", 0);
			}

			// Create the RemoteViews object for the widget
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.appwidget_weather);
			remoteViews.setTextViewText(R.id.City, myLocation);
			remoteViews.setTextViewText(R.id.CityLBS, myLocation);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
		// onlyUI true changes views only; the updater list and status stay as the caller left
		// them.
		stopUpdateWidgetOrView(context, widgetId, true);
		getWeatherInformation(mContext, widgetId, true);
	}

	// Stop refresh and update view
	private void stopUpdateWidgetOrView(Context context, int widgetId,
			boolean onlyUI) {
		// Puts the widget's buttons back in their idle state. With onlyUI false it also cancels
		// the widget's updater and writes WEATHER_STATUS_NORMAL.
		RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_weather);
		// hide the updating progress

		mRemoteViews.setViewVisibility(R.id.update_touch_area, View.VISIBLE);
		mRemoteViews.setViewVisibility(R.id.updatingProgressBar, View.GONE);
		mRemoteViews
				.setViewVisibility(R.id.stop_update_touch_area, View.GONE);
		mRemoteViews.setViewVisibility(R.id.emptyProgressBar, View.GONE);
		if (!onlyUI) {
			mRemoteViews.setViewVisibility(R.id.emptyword, View.VISIBLE);

			// removeWeatherUpdaterThread iterates the list without locking, so the caller holds
			// the list's monitor.
			synchronized (mWeatherUpdaterList) {
				removeWeatherUpdaterThread(mContext, widgetId);
			}
			WeatherDBController mController = new WeatherDBController(
					getApplicationContext());
			mController.setWidgetId(widgetId);
			// Written after removeWeatherUpdaterThread, so it replaces the success status that
			// method stores.
			mController.setStatus(Constant.WEATHER_STATUS_NORMAL);
			mController.updateStatus();
		} else
			mRemoteViews.setViewVisibility(R.id.emptyword, View.GONE);
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId,
				mRemoteViews);
		// For a manual reload the dialog opens once with the current mFailType, then the flag is
		// cleared.
		if (mUserClickReloadButton) {
			showFaildialog(mFailType);
			mUserClickReloadButton = false;
		}
	}

	/**
	 * Starts FailDialog from the service context, which requires FLAG_ACTIVITY_NEW_TASK.
	 */
	private void showFaildialog(int failType) {

		Intent i = new Intent(mContext, FailDialog.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("failtype", mFailType);
		startActivity(i);
	}

	/**
	 * Redraws every widget of this provider from the database without fetching.
	 */
	private void refreshAllWidget(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				context, WeatherAppWidgetProvider.class));
		for (int i = 0; i < appWidgetIds.length; i++) {
			getWeatherInformation(mContext, appWidgetIds[i], false);
		}
	}

	/**
	 * Cancels every live updater of the widget: location listening stops, isSyncing makes it
	 * discard results, and the thread is interrupted. Entries stay in the list for updateWidget to
	 * prune, and the caller must hold the list's monitor.
	 */
	private void removeWeatherUpdaterThread(Context context, int widgetId) {
		int size = mWeatherUpdaterList.size();
		for (int i = 0; i < size; i++) {
			WeatherUpdater temp = mWeatherUpdaterList.get(i);
			if (temp.widgetId == widgetId && temp.isAlive()) {
				temp.removeUpdate();
				temp.isSyncing = false;
				temp.interrupt();

			}
		}
		WeatherDBController controler = new WeatherDBController(
				context);
		controler.setWidgetId(widgetId);
		controler.setStatus(Constant.WEATHER_STATUS_UPDATE_SUCCESS);
		controler.updateStatus();
	}

	// delete Record from db
	private void deleteWidget(Context context, int widgetId) {
		// Deletes the widget's row unless it is the most recently updated row of its city and
		// holds data, then cancels and unregisters the widget's updater.
		ContentResolver cr = getContentResolver();
		// cur means get the database from the Weather Table
		L.d(TAG, "Delete Widget %d", widgetId);
		Uri uri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, widgetId);
		String[] projection = { "citycode", "currenttemp",
				"status" };
		Cursor cur = cr.query(uri, projection, null, null, null);
		if (cur.moveToFirst()) {
			int cityCodeColumn = cur.getColumnIndex("citycode");

			String targetCityCode = cur.getString(cityCodeColumn);
			// Ascending order: the last is the lastest added
			uri = Weathers.Weather.CONTENT_URI;
			projection = new String[] { "widgetid",
					"currenttemp", "updatetime" };
			String[] selectionArgs = new String[] { targetCityCode };
			if (cur != null) {
				cur.close();
				cur = null;
			}
			// Rows of the same city sorted by update time, oldest first, so the last row is the
			// most recently updated one.
			cur = cr.query(uri, projection, Weathers.Weather.CITYCODE + " = ? ",
					selectionArgs, Weathers.Weather.UPDATETIME + " ASC");

			L.d(TAG, "deleteWidget, "
							+ "get the Weather.CITYID from DB, count = "
							+ cur.getCount());
			if (cur.getCount() >= 1) {

				cur.moveToLast();
				int widgetIdColumn = cur.getColumnIndex("widgetid");
				int theLastestUpdatedWidgetID = cur.getInt(widgetIdColumn);
				int currentTempColumn = cur
						.getColumnIndex("currenttemp");
				String temp = cur.getString(currentTempColumn);

				// keep the latest updated widget of the city while it has data
				if (widgetId != theLastestUpdatedWidgetID
						|| (widgetId == theLastestUpdatedWidgetID && temp
								.equals("-1023"))) {
					// Deleted when another widget of the city is newer or this row holds no data
					// ("-1023"); a kept row lets getWeatherInformation show its data for an empty
					// widget of the same city.
					uri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI,
							widgetId);
					cr.delete(uri, "", null);
					L.d(TAG,
							"deleteWidget, delete widget from DB, widgetID = "
									+ widgetId);
				} else {
					L
							.d(TAG,
									"stop deleteWidget for showing history data, keep widgetID = "
											+ widgetId);
				}
			}
			if (cur != null) {
				cur.close();
				cur = null;
			}
		} else {
			// With no row only the cursor is closed; the updater is still cancelled below.
			cur.close();
		}

		// Only the first matching updater is handled; the break also avoids indexing past the
		// shrunken list.
		synchronized (mWeatherUpdaterList) {
			int size = mWeatherUpdaterList.size();
			for (int i = 0; i < size; i++) {
				WeatherUpdater temp = mWeatherUpdaterList.get(i);
				if (temp.widgetId == widgetId) {
					if (temp.isAlive()) {
						/** sync for fixing the problem that can not update */
						temp.isSyncing = false;
						temp.interrupt();

					}
					mWeatherUpdaterList.remove(temp);
					break;
				}
			}
		}
	}

	/**
	 * Cancels before setting so one alarm is pending; RTC fires at the wall-clock time without
	 * waking a sleeping device.
	 */
	void setupSchedule(Long time) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(sender);
		// run all instances of update
		alarmManager.set(AlarmManager.RTC, time, sender);
	}

	/**
	 * Alarm-driven update of every widget row: records the attempt time, runs updateWidget for
	 * each row, then re-arms the alarm.
	 */
	private void scheduleUpdate(Context context) {
		if (!scheduleUpdateInUpdate) {
			scheduleUpdateInUpdate = true;
			/** store current time for scheduleUpdate */
			SharedPreferences settings = getSharedPreferences("com.galdador.android.widget.weather2",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			// Recorded before the updates start; each success later writes a newer
			// last_success_update_time, and a success time older than this attempt triggers a
			// retry in checkIfScheduleUpdateExpired.
			editor.putLong("last_update_time", Calendar.getInstance()
					.getTimeInMillis());
			editor.commit();

			L.d(TAG,
					"ScheduleUpdate: SET KEY_LAST_UPDATE_TIME= %s",
					formatUpdateTime(Calendar.getInstance().getTimeInMillis()));
			// update every widget record
			ContentResolver cr = getContentResolver();
			// cur means get the database from the Weather Table
			Uri uri = Weathers.Weather.CONTENT_URI;
			String[] projection = { "widgetid", "status",
					"updatetime" };
			Cursor cur = cr.query(uri, projection, null, null, null);
			if (cur.moveToFirst()) {
				int widgetIdColumn = cur.getColumnIndex("widgetid");
				do {
					int widgetId = cur.getInt(widgetIdColumn);
					updateWidget(context, widgetId);
				} while (cur.moveToNext());
			}
			if (cur != null) {
				cur.close();
				cur = null;
			}
			// scheduleUpdate : get next Update time ..
			calculateNextUpdateTime(context);

			scheduleUpdateInUpdate = false;

		}
	}

	/**
	 * Renders one widget from the database, taking the status from its own row. If that row holds
	 * no data ("-1023"), the data comes from the newest row with the same city code, or from the
	 * newest dynamic row when this widget is dynamic.
	 */
	private void getWeatherInformation(Context context, int widgetId,
			boolean isAnimation) {
		L.d(TAG, "getWeatherInformation for appWidgetId = "
							+ widgetId);
		int statusOfCurrentWidgetId = 0;
		ContentResolver cr = context.getContentResolver();
		int theLastestUpdatedWidgetID;
		Cursor cur;
		Uri uri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, widgetId);
		String[] projection = { "citycode", "currenttemp",
				"status", "dynamic" };
		cur = cr.query(uri, projection, null, null, null);

		// With no row, uri still points at this widget, the second query finds nothing and only
		// the click targets are set.
		if (cur.moveToFirst()) {

			int widgetStatusColumn = cur.getColumnIndex("status");
			statusOfCurrentWidgetId = cur.getInt(widgetStatusColumn);
			L.d(TAG, "AppWidgetId = " + widgetId
							+ ", statusOfCurrent = " + statusOfCurrentWidgetId);

			int currentTempColumn = cur
					.getColumnIndex("currenttemp");
			String temp = cur.getString(currentTempColumn);

			// A widget without data shows the data of the latest widget
			// with the same city or location
			if (temp.equals("-1023")) {
				// Ascending order: the last is the lastest added
				uri = Weathers.Weather.CONTENT_URI;
				projection = new String[] {
						"widgetid", "currenttemp",
						"updatetime" };
				int isLocationColumn = cur
						.getColumnIndex("dynamic");

				int location = cur.getInt(isLocationColumn);
				String where;
				String[] selectionArgs;
				// A dynamic widget may borrow from any dynamic row; a city widget only from rows
				// with its city code.
				if (location == 1) {
					where = Weathers.Weather.DYNAMIC + " = ? ";
					selectionArgs = new String[] { String.valueOf(1) };
				} else {
					where = Weathers.Weather.CITYCODE + " = ? ";
					int cityIdColumn = cur.getColumnIndex("citycode");

					String targetCityCode = cur.getString(cityIdColumn);
					selectionArgs = new String[] { targetCityCode };
				}
				if (cur != null) {
					cur.close();
					cur = null;
				}
				cur = cr.query(uri, projection, where, selectionArgs,
						Weathers.Weather.UPDATETIME + " ASC");
				// Borrowing needs more than one matching row; the last in ascending order is the
				// newest and may be this widget itself.
				if (cur.getCount() > 1) {
					// get last cr in the Weather
					cur.moveToLast();
					int widgetIdColumn = cur.getColumnIndex("widgetid");
					int compareWidgetID = cur.getInt(widgetIdColumn);
					if (widgetId != compareWidgetID)
						theLastestUpdatedWidgetID = compareWidgetID;
					else
						theLastestUpdatedWidgetID = widgetId;
				} else
					theLastestUpdatedWidgetID = widgetId;
				uri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI,
						theLastestUpdatedWidgetID);
			}

		}

		// Full column set that WeatherDBController.getRowFromDB reads through the cursor.
		projection = new String[] { "widgetid",
				"dynamic", "unit",
				"displaycityname", "citycode", "timezone",
				"status", "updatetime",
				"currenttemp", "todaydate", "week",
				"hightemp", "lowtemp",
				"icon", "url",
				"daytwoweek", "daytwohightemp",
				"daytwolowtemp", "daytwoicon",
				"daytwourl", "daythreeweek",
				"daythreehightemp",
				"daythreelowtemp", "daythreeicon",
				"daythreeurl", "dayfourweek",
				"dayfourhightemp",
				"dayfourlowtemp", "dayfouricon",
				"dayfoururl", "dayfiveweek",
				"dayfivehightemp",
				"dayfivelowtemp", "dayfiveicon",
				"dayfiveurl", "forecasturl" };
		if (cur != null) {
			cur.close();
			cur = null;
		}
		cur = cr.query(uri, projection, null, null, null);
		L.e(TAG,
				"cur.getCount() = " + String.valueOf(cur.getCount()));

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_weather);
		if (cur.moveToFirst()) {
			WeatherDBController controler = new WeatherDBController(context);
			controler.setCursor(cur);
			WeatherRecord recorder = controler.getRowFromDB();

			setDataFromRecordToUI(widgetId, recorder, remoteViews, isAnimation);
			updateStatusDialog(widgetId, statusOfCurrentWidgetId, remoteViews);
		}
		if (cur != null) {
			cur.close();
			cur = null;
		}
		// Click targets are set even when no row was found, so the refresh and settings buttons
		// work on an empty widget.
		setPendingIntent(context, widgetId, remoteViews);
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId,
				remoteViews);
	}

	/**
	 * Stored temperatures are whole numbers with an optional degree sign. For unit "F" the number
	 * is kept; otherwise it is converted from Fahrenheit to Celsius and rounded. The values
	 * "-1023" and "1024" both show as "--°".
	 */
	private String convertTemperature(Context context, int widgetId,
			String origTemperature) {
		String temperature;
		if (origTemperature.equals("-1023")
				|| origTemperature.equals("1024"))
			temperature = "--°";
		else {
			String WeatherTempUnit = getWeatherTempUnit(context, widgetId);
			String[] temps = origTemperature.split("°");
			if (WeatherTempUnit.equals("F")) {
				temperature = temps[0] + Character.toString((char) 0x00B0);
			} else {
				// Example: "77°" splits to "77", and (5/9)·(77−32) = 25, giving "25°"; "50" gives
				// 10.
				int tempInC = (int) Math
						.round((5.0 / 9.0) * (Integer
								.parseInt(temps[0]) - 32));
				temperature = Integer.toString(tempInC)
						+ Character.toString((char) 0x00B0);
			}
		}
		return temperature;
	}

	/**
	 * Unit string from the widget's row, read through WeatherDBController.
	 */
	private String getWeatherTempUnit(Context context, int widgetId) {
		WeatherDBController controller = new WeatherDBController(getApplicationContext());
		controller.setWidgetId(widgetId);
		return controller.getUnit();
	}

	/**
	 * Maps an icon number to its index in the icon, small-icon and description arrays by closing
	 * the gaps at 9–10 and 27–28: 1–8 become 0–7, 11–26 become 8–23, 29–44 become 24–39. -1 stays
	 * -1, meaning no icon, and any other number becomes 0. Example: 30 gives 25, weather_icon_30.
	 */
	private int mapIconNumToIconArrayNum(int iconNum) {
		if (iconNum == -1) {
			return -1;
		} else if (iconNum >= 1 && iconNum <= 8) {
			return iconNum - 1;
		} else if (iconNum >= 11 && iconNum <= 26) {
			return iconNum - 3;
		} else if (iconNum >= 29 && iconNum <= 44) {
			return iconNum - 5;
		} else
			return 0;
	}

	/**
	 * Picks the background group: 1–6, 13, 14, 16, 17, 20, 21, 23 and 30 are good weather; 7, 8,
	 * 11, 12, 15, 18, 19, 22, 24–26, 29, 31 and 32 are bad weather; every other number, including
	 * 33–44 and unknown values, gets the night background.
	 */
	private int mapIconNumToProperBackGround(int iconNum) {
		L.d(TAG, "mIconNum = " + iconNum);
		switch (iconNum) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 13:
		case 14:
		case 16:
		case 17:
		case 20:
		case 21:
		case 23:
		case 30:
			return Weathers.Weather.GOODWEATHER;
		case 7:
		case 8:
		case 11:
		case 12:
		case 15:
		case 18:
		case 19:
		case 22:
		case 24:
		case 25:
		case 26:
		case 29:
		case 31:
		case 32:
			return Weathers.Weather.BADWEATHER;
		default:
			return Weathers.Weather.NIGHTWEATHER;

		}
	}

	/**
	 * Maps a Calendar day constant to its abbreviation; any other value gives "".
	 */
	private String convertSimpleWeek(Context context, int dayOfWeek) {
		Resources res = mContext.getResources();
		return (dayOfWeek == Calendar.MONDAY) ? res
				.getString(R.string.abbr_Monday)
				: (dayOfWeek == Calendar.TUESDAY) ? res
						.getString(R.string.abbr_Tuesday)
						: (dayOfWeek == Calendar.WEDNESDAY) ? res
								.getString(R.string.abbr_Wednesday)
								: (dayOfWeek == Calendar.THURSDAY) ? res
										.getString(R.string.abbr_Thursday)
										: (dayOfWeek == Calendar.FRIDAY) ? res
												.getString(R.string.abbr_Friday)
												: (dayOfWeek == Calendar.SATURDAY) ? res
														.getString(R.string.abbr_Saturday)
														: (dayOfWeek == Calendar.SUNDAY) ? res
																.getString(R.string.abbr_Sunday)
																: "";
	}

	/**
	 * Fills the widget from one record. A record whose current temperature is "-1023" shows only
	 * the empty view, and no data fields are set.
	 */
	private void setDataFromRecordToUI(int widgetId, WeatherRecord recorder,
			RemoteViews remoteViews, boolean isAnimation) {
		Resources res = mContext.getResources();
		// Parse the Empty case if currentTemp is default!
		if (recorder.getTemp().equals("-1023")) {
			remoteViews.setViewVisibility(R.id.empty, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.WeatherWidgetRelativeLayout,
					View.GONE);
			remoteViews.setViewVisibility(R.id.WeatherIconImageView,
					View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.empty, View.GONE);
			remoteViews.setViewVisibility(R.id.WeatherWidgetRelativeLayout,
					View.VISIBLE);
			remoteViews.setViewVisibility(R.id.WeatherIconImageView,
					View.VISIBLE);

			// show the temperatures in the unit of the widget
			remoteViews.setTextViewText(R.id.CurrentTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getTemp()));
			// Each temperature is converted on its own; each unit label repeats the unit from the
			// widget's row.
			remoteViews.setTextViewText(R.id.TempUnit,
					getWeatherTempUnit(mContext, widgetId));
			remoteViews.setTextViewText(R.id.HighTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getHighTemp(0)));
			remoteViews.setTextViewText(R.id.HighTempUnit,
					getWeatherTempUnit(mContext, widgetId));
			remoteViews.setTextViewText(R.id.LowTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getLowTemp(0)));
			remoteViews.setTextViewText(R.id.LowTempUnit,
					getWeatherTempUnit(mContext, widgetId));

			// Simple Week
			remoteViews.setTextViewText(R.id.DayTwoWhatDay, convertSimpleWeek(
					mContext, calculateDayOfWeek(recorder.getmDate(), 1)));
			// Forecast day n is the record date plus n days; indexes 1 to 4 of the record's high,
			// low and icon lists fill days two to five.
			remoteViews.setTextViewText(R.id.DayTwoHighTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getHighTemp(1)));
			remoteViews.setTextViewText(R.id.DayTwoLowTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getLowTemp(1)));

			remoteViews.setTextViewText(R.id.DayThreeWhatDay,
					convertSimpleWeek(mContext,
							calculateDayOfWeek(recorder.getmDate(), 2)));
			remoteViews.setTextViewText(R.id.DayThreeHighTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getHighTemp(2)));
			remoteViews.setTextViewText(R.id.DayThreeLowTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getLowTemp(2)));

			remoteViews.setTextViewText(R.id.DayFourWhatDay,
					convertSimpleWeek(mContext,
							calculateDayOfWeek(recorder.getmDate(), 3)));
			remoteViews.setTextViewText(R.id.DayFourHighTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getHighTemp(3)));
			remoteViews.setTextViewText(R.id.DayFourLowTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getLowTemp(3)));

			remoteViews.setTextViewText(R.id.DayFiveWhatDay,
					convertSimpleWeek(mContext,
							calculateDayOfWeek(recorder.getmDate(), 4)));
			remoteViews.setTextViewText(R.id.DayFiveHighTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getHighTemp(4)));
			remoteViews.setTextViewText(R.id.DayFiveLowTemperature,
					convertTemperature(mContext, widgetId,
							recorder.getLowTemp(4)));

			if (recorder.getmCity() != null) {
				remoteViews.setTextViewText(R.id.City, recorder.getmCity());
				remoteViews
						.setTextViewText(R.id.CityLBS, recorder.getmCity());
				// An empty city name is shown as the local label.
				if (recorder.getmCity().equals("")) {
					remoteViews.setTextViewText(R.id.City,
							res.getString(R.string.local));
					remoteViews.setTextViewText(R.id.CityLBS,
							res.getString(R.string.local));
				}
			}

			// CityLBS is shown instead of City while "dynamic == 0"

			remoteViews.setViewVisibility(R.id.City, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.CityLBS, View.GONE);
			if (recorder.getmDynamic() == 0) {
				remoteViews.setViewVisibility(R.id.City, View.GONE);
				remoteViews.setViewVisibility(R.id.CityLBS, View.VISIBLE);
			}

			// The large icon, background and description come from forecast day 0; an icon of -1
			// selects the default artwork.
			if (mapIconNumToIconArrayNum(recorder.getTempIcon(0)) != -1) {
				// Animation runs only when mFailType is NORMAL and the caller asked for it, which
				// only updateWidgetViewDone does.
				if (mFailType == Weathers.Weather.NORMAL
						&& isAnimation) {
					// trigger animation
					triggerLayoutAnimation(widgetId, remoteViews,
							recorder.getTempIcon(0));
				}
				remoteViews
						.setImageViewResource(
								R.id.WeatherIconImageView,
								weatherIconArray[mapIconNumToIconArrayNum(recorder
										.getTempIcon(0))]);

				// set view to new background
				remoteViews.setInt(
						R.id.WeatherIconImageViewAndBackGround,
						"setBackgroundResource",
						weatherBackGroundArray[mapIconNumToProperBackGround(recorder
								.getTempIcon(0))]);

				// Set WeatherDescription
				String weatherDesc = res
						.getString(weatherDescriptionArray[mapIconNumToIconArrayNum(recorder
								.getTempIcon(0))]);
				remoteViews.setTextViewText(R.id.WeatherDescription,
						weatherDesc);
			} else {
				remoteViews.setImageViewResource(R.id.WeatherIconImageView,
						R.drawable.weather_icon_default);

				remoteViews.setInt(
						R.id.WeatherIconImageViewAndBackGround,
						"setBackgroundResource", weatherBackGroundArray[Weathers.Weather.GOODWEATHER]);

				// Set WeatherDescription
				String weatherDesc = res
						.getString(R.string.weather_description_default);
				remoteViews.setTextViewText(R.id.WeatherDescription,
						weatherDesc);

			}

			// Set weatherSmall Icons
			if (mapIconNumToIconArrayNum(recorder.getTempIcon(1)) != -1) {
				// Small icons change only for known numbers; a day with -1 keeps whatever the
				// views show.
				remoteViews
						.setImageViewResource(
								R.id.DayTwoWeatherIconImageView,
								weatherSmallIconArray[mapIconNumToIconArrayNum(recorder
										.getTempIcon(1))]);
			}
			if (mapIconNumToIconArrayNum(recorder.getTempIcon(2)) != -1) {
				remoteViews
						.setImageViewResource(
								R.id.DayThreeWeatherIconImageView,
								weatherSmallIconArray[mapIconNumToIconArrayNum(recorder
										.getTempIcon(2))]);
			}
			if (mapIconNumToIconArrayNum(recorder.getTempIcon(3)) != -1) {
				remoteViews
						.setImageViewResource(
								R.id.DayFourWeatherIconImageView,
								weatherSmallIconArray[mapIconNumToIconArrayNum(recorder
										.getTempIcon(3))]);
			}
			if (mapIconNumToIconArrayNum(recorder.getTempIcon(4)) != -1) {
				remoteViews
						.setImageViewResource(
								R.id.DayFiveWeatherIconImageView,
								weatherSmallIconArray[mapIconNumToIconArrayNum(recorder
										.getTempIcon(4))]);
			}

			// Shows the record's update time in the locale's date format and the device's clock
			// format.
			remoteViews.setTextViewText(R.id.update_time,
					formatUpdateTime(recorder.getmUpdateTime()));
		}
	}

	/**
	 * Parses a month/day/year string and returns Calendar.DAY_OF_WEEK after adding wantedDay days;
	 * a wantedDay outside 0–4 returns 0, which convertSimpleWeek shows as "".
	 */
	private int calculateDayOfWeek(String startedDate, int wantedDay) {

		String year = startedDate.split("/")[2];
		String month = startedDate.split("/")[0];
		String day = startedDate.split("/")[1];
		Calendar calendar = new GregorianCalendar(Integer.valueOf(year),
				Integer.valueOf(month) - 1, Integer.valueOf(day));
		int DayOfWeek = 0;

		/*
		 * Calendar months 0 indexed set Year, Month, Day of the Month Then add
		 * 1 to day Then get Day of Week
		 */
		switch (wantedDay) {
		case 0:
			DayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			break;
		case 1:
			calendar.add(Calendar.DAY_OF_WEEK, 1);
			DayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			break;
		case 2:
			calendar.add(Calendar.DAY_OF_WEEK, 2);
			DayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			break;
		case 3:
			calendar.add(Calendar.DAY_OF_WEEK, 3);
			DayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			break;
		case 4:
			calendar.add(Calendar.DAY_OF_WEEK, 4);
			DayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			break;
		}
		return DayOfWeek;
	}

	/**
	 * Formats as "date, time" with the system date format and a 12- or 24-hour clock.
	 */
	private String formatUpdateTime(long updatetime) {
		SimpleDateFormat timeFormat;
		String time;
		if (!DateFormat.is24HourFormat(mContext)) {
			if (!Locale.getDefault().toString().equalsIgnoreCase("pt_PT")) {
				timeFormat = new SimpleDateFormat("hh:mm a");
			} else {
				timeFormat = new SimpleDateFormat("hh:mm");
			}
		} else {
			timeFormat = new SimpleDateFormat("HH:mm");
		}
		// For pt_PT in 12-hour mode the pattern has no marker, so " AM" or " PM" is appended from
		// the hour of Time; at 13:05 this gives "01:05 PM".
		if (Locale.getDefault().toString().equalsIgnoreCase("pt_PT")
				&& !DateFormat.is24HourFormat(mContext)) {
			Time nowTime = new Time();
			nowTime.set(updatetime);
			if (nowTime.hour >= 12) {
				time = timeFormat.format(new Date(updatetime)) + " PM";
			} else {
				time = timeFormat.format(new Date(updatetime)) + " AM";
			}
		} else {
			time = timeFormat.format(new Date(updatetime));
		}
		String date = DateFormat.getDateFormat(mContext).format(
				new Date(updatetime));
		return date + ", " + time;
	}

	/**
	 * Shows idle or updating controls from the widget's stored status. A success status is written
	 * back as normal after it is shown, so the next render treats the widget as plain idle.
	 */
	private void updateStatusDialog(int widgetId,
			int statusOfAppWidgetId, RemoteViews remoteViews) {
		L.d(TAG,
				"updateStatusDialog for app widget id = " + widgetId
				+ ", statusOfAppWidgetId = " + statusOfAppWidgetId);
		switch (statusOfAppWidgetId) {
		case Constant.WEATHER_STATUS_NORMAL:
		case Constant.WEATHER_STATUS_UPDATE_SUCCESS:
		case Constant.WEATHER_STATUS_UPDATE_FAIL:
			if (statusOfAppWidgetId == Constant.WEATHER_STATUS_UPDATE_SUCCESS) {
				L.d(TAG, "WEATHER_STATUS_UPDATE_SUCCESS");
				WeatherDBController mController = new WeatherDBController(
						getApplicationContext());
				mController.setWidgetId(widgetId);
				mController.setStatus(Constant.WEATHER_STATUS_NORMAL);
				mController.updateStatus();
			}
			remoteViews.setViewVisibility(R.id.updatingProgressBar,
					View.GONE);
			remoteViews.setViewVisibility(R.id.update_touch_area,
					View.VISIBLE);
			remoteViews.setViewVisibility(R.id.stop_update_touch_area,
					View.GONE);
			remoteViews.setViewVisibility(R.id.emptyProgressBar,
					View.GONE);
			L.d(TAG,
					"updatestatusdialog emptyProgressBar visible = gone");
			remoteViews.setViewVisibility(R.id.emptyword, View.VISIBLE);
			break;
		case Constant.WEATHER_STATUS_UPDATING:
			remoteViews.setViewVisibility(R.id.update_touch_area,
					View.GONE);
			remoteViews.setViewVisibility(R.id.updatingProgressBar,
					View.VISIBLE);
			remoteViews.setViewVisibility(R.id.stop_update_touch_area,
					View.VISIBLE);
			remoteViews.setViewVisibility(R.id.emptyword, View.GONE);
			remoteViews.setViewVisibility(R.id.emptyProgressBar,
					View.VISIBLE);
			break;
		default:
			break;
		}
	}

	// Get the current widget information from URI
	private void checkIsFromCreate(Context context, int mywidgetId,
			boolean isFromCreateWidget, String myLocation) {
		// A new widget gets only click targets and an optional city label; other widgets are also
		// redrawn from the database.
		L.e(TAG,
				"updateAppWidget appWidgetId = %d, fromCreate: %b",
				mywidgetId, isFromCreateWidget);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_weather);

		if (isFromCreateWidget) {

			if (myLocation != null) {
				remoteViews.setTextViewText(R.id.City, myLocation);
			}
		}

		setPendingIntent(context, mywidgetId, remoteViews);

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		appWidgetManager.updateAppWidget(mywidgetId, remoteViews);
		// check RemoteView UI
		// From Add Widget ---> Display the settings UI
		// From Click update button || Config changed ----> update the
		// information

		if (!isFromCreateWidget)
			getWeatherInformation(mContext, mywidgetId, false);
	}

	/**
	 * Attaches every click action: forecast web pages from the widget's stored URLs, plus the
	 * stop, refresh and settings actions. Without a row, every page link opens one fixed default
	 * address.
	 */
	private void setPendingIntent(Context context, int mywidgetId,
			RemoteViews remoteViews) {
		String url, daytwourl, daythreeurl, dayfoururl, dayfiveurl, forecasturl;
		ContentResolver cr = context.getContentResolver();

		// cur means get the database from the Weather Table
		Uri uri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, mywidgetId);
		String[] projection = new String[] { "widgetid",
				"url",
				"daytwourl", "daythreeurl",
				"dayfoururl", "dayfiveurl",
				"forecasturl" };
		Cursor cur = cr.query(uri, projection, null, null, null);
		if (cur.getCount() == 0) {
			url = "http://www.accuweather.com/";
			daytwourl = "http://www.accuweather.com/";
			daythreeurl = "http://www.accuweather.com/";
			dayfoururl = "http://www.accuweather.com/";
			dayfiveurl = "http://www.accuweather.com/";
			forecasturl = "http://www.accuweather.com/";
		} else {
			cur.moveToFirst();
			int urlColumn = cur
					.getColumnIndex("url");
			int daytwourlColumn = cur
					.getColumnIndex("daytwourl");
			int daythreeurlColumn = cur
					.getColumnIndex("daythreeurl");
			int dayfoururlColumn = cur
					.getColumnIndex("dayfoururl");
			int dayfiveurlColumn = cur
					.getColumnIndex("dayfiveurl");
			int forecasturlColumn = cur
					.getColumnIndex("forecasturl");
			cur.moveToFirst();
			url = cur.getString(urlColumn);
			daytwourl = cur.getString(daytwourlColumn);
			daythreeurl = cur.getString(daythreeurlColumn);
			dayfoururl = cur.getString(dayfoururlColumn);
			dayfiveurl = cur.getString(dayfiveurlColumn);
			forecasturl = cur.getString(forecasturlColumn);
		}

		// Set ForCast Click Whole Event
		{
			Uri parseUri = Uri.parse(forecasturl);
			Intent parseIntent = new Intent(Intent.ACTION_VIEW, parseUri);
			// Request code 0 is shared by all page links; they stay separate because Intent
			// equality compares the data URI, and FLAG_UPDATE_CURRENT refreshes an existing match.
			PendingIntent parsePendingIntent = PendingIntent.getActivity(
					context, 0, parseIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.accuweather_link,
					parsePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.empty_accuweather_link,
					parsePendingIntent);
		}

		// Set the Weather after DayOne Forecast Pending Event
		Uri parseUri;
		Intent parseIntent;
		PendingIntent parsePendingIntent;
		{
			parseUri = Uri.parse(url);
			parseIntent = new Intent(Intent.ACTION_VIEW, parseUri);
			parsePendingIntent = PendingIntent.getActivity(context, 0,
					parseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.WeatherIconImageView,
					parsePendingIntent);
			remoteViews.setOnClickPendingIntent(
					R.id.WeatherIconImageViewAndBackGround, parsePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.WeatherRelativeLayout,
					parsePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.HighLowTemperature,
					parsePendingIntent);
		}
		// Set the Day 2 Forecast Pending Event
		{
			parseUri = Uri.parse(daytwourl);
			parseIntent = new Intent(Intent.ACTION_VIEW, parseUri);
			parsePendingIntent = PendingIntent.getActivity(context, 0,
					parseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.DayTwo,
					parsePendingIntent);
		}
		// Set the Day 3 Forecast Pending Event
		{
			parseUri = Uri.parse(daythreeurl);
			parseIntent = new Intent(Intent.ACTION_VIEW, parseUri);
			parsePendingIntent = PendingIntent.getActivity(context, 0,
					parseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.DayThree,
					parsePendingIntent);
		}
		// Set the Day 4 Forecast Pending Event
		{
			parseUri = Uri.parse(dayfoururl);
			parseIntent = new Intent(Intent.ACTION_VIEW, parseUri);
			parsePendingIntent = PendingIntent.getActivity(context, 0,
					parseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.DayFour,
					parsePendingIntent);
		}
		// Set the Day 5 Forecast Pending Event
		{
			parseUri = Uri.parse(dayfiveurl);
			parseIntent = new Intent(Intent.ACTION_VIEW, parseUri);
			parsePendingIntent = PendingIntent.getActivity(context, 0,
					parseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.DayFive,
					parsePendingIntent);
		}
		// Set the Stop Update Pending Event
		{
			Intent intent = new Intent(context, UpdateService.class);
			intent.putExtra("widgetid", mywidgetId);
			intent.setAction("com.galdador.android.widget.weather2.action.dostopupdatewidget");
			// The widget id is the request code because extras take no part in Intent equality;
			// with a shared code, every widget's button would carry the last widget's id.
			PendingIntent pendingIntent = PendingIntent.getService(context,
					mywidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.stop_update_touch_area,
					pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.emptyProgressBar,
					pendingIntent);
		}
		// Set the RefreshButton Pending Event
		{
			Intent intent = new Intent(context, UpdateService.class);
			intent.putExtra("widgetid", mywidgetId);
			// Marks the command as a manual reload, which enables the fail dialog and keeps the
			// success time unchanged.
			intent.putExtra("userclickreloadbutton", true);
			intent.setAction("com.galdador.android.widget.weather2.action.doupdatewidget");
			PendingIntent pendingIntent = PendingIntent.getService(context,
					mywidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.update_touch_area,
					pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.empty, pendingIntent);
		}
		// Set the SettingButton Pending Event
		{
			Intent settingIntent = new Intent(context, Settings.class);
			settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			settingIntent.putExtra("widgetid", mywidgetId);
			settingIntent.putExtra("fromcreate", false);
			// Same per-widget request code, for the same reason as the service intents above.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					mywidgetId, settingIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.settings_touch_area,
					pendingIntent);
		}

		if (cur != null) {
			cur.close();
			cur = null;
		}

	}

	/**
	 * Acts only when the snapshot shows a connected network and the device has finished setup
	 * (device_provisioned is 1).
	 */
	private void handleConnectivityChange(Context context) {
		if (netWorkInfo != null
				&& netWorkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
			int value = android.provider.Settings.Secure.getInt(getContentResolver(),
					"device_provisioned", 0);
			if (value == 1) {
				// Devices already been setup
				if (WeatherAppWidgetProvider.reBoot) {
					// The provider's reBoot flag is cleared first so later connectivity events
					// take the plain expiry check; this single pass shows the updating UI and
					// starts an update for every widget.
					WeatherAppWidgetProvider.reBoot = false;
					RemoteViews remoteViews = new RemoteViews(
							context.getPackageName(), R.layout.appwidget_weather);
					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(context);
					final int[] appWidgetIds = appWidgetManager
							.getAppWidgetIds(new ComponentName(context,
									WeatherAppWidgetProvider.class));
					mFailType = Weathers.Weather.NORMAL;
					remoteViews.setViewVisibility(R.id.update_touch_area,
							View.GONE);
					remoteViews.setViewVisibility(R.id.updatingProgressBar,
							View.VISIBLE);
					remoteViews.setViewVisibility(R.id.stop_update_touch_area,
							View.VISIBLE);
					remoteViews.setViewVisibility(R.id.emptyword, View.GONE);
					remoteViews.setViewVisibility(R.id.emptyProgressBar,
							View.VISIBLE);
					// One RemoteViews serves every widget; setPendingIntent replaces its click
					// targets with this widget's before each push.
					for (int i = 0; i < appWidgetIds.length; ++i) {
						setPendingIntent(context, appWidgetIds[i], remoteViews);
						appWidgetManager.updateAppWidget(appWidgetIds[i],
								remoteViews);
						updateWidget(mContext, appWidgetIds[i]);
					}
				} else {
					// Without the flag, a new connection only checks whether a scheduled update
					// was missed while offline.
					checkIfScheduleUpdateExpired(context);
				}
			}
		}
	}

}
