/*
 * Settings screen for one weather widget, opened by an intent that carries the widget id and a
 * fromcreate flag. The temperature unit is kept in that widget's database row through
 * WeatherDBController, while the update interval is one shared-preferences value under
 * TempInterval that no widget id qualifies. Tapping a row calls showDialog, which builds a
 * single-choice dialog in onCreateDialog; its OK stores the choice at once, redraws the labels
 * through setViews and, unless the screen came from widget creation, asks UpdateService to refresh
 * all widgets. onDestroy writes the kept interval once more and sends UpdateService a
 * settings-update action.
 */
package com.galdador.android.widget.weather2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.android.widget.weather2.constant.Constant;
import com.galdador.android.widget.weather2.constant.Weathers;
import com.galdador.android.widget.weather2.debug.L;

public class Settings extends Activity {

    private static final String TAG = "Settings";

    public static final String PREF_KEY_DoneFTUSetting = "DoneWeatherFTUSetting";
    /**
     * Dialog ids that showDialog passes in and onCreateDialog switches on; any other id builds
     * nothing.
     */
    private static final int DIALOG_UNIT_CHOICE = 1;
    private static final int DIALOG_UPDATE_CHOICE = 2;
    private static final int DIALOG_SAVE = 3;
    private LinearLayout mWeatherTempUnits;
    private LinearLayout mWeatherUpdateInterval;
    private LinearLayout mWeatherAccuLogo;
    private Button mDoneButton = null;


    /**
     * Indexes last read by setViews, used directly as positions in the temp_units and
     * update_intervals arrays.
     */
    private int iWeatherTempUnits;
    private int iWeatherUpdateInterval;

    private TextView mWeatherTempUnitsDisplay;
    private TextView mWeatherUpdateIntervalDisplay;

    /**
     * Unit index picked in the unit dialog; it is reset to the stored unit each time that dialog
     * is built and is read only by its OK button.
     */
    private int mWeatherTempUnitsSelected;
    /**
     * The interval onDestroy writes back. It starts as the stored value and changes when the update
     * dialog's OK, Done or the save dialog's OK copies the buffer in.
     */
    private int mWeatherUpdateIntervalSelected;
    /**
     * Interval position currently picked in the update dialog's list. Cancel resets it to
     * mWeatherUpdateIntervalSelected, and OK, Done with one widget and the save dialog's OK copy
     * it into that field.
     */
    private int mWeatherUpdateIntervalSelectedBuffer;
    /**
     * Id of the widget being configured; 0 when the intent carries no widgetid extra.
     */
    private int mWidgetId;

    private Intent intent;
    /**
     * True when the screen was opened while a widget was being created; the dialog OK buttons then
     * skip the refresh of all widgets.
     */
    private boolean fromCreate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent is kept because every setResult call hands this same intent back.
        intent = getIntent();
        fromCreate = intent.getBooleanExtra("fromcreate", false);
        mWidgetId = intent.getIntExtra("widgetid", 0);

        mWeatherUpdateIntervalSelected = this.getSharedPreferences("com.galdador.android.widget.weather2",
                Context.MODE_PRIVATE).getInt("TempInterval", Constant.WEATHER_INTERVAL_DEFAULT);
        // The buffer starts equal to the stored value, so pressing Done without opening the update
        // dialog writes back the same interval.
        mWeatherUpdateIntervalSelectedBuffer = mWeatherUpdateIntervalSelected;

        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(R.style.Theme_Holo);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.widget_setting);
        findViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are rebuilt from storage on every resume rather than from fields, so they show
        // the stored values each time the screen comes back to the front.
        setViews();
    }

    @Override
    protected void onDestroy() {
        L.e(TAG);

        // Writes back the interval read in onCreate, or the last one the update dialog's OK stored.
        int newWeatherUpdateInterval = mWeatherUpdateIntervalSelected;
        SharedPreferences settings = this.getSharedPreferences("com.galdador.android.widget.weather2",
                Context.MODE_PRIVATE);

        // commit writes synchronously, so the value is stored before UpdateService is started
        // below.
        settings.edit().putInt("TempInterval", newWeatherUpdateInterval).commit();
        L.d(TAG, "mWeatherUpdateIntervalSelected = " + mWeatherUpdateIntervalSelected
                + ", mWeatherUpdateIntervalSelectedBuffer = "
                + mWeatherUpdateIntervalSelectedBuffer);

        // Tell the update service that the settings may have changed.
        Intent settingUpdateIntent = new Intent(this, UpdateService.class);
        settingUpdateIntent.setAction("com.galdador.android.widget.settings.update");
        startService(settingUpdateIntent);

        super.onDestroy();
    }

    private void findViews() {

        // All four clickable views share one listener, which tells them apart by comparing the
        // clicked view's identity.
        mWeatherTempUnits = (LinearLayout) findViewById(R.id.layout_setting_temp_scale);
        mWeatherTempUnits.setOnClickListener(WeatherSelectListener);
        mWeatherTempUnitsDisplay = (TextView) findViewById(R.id.weather_setting_temp_scale_content);

        mWeatherUpdateInterval = (LinearLayout) findViewById(R.id.layout_setting_auto_update);
        mWeatherUpdateInterval.setOnClickListener(WeatherSelectListener);
        mWeatherUpdateIntervalDisplay = (TextView) findViewById(R.id.weather_setting_auto_update_content);

        mWeatherAccuLogo = (LinearLayout) findViewById(R.id.layout_setting_accu_weather_logo);
        mWeatherAccuLogo.setOnClickListener(WeatherSelectListener);

        mDoneButton = (Button) findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(WeatherSelectListener);
    }

    private void setViews() {

        iWeatherTempUnits = Constant.TEMP_UNIT_DEFAULT;
        iWeatherUpdateInterval = Constant.WEATHER_INTERVAL_DEFAULT;

        // The unit comes from this widget's database row, while the interval comes from the shared
        // preferences that every widget reads.
        iWeatherTempUnits = getWeatherTempUnitFromDB(mWidgetId);
        iWeatherUpdateInterval = Settings.this.getSharedPreferences(
                "com.galdador.android.widget.weather2", Context.MODE_PRIVATE).getInt(
                "TempInterval", Constant.WEATHER_INTERVAL_DEFAULT);

        String[] temp_units = getResources().getStringArray(R.array.temp_units);
        String[] temp_intervals = getResources().getStringArray(R.array.update_intervals);

        L.d(TAG, "unit %d, interval %d", iWeatherTempUnits, iWeatherUpdateInterval);

        // Each stored index must lie within its array; for example, an interval index of 2 shows
        // the third entry of update_intervals.
        mWeatherTempUnitsDisplay.setText(temp_units[iWeatherTempUnits]);
        mWeatherUpdateIntervalDisplay.setText(temp_intervals[iWeatherUpdateInterval]);
    }

    /**
     * Created with the field, so it already exists when findViews attaches it during onCreate.
     */
    private View.OnClickListener WeatherSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == mWeatherTempUnits) {
                showDialog(DIALOG_UNIT_CHOICE);
            } else if (v == mWeatherUpdateInterval) {
                showDialog(DIALOG_UPDATE_CHOICE);
            } else if (v == mWeatherAccuLogo) {
                // The logo row reads the forecasturl column of this widget's row and opens it;
                // when no row exists, a fixed fallback address is used instead.
                String forecast_url;
                ContentResolver cr = getContentResolver();
                Uri queryUri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, mWidgetId);
                String[] queryCol = new String[] {
                    "forecasturl"
                };

                Cursor cur = cr.query(queryUri, queryCol, null, null, null);

                if (cur.getCount() == 0) {
                    forecast_url = "http://www.accuweather.com/";
                } else {
                    // A cursor starts before its first row, so moveToFirst is needed before
                    // reading the column.
                    cur.moveToFirst();
                    int urlColumn = cur.getColumnIndex("forecasturl");
                    forecast_url = cur.getString(urlColumn);
                }

                if (cur != null) {
                    cur.close();
                }

                // ACTION_VIEW hands the address to whichever installed app handles it, such as a
                // browser.
                Uri uri = Uri.parse(forecast_url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } else if (v == mDoneButton) {

                // Done branches on the number of placed widgets: with one it keeps the picked
                // interval and finishes, with none it finishes without copying the buffer, and
                // with more, for example three, it shows DIALOG_SAVE and only that dialog's OK
                // finishes.
                int widgetCounts = WeatherAppWidgetProvider.getAllWidgetCount(Settings.this);

                if (widgetCounts > 0) {
                    if (widgetCounts == 1) {

                        // onDestroy keeps the picked interval.
                        mWeatherUpdateIntervalSelected = mWeatherUpdateIntervalSelectedBuffer;
                        Settings.this.setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        showDialog(DIALOG_SAVE);
                    }
                } else {
                    // With no widgets placed, onDestroy keeps what the update dialog's OK stored.
                    Settings.this.setResult(RESULT_OK, intent);
                    L.d(TAG, "setResult = RESULT_OK");
                    finish();
                }
            } else {
                L.e(TAG, "unknown view");
            }
        }
    };

    /**
     * Sends UpdateService the refresh-all-widgets action; the OK buttons of the unit and interval
     * dialogs call it only when fromCreate is false.
     */
    private void freshAllWidget(Context context) {
        Intent refreshAllWidgetIntent = new Intent(context, UpdateService.class);
        refreshAllWidgetIntent.setAction("com.galdador.android.widget.weather2.action.refreshallwidget");
        context.startService(refreshAllWidgetIntent);
    }

    // Returns 0 for Fahrenheit, 1 for Celsius.
    private int getWeatherTempUnitFromDB(int appWidgetId) {

        WeatherDBController weatherDBController = new WeatherDBController(getApplicationContext());

        weatherDBController.setWidgetId(appWidgetId);

        // Only the exact string "F" gives the Fahrenheit constant; any other stored unit, such as
        // "C", gives the Celsius one.
        return weatherDBController.getUnit().equals("F") ? Constant.TEMP_UNIT_FAHREHHEIT
                : Constant.TEMP_UNIT_CELCIUS;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_UNIT_CHOICE:
                // A local variable, not the field of the same name, read straight from the
                // database so the list opens on the stored unit.
                int iWeatherTempUnits = getWeatherTempUnitFromDB(mWidgetId);
                mWeatherTempUnitsSelected = iWeatherTempUnits;

                dialog = new AlertDialog.Builder(Settings.this)
                        .setTitle(R.string.setting_weather_temp_scale)
                        .setSingleChoiceItems(R.array.temp_units, iWeatherTempUnits,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // whichButton is the list position that was tapped, not a
                                        // button id.
                                        mWeatherTempUnitsSelected = whichButton;
                                    }
                                })
                        .setPositiveButton(R.string.weather_no_network_connection_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        WeatherDBController weatherDBController = new WeatherDBController(
                                                getApplicationContext());
                                        weatherDBController.setWidgetId(mWidgetId);
                                        // The picked position is mapped back to a unit string: the
                                        // Fahrenheit position stores "F", and every other position
                                        // stores "C".
                                        if (mWeatherTempUnitsSelected == Constant.TEMP_UNIT_FAHREHHEIT) {
                                            weatherDBController.setUnit("F");
                                        } else {
                                            weatherDBController.setUnit("C");
                                        }

                                        // updateUnit writes the unit to the database before
                                        // setViews reads it back for the label.
                                        weatherDBController.updateUnit();

                                        setViews();
                                        if (fromCreate == false) {
                                            L
                                                    .d(TAG,
                                                            "fromCreate == false, so do FreshAllWidget");
                                            freshAllWidget(Settings.this);
                                        }

                                        dialog.dismiss();
                                        // removeDialog drops the cached dialog so the next tap
                                        // builds a new one with the current stored selection.
                                        removeDialog(DIALOG_UNIT_CHOICE);
                                    }
                                })
                        .setNegativeButton(R.string.weather_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        removeDialog(DIALOG_UNIT_CHOICE);
                                    }
                                }).create();
                break;

            case DIALOG_UPDATE_CHOICE:
                // Read from preferences rather than the field, so the list opens on the stored
                // interval, and the buffer starts from it.
                int iWeatherUpdateinterval = Settings.this.getSharedPreferences(
                        "com.galdador.android.widget.weather2", Context.MODE_PRIVATE).getInt(
                        "TempInterval", Constant.WEATHER_INTERVAL_DEFAULT);
                mWeatherUpdateIntervalSelectedBuffer = iWeatherUpdateinterval;

                dialog = new AlertDialog.Builder(Settings.this)
                        .setTitle(R.string.setting_weather_auto_update)
                        .setSingleChoiceItems(R.array.update_intervals, iWeatherUpdateinterval,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mWeatherUpdateIntervalSelectedBuffer = whichButton;
                                    }
                                })
                        .setPositiveButton(R.string.weather_no_network_connection_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Saved at once, and kept by onDestroy.
                                        mWeatherUpdateIntervalSelected = mWeatherUpdateIntervalSelectedBuffer;
                                        Settings.this
                                                .getSharedPreferences(
                                                        "com.galdador.android.widget.weather2",
                                                        Context.MODE_PRIVATE)
                                                .edit()
                                                .putInt("TempInterval",
                                                        mWeatherUpdateIntervalSelectedBuffer)
                                                .commit();

                                        // setViews reads the interval back from preferences, so
                                        // the label shows the value that was just committed.
                                        setViews();

                                        if (fromCreate == false) {
                                            L
                                                    .d(TAG,
                                                            "fromCreate == false, so do FreshAllWidget");
                                            freshAllWidget(Settings.this);
                                        }

                                        dialog.dismiss();
                                        removeDialog(DIALOG_UPDATE_CHOICE);
                                    }
                                })
                        .setNegativeButton(R.string.weather_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Reverting the buffer stops a later Done from keeping a
                                        // pick that was cancelled.
                                        mWeatherUpdateIntervalSelectedBuffer = mWeatherUpdateIntervalSelected;
                                        dialog.dismiss();
                                        removeDialog(DIALOG_UPDATE_CHOICE);
                                    }
                                }).create();
                break;
            case DIALOG_SAVE:
                // Confirmation shown by Done when more than one widget is placed; OK keeps the
                // buffered interval and finishes with RESULT_OK, and Cancel leaves the screen
                // open.
                dialog = new AlertDialog.Builder(Settings.this)
                        .setTitle(R.string.weather_setting_save_title)
                        .setMessage(getString(R.string.weather_setting_save_message))
                        .setPositiveButton(R.string.weather_no_network_connection_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mWeatherUpdateIntervalSelected = mWeatherUpdateIntervalSelectedBuffer;
                                        Settings.this.setResult(RESULT_OK, intent);
                                        L.d(TAG, "setResult = RESULT_OK");
                                        // finish only asks the activity to close, so the dismiss
                                        // and removeDialog calls after it still run in this
                                        // handler.
                                        finish();

                                        dialog.dismiss();
                                        removeDialog(DIALOG_SAVE);
                                    }
                                })
                        .setNegativeButton(R.string.weather_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        removeDialog(DIALOG_SAVE);
                                    }
                                }).create();
                break;
        }

        // Null when the id matches no case.
        return dialog;
    }
}
