/*
 * Serves city lists from a prebuilt SQLite file that ships in the app's assets, through a content
 * provider. On creation it deletes a file that cannot be opened or whose stored version is below
 * DATABASE_VERSION. The singleton helper then copies the asset into place if the file is missing,
 * the version is stamped, and the file is opened. Queries use either the table that
 * Cities.chooseTableBySystem returns or an entry of Cities.tableNameArray picked by a number in
 * the URI. Insert, delete and update always act on the chooseTableBySystem table and notify the
 * content resolver.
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
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.galdador.android.widget.weather2.constant.Cities;
import com.galdador.android.widget.weather2.debug.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class CityProvider extends ContentProvider {

    private static final String TAG = "CityProvider";

    /**
     * URI codes: "systemlangtable" maps to 1 and "systemlangtable/#" to 2.
     */
    private static final int SYSTEM_LANG_TABLE = 1;
    private static final int TABLE_NAME_ARRAY_INDEX = 2;

    private static final UriMatcher sUriMatcher;
    /**
     * Each allowed column maps to itself. With a projection map set, SQLiteQueryBuilder rejects a
     * requested column that is not listed.
     */
    private static HashMap<String, String> sCityProjectionMap;

    private static final String DATABASE_NAME = "city.db";
    /**
     * Set only in onCreate. The helper's checkDataBase, copyDataBase and openDataBase join it with
     * DATABASE_NAME, so they must run after onCreate has set it.
     */
    private static String DATABASE_PATH;
    /**
     * Stamped onto the file in onCreate; a file with a lower stored version is deleted and copied
     * again from the assets.
     */
    private static final int DATABASE_VERSION = 2;

    private CityDataBaseHelper mDBHelper;

    static class CityDataBaseHelper extends SQLiteOpenHelper {

        private static CityDataBaseHelper sSingleton = null;

        /**
         * The first context passed creates the shared helper; later calls return that same helper
         * whatever context they pass.
         */
        public static synchronized CityDataBaseHelper getInstance(Context context) {
            if (sSingleton == null) {
                sSingleton = new CityDataBaseHelper(context);
            }
            return sSingleton;
        }

        private SQLiteDatabase myDataBase;
        private Context mContext;

        CityDataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.mContext = context;
        }

        /**
         * When the file is missing, getReadableDatabase first creates an empty database in the
         * databases directory, and copyDataBase then writes the asset over it. A copy failure
         * becomes an Error, which stops provider creation.
         */
        public void createDataBase() throws IOException {
            boolean dbExist = checkDataBase();

            if (dbExist) {
                L.d(TAG, "db exists");

                this.getWritableDatabase();

            } else {
                L.d(TAG, "db does not exist");

                this.getReadableDatabase();

                try {
                    copyDataBase();
                } catch (IOException e) {
                    throw new Error("Error copying database");
                }
            }
        }

        /**
         * Checks only that the file exists, not that it is valid; onCreate has already deleted
         * unreadable files.
         */
        private boolean checkDataBase() {
            String myPath = DATABASE_PATH + DATABASE_NAME;
            File dataBase = new File(myPath);

            return dataBase.exists();
        }

        // Copies the prebuilt database from the assets over the database file
        private void copyDataBase() throws IOException {
            InputStream myInput = mContext.getAssets().open(DATABASE_NAME);

            String outFileName = DATABASE_PATH + DATABASE_NAME;
            OutputStream myOutput = new FileOutputStream(outFileName);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, so the loop stops there; each pass writes only the
            // bytes actually read.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        }

        /**
         * Opens a separate read-write handle held in myDataBase, apart from the handles
         * SQLiteOpenHelper manages; close shuts both.
         */
        public void openDataBase() throws SQLException {
            String myPath = DATABASE_PATH + DATABASE_NAME;
            myDataBase = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READWRITE);
        }

        @Override
        public synchronized void close() {

            if (myDataBase != null)
                myDataBase.close();
            super.close();
        }

        /**
         * Only logs; the tables come from the copied asset file, not from SQL run here.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            L.d(TAG, "SQLiteOpenHelper, onCreate(SQLiteDatabase db)");
        }

        /**
         * Only logs; outdated files are replaced by deletion in the provider's onCreate, not
         * migrated here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            L.d(TAG,
                    "SQLiteOpenHelper, onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)");
            L.d(TAG, "SQLiteOpenHelper onUpgrade, oldVersion = " + oldVersion
                    + ", newVersion = " + newVersion);
        }
    }// class CityDataBaseHelper

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.galdador.android.widget.weather2.city", "systemlangtable", SYSTEM_LANG_TABLE);
        sUriMatcher.addURI("com.galdador.android.widget.weather2.city", "systemlangtable/#", TABLE_NAME_ARRAY_INDEX);

        sCityProjectionMap = new HashMap<String, String>();
        sCityProjectionMap.put("_id", "_id");
        sCityProjectionMap.put("cityname", "cityname");
        sCityProjectionMap.put("citycode", "citycode");
        sCityProjectionMap.put("cityname_local", "cityname_local");
    }

    /**
     * Factory for the helper; it returns the process-wide singleton.
     */
    protected CityDataBaseHelper getDatabaseHelper(Context context) {
        return CityDataBaseHelper.getInstance(context);
    }

    @Override
    public boolean onCreate() {

        L.d(TAG, "ContentProvider, onCreate()");
        // The parent directory of the path the system gives for city.db, with a trailing slash so
        // that DATABASE_NAME can be appended.
        DATABASE_PATH = getContext().getDatabasePath(DATABASE_NAME).getParent() + "/";
        // Begin check dbFile
        // Delete an existing database file that is outdated or cannot be opened
        String myPath = DATABASE_PATH + DATABASE_NAME;
        File dbFile = new File(myPath);
        if (dbFile.exists()) {
            try {
                // A file that cannot be opened throws SQLiteException and is deleted
                // below, so a fresh copy is made.
                SQLiteDatabase checkdb = SQLiteDatabase.openDatabase(myPath, null,
                        SQLiteDatabase.OPEN_READWRITE);
                // Example: a stored version of 1 is below 2, so the file is deleted and copied
                // again; version 2 or higher is kept.
                int oldVersion = checkdb.getVersion();
                checkdb.close();

                L.d(TAG, "ContentProvider onCreate(), dbFile exists, old = "
                        + oldVersion + ", new = " + DATABASE_VERSION);
                if (oldVersion < DATABASE_VERSION) {
                    L.d(TAG, "ContentProvider onCreate() dbFile exists, but is old, delete.");
                    getContext().deleteDatabase(DATABASE_NAME);
                } else {
                    L.d(TAG, "ContentProvider onCreate() dbFile exists, and it is the lastest version.");
                }

            } catch (SQLiteException se) {
                L.d(TAG, "ContentProvider Catch SQLiteException,Delete DataBase");
                se.printStackTrace();
                getContext().deleteDatabase(DATABASE_NAME);
            }
        }
        // End check dbFile

        mDBHelper = getDatabaseHelper(getContext());
        // Runs after any deletion above, so a removed file is copied fresh from the assets.
        try {
            mDBHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        // Writes DATABASE_VERSION into the file, whatever version the asset was built with, so the
        // check on the next start keeps it.
        SQLiteDatabase checkdb = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READWRITE);
        checkdb.setVersion(DATABASE_VERSION);
        checkdb.close();

        try {
            // Any SQLException from opening propagates, and provider creation fails.
            mDBHelper.openDataBase();
        } catch (SQLException sqle) {
            throw sqle;
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;
        // Example: ".../systemlangtable/3" has path segments "systemlangtable" and "3", so the
        // query reads Cities.tableNameArray[3]. An index outside the array throws before the try
        // below.
        int whichTable = sUriMatcher.match(uri);

        switch (whichTable) {
        case SYSTEM_LANG_TABLE:
            qb.setTables(Cities.chooseTableBySystem());
            qb.setProjectionMap(sCityProjectionMap);
            break;
        case TABLE_NAME_ARRAY_INDEX:
            int tablenameArrayIndex = Integer.parseInt(uri.getPathSegments().get(1));
            qb.setTables(Cities.tableNameArray[tablenameArrayIndex]);
            qb.setProjectionMap(sCityProjectionMap);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL:" + uri);
        }

        String orderby;
        if (TextUtils.isEmpty(sortOrder)) {
            // With no sort order given, rows come newest _id first.
            orderby = "_id DESC";
        } else {
            orderby = sortOrder;
        }

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // Any query failure, such as a column not in the projection map, is logged and yields a
        // null cursor, so callers must check for null.
        try {
            c = qb.query(db, projection, selection, selectionArgs, null, null,
                    orderby);
        } catch (Exception e) {
            L.e(TAG, "Query fail: " + e.toString());
            return c;
        }
        // Lets the cursor refresh when notifyChange is later called for this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        int whichTable = sUriMatcher.match(uri);

        switch (whichTable) {
        // The bare path is a directory type and the numbered path an item type.
        case SYSTEM_LANG_TABLE:
            type = "vnd.android.cursor.dir/vnd.com.acer.android.breeze.widget.city";
            break;
        case TABLE_NAME_ARRAY_INDEX:
            type = "vnd.android.cursor.item/vnd.com.acer.android.breeze.widget.city";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI" + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the numbered form is accepted, but its number is not used; the row goes into the
        // chooseTableBySystem table.
        if (sUriMatcher.match(uri) != TABLE_NAME_ARRAY_INDEX) {
            throw new IllegalArgumentException("Unknown URI" + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // If values are empty, "citycode" is set to NULL so that SQLite can still insert a row.
        long rowId = db.insert(Cities.chooseTableBySystem(), "citycode", values);

        // insert returns -1 on failure, which leads to the SQLException below. The new URI appends
        // the row id to Cities.City.CONTENT_URI.
        if (rowId > 0) {
            Uri cityUri = ContentUris.withAppendedId(Cities.City.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(cityUri, null);
            return cityUri;
        }

        throw new SQLException("Failed to insert row into" + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
        case SYSTEM_LANG_TABLE:
            count = db.delete(Cities.chooseTableBySystem(), where, whereArgs);
            break;
        case TABLE_NAME_ARRAY_INDEX:
            // In delete and update, the number in the URI is a row id, not the table index it is
            // in query. Example: ".../systemlangtable/7" with where "citycode=?" gives
            // Cities.City._ID + "=7 AND (citycode=?)".
            String cityId = uri.getPathSegments().get(1);
            count = db.delete(Cities.chooseTableBySystem(),
                    Cities.City._ID
                    + "="
                    + cityId
                    + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""), whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when no row matched.
        getContext().getContentResolver().notifyChange(uri,
                null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
        case SYSTEM_LANG_TABLE:
            count = db.update(Cities.chooseTableBySystem(), values,
                    where, whereArgs);
            break;
        case TABLE_NAME_ARRAY_INDEX:
            // Same where-clause composition as delete; the number is matched against
            // Cities.City._ID in the chooseTableBySystem table.
            String cityId = uri.getPathSegments().get(1);
            count = db.update(Cities.chooseTableBySystem(), values,
                    Cities.City._ID
                    + "="
                    + cityId
                    + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""), whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of this URI are told of the change even if count is 0.
        getContext().getContentResolver().notifyChange(uri,
                null);
        return count;

    }

}// class CityProvider
