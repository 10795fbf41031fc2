/*
 * Keeps one row per widget, holding its settings and a five-day forecast, in a SQLite table that
 * its own helper creates, and serves it through a content provider. A URI selects either the whole
 * table or one row keyed by widget id; single-row operations add a widgetid equality to the
 * selection. query, insert, delete and update are synchronized on the provider instance, so they
 * run one at a time, and each write notifies the content resolver. A change of schema version
 * drops the table and creates it again, so stored rows are lost.
 */
package com.galdador.android.widget.weather2.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.galdador.android.widget.weather2.constant.Weathers;
import com.galdador.android.widget.weather2.debug.L;

import java.util.HashMap;

public class WeatherProvider extends ContentProvider {
    private static final String TAG = "WeatherProvider";

    // Matcher Id
    private static final int WEATHERS = 1;
    /**
     * URI codes: "weather" maps to WEATHERS and "weather/#" to WEATHER_ID.
     */
    private static final int WEATHER_ID = 2;

    private static final UriMatcher sUriMatcher;
    private static HashMap<String, String> sWeatherProjectionMap;

    // Database Parameters
    private static final String TABLE_NAME = "weather";
    private static final String DATABASE_NAME = "weather.db";
    /**
     * Raising this makes the helper call onUpgrade on the next open, which wipes every widget row.
     */
    private static final int DATABASE_VERSION = 3;

    private DatabaseHelper mDBHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // WIDGETID is an INTEGER PRIMARY KEY, so it is SQLite's rowid. Inserting with widgetid
            // 42 returns row id 42, and a second insert with 42 fails.
            L.d(TAG, "SQLiteOpenHelper, onCreate(SQLiteDatabase db)");

            // One row per widget, holding its settings and a five-day forecast
            db.execSQL("create table " + TABLE_NAME + "("
                    + Weathers.Weather.WIDGETID + " integer primary key, "
                    + Weathers.Weather.DYNAMIC + " integer, "
                    + Weathers.Weather.UNIT + " text, "
                    + Weathers.Weather.DISPLAYCITYNAME + " text, "
                    + Weathers.Weather.CITYCODE + " text, "
                    + Weathers.Weather.TIMEZONE + " text, "
                    + Weathers.Weather.STATUS + " integer, "
                    + Weathers.Weather.UPDATETIME + " integer, "

                    + Weathers.Weather.CURRENTTEMP + " text, "

                    + Weathers.Weather.WEEK + " text, "
                    + Weathers.Weather.TODAYDATE + " text, "
                    + Weathers.Weather.HIGHTEMP + " text, "
                    + Weathers.Weather.LOWTEMP + " text, "
                    + Weathers.Weather.ICON + " integer, "
                    + Weathers.Weather.URL + " text, "

                    + Weathers.Weather.DAYTWOWEEK + " text, "
                    + Weathers.Weather.DAYTWOHIGHTEMP + " text, "
                    + Weathers.Weather.DAYTWOLOWTEMP + " text, "
                    + Weathers.Weather.DAYTWOICON + " integer, "
                    + Weathers.Weather.DAYTWOURL + " text, "

                    + Weathers.Weather.DAYTHREEWEEK + " text, "
                    + Weathers.Weather.DAYTHREEHIGHTEMP + " text, "
                    + Weathers.Weather.DAYTHREELOWTEMP + " text, "
                    + Weathers.Weather.DAYTHREEICON + " integer, "
                    + Weathers.Weather.DAYTHREEURL + " text, "

                    + Weathers.Weather.DAYFOURWEEK + " text, "
                    + Weathers.Weather.DAYFOURHIGHTEMP + " text, "
                    + Weathers.Weather.DAYFOURLOWTEMP + " text, "
                    + Weathers.Weather.DAYFOURICON + " integer, "
                    + Weathers.Weather.DAYFOURURL + " text, "

                    + Weathers.Weather.DAYFIVEWEEK + " text, "
                    + Weathers.Weather.DAYFIVEHIGHTEMP + " text, "
                    + Weathers.Weather.DAYFIVELOWTEMP + " text, "
                    + Weathers.Weather.DAYFIVEICON + " integer, "
                    + Weathers.Weather.DAYFIVEURL + " text, "

                    + Weathers.Weather.FORECASTURL + " text"
                    + ");");
        }

        // Drops the table and recreates it with the current schema
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            L.d(TAG, "SQLiteOpenHelper, onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)");
            L.d(TAG, "SQLiteOpenHelper onUpgrade, oldVersion = " + oldVersion
                    + ", newVersion = " + newVersion);

            // IF EXISTS lets this succeed even if the table is missing; onCreate then builds the
            // current schema.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }// inner class DatabaseHelper

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The authority ends in ".weather" and the paths reuse TABLE_NAME.
        sUriMatcher.addURI("com.galdador.android.widget.weather2.weather", TABLE_NAME, WEATHERS);
        sUriMatcher.addURI("com.galdador.android.widget.weather2.weather", TABLE_NAME + "/#", WEATHER_ID);

        // The keys are literal strings, while the schema uses Weathers.Weather constants. Both
        // must name the same columns, or the whole-table query rejects that column.
        sWeatherProjectionMap = new HashMap<String, String>();
        sWeatherProjectionMap.put("widgetid", "widgetid");
        sWeatherProjectionMap.put("dynamic", "dynamic");
        sWeatherProjectionMap.put("unit", "unit");
        sWeatherProjectionMap.put("displaycityname", "displaycityname");
        sWeatherProjectionMap.put("citycode", "citycode");
        sWeatherProjectionMap.put("timezone", "timezone");
        sWeatherProjectionMap.put("status", "status");
        sWeatherProjectionMap.put("updatetime", "updatetime");

        sWeatherProjectionMap.put("currenttemp", "currenttemp");

        sWeatherProjectionMap.put("week", "week");
        sWeatherProjectionMap.put("todaydate", "todaydate");
        sWeatherProjectionMap.put("hightemp", "hightemp");
        sWeatherProjectionMap.put("lowtemp", "lowtemp");
        sWeatherProjectionMap.put("icon", "icon");
        sWeatherProjectionMap.put("url", "url");

        sWeatherProjectionMap.put("daytwoweek", "daytwoweek");
        sWeatherProjectionMap.put("daytwohightemp", "daytwohightemp");
        sWeatherProjectionMap.put("daytwolowtemp", "daytwolowtemp");
        sWeatherProjectionMap.put("daytwoicon", "daytwoicon");
        sWeatherProjectionMap.put("daytwourl", "daytwourl");

        sWeatherProjectionMap.put("daythreeweek", "daythreeweek");
        sWeatherProjectionMap.put("daythreehightemp", "daythreehightemp");
        sWeatherProjectionMap.put("daythreelowtemp", "daythreelowtemp");
        sWeatherProjectionMap.put("daythreeicon", "daythreeicon");
        sWeatherProjectionMap.put("daythreeurl", "daythreeurl");

        sWeatherProjectionMap.put("dayfourweek", "dayfourweek");
        sWeatherProjectionMap.put("dayfourhightemp", "dayfourhightemp");
        sWeatherProjectionMap.put("dayfourlowtemp", "dayfourlowtemp");
        sWeatherProjectionMap.put("dayfouricon", "dayfouricon");
        sWeatherProjectionMap.put("dayfoururl", "dayfoururl");

        sWeatherProjectionMap.put("dayfiveweek", "dayfiveweek");
        sWeatherProjectionMap.put("dayfivehightemp", "dayfivehightemp");
        sWeatherProjectionMap.put("dayfivelowtemp", "dayfivelowtemp");
        sWeatherProjectionMap.put("dayfiveicon", "dayfiveicon");
        sWeatherProjectionMap.put("dayfiveurl", "dayfiveurl");

        sWeatherProjectionMap.put("forecasturl", "forecasturl");
    }

    @Override
    public boolean onCreate() {
        L.d(TAG, "ContentProvider, onCreate()");

        // The helper does not open the database here; the first getReadableDatabase or
        // getWritableDatabase call creates or upgrades it.
        mDBHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
        case WEATHERS:
            qb.setTables(TABLE_NAME);
            // Only the whole-table form sets a projection map. In the single-row form, requested
            // columns are passed through as given.
            qb.setProjectionMap(sWeatherProjectionMap);
            break;
        case WEATHER_ID:
            qb.setTables(TABLE_NAME);

            String weatherId = uri.getPathSegments().get(1);
            // Example: ".../weather/42" gives widgetid=42, joined with AND to any selection the
            // caller passes.
            qb.appendWhere(Weathers.Weather.WIDGETID + "=" + weatherId);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL" + uri);
        }

        String orderby;
        if (TextUtils.isEmpty(sortOrder)) {
            // With no sort order given, rows come highest widgetid first.
            orderby = "widgetid DESC";
        } else {
            orderby = sortOrder;
        }

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // Unlike CityProvider, query errors are not caught here and reach the caller.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, orderby);
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;

        // The bare path is a directory type and the numbered path an item type.
        switch (sUriMatcher.match(uri)) {
        case WEATHERS:
            type = "vnd.android.cursor.dir/vnd.com.acer.android.widget.weather2";
            break;
        case WEATHER_ID:
            type = "vnd.android.cursor.item/vnd.com.acer.android.widget.weather2";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI" + uri);
        }

        return type;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        // A numbered URI is required, but its number is not used; any widget id must be supplied
        // in values.
        if (sUriMatcher.match(uri) != WEATHER_ID) {
            throw new IllegalArgumentException("Unknown URI" + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // If values are empty, "icon" is set to NULL so that SQLite can still insert a row.
        long rowId = db.insert(TABLE_NAME, "icon", values);

        // insert returns -1 on failure, which leads to the SQLException below. On success the URI
        // is Weathers.Weather.CONTENT_URI plus the row id, which is the widget id.
        if (rowId > 0) {
            Uri WeatherUri = ContentUris.withAppendedId(
                    Weathers.Weather.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(WeatherUri, null);
            return WeatherUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        String finalWhere;

        switch (sUriMatcher.match(uri)) {
        case WEATHERS:
            count = db.delete(TABLE_NAME, where, whereArgs);
            break;
        case WEATHER_ID:
            // The "#" pattern makes this segment digits only. Example: ".../weather/42" with where
            // "status=?" deletes with Weathers.Weather.WIDGETID + "=42 AND (status=?)".
            String weatherId = uri.getPathSegments().get(1);
            /*
             * Starting a finalWhere clause in which the final selection is a
             * combination of the original selection criteria plus the widget ID
             */
            finalWhere = Weathers.Weather.WIDGETID + "=" + weatherId;
            /*
             * If there were additional selection criteria, append them to the
             * final WHERE clause
             */
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND (" + where + ')';
            }
            count = db.delete(TABLE_NAME, finalWhere, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        String finalWhere;

        switch (sUriMatcher.match(uri)) {
        case WEATHERS:
            count = db.update(TABLE_NAME, values, where, whereArgs);
            break;
        case WEATHER_ID:
            // Example: ".../weather/42" with where "unit=?" gives Weathers.Weather.WIDGETID + "=42
            // AND (unit=?)", and whereArgs fill only the caller's placeholders.
            String weatherId = uri.getPathSegments().get(1);
            /*
             * Starting a finalWhere clause in which the final selection is a
             * combination of the original selection criteria plus the widget ID
             */
            finalWhere = Weathers.Weather.WIDGETID + "=" + weatherId;

            /*
             * If there were additional selection criteria, append them to the
             * final WHERE clause
             */
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND (" + where + ')';
            }

            count = db.update(TABLE_NAME, values, finalWhere, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Cursors from query registered on this URI see the change even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}// class WeatherProvider
