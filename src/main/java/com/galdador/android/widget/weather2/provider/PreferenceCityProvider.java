/*
 * Keeps recently picked cities in preferencecity.db, with one identically shaped table for each
 * name in Cities.tableNameArray. chooseTable routes each request: the bare "systemlangtable" path
 * goes to the table Cities.chooseTableBySystem returns, and "systemlangtable/N" goes to the Nth
 * table name. onCreate only builds the helper, and each query, insert or update then opens the
 * database through it. Inserts and updates notify observers of the URI, query registers its cursor
 * for those notifications, and delete always throws.
 */
package com.galdador.android.widget.weather2.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galdador.android.widget.weather2.constant.Cities;
import com.galdador.android.widget.weather2.debug.L;

/**
 * Keeps the cities the user picked, from city.db or from the online search, in preferencecity.db:
 * one table per language, a city having the same _id in every table.
 */
public class PreferenceCityProvider extends ContentProvider {

    /**
     * Tag passed to every L.d log line of the provider and its helper.
     */
    private static final String TAG = "PreferenceCityProvider";

    /**
     * Match code for the path with no number, which selects the table for the system language.
     */
    private static final int SYSTEM_LANG_TABLE = 1;
    /**
     * The number is an index into Cities.tableNameArray.
     */
    private static final int TABLE_NAME_ARRAY_INDEX = 2;

    /**
     * Built once in the static block, so every provider instance shares it; any URI outside the
     * two paths matches NO_MATCH.
     */
    private static final UriMatcher sUriMatcher;

    private static final String DATABASE_NAME = "preferencecity.db";
    /**
     * onUpgrade only logs, so raising this number would leave existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Set in onCreate; query, insert and update all reach the database through it.
     */
    private DatabaseHelper mDBHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            L.d(TAG, "SQLiteOpenHelper, onCreate(SQLiteDatabase db)");

            // Each table uses _id as an integer primary key, so the same city id can be written
            // into every language table; updatetime lets readers order recent entries, as the
            // tests do with "updatetime DESC".
            for (int i = 0; i < Cities.tableNameArray.length; i++) {
                db.execSQL("create table " + Cities.tableNameArray[i] + "("
                        + Cities.City._ID + " integer primary key, "
                        + Cities.City.CITYNAME + " text, "
                        + Cities.City.CITYCODE + " text, "
                        + Cities.City.CITYNAME_LOCAL + " text, "
                        + Cities.City.ISINPRELOADDATABASE + " integer, "
                        + Cities.City.UPDATETIME + " integer"
                        + ");");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs; no table is altered or recreated.
            L.d(TAG, "SQLiteOpenHelper onUpgrade, oldVersion = " + oldVersion
                    + ", newVersion = " + newVersion);
        }
    }// inner class DatabaseHelper

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.galdador.android.widget.weather2.preferencecity", "systemlangtable", SYSTEM_LANG_TABLE);
        // "#" matches only a numeric segment, so "systemlangtable/3" routes to table index 3,
        // while "systemlangtable/abc" is NO_MATCH.
        sUriMatcher.addURI("com.galdador.android.widget.weather2.preferencecity", "systemlangtable/#", TABLE_NAME_ARRAY_INDEX);
    }

    // The system language's table, or the one at the index the URI ends with
    private String chooseTable(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case SYSTEM_LANG_TABLE:
            return Cities.chooseTableBySystem();
        case TABLE_NAME_ARRAY_INDEX:
            // Segment 1 is the number after "systemlangtable"; a number past the end of
            // tableNameArray throws ArrayIndexOutOfBoundsException instead of the
            // IllegalArgumentException below.
            return Cities.tableNameArray[Integer.parseInt(uri.getPathSegments().get(1))];
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        L.d(TAG, "ContentProvider, onCreate()");
        // Building the helper does not open the file; SQLiteOpenHelper creates the tables on the
        // first getReadableDatabase or getWritableDatabase call.
        mDBHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // chooseTable throws for an unmatched URI before the database is opened.
        qb.setTables(chooseTable(uri));

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // No grouping or having clause is applied; a null projection returns all six columns.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor see the notifyChange calls that insert and update make on the same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Any URI other than the bare path gets the item type, including URIs that match nothing.
        return sUriMatcher.match(uri) == SYSTEM_LANG_TABLE ? Cities.City.CONTENT_TYPE
                : Cities.City.CONTENT_ITEM_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the indexed form is accepted, so the caller must name a language table; writing a
        // city to every language takes one insert per index.
        if (sUriMatcher.match(uri) != TABLE_NAME_ARRAY_INDEX) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // "citycode" is the null-column hack that lets an empty ContentValues still add a row;
        // because _id is the integer primary key, the returned row id equals any _id put in
        // values.
        long rowId = db.insert(chooseTable(uri), "citycode", values);

        // insert returns -1 when it fails, for example on a duplicate _id, and that case falls
        // through to the SQLException.
        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            // Returns the URI exactly as given, with no row id appended.
            return uri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Recent cities are not deleted: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // A null where updates every row of the table; the change is notified even when count is
        // 0.
        int count = db.update(chooseTable(uri), values, where, whereArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}// class PreferenceCityProvider
