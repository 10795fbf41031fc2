package com.galdador.android.widget.weather2;

import android.app.ActionBar;
import android.app.ListActivity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.galdador.android.widget.weather2.constant.Cities;
import com.galdador.android.widget.weather2.debug.L;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.WeakHashMap;

public class WeatherSelectCity extends ListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "WeatherSelectCity";
    private static final int FROM_PRELOAD_CITY = 0;
    private static final int FROM_CURRENT_LOCATION = 1;
    private static final int FROM_ADD_CITY = 2;
    static ArrayList<String[]> bufferCursorElements = null;
    String cityCode;
    String cityName;
    String localLanguageCityName;
    private SimpleCursorAdapter mAdapter;
    private int mWidgetId = 0;
    private boolean mUserAddWidget = false;
    private static String[] mProjection = new String[] {"_id", "cityname", "citycode", "cityname_local"};
    private Cursor cityCursor = null;
    TextView mCurrentLocation = null;
    Button mAddButton = null;
    final Context context = this;
    
    /**
     * Appended to the sort order, so the query returns at most 10 rows, most recently used first
     * and ties by city name; bumping a row's updatetime moves it to the top.
     */
    private String ORDER_BY_preferenceCountTopTen = "updatetime DESC, cityname ASC limit 10";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    Intent updateIntent = new Intent(context, UpdateService.class);
	    startService(updateIntent);
	    
	    setTheme(R.style.Theme_Holo);
        ActionBar ab = getActionBar();
        ab.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.weather_select_city);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mWidgetId  = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mUserAddWidget = extras.getBoolean("useraddwidget", false);
        }
        
        // If they gave us an intent without the widget id, just finish.
        if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // With no extras mWidgetId stays 0, which equals INVALID_APPWIDGET_ID, so this branch
            // also runs.
            finish();
        } else {
            ListView lv = getListView();
            lv.setOnItemClickListener(this);

            // initial Adapter
            if (cityCursor != null) {
                cityCursor.close();
            }
            // Rows bind cityname_local to text1 and cityname to text2.
            cityCursor = getContentResolver().query(Cities.City.PREFERENCE_CONTENT_URI, mProjection, null, null, ORDER_BY_preferenceCountTopTen);
            mAdapter = new ColorfulCursorAdapter(this, R.layout.weather_customized_simple_list_item_2, cityCursor, new String[] {"cityname_local", "cityname"}, new int[] {R.id.text1, R.id.text2});
            // Index 1 of mProjection is "cityname", so a row converts to its English city name.
            mAdapter.setStringConversionColumn(1);
            setListAdapter(mAdapter);

            mCurrentLocation = (TextView) findViewById(R.id.currentLocation);
            mCurrentLocation.setOnClickListener(this);
            mAddButton = (Button) findViewById(R.id.btn_add);
            mAddButton.setOnClickListener(this);
            
            bufferCursorElements = new ArrayList<String[]>();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (cityCursor != null) {
            cityCursor.close();
        }
        if (bufferCursorElements != null) {
            bufferCursorElements.clear();
        }
        
        // Only a result of RESULT_OK from one of the three child screens sets mUserAddWidget; any
        // other exit releases the widget id that was handed in, and tells UpdateService to drop
        // its data for it.
        if (mUserAddWidget == false) {
            L.d(TAG, "mUserAddWidget == false");
            AppWidgetHost mAppWidgetHost = new AppWidgetHost(context, 0);
            mAppWidgetHost.deleteAppWidgetId(mWidgetId);
            
            Intent deletewidget = new Intent(context, UpdateService.class);
            deletewidget.setAction("com.galdador.android.widget.weather2.action.deletewidget");
            deletewidget.putExtra("widgetid", mWidgetId);
            context.startService(deletewidget);
            
            L.d(TAG, "remove appWidgetId = " + mWidgetId + ", by AppWidgetHost");
        } else {
            L.d(TAG, "mUserAddWidget == true");
        }
        
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Requeried on every resume so the top-ten list shows updatetime changes made while
        // another screen was in front.
        if (cityCursor != null) {
            cityCursor.close();
        }
        cityCursor = getContentResolver().query(Cities.City.PREFERENCE_CONTENT_URI, mProjection, null, null, ORDER_BY_preferenceCountTopTen);
        mAdapter.changeCursor(cityCursor);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        L.e(TAG);
        // getItem returns the adapter's cursor moved to this row; the three columns are copied out
        // because onActivityResult needs them after Settings returns.
        Cursor cT = (Cursor) mAdapter.getItem(position);
        cityCode = cT.getString(cT.getColumnIndex("citycode"));
        cityName = cT.getString(cT.getColumnIndex("cityname"));
        localLanguageCityName = cT.getString(cT.getColumnIndex("cityname_local"));
        // The result arrives in onActivityResult under FROM_PRELOAD_CITY; the same Settings screen
        // is started with FROM_CURRENT_LOCATION from onClick, so the request code alone picks the
        // branch.
        startActivityForResult(new Intent().setClass(this, Settings.class).putExtra("widgetid", mWidgetId).putExtra("fromcreate", true), FROM_PRELOAD_CITY);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result other than RESULT_OK leaves this screen open so the user can pick again.
        if (requestCode == FROM_PRELOAD_CITY) {
            switch (resultCode) {
            case RESULT_OK:
                // Marks the widget as kept, so onDestroy does not delete its id.
                mUserAddWidget = true;
                
                // The database rows are written before any service intent is sent, so
                // UpdateService reads the chosen city code and name.
                updateDefaultRow();
                recordToRecentTenForSelectCityPage();
                //If the activity result is RESULT_OK, really do the update
                
                
                Intent settings = new Intent(context, UpdateService.class);
                settings.setAction("com.galdador.android.widget.weather2.action.checkIsFromCreate");
                settings.putExtra("widgetid", mWidgetId);
                settings.putExtra("fromcreate", true);
                // Only the part before the first comma is shown, e.g. "Taipei,Taiwan" gives
                // "Taipei"; updateDefaultRow stores the same part.
                settings.putExtra("displaycityname", localLanguageCityName.split(",")[0]);                        
                context.startService(settings);   
                
                
                L.d(TAG, "fromCreate, so do FreshAllWidget, because the settings wiil change");
                Intent update = new Intent(context, UpdateService.class);
                update.setAction("com.galdador.android.widget.weather2.action.refreshallwidget");
                context.startService(update);
                
                Intent updateCity = new Intent(context, UpdateService.class);
                updateCity.setAction("com.galdador.android.widget.weather2.action.addwidget");
                updateCity.putExtra("widgetid", mWidgetId);
                context.startService(updateCity);
                
                // A configure activity must return RESULT_OK with EXTRA_APPWIDGET_ID for the host
                // to place the widget.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
                break;
            default:
                break;
            }            
        } else if (requestCode == FROM_CURRENT_LOCATION) {
            switch (resultCode) 
            {
              case RESULT_OK:                 
                // The location path stores no city code or name; addLBSWeather sets dynamic to 1
                // in place of a fixed city.
                mUserAddWidget = true;
                    
                    addLBSWeather();
                 
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                  
                break;
              default:
                  break;
            }
        } else if (requestCode == FROM_ADD_CITY) {
            switch (resultCode) {
            case RESULT_OK:
                // WeatherConfigure receives the widget id itself; this branch only reports success
                // to the host.
                mUserAddWidget = true;
                L.d(TAG, "requestCode = FROM_ADD_CITY, resultCode = RESULT_OK");
                
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
                break;
            default:
                break;
            }
        }
    

    }

    /**
     * Stores the picked city for this widget and sets dynamic to 0, the opposite of addLBSWeather,
     * which sets it to 1.
     */
    private void updateDefaultRow() {
        WeatherDBController dbController = new WeatherDBController(this);
        dbController.setWidgetId(mWidgetId);
        dbController.setCityCode(cityCode);
        dbController.updateCityCode();
        
        String[] nameArray = localLanguageCityName.split(",");
        dbController.setCityName(nameArray[0]);
        dbController.updateDisplayCityName();
        dbController.setDynamic(0);
        dbController.updateDynamic();
    }
    
    /**
     * Matches on all three names at once; if no preference row matches exactly, nothing is
     * inserted or changed.
     */
    private void recordToRecentTenForSelectCityPage() {
        ContentResolver cR = getContentResolver();
        String[] projection = {"_id"};
        String whereClause = "cityname = ? AND citycode = ? AND cityname_local = ?";
        String[] whereArgs = new String[] {cityName, cityCode, localLanguageCityName};
        
        Cursor c = cR.query(Cities.City.PREFERENCE_CONTENT_URI, projection, whereClause, whereArgs, null);
        if (c != null) {
            // updatetime holds epoch milliseconds as a string; the newest value sorts first in
            // ORDER_BY_preferenceCountTopTen.
            String currentTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
            ContentValues values = new ContentValues();
            if (c.getCount() > 0) {
                
                c.moveToFirst();
                int searchId = c.getInt(c.getColumnIndex("_id"));
                
                String whereClause_ = "_id = ?";
                String[] whereArgs_ = new String[] {String.valueOf(searchId)};
                
                // One update is issued per entry of Cities.tableNameArray, each on the preference
                // URI with i appended as the id and the same _id filter.
                for (int i=0; i<Cities.tableNameArray.length; i++) {
                    values.put("updatetime", currentTime);
                    Uri createUri = ContentUris.withAppendedId(Cities.City.PREFERENCE_CONTENT_URI , i);
                    cR.update(createUri, values, whereClause_ , whereArgs_);
                }
            }
            c.close();
        }
        
    }
    
    void setIsLoding(int loading) {
        TextView loadingLabel = (TextView)mAdapter.getItem(mAdapter
                .getCount() - 1);
        if (loading == 0) {
            loadingLabel.setVisibility(View.INVISIBLE);
        } else {
            loadingLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cursor adapter that binds rows through its own holder table instead of the base class's
     * binding, so every view given to bindView must first pass through generateViewHolder.
     */
    private class ColorfulCursorAdapter extends SimpleCursorAdapter {
        private int mStringConversionColumn = -1;
        /**
         * Keyed weakly so holder arrays vanish once their row views are no longer referenced.
         */
        private final WeakHashMap<View, View[]> mHolders =
            new WeakHashMap<View, View[]>();

        /**
         * mFrom holds cursor column indexes parallel to mTo; both arrays must keep the same
         * length.
         */
        protected int[] mFrom;
        protected int[] mTo;        
        private CursorToStringConverter mCursorToStringConverter;
        private ViewBinder mViewBinder;
        private int mOddLayout;
        private Context mContext;
        private LayoutInflater mInflater;
        private String[] mOriginalFrom;
        
        
        /**
         * Standard constructor.
         *
         * @param context The context where the ListView associated with this
         *            adapter is running
         * @param oddLayout A resource identifier of a layout file that defines
         *            the views for each list item.
         * @param c The database cursor. Can be null if the cursor is not
         *            available yet.
         * @param from A list of column names representing the data to bind to
         *            the UI.
         * @param to The views that should display column in the "from"
         *            parameter.
         */
        public ColorfulCursorAdapter(Context context, int oddLayout, Cursor c,
                String[] from, int[] to) {
            super(context, oddLayout, c, from, to);
            mTo = to;
            mOriginalFrom = from;

            // Needs the cursor already handed to super; with a null cursor mFrom stays null.
            findColumns(from);

            mOddLayout = oddLayout;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A position at or past the cursor's row count throws here rather than binding stale
            // data.
            if (!super.getCursor().moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            
            // A fresh row is inflated every time, convertView is not reused
            View v = generateViewHolder(mInflater.inflate(mOddLayout, parent, false));
            bindView(v, mContext, super.getCursor());
            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return generateViewHolder(super.newView(context, cursor, parent));
        }

        @Override
        public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
            return generateViewHolder(super.newDropDownView(context, cursor, parent));
        }

        /**
         * Caches the child views named by mTo, in the same order, so bindView can skip
         * findViewById; an id missing from the layout leaves a null slot that bindView skips.
         */
        private View generateViewHolder(View v) {
            final int[] to = mTo;
            final int count = to.length;
            final View[] holder = new View[count];

            for (int i = 0; i < count; i++) {
                holder[i] = v.findViewById(to[i]);
            }

            mHolders.put(v, holder);
            return v;
        }

        /**
         * Binds the views passed into the "to" parameter of the constructor
         * with their corresponding cursor columns as specified in the "from"
         * parameter. A {@link ViewBinder}, if set, is tried first; otherwise
         * {@link #setViewText(TextView, String)} or
         * {@link #setViewImage(ImageView, String)} is used.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Null for a view not built by generateViewHolder, which would make the loop below
            // throw.
            final View[] holder = mHolders.get(view);
            final ViewBinder binder = mViewBinder;
            final int count = mTo.length;
            final int[] from = mFrom;

            for (int i = 0; i < count; i++) {
                final View v = holder[i];
                if (v != null) {
                    boolean bound = false;
                    if (binder != null) {
                        bound = binder.setViewValue(v, cursor, from[i]);
                    }

                    if (!bound) {
                        String text = cursor.getString(from[i]);
                        // A null column is shown as empty text.
                        if (text == null) {
                            text = "";
                        }

                        if (v instanceof TextView) {
                            setViewText((TextView) v, text);
                        } else if (v instanceof ImageView) {
                            setViewImage((ImageView) v, text);
                        } else {
                            // Only TextView and ImageView targets are supported without a
                            // ViewBinder.
                            throw new IllegalStateException(v.getClass().getName() + " is not a " +
                                    " view that can be bounds by this SimpleCursorAdapter");
                        }
                    }
                }
            }
        }

        /**
         * Returns the {@link ViewBinder} used to bind data to views.
         *
         * @return a ViewBinder or null if the binder does not exist
         *
         * @see #setViewBinder(android.widget.SimpleCursorAdapter.ViewBinder)
         */
        @Override
        public ViewBinder getViewBinder() {
            return mViewBinder;
        }

        /**
         * Sets the binder used to bind data to views.
         *
         * @param viewBinder the binder used to bind data to views, can be null to
         *        remove the existing binder
         *
         * @see #getViewBinder()
         */
        @Override
        public void setViewBinder(ViewBinder viewBinder) {
            mViewBinder = viewBinder;
        }

        /**
         * Called by bindView() to set the image for an ImageView.
         * 
         * The value is treated as an image resource. If the value cannot be
         * parsed as an image resource, it is used as an image Uri.
         * 
         * @param v ImageView to receive an image
         * @param value the value retrieved from the cursor
         */
        @Override
        public void setViewImage(ImageView v, String value) {
            try {
                v.setImageResource(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                v.setImageURI(Uri.parse(value));
            }
        }

        /**
         * Called by bindView() to set the text for a TextView.
         * 
         * @param v TextView to receive text
         * @param text the text to be set for the TextView
         */
        @Override
        public void setViewText(TextView v, String text) {
            v.setText(text);
        }

        /**
         * Return the index of the column used to get a String representation of
         * the Cursor.
         * 
         * @return the index set, or -1 if no column is set
         * 
         * @see #setStringConversionColumn(int)
         */
        @Override
        public int getStringConversionColumn() {
            return mStringConversionColumn;
        }

        /**
         * Defines the index of the column in the Cursor used to get a String
         * representation of that Cursor, or -1 for default conversion.
         * 
         * @param stringConversionColumn the index of the column in the Cursor
         *        whose content will be returned by convertToString, or -1 for
         *        default conversion
         * 
         * @see #getStringConversionColumn()
         */
        @Override
        public void setStringConversionColumn(int stringConversionColumn) {
            mStringConversionColumn = stringConversionColumn;
        }

        /**
         * Returns the converter used to convert the Cursor into a String.
         * 
         * @return null if the converter does not exist or an instance of
         *         {@link android.widget.SimpleCursorAdapter.CursorToStringConverter}
         *         
         * @see #setCursorToStringConverter(android.widget.SimpleCursorAdapter.CursorToStringConverter)
         */
        @Override
        public CursorToStringConverter getCursorToStringConverter() {
            return mCursorToStringConverter;
        }

        /**
         * Defines a CursorToStringConverter to be used when converting the Cursor
         * to a String representation. It takes precedence over the conversion
         * column set by {@link #setStringConversionColumn(int)}.
         * 
         * @param cursorToStringConverter the Cursor to String converter
         */
        @Override
        public void setCursorToStringConverter(CursorToStringConverter cursorToStringConverter) {
            mCursorToStringConverter = cursorToStringConverter;
        }

        /**
         * Converts a Cursor to a String representation, using the converter if
         * set, else the string conversion column if it is not negative, else
         * the default conversion.
         * 
         * @param cursor the Cursor to convert to a String
         */
        @Override
        public CharSequence convertToString(Cursor cursor) {
            if (mCursorToStringConverter != null) {
                return mCursorToStringConverter.convertToString(cursor);
            } else if (mStringConversionColumn > -1) {
                return cursor.getString(mStringConversionColumn);
            }

            return super.convertToString(cursor);
        }

        /**
         * Create a map from an array of strings to an array of column-id integers in the cursor.
         * If the cursor is null, the array will be discarded.
         *
         * @param from the Strings naming the columns of interest
         */
        private void findColumns(String[] from) {
            if (super.getCursor() != null) {
                int count = from.length;
                // The index array is reused when the column count is unchanged and reallocated
                // otherwise.
                if (mFrom == null || mFrom.length != count) {
                    mFrom = new int[count];
                }
                for (int i = 0; i < count; i++) {
                    // Throws IllegalArgumentException if the cursor lacks a named column.
                    mFrom[i] = super.getCursor().getColumnIndexOrThrow(from[i]);
                }
            } else {
                mFrom = null;
            }
        }

        /**
         * Changes the underlying cursor and recomputes the column mapping.
         * 
         * @param c the new underlying cursor
         */
        @Override
        public void changeCursor(Cursor c){
            // Indexes are recomputed because a new cursor may order its columns differently.
            super.changeCursor(c);
            findColumns(mOriginalFrom);
        }
        
        @Override
        public void changeCursorAndColumns(Cursor c, String[] from, int[] to) {
            mOriginalFrom = from;
            // mTo is replaced before the cursor change so views built afterwards use the new ids.
            mTo = to;
            super.changeCursor(c);
            
            findColumns(mOriginalFrom);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Starts the same Settings screen as a list tap, but the result goes to the location
        // branch of onActivityResult.
        if (v == mCurrentLocation) {
            startActivityForResult(new Intent().setClass(this, Settings.class).putExtra("widgetid", mWidgetId).putExtra("fromcreate", true), FROM_CURRENT_LOCATION);
        } else if (v == mAddButton) {
            L.d(TAG, "startActivityForResult, requestCode = FROM_ADD_CITY");
            startActivityForResult(new Intent().setClass(this, WeatherConfigure.class).putExtra("widgetid", mWidgetId).putExtra("fromcreate", true), FROM_ADD_CITY);
        }
    }
    
    
    private void addLBSWeather() {
        L.d(TAG);
        L.d(TAG, "Widget ID = %d, CityID = %d", mWidgetId, 0);
        
        WeatherDBController dbControl = new WeatherDBController(this);
        dbControl.setWidgetId(mWidgetId);
        // dynamic 1 is the only state written here; city code and display name keep their current
        // values.
        dbControl.setDynamic(1);
        dbControl.updateDynamic();
        
        Intent settings = new Intent(context, UpdateService.class);
        // Unlike the list-tap path, no displaycityname extra is sent.
        settings.setAction("com.galdador.android.widget.weather2.action.checkIsFromCreate");
        settings.putExtra("widgetid", mWidgetId);
        
        settings.putExtra("fromcreate", true);
        context.startService(settings);
        
        Intent update = new Intent(context, UpdateService.class);
        update.setAction("com.galdador.android.widget.weather2.action.refreshallwidget");
        context.startService(update);
        
        Intent addWidget = new Intent(context, UpdateService.class);
        addWidget.setAction("com.galdador.android.widget.weather2.action.addwidget");
        addWidget.putExtra("widgetid", mWidgetId);
        context.startService(addWidget);
    }

}
