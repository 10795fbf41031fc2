/*
 * Lets the user choose a city for the home-screen widget whose id arrives as the "widgetid" extra,
 * and finishes at once when that extra is missing. Each change to the search field runs the
 * adapter's filter, which calls runQuery. runQuery merges nine cursors: cities already found
 * online, then matches from the preference table and the preload table, so matches can be tapped
 * before any search. Tapping a row opens Settings; when Settings returns RESULT_OK, the city is
 * written to the widget's row, recorded as a recent city and handed to UpdateService. The online
 * search runs on a worker thread that fetches XML, buffers each new city in
 * WeatherSelectCity.bufferCursorElements and notifies the preference URI, so the content Observer
 * re-runs the query. mHandler switches the controls between searching and idle, and MergedReceiver
 * chooses the empty-list message from broadcasts sent by the query and the search.
 */
package com.galdador.android.widget.weather2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.android.widget.weather2.constant.Cities;
import com.galdador.android.widget.weather2.constant.Weathers;
import com.galdador.android.widget.weather2.debug.L;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The activity is its own list click listener, text watcher, filter query provider and button
 * listener, so typing, row taps and the three buttons all arrive back in this class.
 */
public class WeatherConfigure extends ListActivity implements
        AdapterView.OnItemClickListener, TextWatcher, FilterQueryProvider, View.OnClickListener {
    private static final String TAG = "WeatherConfigure";
    /**
     * Request code for the Settings activity started in onItemClick; onActivityResult acts on this
     * code alone.
     */
    private static final int FROM_PRELOAD_CITY = 0;
    /**
     * What codes for mHandler: STOP restores the idle controls, START switches to the searching
     * state, and SHOW_LOADING is a self-repeating tick.
     */
    private static final int MSG_SEARCH_STOP = 0;
    private static final int MSG_SEARCH_START = 1;
    private static final int MSG_SHOW_LOADING = 2;
    /**
     * Written into the _id column of rows found online, so those rows carry "-1" where database
     * rows carry their own id.
     */
    private static final String BUFFER_CITY_FROM_INTERNET_SEARCH = "-1";
    /**
     * Milliseconds before the first SHOW_LOADING tick after START, and between later ticks.
     */
    private static final long LOADING_DELAY = 100;

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries "widgetid", and onCreate
     * finishes the activity in that case.
     */
    private int mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Holds the cursor last built by runQuery, or the full preload query. addNewCity scans it to
     * skip cities that are already listed.
     */
    private Cursor cityCursor = null;
    /**
     * The nine cursors merged by the last non-empty runQuery. MergedReceiver ignores broadcasts
     * while this is null, and onDestroy closes each entry.
     */
    private Cursor mCursors[] = null;
    searchCity mCitysearch = null;
    Thread mLoader = null;
    ImageView mSearchButton = null;
    EditText mEditText = null;
    LinearLayout mSearchLayout = null;
    private ProgressBar mLoadingIcon = null;
    private ImageView mClearButton = null;
    private TextView tvEmpty = null;
    private MergedReceiver mMergedReceiver;
    /**
     * Advanced modulo 12 on each SHOW_LOADING tick.
     */
    private int mLoadingCounter = 0;
    /**
     * Lets the anonymous listeners and inner classes reach the activity as a Context.
     */
    final Context context = this;

    /**
     * Column order matters: index 1 is cityname, which is the string conversion column. Rows added
     * to the buffer MatrixCursor must also follow this order: _id, cityname, citycode,
     * cityname_local.
     */
    private static String[] mProjection = {
        android.provider.BaseColumns._ID,
        "cityname",
        "citycode",
        "cityname_local",
    };

    private SimpleCursorAdapter mAdapter;
    /**
     * The Handler is made during field initialisation, on the thread that creates the activity.
     * onChange is therefore delivered there, not on the search thread that calls notifyChange.
     */
    private Observer mObserver = new Observer(new Handler());
    /**
     * The last text handed to the filter. onTextChanged compares against it so that setting the
     * same text again does not refilter.
     */
    private String mLastQueryString = "";
    /**
     * Values of the tapped row, set in onItemClick and used once Settings returns.
     */
    String cityCode;
    String cityName;
    String localLanguageCityName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registered before the widget id check and with descendants included, so a change
        // anywhere under PREFERENCE_CONTENT_URI re-runs the query. onDestroy unregisters it on
        // every path.
        context.getContentResolver().registerContentObserver(
                Cities.City.PREFERENCE_CONTENT_URI, true, mObserver);
        
        // The service is started on every launch, whatever the widget id turns out to be.
        Intent serviceIntent = new Intent(context, UpdateService.class);
        startService(serviceIntent);
        
        // setTheme has to come before setContentView so the layout is inflated with this theme.
        setTheme(R.style.Theme_Holo);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.weather_config);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mWidgetId = extras.getInt("widgetid",
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a widget id there is nothing to configure. The activity finishes before any
        // view, adapter or receiver is set up, which is why onDestroy tests mMergedReceiver.
        if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            mEditText = (EditText) findViewById(R.id.CityNameEditText);
            mEditText.addTextChangedListener(this);
            getListView().setOnItemClickListener(this);

            if (cityCursor != null) {
                cityCursor.close();
            }
            // The first list is the whole preload table, unfiltered and unsorted. It stays hidden
            // until text is typed, because onResume's empty-text pass makes it invisible.
            cityCursor = getContentResolver().query(
                    Cities.City.CONTENT_URI, mProjection, null, null, null);

            // Each row shows cityname_local in text1 and cityname in text2, with the typed text
            // highlighted by setViewText.
            mAdapter = new ColorfulCursorAdapter(this,
                    R.layout.weather_customized_simple_list_item_2, cityCursor,
                    new String[] {
                            "cityname_local",
                            "cityname"
                    }, new int[] {
                            R.id.text1, R.id.text2
                    });
            // Column 1 of mProjection is cityname, so convertToString yields the cityname of a
            // row.
            mAdapter.setStringConversionColumn(1);

            // Each filter call now ends in runQuery, and the adapter receives its result through
            // changeCursor.
            mAdapter.setFilterQueryProvider(this);

            setListAdapter(mAdapter);

            mSearchButton = (ImageView) findViewById(R.id.searchButton);
            mSearchButton.setOnClickListener(this);

            mLoadingIcon = (ProgressBar) findViewById(R.id.confinLoadingProgressBar);
            mLoadingIcon.setOnClickListener(this);

            mClearButton = (ImageView) findViewById(R.id.clearButton);
            mClearButton.setOnClickListener(this);
            mSearchLayout = (LinearLayout) findViewById(R.id.searchLayout);
            mEditText.requestFocus();

            tvEmpty = (TextView) findViewById(R.id.empty);
            
            // Receives the broadcasts that runQuery and generateRowForListView send when their
            // results are known.
            mMergedReceiver = new MergedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.android.widget.weather2.action.mergedReceiver");
            registerReceiver(mMergedReceiver, filter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // SHOW_LOADING reposts itself every LOADING_DELAY ms, so it must be removed here or it
        // keeps running while the activity is stopped.
        mHandler.removeMessages(MSG_SHOW_LOADING);
    }

    @Override
    protected void onDestroy() {
        L.e(TAG);
        if (cityCursor != null) {
            cityCursor.close();
        }
        // The cursors from the last merge are closed one by one; the null check covers the case
        // where no search text was ever typed.
        if (mCursors != null) {
            for (Cursor c : mCursors) {
                if (c != null) {
                    c.close();
                }
            }
        }
        context.getContentResolver().unregisterContentObserver(mObserver);
        // The receiver is only registered when a widget id was passed in
        if (mMergedReceiver != null) {
            unregisterReceiver(mMergedReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        L.e(TAG);
        // Setting the same text fires onTextChanged. Because the text equals mLastQueryString, the
        // filter runs again only when the field is empty. On the first resume after onCreate this
        // hides the list and disables the search button.
        mEditText.setText(mEditText.getText().toString());
        super.onResume();
    }

    @Override
    public void onPause() {
        L.e(TAG);
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        L.e(TAG);
        // For a cursor adapter, getItem returns the cursor moved to the tapped position, so the
        // three columns below come from that row.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        cityCode = cursor.getString(cursor
                .getColumnIndex("citycode"));
        cityName = cursor.getString(cursor
                .getColumnIndex("cityname"));
        localLanguageCityName = cursor.getString(cursor
                .getColumnIndex("cityname_local"));

        L.d(TAG, "startActivityForResult, requestCode = FROM_PRELOAD_CITY");
        // Settings is opened with "fromcreate" true. The chosen city is stored only if Settings
        // returns RESULT_OK.
        startActivityForResult(
                new Intent().setClass(this, Settings.class).putExtra(
                        "widgetid", mWidgetId).putExtra("fromcreate",
                        true), FROM_PRELOAD_CITY);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
            final Intent data) {
        // Any other request code or result, such as the user backing out of Settings, stores
        // nothing and leaves this activity open.
        if (requestCode == FROM_PRELOAD_CITY) {
            switch (resultCode) {
                case RESULT_OK:
                    L.d(TAG, "requestCode = FROM_PRELOAD_CITY, resultCode = RESULT_OK");
                    // The widget's row is written first, then the city is recorded in the recent
                    // list; both use the fields set in onItemClick.
                    updateDefaultRow();
                    recordToRecentTenForAddCityPage();

                    Intent checkIsFromCreateIntent = new Intent(context, UpdateService.class);
                    checkIsFromCreateIntent.setAction("com.galdador.android.widget.weather2.action.checkIsFromCreate");
                    checkIsFromCreateIntent.putExtra("widgetid", mWidgetId);
                    checkIsFromCreateIntent.putExtra("fromcreate", true);
                    // Only the part before the first comma becomes the display name, so "A, B, C"
                    // is sent as "A".
                    checkIsFromCreateIntent.putExtra("displaycityname", localLanguageCityName.split(",")[0]);
                    context.startService(checkIsFromCreateIntent);
                    
                    L.d(TAG, "fromCreate, so do FreshAllWidget, because the settings wiil change");
                    // All widgets are refreshed, then the new widget is added, each through its
                    // own service action.
                    Intent refreshAllWidgetIntent = new Intent(context, UpdateService.class);
                    refreshAllWidgetIntent.setAction("com.galdador.android.widget.weather2.action.refreshallwidget");
                    context.startService(refreshAllWidgetIntent);
                    
                    Intent addWidgetIntent = new Intent(context, UpdateService.class);
                    addWidgetIntent.setAction("com.galdador.android.widget.weather2.action.addwidget");
                    addWidgetIntent.putExtra("widgetid", mWidgetId);
                    context.startService(addWidgetIntent);

                    Intent okIntent = new Intent();
                    okIntent.putExtra("widgetid", mWidgetId);
                    // The widget id goes back to the caller with RESULT_OK, and the activity
                    // closes.
                    setResult(RESULT_OK, okIntent);
                    finish();
                    break;
                default:
            }
        }
    }

    private void updateDefaultRow() {
        // Stores the city code in the widget's row, then the first comma-separated part of the
        // local name as the display name, then sets dynamic to 0.
        WeatherDBController controler = new WeatherDBController(this);
        controler.setWidgetId(mWidgetId);
        controler.setCityCode(cityCode);
        controler.updateCityCode();
        String[] fullName = localLanguageCityName.split(",");
        controler.setCityName(fullName[0]);
        controler.updateDisplayCityName();
        controler.setDynamic(0);
        controler.updateDynamic();
    }

    private void recordToRecentTenForAddCityPage() {
        ContentResolver contentResolver = getContentResolver();
        String[] projection = {
            android.provider.BaseColumns._ID
        };
        // A row matches only when all three stored values are equal to the chosen ones.
        String selection = "cityname = ? AND citycode = ? AND cityname_local = ?";
        String[] selectionArgs = {
                cityName, cityCode, localLanguageCityName
        };
        Cursor c = contentResolver.query(Cities.City.PREFERENCE_CONTENT_URI,
                projection, selection,
                selectionArgs, null);
        // One millisecond timestamp, shared by every table written below.
        String currentTimeString = String.valueOf(Calendar.getInstance().getTimeInMillis());
        ContentValues values = new ContentValues();
        Uri cityDbTableUri;
        Uri preferenceCityDbTableUri;

        // Three cases: the city is already in the preference table, it is only in the preload
        // table, or it is in neither and came from the online search.
        if (c.getCount() > 0) { // find city in the preference database
            c.moveToFirst();
            int id = c.getInt(c.getColumnIndex(android.provider.BaseColumns._ID));
            selection = "_id = ?";
            selectionArgs = new String[] {
                String.valueOf(id)
            };

            // The id appended to each URI is the loop index over Cities.tableNameArray, not a row
            // id. The _id selection picks the row, so that same _id gets the new update time in
            // every table.
            for (int i = 0; i < Cities.tableNameArray.length; i++) {
                values.put("updatetime", currentTimeString);
                preferenceCityDbTableUri =
                        ContentUris.withAppendedId(Cities.City.PREFERENCE_CONTENT_URI, i);
                contentResolver.update(preferenceCityDbTableUri, values, selection, selectionArgs);
            }
        } else { // find city in the preload database
            if (c != null) {
                c.close();
            }
            // The same three-value selection is run against the preload table.
            c = contentResolver.query(Cities.City.CONTENT_URI,
                            projection, selection,
                            selectionArgs, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                int id = c.getInt(c.getColumnIndex(android.provider.BaseColumns._ID));
                selection = "_id = ?";
                selectionArgs = new String[] {
                    String.valueOf(id)
                };

                // For each table index, the full row is read from the preload table with that
                // index. It is then inserted into the preference table with the same index and
                // marked isinpreloaddatabase 1. runQuery's preference groups skip such rows, so
                // the city is not listed twice.
                for (int i = 0; i < Cities.tableNameArray.length; i++) {
                    cityDbTableUri = ContentUris.withAppendedId(Cities.City.CONTENT_URI, i);
                    // The previous cursor is closed before c is pointed at the next table's query.
                    if (c != null) {
                        c.close();
                    }
                    c = contentResolver.query(cityDbTableUri,
                            null, selection,
                            selectionArgs, null);
                    c.moveToFirst();
                    // The same ContentValues is reused on each pass; every key is overwritten
                    // before the insert.
                    values.put("cityname",
                            c.getString(c.getColumnIndex("cityname")));
                    values.put("citycode",
                            c.getString(c.getColumnIndex("citycode")));
                    values.put("cityname_local",
                            c.getString(c.getColumnIndex("cityname_local")));
                    values.put("updatetime", currentTimeString);
                    values.put("isinpreloaddatabase", 1);
                    preferenceCityDbTableUri =
                            ContentUris.withAppendedId(Cities.City.PREFERENCE_CONTENT_URI, i);
                    contentResolver.insert(preferenceCityDbTableUri, values);
                }
            } else {
                // find city in the online server
                Intent startThreadsIntent = new Intent(context,UpdateService.class);
                startThreadsIntent.setAction("com.galdador.android.widget.weather2.action.startthreads");
                startThreadsIntent.putExtra("citycode", cityCode);
                context.startService(startThreadsIntent);
            }
        }
        // Closes whichever cursor c holds when the branches end.
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The filter runs again when the text differs from the last query, and always when the
        // field is empty, so clearing the field or resuming with it empty resets the list.
        if (!mLastQueryString.equals(s.toString()) || s.length() == 0) {
            mLastQueryString = s.toString();
            // Closed before filtering, because runQuery assigns a new cursor to cityCursor.
            if (cityCursor != null) {
                cityCursor.close();
            }
            mAdapter.getFilter().filter(s);
            // Empty text hides the list and disables the online search. Any text shows the list
            // and enables the search.
            if (s.length() == 0) {
                mClearButton.setVisibility(View.GONE);
                getListView().setVisibility(View.INVISIBLE);
                mSearchButton.setEnabled(false);
            } else {
                mClearButton.setVisibility(View.VISIBLE);
                getListView().setVisibility(View.VISIBLE);
                mSearchButton.setEnabled(true);
            }
        }
    }

    /*
     * Merges nine cursors: the cities buffered from the online search, then
     * the names starting with the constraint, the names only containing it,
     * and the matches of the constraint in its typed case that the upper-case
     * groups miss; each group from the preference table (rows not taken from
     * the preload database) before the preload table.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        L.d(TAG, "FilterQueryProvider method, runQuery(" + constraint + ")");
        Cursor ret = null;
        // A null constraint returns null, which the adapter takes as no cursor.
        if (constraint == null) {
            L.d(TAG, "FilterQueryProvider method, runQuery(" + constraint +
                    "), return null");
            return ret;
        }
        // For empty text, cityCursor and the returned cursor are two separate queries of the whole
        // preload table. Closing one does not close the other; mCursors is left unchanged and
        // nothing is broadcast.
        if (constraint.equals("")) {
            L.d(TAG, "FilterQueryProvider method, runQuery(" + constraint +
                    "), return cityCursor");
            cityCursor = getContentResolver().query(
                    Cities.City.CONTENT_URI, mProjection, null, null,
                    null);
            ret = getContentResolver().query(Cities.City.CONTENT_URI,
                    mProjection, null, null, null);
            return ret;
        }
        // Both the column and the pattern are upper-cased, so GLOB, which is case-sensitive,
        // matches regardless of case. For "par" the patterns are "PAR*" and "*PAR*": "Paris"
        // (UPPER gives "PARIS") matches the first, while "Comparo" matches only the second.
        String constraintConstantStartsWith = constraint.toString().toUpperCase()
                + "*";
        String constraintConstantWithInSubString = "*"
                + constraint.toString().toUpperCase() + "*";

        StringBuilder buffer_startsWith = new StringBuilder();
        // Starts-with group for the preload table: either name may start with the text.
        buffer_startsWith.append("UPPER(cityname) GLOB ?");
        buffer_startsWith.append(" OR ");
        buffer_startsWith.append("UPPER(cityname_local) GLOB ?");
        String[] array_startsWith = new String[] {
                constraintConstantStartsWith,
                constraintConstantStartsWith
        };

        // The same starts-with test on the preference table, limited to isinpreloaddatabase 0.
        // Cities copied from the preload table therefore appear only through the preload query.
        StringBuilder buffer_preferenceStartsWith = new StringBuilder();
        buffer_preferenceStartsWith.append("(");
        buffer_preferenceStartsWith.append("UPPER(cityname) GLOB ?");
        buffer_preferenceStartsWith.append(" OR ");
        buffer_preferenceStartsWith.append("UPPER(cityname_local) GLOB ?");
        buffer_preferenceStartsWith.append(")");
        buffer_preferenceStartsWith.append(" AND ");
        buffer_preferenceStartsWith.append("isinpreloaddatabase = ? ");
        String[] array_preferenceStartsWith = new String[] {
                constraintConstantStartsWith,
                constraintConstantStartsWith, "0"
        };

        // Contains-but-does-not-start, checked per column. For "par", "Comparo" passes; "Paris" is
        // left out unless its other column contains "PAR" further in.
        StringBuilder buffer_withInNotStartsWith = new StringBuilder();
        buffer_withInNotStartsWith.append("(");
        buffer_withInNotStartsWith.append("UPPER(cityname) GLOB ?");
        buffer_withInNotStartsWith.append(" AND NOT ");
        buffer_withInNotStartsWith.append("UPPER(cityname) GLOB ?");
        buffer_withInNotStartsWith.append(")");
        buffer_withInNotStartsWith.append(" OR ");
        buffer_withInNotStartsWith.append("(");
        buffer_withInNotStartsWith.append("UPPER(cityname_local) GLOB ?");
        buffer_withInNotStartsWith.append(" AND NOT ");
        buffer_withInNotStartsWith.append("UPPER(cityname_local) GLOB ?");
        buffer_withInNotStartsWith.append(")");
        String[] array_withInNotStartsWith = new String[] {
                constraintConstantWithInSubString,
                constraintConstantStartsWith,
                constraintConstantWithInSubString,
                constraintConstantStartsWith
        };

        // The contains-but-does-not-start test again, wrapped so that isinpreloaddatabase = 0
        // applies to both columns.
        StringBuilder buffer_preferenceWithInNotStartsWith = new StringBuilder();
        buffer_preferenceWithInNotStartsWith.append("(");
        buffer_preferenceWithInNotStartsWith.append("(");
        buffer_preferenceWithInNotStartsWith.append("UPPER(cityname) GLOB ?");
        buffer_preferenceWithInNotStartsWith.append(" AND NOT ");
        buffer_preferenceWithInNotStartsWith.append("UPPER(cityname) GLOB ?");
        buffer_preferenceWithInNotStartsWith.append(")");
        buffer_preferenceWithInNotStartsWith.append(" OR ");
        buffer_preferenceWithInNotStartsWith.append("(");
        buffer_preferenceWithInNotStartsWith.append("UPPER(cityname_local) GLOB ?");
        buffer_preferenceWithInNotStartsWith.append(" AND NOT ");
        buffer_preferenceWithInNotStartsWith.append("UPPER(cityname_local) GLOB ?");
        buffer_preferenceWithInNotStartsWith.append(")");
        buffer_preferenceWithInNotStartsWith.append(")");
        buffer_preferenceWithInNotStartsWith.append(" AND ");
        buffer_preferenceWithInNotStartsWith.append("isinpreloaddatabase = ? ");
        String[] array_preferenceWithInNotStartsWith = new String[] {
                constraintConstantWithInSubString,
                constraintConstantStartsWith,
                constraintConstantWithInSubString,
                constraintConstantStartsWith, "0"
        };

        // The constraint as typed, without upper-casing it
        String constraintStartsWith = constraint.toString() + "*";
        String constraintWithInSubString = "*" + constraint.toString() + "*";

        // Rows whose upper-cased name matches the typed pattern but not the upper-cased one. When
        // the typed text is already all upper case, such as "PAR", the two patterns are equal and
        // this group is empty.
        StringBuilder buffer_caseStartsWith = new StringBuilder();
        buffer_caseStartsWith.append("(");
        buffer_caseStartsWith.append("UPPER(cityname) GLOB ?");
        buffer_caseStartsWith.append(" OR ");
        buffer_caseStartsWith.append("UPPER(cityname_local) GLOB ?");
        buffer_caseStartsWith.append(")");
        buffer_caseStartsWith.append(" AND NOT ");
        buffer_caseStartsWith.append("(");
        buffer_caseStartsWith.append("UPPER(cityname) GLOB ?");
        buffer_caseStartsWith.append(" OR ");
        buffer_caseStartsWith.append("UPPER(cityname_local) GLOB ?");
        buffer_caseStartsWith.append(")");
        String[] array_caseStartsWith = new String[] {
                constraintStartsWith,
                constraintStartsWith,
                constraintConstantStartsWith,
                constraintConstantStartsWith
        };

        // Both sides of the AND NOT carry isinpreloaddatabase 0, so the exclusion covers only the
        // preference rows that the query could return.
        StringBuilder buffer_preferenceCaseStartsWith = new StringBuilder();
        buffer_preferenceCaseStartsWith.append("(");
        buffer_preferenceCaseStartsWith.append("(");
        buffer_preferenceCaseStartsWith.append("UPPER(cityname) GLOB ?");
        buffer_preferenceCaseStartsWith.append(" OR ");
        buffer_preferenceCaseStartsWith.append("UPPER(cityname_local) GLOB ?");
        buffer_preferenceCaseStartsWith.append(")");
        buffer_preferenceCaseStartsWith.append(" AND ");
        buffer_preferenceCaseStartsWith.append("isinpreloaddatabase = ? ");
        buffer_preferenceCaseStartsWith.append(")");
        buffer_preferenceCaseStartsWith.append(" AND NOT ");
        buffer_preferenceCaseStartsWith.append("(");
        buffer_preferenceCaseStartsWith.append("(");
        buffer_preferenceCaseStartsWith.append("UPPER(cityname) GLOB ?");
        buffer_preferenceCaseStartsWith.append(" OR ");
        buffer_preferenceCaseStartsWith.append("UPPER(cityname_local) GLOB ?");
        buffer_preferenceCaseStartsWith.append(")");
        buffer_preferenceCaseStartsWith.append(" AND ");
        buffer_preferenceCaseStartsWith.append("isinpreloaddatabase = ? ");
        buffer_preferenceCaseStartsWith.append(")");
        String[] array_preferenceCaseStartsWith = new String[] {
                constraintStartsWith,
                constraintStartsWith, "0",
                constraintConstantStartsWith,
                constraintConstantStartsWith, "0"
        };

        // The contains-but-does-not-start test with the typed patterns, minus the rows that the
        // upper-cased form of the same test already finds.
        StringBuilder buffer_caseWithIn = new StringBuilder();
        buffer_caseWithIn.append("(");
        buffer_caseWithIn.append("(");
        buffer_caseWithIn.append("UPPER(cityname) GLOB ?");
        buffer_caseWithIn.append(" AND NOT ");
        buffer_caseWithIn.append("UPPER(cityname) GLOB ?");
        buffer_caseWithIn.append(")");
        buffer_caseWithIn.append(" OR ");
        buffer_caseWithIn.append("(");
        buffer_caseWithIn.append("UPPER(cityname_local) GLOB ?");
        buffer_caseWithIn.append(" AND NOT ");
        buffer_caseWithIn.append("UPPER(cityname_local) GLOB ?");
        buffer_caseWithIn.append(")");
        buffer_caseWithIn.append(")");
        buffer_caseWithIn.append(" AND NOT ");
        buffer_caseWithIn.append("(");
        buffer_caseWithIn.append("(");
        buffer_caseWithIn.append("UPPER(cityname) GLOB ?");
        buffer_caseWithIn.append(" AND NOT ");
        buffer_caseWithIn.append("UPPER(cityname) GLOB ?");
        buffer_caseWithIn.append(")");
        buffer_caseWithIn.append(" OR ");
        buffer_caseWithIn.append("(");
        buffer_caseWithIn.append("UPPER(cityname_local) GLOB ?");
        buffer_caseWithIn.append(" AND NOT ");
        buffer_caseWithIn.append("UPPER(cityname_local) GLOB ?");
        buffer_caseWithIn.append(")");
        buffer_caseWithIn.append(")");
        String[] array_caseWithIn = new String[] {
                constraintWithInSubString,
                constraintStartsWith,
                constraintWithInSubString,
                constraintStartsWith,
                constraintConstantWithInSubString,
                constraintConstantStartsWith,
                constraintConstantWithInSubString,
                constraintConstantStartsWith
        };

        // Preference form of the typed-case contains test; the five bound values on each side are
        // the four patterns plus "0".
        StringBuilder buffer_preferenceCaseWithIn = new StringBuilder();
        buffer_preferenceCaseWithIn.append("(");
        buffer_preferenceCaseWithIn.append("(");
        buffer_preferenceCaseWithIn.append("(");
        buffer_preferenceCaseWithIn.append("UPPER(cityname) GLOB ?");
        buffer_preferenceCaseWithIn.append(" AND NOT ");
        buffer_preferenceCaseWithIn.append("UPPER(cityname) GLOB ?");
        buffer_preferenceCaseWithIn.append(")");
        buffer_preferenceCaseWithIn.append(" OR ");
        buffer_preferenceCaseWithIn.append("(");
        buffer_preferenceCaseWithIn.append("UPPER(cityname_local) GLOB ?");
        buffer_preferenceCaseWithIn.append(" AND NOT ");
        buffer_preferenceCaseWithIn.append("UPPER(cityname_local) GLOB ?");
        buffer_preferenceCaseWithIn.append(")");
        buffer_preferenceCaseWithIn.append(")");
        buffer_preferenceCaseWithIn.append(" AND ");
        buffer_preferenceCaseWithIn.append("isinpreloaddatabase = ? ");
        buffer_preferenceCaseWithIn.append(")");
        buffer_preferenceCaseWithIn.append(" AND NOT ");
        buffer_preferenceCaseWithIn.append("(");
        buffer_preferenceCaseWithIn.append("(");
        buffer_preferenceCaseWithIn.append("(");
        buffer_preferenceCaseWithIn.append("UPPER(cityname) GLOB ?");
        buffer_preferenceCaseWithIn.append(" AND NOT ");
        buffer_preferenceCaseWithIn.append("UPPER(cityname) GLOB ?");
        buffer_preferenceCaseWithIn.append(")");
        buffer_preferenceCaseWithIn.append(" OR ");
        buffer_preferenceCaseWithIn.append("(");
        buffer_preferenceCaseWithIn.append("UPPER(cityname_local) GLOB ?");
        buffer_preferenceCaseWithIn.append(" AND NOT ");
        buffer_preferenceCaseWithIn.append("UPPER(cityname_local) GLOB ?");
        buffer_preferenceCaseWithIn.append(")");
        buffer_preferenceCaseWithIn.append(")");
        buffer_preferenceCaseWithIn.append(" AND ");
        buffer_preferenceCaseWithIn.append("isinpreloaddatabase = ? ");
        buffer_preferenceCaseWithIn.append(")");
        String[] array_preferenceCaseWithIn = new String[] {
                constraintWithInSubString,
                constraintStartsWith,
                constraintWithInSubString,
                constraintStartsWith, "0",
                constraintConstantWithInSubString,
                constraintConstantStartsWith,
                constraintConstantWithInSubString,
                constraintConstantStartsWith, "0"
        };

        // Array order is list order: buffered online cities first, then preference and preload
        // pairs for starts-with, contains, typed-case starts-with and typed-case contains.
        mCursors = new Cursor[9];

        /*
         * Cities found by the online search are buffered in
         * WeatherSelectCity.bufferCursorElements; the ones whose city name or
         * local language city name contains the constraint come first.
         */
        MatrixCursor bufferCursor = new MatrixCursor(mProjection);

        String[] queryResultRow;
        // Buffered rows are filtered only by a case-insensitive contains on either name. An online
        // city is listed whenever the text appears anywhere in its cityname or local name.
        for (int i = 0; i < WeatherSelectCity.bufferCursorElements.size(); i++) {

            queryResultRow = WeatherSelectCity.bufferCursorElements.get(i);

            // Index 1 is cityname and index 3 is cityname_local, following mProjection.
            if (queryResultRow[1].toUpperCase().contains(
                    constraint.toString().toUpperCase())
                    ||
                    queryResultRow[3].toUpperCase().contains(
                            constraint.toString().toUpperCase())) {
                bufferCursor.addRow(queryResultRow);
            }
        }

        mCursors[0] = bufferCursor;
        // Each SQL group is sorted by local name, then cityname. The buffer keeps the order in
        // which cities were found.
        mCursors[1] = getContentResolver().query(Cities.City.PREFERENCE_CONTENT_URI,
                mProjection,

                buffer_preferenceStartsWith == null ? null : buffer_preferenceStartsWith.toString(),
                array_preferenceStartsWith,

                "cityname_local ASC, cityname ASC");
        mCursors[2] = getContentResolver().query(Cities.City.CONTENT_URI,
                mProjection,

                buffer_startsWith == null ? null : buffer_startsWith.toString(),
                array_startsWith,

                "cityname_local ASC, cityname ASC");

        mCursors[3] = getContentResolver().query(Cities.City.PREFERENCE_CONTENT_URI,
                mProjection,

                buffer_preferenceWithInNotStartsWith == null ? null
                        : buffer_preferenceWithInNotStartsWith.toString(),
                array_preferenceWithInNotStartsWith,

                "cityname_local ASC, cityname ASC");

        mCursors[4] = getContentResolver().query(Cities.City.CONTENT_URI,
                mProjection,

                buffer_withInNotStartsWith == null ? null
                        : buffer_withInNotStartsWith.toString(),
                array_withInNotStartsWith,

                "cityname_local ASC, cityname ASC");

        mCursors[5] = getContentResolver().query(Cities.City.PREFERENCE_CONTENT_URI,
                mProjection,

                buffer_preferenceCaseStartsWith == null ? null
                        : buffer_preferenceCaseStartsWith.toString(),
                array_preferenceCaseStartsWith,

                "cityname_local ASC, cityname ASC");

        mCursors[6] = getContentResolver().query(Cities.City.CONTENT_URI,
                mProjection,

                buffer_caseStartsWith == null ? null
                        : buffer_caseStartsWith.toString(),
                array_caseStartsWith,

                "cityname_local ASC, cityname ASC");

        mCursors[7] = getContentResolver().query(Cities.City.PREFERENCE_CONTENT_URI,
                mProjection,

                buffer_preferenceCaseWithIn == null ? null
                        : buffer_preferenceCaseWithIn.toString(),
                array_preferenceCaseWithIn,

                "cityname_local ASC, cityname ASC");

        mCursors[8] = getContentResolver().query(Cities.City.CONTENT_URI,
                mProjection,

                buffer_caseWithIn == null ? null
                        : buffer_caseWithIn.toString(),
                array_caseWithIn,

                "cityname_local ASC, cityname ASC");

        L.d(TAG, "FilterQueryProvider method, runQuery(" + constraint +
                "), return MergeCursor");
        // cityCursor keeps this merge for addNewCity's duplicate check, while a second MergeCursor
        // over the same nine cursors goes to the adapter.
        cityCursor = new MergeCursor(mCursors);
        Intent mergedReceiverIntent = new Intent();
        
        mergedReceiverIntent.setAction("com.galdador.android.widget.weather2.action.mergedReceiver");
        // With no rows in any group, isMerging false lets MergedReceiver show the no-match text,
        // and null is returned instead of an empty cursor.
        if (cityCursor.getCount() == 0) {
        	mergedReceiverIntent.putExtra("isMerging", false);
        	sendBroadcast(mergedReceiverIntent);
            return null;
        }
        L.d(TAG, "FilterQueryProvider method, runQuery(" + constraint +
        		"), MergeCursor get count = " + cityCursor.getCount());
        // isMerging true tells MergedReceiver that rows exist, so it hides the empty text unless a
        // search reported noResult.
        mergedReceiverIntent.putExtra("isMerging", true);
        sendBroadcast(mergedReceiverIntent);
        return new MergeCursor(mCursors);
    }

    /*
     * Called by the searchCity class for every city found online; the city is
     * buffered and the list is refreshed through the content observer.
     */
    void addNewCity(String _cityname, String _citycode,
            String _locallanguagecityname) {
        L.v(TAG, "cityname = %s, citycode = %s, cityname_local = %s",
                _cityname, _citycode, _locallanguagecityname);
        /* Check whether the found city is already in the current result */
        boolean containflag = false;
        // While cityCursor is null, nothing is buffered and the list is not notified.
        if (cityCursor != null) {
            if (cityCursor.moveToFirst()) {
                // A city counts as listed only when its name, code and local name are all equal to
                // a row's values. The scan runs to the last row even after a match.
                do {
                    String cityName = cityCursor.getString(cityCursor.getColumnIndex(
                            "cityname"));
                    String cityCode = cityCursor.getString(cityCursor.getColumnIndex(
                            "citycode"));
                    String localLanguageCityName = cityCursor.
                            getString(cityCursor.getColumnIndex(
                                    "cityname_local"));
                    if (cityName.equals(_cityname) &&
                            cityCode.equals(_citycode) &&
                            localLanguageCityName.equals(_locallanguagecityname)) {
                        containflag = true;
                    }
                } while (cityCursor.moveToNext());
            }
            if (!containflag) {
                // Stored with "-1" as _id, in mProjection order, so runQuery can add the array to
                // its MatrixCursor unchanged.
                WeatherSelectCity.bufferCursorElements.add(new String[] {
                        BUFFER_CITY_FROM_INTERNET_SEARCH,
                        _cityname, _citycode, _locallanguagecityname
                });
                L.d(TAG, "bufferCursorElements.size = " + 
                        WeatherSelectCity.bufferCursorElements.size());
                // notifyChange on the preference URI wakes the content Observer, which re-runs
                // runQuery on the main thread so the new row appears.
                getContentResolver().notifyChange(Cities.City.PREFERENCE_CONTENT_URI, null);
                L.v(TAG, "city added");
            }
        }
    }

    void setIsLoding(int v) {
        TextView tmp = (TextView) mAdapter.getItem(mAdapter.getCount() - 1);
        if (v == 0) {
            tmp.setVisibility(View.INVISIBLE);
        } else {
            tmp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a GET with a 60-second read timeout and parses the body as XML, returning every
     * "local" element. The stream and the connection are closed in finally, even when parsing
     * throws.
     */
    static NodeList getNodeListFromHttpURLConnectionwithDoc(URL url) throws IOException,
            ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod("GET");
        http.setReadTimeout(60000);
        http.connect();
        InputStream in = http.getInputStream();

        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        Document doc;
        try {
            doc = docBuilder.parse(in);
        } finally {
            in.close();
            http.disconnect();
        }
        return doc.getElementsByTagName("local");
    }

    /**
     * Builds "city,adminArea,country" from the children of the first "local" element. A missing
     * child leaves its part empty: with only city "A" and country "C" the result is "A,,C".
     */
    static String getAttributeStringFromNodeList(NodeList nodeList) {
        String mAdminArea = "";
        String mCountry = "";
        String mCity = "";
        Node localTag = nodeList.item(0);
        NodeList localTagChildNode = localTag.getChildNodes();
        for (int i = 0; i < localTagChildNode.getLength(); i++) {
            Node tempNode = localTagChildNode.item(i);
            String nodeName = tempNode.getNodeName();
            String nodeValue = tempNode.getTextContent();
            if (nodeName.equals("adminArea")) {
                mAdminArea = nodeValue;
            } else if (nodeName.equals("country")) {
                mCountry = nodeValue;
            } else if (nodeName.equals("city")) {
                mCity = nodeValue;
            }
        }

        String attributeString = mCity + "," + mAdminArea + "," + mCountry;
        L.d(TAG, "attributeString = " + attributeString);
        return attributeString;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back while the search layout is hidden shows it again and restores the idle
                // controls through MSG_SEARCH_STOP. super is not called, so the activity stays
                // open. In any other case the key falls through to the default branch.
                if (mSearchLayout.getVisibility() == View.GONE) {
                    mSearchLayout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_SEARCH_STOP);
                    mHandler.sendEmptyMessage(MSG_SEARCH_STOP);
                    break;
                }
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /* Search city from internet */
    void searchCity() {
        // Stops and interrupts a previous search that is still running, then starts a new worker
        // thread that searches for the current text of the field.
        L.v(TAG);
        // mRunning is set only inside run, so a thread that has not yet reached its first line
        // reports that it is not running.
        if ((mLoader != null) && mCitysearch.isRunning()) {
            mCitysearch.stop();
            mCitysearch = null;
            mLoader.interrupt();
            mLoader = null;
        }
        mCitysearch = new searchCity(mEditText.getText().toString());
        mLoader = new Thread(mCitysearch, "search city");
        mLoader.start();
    }

    /**
     * Runs the online lookup on the worker thread. It reaches the UI only through mHandler,
     * runOnUiThread, broadcasts and notifyChange.
     */
    private class searchCity implements Runnable {
        /**
         * volatile so that a stop() called on the main thread is seen by the worker thread.
         */
        private volatile boolean mRunning;

        String mCity;

        searchCity(String city) {
            mCity = city;
        }

        /**
         * Clearing the flag does not end the HTTP calls in progress. getCityData tests the flag
         * before adding rows, so a stopped search adds nothing.
         */
        void stop() {
            mRunning = false;
            mHandler.removeMessages(MSG_SEARCH_STOP);
            mHandler.sendEmptyMessage(MSG_SEARCH_STOP);
        }

        boolean isRunning() {
            return mRunning;
        }

        @Override
        public void run() {
            // START is sent before the blocking work and STOP after it. Together with the STOP
            // messages inside getCityData, the controls always return to idle.
            mRunning = true;
            mHandler.removeMessages(MSG_SEARCH_START);
            mHandler.sendEmptyMessage(MSG_SEARCH_START);
            getCityData();
            mRunning = false;
            mHandler.removeMessages(MSG_SEARCH_STOP);
            mHandler.sendEmptyMessage(MSG_SEARCH_STOP);
        }

        /**
         * Makes two rounds of requests: a location search in the system language, then one request
         * per location id for its second name. Rows are added only if stop was not called
         * meanwhile.
         */
        public void getCityData() {
        	try {
            	// The typed text is sent as a UTF-8 encoded query parameter, together with the
            	// language id chosen by Cities.
            	String local_encodedUrl = "http://weather-provider.example/widget/client/city-find.asp?location=" + URLEncoder.encode(mCity, "UTF-8") + "&langid=" + Cities.chooseLangIdBySystem();
            	URL local_url = new URL(local_encodedUrl);
            	
            	NodeList local_nodeList = getLocalNodeListFromHttpURLConnectionwithDoc(local_url);
            	ArrayList<String> local_nodeListAttributeString = getAttributeStringFromLocalNodeList (local_nodeList);
            	ArrayList<String> en_nodeListAttributeString = getAttributeStringFromCityID(local_nodeListAttributeString);
            	if (mRunning) {
            		generateRowForListView(local_nodeListAttributeString, en_nodeListAttributeString);
            	}
                
                mHandler.removeMessages(MSG_SEARCH_STOP);
                mHandler.sendEmptyMessage(MSG_SEARCH_STOP);
        	} catch (Exception e) {
                mRunning = false;
                L.v(TAG, e.toString());
                runOnUiThread(new Runnable() {
                    public void run() {
                        tvEmpty.setVisibility(View.GONE);
                        showDialog(Weathers.Weather.SERVICE_IS_NOT_AVAILABLE);
                    }
                });
                mHandler.removeMessages(MSG_SEARCH_STOP);
                mHandler.sendEmptyMessage(MSG_SEARCH_STOP);
            }
        }
        
        /**
         * The same GET-and-parse steps as the static helper, but returning every "location"
         * element.
         */
        private NodeList getLocalNodeListFromHttpURLConnectionwithDoc(URL url) throws IOException, ParserConfigurationException, SAXException {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("GET");
            http.setReadTimeout(60000);
            http.connect();
            InputStream in = http.getInputStream();

            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            Document doc;
            try {
                doc = docBuilder.parse(in);
            } finally {
                in.close();
                http.disconnect();
            }
            return doc.getElementsByTagName("location");

        }
        
        /**
         * Turns each location element into "city,adminArea,country,countryCode,location". With the
         * attributes city A, adminArea B, country C, countryCode D and location E, the entry is
         * "A,B,C,D,E". The other four attributes start empty for each element.
         */
        private ArrayList<String> getAttributeStringFromLocalNodeList(NodeList nodeList) {
        	ArrayList<String> attributeString = new ArrayList<String>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node tmp = nodeList.item(i);
                NamedNodeMap attribute = tmp.getAttributes();
                String location = "";
                String adminArea = "";
                String countryCode = "";
                String country = "";
                
                for (int j = 0; j < attribute.getLength(); j++) {
                	Node n = attribute.item(j);
                	String attrname = n.getNodeName();
                	String attrval = n.getNodeValue();
                	L.v(TAG, "attribute " + attrname + " = " + attrval);
                    if (attrname.equals("location")) {
                        location = attrval;
                    } else if (attrname.equals("adminArea")) {
                        adminArea = attrval;
                    } else if (attrname.equals("countryCode")) {
                        countryCode = attrval;
                    } else if (attrname.equals("country")) {
                        country = attrval;
                    } else if (attrname.equals("city")) {
                        mCity = attrval;
                    }
                }
                attributeString.add(mCity + "," + adminArea + "," + country + ","  + countryCode + "," + location);
            }
            return attributeString;
        }   
        
        private ArrayList<String> getAttributeStringFromCityID(ArrayList<String> local_nodeListAttributeString) throws IOException, ParserConfigurationException, SAXException {
        	String en_Url = "http://weather-provider.example/widget/client/weather-data.asp?location=";
        	ArrayList<String> en_nodeListAttributeString = new ArrayList<String>();
        	for (int i = 0; i < local_nodeListAttributeString.size(); i++) {
        		// Part 4 is the location attribute, appended as the id to the data URL.
        		String cityId = local_nodeListAttributeString.get(i).split(",")[4];
        		URL en_url = new URL(en_Url + cityId);
        		L.d(TAG,"en_encodedUrl + cityId = " + en_Url + cityId);
            	// Each lookup blocks this worker thread, and one failure throws out of the loop
            	// and aborts the whole search. Results keep the order of the input, so index i in
            	// both lists refers to the same location.
            	String en_attributeString = getAttributeStringFromNodeList(getNodeListFromHttpURLConnectionwithDoc(en_url));
            	en_nodeListAttributeString.add(en_attributeString);
        	}
        	return en_nodeListAttributeString;
        }

        private void generateRowForListView(ArrayList<String> local_nodeListAttributeString, ArrayList<String> en_nodeListAttributeString) {
        	Intent mergedReceiverIntent = new Intent();
         	mergedReceiverIntent.setAction("com.galdador.android.widget.weather2.action.mergedReceiver");
         	
        	// noResult true lets MergedReceiver show the can't-find-more text or a toast.
        	if (local_nodeListAttributeString.size() == 0) {
        		mergedReceiverIntent.putExtra("noResult", true);
        		sendBroadcast(mergedReceiverIntent);
        		
        	} else {
        		for (int i = 0 ; i < local_nodeListAttributeString.size(); i++) {
        			String[] local = local_nodeListAttributeString.get(i).split(",");
        			// When the language id is "1", the second list is not used: cityname is stored
        			// as "" and only the local name "city, adminArea, country" is kept.
        			if (Cities.chooseLangIdBySystem().equals("1")) {
                		addNewCity("",local[4],local[0] + ", " + local[1] + ", " + local[2]);
                	} else {
                		String[] en = en_nodeListAttributeString.get(i).split(",");
                		// Otherwise cityname comes from the same position in the second list, so
                		// "A,B,C" becomes "A, B, C".
                		addNewCity(en[0] + ", " + en[1] + ", " + en[2],local[4],local[0] + ", " + local[1] + ", " + local[2]);
                	}
        		}
        		mergedReceiverIntent.putExtra("noResult", false);
        		sendBroadcast(mergedReceiverIntent);
        	}
        }       
    }

    /* Only used in this activity */
    private class ColorfulCursorAdapter extends SimpleCursorAdapter {

        /**
         * -1 means no conversion column; onCreate sets it to 1.
         */
        private int mStringConversionColumn = -1;

        private CursorToStringConverter mCursorToStringConverter;

        private int mOddLayout;

        private LayoutInflater mInflater;

        private String[] mOriginalFrom;

        /**
         * Child views of each row view, looked up once in generateViewHolder. The weak keys let an
         * entry go once its row view is no longer referenced elsewhere.
         */
        private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();

        /**
         * Indexes, in the current cursor, of the columns named in mOriginalFrom; findColumns
         * refreshes them after each cursor change.
         */
        protected int[] mFrom;

        protected int[] mTo;

        private ViewBinder mViewBinder;

        private Context mContext;

        public ColorfulCursorAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to)

        {
            super(context, layout, c, from, to);
            mTo = to;
            mOriginalFrom = from;
            // findColumns reads the cursor handed to super, so it has to run after the super
            // constructor.
            findColumns(from);
            mOddLayout = layout;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            try {
                // If the cursor cannot reach the position, or throws IllegalStateException for
                // instance after being closed, a blank View is returned instead of a crash.
                if (!super.getCursor().moveToPosition(position)) {
                    throw new IllegalStateException(
                            "couldn't move cursor to position " + position);
                }
            } catch (IllegalStateException e) {
                return new View(context);
            }

            // A new row is inflated on every call and convertView is never reused. Each new view
            // gets its holder before it is bound.
            view = generateViewHolder(mInflater.inflate(mOddLayout, parent, false));
            bindView(view, mContext, super.getCursor());

            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return generateViewHolder(super.newView(context, cursor, parent));
        }

        @Override
        public View newDropDownView(Context context, Cursor cursor,
                ViewGroup parent) {
            return generateViewHolder(super.newDropDownView(context, cursor,
                    parent));
        }

        /**
         * Looks up each view id in mTo inside v and stores the results in mHolders, in the same
         * order as mFrom, for bindView.
         */
        private View generateViewHolder(View v) {
            final int[] to = mTo;
            final int N = to.length;

            final View[] holder = new View[N];
            for (int i = 0; i < N; i++) {
                holder[i] = v.findViewById(to[i]);
            }
            mHolders.put(v, holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // For each target view, a ViewBinder gets the first chance to bind it. Otherwise the
            // column's string goes into a TextView as text or into an ImageView as an image, with
            // null turned into "". Any other view type throws.
            final View[] holder = mHolders.get(view);
            final int count = mTo.length;
            final int[] from = mFrom;
            final ViewBinder binder = mViewBinder;

            for (int i = 0; i < count; i++) {
                final View v = holder[i];
                if (v != null) {
                    boolean bound = false;
                    if (binder != null) {
                        bound = binder.setViewValue(v, cursor, from[i]);

                    }
                    if (!bound) {
                        String text = cursor.getString(from[i]);
                        if (text == null) {
                            text = "";
                        }

                        if (v instanceof TextView) {
                            setViewText((TextView) v, text);

                        } else if (v instanceof ImageView) {
                            setViewImage((ImageView) v, text);

                        } else {
                            throw new IllegalStateException(v.getClass()
                                    .getName()
                                    + " is not a "
                                    + " view that can be bounds by this SimpleCursorAdapter");
                        }
                    }
                }
            }
        }

        @Override
        public ViewBinder getViewBinder() {
            return mViewBinder;
        }

        @Override
        public void setViewBinder(ViewBinder viewBinder) {
            mViewBinder = viewBinder;
        }

        @Override
        public void setViewImage(ImageView v, String value) {
            try {
                // A numeric string is used as a drawable resource id; any other string is parsed
                // as a URI.
                v.setImageResource(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                v.setImageURI(Uri.parse(value));
            }
        }

        @Override
        public void setViewText(TextView v, String text) {

            // Colours every case-insensitive occurrence of the current search text. Pattern.quote
            // makes characters such as "." or "(" match literally. For "Paris, France" and the
            // text "par", characters 0 to 3 are coloured.
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);

            String regExpString = mEditText.getText().toString();
            Pattern p = Pattern.compile(Pattern.quote(regExpString),
                    Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(text);
            CharacterStyle span;
            Resources r = getResources();
            int highlightTextColor = r.getColor(R.color.color_ics_blue);

            while (m.find()) {
                span = new ForegroundColorSpan(
                        highlightTextColor);
                ssb.setSpan(span, m.start(), m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            v.setText(ssb);

        }

        @Override
        public int getStringConversionColumn() {
            return mStringConversionColumn;
        }

        @Override
        public void setStringConversionColumn(int columnIndex) {
            mStringConversionColumn = columnIndex;
        }

        @Override
        public CursorToStringConverter getCursorToStringConverter() {
            return mCursorToStringConverter;
        }

        @Override
        public void setCursorToStringConverter(CursorToStringConverter cursorToStringConverter) {
            mCursorToStringConverter = cursorToStringConverter;
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            // A converter, if set, wins over the conversion column, and the column wins over the
            // superclass default.
            if (mCursorToStringConverter != null) {
                return mCursorToStringConverter.convertToString(cursor);
            } else if (mStringConversionColumn > -1) {
                return cursor.getString(mStringConversionColumn);
            }
            return super.convertToString(cursor);
        }

        /**
         * Maps the column names to indexes in the current cursor, reusing the array when the
         * length is unchanged. A missing column throws from getColumnIndexOrThrow, and with no
         * cursor mFrom becomes null.
         */
        private void findColumns(String[] from) {
            if (super.getCursor() != null) {
                int count = from.length;
                if (mFrom == null || mFrom.length != count) {
                    mFrom = new int[count];
                }
                for (int i = 0; i < count; i++) {
                    mFrom[i] = super.getCursor().getColumnIndexOrThrow(from[i]);
                }
            } else {

                mFrom = null;
            }
        }

        @Override
        public void changeCursor(Cursor c) {
            try {
                super.changeCursor(c);
            } catch (IllegalStateException e) {
                // If the swap fails, an empty MatrixCursor with mProjection takes its place. That
                // nested call enters this method again and runs findColumns on a cursor that has
                // every column, which is why this path returns without calling it.
                synchronized (mAdapter) {
                    mAdapter.changeCursor(new MatrixCursor(mProjection));

                }
                return;
            }
            findColumns(mOriginalFrom);
        }

        @Override
        public void changeCursorAndColumns(Cursor c, String[] from, int[] to) {
            // New names and targets are stored before findColumns, so the indexes are looked up
            // for the new names.
            mOriginalFrom = from;
            mTo = to;
            super.changeCursor(c);
            findColumns(mOriginalFrom);
        }

    } // end private class ColorfulCursorAdapter

    @Override
    public void onClick(View view) {
        if (view.equals(mSearchButton)) {
            // The search starts only when the active network reports CONNECTED. No network, or one
            // in any other state, shows the no-connection dialog instead.
            ConnectivityManager mConnectivityManager = 
                    (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo == null || !mNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                showDialog(Weathers.Weather.NO_NETWORK_CONNECTION);
            } else {
                searchCity();
            }
        } else if (view.equals(mLoadingIcon)) {
            // Tapping the spinner cancels the search: no rows are added afterwards, and STOP
            // restores the idle controls.
            mCitysearch.stop();
            tvEmpty.setVisibility(View.GONE);
            mHandler.removeMessages(MSG_SEARCH_STOP);
            mHandler.sendEmptyMessage(MSG_SEARCH_STOP);
        } else if (view.equals(mClearButton)) {
            // Clearing the text triggers onTextChanged's empty branch, which refilters, hides the
            // list and disables the search button.
            mEditText.setText("");
        }
    }

    /**
     * Created with the activity on the main thread, so the worker thread's messages change views
     * only here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Re-enables input, swaps the spinner back for the search button and cancels the
                // loading tick loop.
                case MSG_SEARCH_STOP:
                    mEditText.setEnabled(true);
                    mClearButton.setEnabled(true);
                    mSearchButton.setVisibility(View.VISIBLE);
                    mLoadingIcon.setVisibility(View.GONE);
                    removeMessages(MSG_SHOW_LOADING);
                    break;
                // Disables the field and the clear button, shows the searching text and the
                // spinner, and schedules the first loading tick after LOADING_DELAY ms.
                case MSG_SEARCH_START:
                    tvEmpty.setText(R.string.weather_add_city_searching);
                    tvEmpty.setVisibility(View.VISIBLE);
                    mEditText.setEnabled(false);
                    mClearButton.setEnabled(false);
                    removeMessages(MSG_SHOW_LOADING);
                    Message tmp = new Message();
                    tmp.what = MSG_SHOW_LOADING;
                    sendMessageDelayed(tmp, LOADING_DELAY);
                    mSearchButton.setVisibility(View.GONE);
                    mLoadingIcon.setVisibility(View.VISIBLE);
                    break;
                case MSG_SHOW_LOADING:
                    tvEmpty.setText(R.string.weather_add_city_searching);
                    tvEmpty.setVisibility(View.VISIBLE);
                    // Runs 0 through 11 and then wraps: from 11 it becomes (11 + 1) % 12 = 0.
                    mLoadingCounter = (mLoadingCounter + 1) % 12;
                    Message tmp1 = new Message();
                    tmp1.what = MSG_SHOW_LOADING;
                    // Each tick schedules the next one, so the loop runs until STOP or onStop
                    // removes it.
                    sendMessageDelayed(tmp1, LOADING_DELAY);
                    break;
                default:
                    return;
            }
        }
    };

    /**
     * Rebuilds the list when the preference data changes, including the notifyChange sent by
     * addNewCity.
     */
    private class Observer extends ContentObserver {

        public Observer(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            L.d(TAG, "onChange");
            super.onChange(selfChange);
            // runQuery returns null when nothing matches, and changeCursor then leaves the list
            // without a cursor.
            mAdapter.changeCursor(runQuery(mEditText.getText().toString()));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            // The OK button only dismisses the dialog. The other button opens the Wi-Fi settings
            // in a new task.
            case Weathers.Weather.NO_NETWORK_CONNECTION:
                builder = new AlertDialog.Builder(this);
                dialog = builder
                .setTitle(R.string.weather_no_network_connection_title)
                .setMessage(getString(R.string.weather_no_network_connection_message))
                .setPositiveButton(R.string.weather_no_network_connection_ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }
                    )
                    .setNegativeButton(R.string.weather_no_network_connection_settings,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS).setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    );
                        }
                    }
                    )
                    .create();
                break;
            // Shown by the search thread after any failure; its single button only dismisses the
            // dialog.
            case Weathers.Weather.SERVICE_IS_NOT_AVAILABLE:
                builder = new AlertDialog.Builder(this);
                dialog = builder
                .setTitle(R.string.weather_service_is_not_available_title)
                .setMessage(getString(R.string.weather_service_is_not_available_message))
                .setNeutralButton(R.string.weather_no_network_connection_ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }
                    )
                    .create();
                break;
            // Any other id gets null.
            default:
                break;
        }
        return dialog;
    }
    
    /**
     * Picks the empty-list message from the list's current row count and two extras. Absent extras
     * default to isMerging true and noResult false, so a broadcast from runQuery never reads as
     * noResult, and one from the search never reads as an empty merge.
     */
    private class MergedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			String mIntentAction = mIntent.getAction();
			boolean isMerging = mIntent.getBooleanExtra("isMerging", true);
			boolean noResult = mIntent.getBooleanExtra("noResult", false);
			// Acts only once runQuery has built mCursors for a non-empty text.
			if (mIntentAction.equals("com.galdador.android.widget.weather2.action.mergedReceiver")
					&& mCursors != null) {
				
				// The online search found nothing. An empty list shows the can't-find-more text; a
				// list with rows hides it and shows a centred toast instead.
				if (getListView().getCount() == 0 && noResult) {
					tvEmpty.setText(R.string.weather_add_city_cant_find_more);
					tvEmpty.setVisibility(View.VISIBLE);
				} else if(getListView().getCount() != 0 && noResult){
					tvEmpty.setVisibility(View.GONE);
					Toast toast = Toast.makeText(mContext,
							R.string.weather_add_city_cant_find_more,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
				} else if (getListView().getCount() == 0 && !isMerging) {
					tvEmpty.setText(R.string.weather_add_city_no_match);
					tvEmpty.setVisibility(View.VISIBLE);
				} else {
					tvEmpty.setVisibility(View.GONE);
				}
			}
		}
    	
    }
}
