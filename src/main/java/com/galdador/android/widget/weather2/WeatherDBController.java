/*
 * Reads and writes one weather row per widget through a ContentResolver, addressing the row by the
 * widget id appended to Weathers.Weather.CONTENT_URI. Callers first call setWidgetId, then do one
 * of these: call insertDefaultValue to create the row; call a setter and then its matching update
 * method to change one column; call updateDBrow to store a fetched WeatherRecord; or call
 * setCursor and then getRowFromDB to read a row back. Every write goes through the one shared
 * ContentValues field, which is never cleared, so each insert or update sends every key this
 * instance has put so far. Forecast days are stored as flat column groups (the unprefixed today
 * columns, then daytwo to dayfive) that map to WeatherRecord indices 0 to 4.
 */
package com.galdador.android.widget.weather2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

import com.galdador.android.widget.weather2.constant.Constant;
import com.galdador.android.widget.weather2.constant.Weathers;
import com.galdador.android.widget.weather2.debug.L;

import java.util.Date;

public class WeatherDBController {
    private static final String TAG = "WeatherDBControler";
    /**
     * Matched as a substring of the lowercased ro.product.name in insertDefaultValue, so it only
     * matches while written in lowercase.
     */
    public static String US_SKU = "pa_cus1";
    
    private ContentResolver mResolver;
    private Context mContext;
    /**
     * Stays null until setWidgetId runs, and every resolver call in this class uses it, so
     * setWidgetId must come first.
     */
    private Uri mWeatherUri;
    private int mWidgetId;
    /**
     * mStatus, mDynamic, mUnit, mCityCode and mCityName hold values staged by the setters; each is
     * written only by its matching update method.
     */
    private int mStatus;
    private int mDynamic;
    private String mUnit;
    private String mCityCode;
    private String mCityName;
    /**
     * Supplied by setCursor and closed by getRowFromDB, so one cursor serves exactly one read.
     */
    private Cursor mCursor;
    /**
     * Accumulates keys across calls; a later update therefore re-sends columns put by earlier
     * calls on the same instance.
     */
    private ContentValues values;
    
    /**
     * Creates the single ContentValues reused by every insert and update for the life of this
     * controller.
     */
    public WeatherDBController(Context _context) {
        values = new ContentValues();
        mContext = _context;
        mResolver = mContext.getContentResolver();
    }
    
    public void setWidgetId (int widgetId) {
        mWidgetId = widgetId;
        // For widget id 7 the row address becomes CONTENT_URI followed by "/7"; later queries and
        // updates pass no selection and rely on this path alone.
        mWeatherUri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, mWidgetId);
    }
    
    public void setDynamic (int dynamic) {
        mDynamic = dynamic;
    }
    
    public void setCityCode (String cityCode) {
        mCityCode = cityCode;
    }
    
    public void setCityName (String cityName) {
        mCityName = cityName;
    }
    
    public void setStatus (int status) {
        mStatus = status;
    }
    
    public void setUnit (String unit) {
        mUnit = unit;
    }
    
    public void setCursor (Cursor cursor) {
        mCursor = cursor;
    }
    
    /**
     * Inserts a placeholder row for the current widget so reads can succeed before any weather has
     * been fetched.
     */
    public void insertDefaultValue() {
        values.put("widgetid",                 mWidgetId);
        values.put("dynamic",                  Constant.weatherRecordDynamicDefaultValue);
        // A product name such as "xx_PA_CUS1_yy" lowercases to contain "pa_cus1" and selects
        // Fahrenheit; any other name, or a null property, selects Celsius.
        String sku = SystemProperties.get("ro.product.name");
        if (sku != null && sku.toLowerCase().contains(US_SKU)) {
            values.put("unit", "F"); //default fahrenheit
        } else {
            values.put("unit", "C"); //default Celsius
        }
        // City fields start as empty strings, which is the value checkDisplayCityNameisEmpty tests
        // for.
        values.put("displaycityname",  "");
        values.put("citycode",         "");
        values.put("timezone",         "");
        values.put("status",           Constant.weatherRecordStatusDefaultValue);
        values.put("updatetime",       Constant.weatherRecordTimeDefaultValue);
        
        // Temperatures are stored as text, and getRowFromDB reads them back with getString.
        values.put("currenttemp",      "-1023");
        // The default weekday names are fixed strings, not derived from the current date.
        values.put("week",             "Tuesday");
        values.put("hightemp",         "-1023");
        values.put("lowtemp",          "1024");
        values.put("icon",             Constant.weatherRecordIconDefaultValue);
        values.put("url",              "http://www.accuweather.com/");
        
        values.put("daytwoweek",       "Wednesday");
        values.put("daytwohightemp",   "-1023");
        values.put("daytwolowtemp",    "1024");
        values.put("daytwoicon",       Constant.weatherRecordIconDefaultValue);
        values.put("daytwourl",        "http://www.accuweather.com/");
        
        values.put("daythreeweek",       "Thursday");
        values.put("daythreehightemp",   "-1023");
        values.put("daythreelowtemp",    "1024");
        values.put("daythreeicon",       Constant.weatherRecordIconDefaultValue);
        values.put("daythreeurl",        "http://www.accuweather.com/");
        
        values.put("dayfourweek",       "Friday");
        values.put("dayfourhightemp",   "-1023");
        values.put("dayfourlowtemp",    "1024");
        values.put("dayfouricon",       Constant.weatherRecordIconDefaultValue);
        values.put("dayfoururl",        "http://www.accuweather.com/");
        
        values.put("dayfiveweek",       "Saturday");
        values.put("dayfivehightemp",   "-1023");
        values.put("dayfivelowtemp",    "1024");
        values.put("dayfiveicon",       Constant.weatherRecordIconDefaultValue);
        values.put("dayfiveurl",        "http://www.accuweather.com/");
        
        values.put("forecasturl",      "http://www.accuweather.com/");

        // Depends on setWidgetId having run; the URI returned by insert is not used.
        mResolver.insert(mWeatherUri, values);
    }
    
    /**
     * Call setStatus first; for example, setStatus(2) followed by updateStatus writes 2 into the
     * status column of this widget's row.
     */
    public void updateStatus() {
        values.put("status", mStatus);
        // With null selection and arguments, the widget URI alone picks the row to update.
        mResolver.update(mWeatherUri, values, null, null);
    }
    
    /**
     * Requires setUnit beforehand; a null mUnit is put as a null value for the column.
     */
    public void updateUnit () {
        values.put("unit", mUnit);
        mResolver.update(mWeatherUri, values, null, null);
    }
    
    /**
     * Requires setDynamic beforehand, otherwise the field's default of 0 is written.
     */
    public void updateDynamic () {
        values.put("dynamic", mDynamic);
        mResolver.update(mWeatherUri, values, null, null);
    }
    
    /**
     * Requires setCityCode beforehand.
     */
    public void updateCityCode () {
        values.put("citycode", mCityCode);
        mResolver.update(mWeatherUri, values, null, null);
    }
    
    /**
     * Requires setCityName beforehand; it writes the displaycityname column that
     * checkDisplayCityNameisEmpty reads.
     */
    public void updateDisplayCityName () {
        values.put("displaycityname", mCityName);
        mResolver.update(mWeatherUri, values, null, null);
    }
    
    /**
     * Copies a freshly fetched WeatherRecord into the widget's row, marks the status as a
     * successful update and stamps the current time.
     */
    public void updateDBrow( WeatherRecord nowadaysWeather ) {
        values.put("status",               Constant.WEATHER_STATUS_UPDATE_SUCCESS);
        // Stored as milliseconds since the epoch; getRowFromDB reads it back with getLong.
        values.put("updatetime",           new Date().getTime());
        
        values.put("displaycityname",   nowadaysWeather.getCity());
        values.put("citycode",          nowadaysWeather.getCityCode());
        values.put("timezone",          nowadaysWeather.getTimeZone());
        values.put("currenttemp",       nowadaysWeather.getTemp());
        
        // Index 0 fills the unprefixed today columns, and indices 1 to 4 fill daytwo through
        // dayfive; todaydate is written here but not by insertDefaultValue.
        values.put("week",              nowadaysWeather.getWeek(0));
        values.put("todaydate",         nowadaysWeather.getmDate());
        
        values.put("hightemp",          nowadaysWeather.getHighTemp(0));
        values.put("lowtemp",           nowadaysWeather.getLowTemp(0));
        values.put("icon",              nowadaysWeather.getTempIcon(0));
        values.put("url",               nowadaysWeather.getUrl(0));

        values.put("daytwoweek",        nowadaysWeather.getWeek(1));
        values.put("daytwohightemp",    nowadaysWeather.getHighTemp(1));
        values.put("daytwolowtemp",     nowadaysWeather.getLowTemp(1));
        values.put("daytwoicon",        nowadaysWeather.getTempIcon(1));
        values.put("daytwourl",         nowadaysWeather.getUrl(1));

        values.put("daythreeweek",        nowadaysWeather.getWeek(2));
        values.put("daythreehightemp",    nowadaysWeather.getHighTemp(2));
        values.put("daythreelowtemp",     nowadaysWeather.getLowTemp(2));
        values.put("daythreeicon",        nowadaysWeather.getTempIcon(2));
        values.put("daythreeurl",         nowadaysWeather.getUrl(2));

        values.put("dayfourweek",         nowadaysWeather.getWeek(3));
        values.put("dayfourhightemp",     nowadaysWeather.getHighTemp(3));
        values.put("dayfourlowtemp",      nowadaysWeather.getLowTemp(3));
        values.put("dayfouricon",         nowadaysWeather.getTempIcon(3));
        values.put("dayfoururl",          nowadaysWeather.getUrl(3));

        values.put("dayfiveweek",         nowadaysWeather.getWeek(4));
        values.put("dayfivehightemp",     nowadaysWeather.getHighTemp(4));
        values.put("dayfivelowtemp",      nowadaysWeather.getLowTemp(4));
        values.put("dayfiveicon",         nowadaysWeather.getTempIcon(4));
        values.put("dayfiveurl",          nowadaysWeather.getUrl(4));

        // Weathers.Weather.FORECAST selects the record's extra URL slot, which holds the overall
        // forecast link.
        values.put("forecasturl",  nowadaysWeather.getUrl(Weathers.Weather.FORECAST));

        mResolver.update(mWeatherUri, values, null, null);
    }
    
    /**
     * Reads only the unit column of the widget's row.
     */
    public String getUnit() {
        String ret;
        final String cols[] = {"unit"};
        Cursor c = mResolver.query(mWeatherUri, cols, null, null, null);
        // The result of moveToFirst is not checked, so the row must already exist (for example
        // from insertDefaultValue) and the query must return a cursor.
        c.moveToFirst();
        ret = c.getString(c.getColumnIndex("unit"));
        
        c.close();
        
        return ret;
    }
    
    /**
     * Builds a WeatherRecord from the cursor given to setCursor, reading it from its current
     * position onward, and then closes that cursor.
     */
    public WeatherRecord getRowFromDB() {
        WeatherRecord rowData = new WeatherRecord();
        // Column indices are resolved once before the loop; getColumnIndex returns -1 for a column
        // that the cursor's projection lacks.
        int index_status                = mCursor.getColumnIndex("status");
        int index_dynamic               = mCursor.getColumnIndex("dynamic");
        int index_unit                  = mCursor.getColumnIndex("unit");
        int index_cityname              = mCursor.getColumnIndex("displaycityname");
        int index_citycode              = mCursor.getColumnIndex("citycode");
        int index_timezone              = mCursor.getColumnIndex("timezone");
        int index_updatetime            = mCursor.getColumnIndex("updatetime");
        int index_currenttemp           = mCursor.getColumnIndex("currenttemp");
        int index_todaydate             = mCursor.getColumnIndex("todaydate");
        int index_week                  = mCursor.getColumnIndex("week");
        int index_hightemp              = mCursor.getColumnIndex("hightemp");
        int index_lowtemp               = mCursor.getColumnIndex("lowtemp");
        int index_icon                  = mCursor.getColumnIndex("icon");
        int index_url                   = mCursor.getColumnIndex("url");
        
        int index_daytwo_dayofweek      = mCursor.getColumnIndex("daytwoweek");
        int index_daytwo_high_temp      = mCursor.getColumnIndex("daytwohightemp");
        int index_daytwo_low_temp       = mCursor.getColumnIndex("daytwolowtemp");
        int index_daytwo_icon           = mCursor.getColumnIndex("daytwoicon");
        int index_daytwo_url            = mCursor.getColumnIndex("daytwourl");
        
        int index_daythree_dayofweek    = mCursor.getColumnIndex("daythreeweek");
        int index_daythree_high_temp    = mCursor.getColumnIndex("daythreehightemp");
        int index_daythree_low_temp     = mCursor.getColumnIndex("daythreelowtemp");
        int index_daythree_icon         = mCursor.getColumnIndex("daythreeicon");
        int index_daythree_url          = mCursor.getColumnIndex("daythreeurl");

        int index_dayfour_dayofweek     = mCursor.getColumnIndex("dayfourweek");
        int index_dayfour_high_temp     = mCursor.getColumnIndex("dayfourhightemp");
        int index_dayfour_low_temp      = mCursor.getColumnIndex("dayfourlowtemp");
        int index_dayfour_icon          = mCursor.getColumnIndex("dayfouricon");
        int index_dayfour_url           = mCursor.getColumnIndex("dayfoururl");
        
        int index_dayfive_dayofweek     = mCursor.getColumnIndex("dayfiveweek");
        int index_dayfive_high_temp     = mCursor.getColumnIndex("dayfivehightemp");
        int index_dayfive_low_temp      = mCursor.getColumnIndex("dayfivelowtemp");
        int index_dayfive_icon          = mCursor.getColumnIndex("dayfiveicon");
        int index_dayfive_url           = mCursor.getColumnIndex("dayfiveurl");
        
        int index_forecasturl           = mCursor.getColumnIndex ("forecasturl");

        // The do-while reads the current position before moving, so the cursor must already sit on
        // a row. Each pass overwrites the same rowData, so with several rows the last one wins.
        do {
            int status = mCursor.getInt(index_status);
            int dynamic = mCursor.getInt(index_dynamic);
            String unit = mCursor.getString(index_unit);
            String cityname = mCursor.getString(index_cityname);
            String citycode = mCursor.getString(index_citycode);
            String timezone = mCursor.getString(index_timezone);
            
            long updatetime = mCursor.getLong(index_updatetime);
            String currentTemp = mCursor.getString(index_currenttemp);
            String todaydate = mCursor.getString(index_todaydate);
            String week = mCursor.getString(index_week);
            String highTemp = mCursor.getString(index_hightemp);
            String lowTemp = mCursor.getString(index_lowtemp);
            // Icons are read as integers and turned back into strings when set on the record, for
            // example 12 becomes "12".
            int icon = mCursor.getInt(index_icon);
            String url      = mCursor.getString(index_url);
            
            String daytwoWeek = mCursor.getString(index_daytwo_dayofweek);
            String daytwohighTemp = mCursor.getString(index_daytwo_high_temp);
            String daytwolowTemp = mCursor.getString(index_daytwo_low_temp);
            int daytwoicon = mCursor.getInt(index_daytwo_icon);
            String daytwourl      = mCursor.getString(index_daytwo_url);
            
            String daythreeWeek = mCursor.getString(index_daythree_dayofweek);
            String daythreehighTemp = mCursor.getString(index_daythree_high_temp);
            String daythreelowTemp = mCursor.getString(index_daythree_low_temp);
            int daythreeicon = mCursor.getInt(index_daythree_icon);
            String daythreeurl      = mCursor.getString(index_daythree_url);
            
            String dayfourWeek = mCursor.getString(index_dayfour_dayofweek);
            String dayfourhighTemp = mCursor.getString(index_dayfour_high_temp);
            String dayfourlowTemp = mCursor.getString(index_dayfour_low_temp);
            int dayfouricon = mCursor.getInt(index_dayfour_icon);
            String dayfoururl      = mCursor.getString(index_dayfour_url);
            
            String dayfiveWeek = mCursor.getString(index_dayfive_dayofweek);
            String dayfivehighTemp = mCursor.getString(index_dayfive_high_temp);
            String dayfivelowTemp = mCursor.getString(index_dayfive_low_temp);
            int dayfiveicon = mCursor.getInt(index_dayfive_icon);
            String dayfiveurl      = mCursor.getString(index_dayfive_url);
            
            String forecasturl = mCursor.getString(index_forecasturl);
            
            // Logs the main fields of each row read, for debugging.
            L.d(TAG,
                    "dynamic %d, status %d, displayCityName %s, updatetime %d, currentTemp = %s, highTemp = %s, lowTemp = %s, icon = %d",
                    dynamic, status, cityname, updatetime, currentTemp, highTemp, lowTemp, icon
            );

            L.d(TAG,
                    "daytwoicon = %d, daythreeicon = %d, dayfouricon = %d, dayfiveicon = %d,",
                        daytwoicon, daythreeicon, dayfouricon, dayfiveicon
            );

            // The record holds status as text, so status 1 is stored as "1".
            rowData.setState    ( Integer.toString(status) );
            rowData.setmDynamic ( dynamic );
            rowData.setmUnitsTemp (unit);
            rowData.setmCity(cityname);
            rowData.setmCityCode(citycode);
            rowData.setmTimeZone ( timezone);

            rowData.setmUpdateTime ( updatetime );
            rowData.setmTemp ( currentTemp );
            rowData.setmDate ( todaydate );
            
            rowData.setWeek(0, week);
            rowData.setHighTemp(0, highTemp);
            rowData.setLowTemp(0, lowTemp);
            // Today's values go to index 0, mirroring the index used by updateDBrow.
            rowData.setTempIcon(0, Integer.toString(icon));
            rowData.setUrl(0, url);
            
            rowData.setWeek(1, daytwoWeek);
            rowData.setHighTemp(1, daytwohighTemp);
            rowData.setLowTemp(1, daytwolowTemp);
            rowData.setTempIcon(1, Integer.toString(daytwoicon));
            rowData.setUrl(1, daytwourl);
            
            rowData.setWeek(2, daythreeWeek);
            rowData.setHighTemp(2, daythreehighTemp);
            rowData.setLowTemp(2, daythreelowTemp);
            rowData.setTempIcon(2, Integer.toString(daythreeicon));
            rowData.setUrl(2, daythreeurl);

            rowData.setWeek(3, dayfourWeek);
            rowData.setHighTemp(3, dayfourhighTemp);
            rowData.setLowTemp(3, dayfourlowTemp);
            rowData.setTempIcon(3, Integer.toString(dayfouricon));
            rowData.setUrl(3, dayfoururl);
            
            rowData.setWeek(4, dayfiveWeek);
            rowData.setHighTemp(4, dayfivehighTemp);
            rowData.setLowTemp(4, dayfivelowTemp);
            rowData.setTempIcon(4, Integer.toString(dayfiveicon));
            rowData.setUrl(4, dayfiveurl);
            
            // The FORECAST slot carries the overall forecast URL, as in updateDBrow.
            rowData.setUrl(Weathers.Weather.FORECAST, forecasturl);
        } while (mCursor.moveToNext());

        // Closing here means a second getRowFromDB call needs a new setCursor first.
        if (mCursor != null) {
            mCursor.close();
        }
        
        return rowData;
    }
    
    /**
     * Returns true when the widget's displaycityname is empty, when the query returns no cursor,
     * or when it returns no row.
     */
    private boolean checkDisplayCityNameisEmpty (ContentResolver resolver, Uri WeatherUri) {
        String cityName = "";
        final String cols[] = {"displaycityname"};
        Cursor cur = resolver.query(WeatherUri, cols, null, null, null);
        if (cur != null) {
            // When there is no row, cityName keeps its initial empty string and the method reports
            // empty.
            if (cur.moveToFirst()) {
                cityName = cur.getString(cur.getColumnIndex("displaycityname"));
            }
            
            // The cursor is closed whether or not a row was found.
            cur.close();
        }
        
        L.d(TAG, "checkDisplayCityNameisEmpty, cityName = " + cityName);
        // Compares against the empty string that insertDefaultValue writes for a new row.
        return cityName.equals("");
    }
}
