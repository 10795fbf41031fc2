/*
 * Shared constants for the weather widget: a debug switch, the preference file name and keys,
 * temperature unit and update interval codes, status codes, default values for a weather record,
 * content provider authorities and intent action strings. There is no logic here;
 * TEMP_UNIT_DEFAULT is the only field that is not final.
 */
package com.galdador.android.widget.weather2.constant;

public class Constant {

    // Turn on/Turn off debug
    public final static boolean DEBUG = true;

    //preferences file name
    public static final String PREFS_NAME = "com.galdador.android.widget.weather2";

    /**
     * Preference keys for the temperature scale and interval settings.
     */
    public static final String KEY_TEMP_UNIT = "TempScale";
    public static final String KEY_TEMP_INTERVAL = "TempInterval";

    //Sharedpreference - last update time key
    public static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    //Sharedpreference - last success update time key
    public static final String KEY_LAST_SUCCESS_UPDATE_TIME = "last_success_update_time";

    //Temperature unit
    public final static int TEMP_UNIT_FAHREHHEIT = 0;
    /**
     * Fahrenheit is 0 and Celsius is 1.
     */
    public final static int TEMP_UNIT_CELCIUS = 1;
    /**
     * Not final, so it can be reassigned at runtime; it starts as the Celsius code 1.
     */
    public static int TEMP_UNIT_DEFAULT = TEMP_UNIT_CELCIUS;

    //Weather Interval
    public static final int WEATHER_INTERVAL_1HR = 0;
    /**
     * Interval codes are consecutive from 0, ending with the manual code at 5.
     */
    public static final int WEATHER_INTERVAL_3HR = 1;
    public static final int WEATHER_INTERVAL_6HR = 2;
    public static final int WEATHER_INTERVAL_12HR = 3;
    public static final int WEATHER_INTERVAL_24HR = 4;
    public static final int WEATHER_INTERVAL_MANUAL = 5;

    /**
     * The default is the one-hour code, 0.
     */
    public static final int WEATHER_INTERVAL_DEFAULT = WEATHER_INTERVAL_1HR;

    //Weather Status
    public static final int WEATHER_STATUS_INIT = 0;
    /**
     * Status codes skip 2, and the fail code 4 is numbered above the success code 3, so compare
     * them for equality rather than by order.
     */
    public static final int WEATHER_STATUS_UPDATING = 1;
    public static final int WEATHER_STATUS_UPDATE_FAIL = 4;
    public static final int WEATHER_STATUS_UPDATE_SUCCESS = 3;
    public static final int WEATHER_STATUS_OUTOFDATE = 5;
    public static final int WEATHER_STATUS_NORMAL = 6;

    //Update Success dismiss time
    public static final long UPDATE_SUCCESS_DISMISS_TIME = 3000;

    /**
     * Defaults for a new weather record. Temperatures, url, unit and week names are strings, while
     * time, icon, dynamic and status are ints.
     */
    public static final int weatherRecordTimeDefaultValue = 0;
    /**
     * The high-temperature default is numerically below the low-temperature default.
     */
    public static final String weatherRecordHighTemperatureDefaultValue = "-1023";
    public static final String weatherRecordLowTemperatureDefaultValue = "1024";
    /**
     * The icon default of -1 lies outside the non-negative range of array indices.
     */
    public static final int weatherRecordIconDefaultValue = -1;
    public static final String weatherRecordStringDefaultValue = "";
    public static final int weatherRecordDynamicDefaultValue = 1;
    public static final String weatherRecordUrlDefaultValue = "http://www.accuweather.com/";
    public static final int weatherRecordStatusDefaultValue = 0;
    public static final String weatherRecordUnitDefaultValue = "C";
    /**
     * The week defaults name five consecutive weekdays, Tuesday through Saturday, one for each of
     * the five day slots.
     */
    public static final String weatherRecordWeekDefaultValue = "Tuesday";
    public static final String weatherRecordDayTwoWeekDefaultValue = "Wednesday";
    public static final String weatherRecordDayThreeWeekDefaultValue = "Thursday";
    public static final String weatherRecordDayFourWeekDefaultValue = "Friday";
    public static final String weatherRecordDayFiveWeekDefaultValue = "Saturday";
    /**
     * F, the counterpart of the C unit default above.
     */
    public static final String weatherRecordUnitUsSkuValue = "F";


    // weather provider authority
    public static final String AUTHORITY_WeatherProvider = "com.galdador.android.widget.weather2.weather";
    //city provider authority
    public static final String AUTHORITY_CityProvider = "com.galdador.android.widget.weather2.city";
    //preference city provider authority
    public static final String AUTHORITY_PreferenceCityProvider = "com.galdador.android.widget.weather2.preferencecity";

    /*
     * Intent actions
     */
    public static final String actionAddWidget = "com.galdador.android.widget.weather2.action.addwidget";
    public static final String actionDeleteWidget = "com.galdador.android.widget.weather2.action.deletewidget";
    public static final String actionConnectivityChange = "com.galdador.android.widget.weather2.action.connectivitychange";
    public static final String actionGetCityNameDone = "com.galdador.android.widget.weather2.action.getcitynamedone";
    public static final String actionDoUpdateWidget = "com.galdador.android.widget.weather2.action.doupdatewidget";
    public static final String actionDoStopUpdateWidget = "com.galdador.android.widget.weather2.action.dostopupdatewidget";
    public static final String actionRefreshAllWidget = "com.galdador.android.widget.weather2.action.refreshallwidget";
    public static final String actionStartThreads = "com.galdador.android.widget.weather2.action.startthreads";
    public static final String actionStopAllThreads = "com.galdador.android.widget.weather2.action.stopallthreads";
    public static final String actionMergedReceiver = "com.galdador.android.widget.weather2.action.mergedReceiver";

    //action schedule time
    public static final String actionSchedule = "com.galdador.android.widget.weather2.scheduleAction";

    // Action preference item
    public static final String actionSettingUnit = "com.galdador.android.breeze.widget.settings.units";
    /**
     * These preference actions do not share the weather2 prefix used by the other actions, so
     * intent filters must match them exactly as written.
     */
    public static final String actionSettingUpdate = "com.galdador.android.widget.settings.update";
    public static final String actionWeatherAutoupdate = "com.galdador.android.widget.weather2.autoupdate";

    /**
     * Language and country joined by an underscore, the form Locale.toString gives for Portuguese
     * in Portugal.
     */
    public static final String LOCALE_PORTUGAL_STR = "pt_PT";

    /**
     * AM and PM markers used with the Portuguese locale.
     */
    public static final String PORTUGUESE_AM_STR = "AM";
    public static final String PORTUGUESE_PM_STR = "PM";

    /*addwidget action*/
    public static final String actionDoLaunchSetting = "com.galdador.android.widget.weather2.action.launchsetting";
    public static final String actionCheckIsFromCreate = "com.galdador.android.widget.weather2.action.checkIsFromCreate";

}
