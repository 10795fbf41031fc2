/*
 * Shows one alert dialog explaining why weather data could not be fetched, then closes itself.
 * onCreate reads an integer "failtype" from the launching intent's extras and passes it as the
 * dialog id to showDialog, which calls onCreateDialog to build the matching dialog. Every button
 * and cancel listener in those dialogs finishes the activity, so it never stays open once the
 * dialog is gone. The settings buttons first open the Wi-Fi or location source settings screen.
 */
package com.galdador.android.widget.weather2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.galdador.android.widget.weather2.constant.Weathers;
import com.galdador.android.widget.weather2.debug.L;

public class FailDialog extends Activity {

    private final static String TAG = "FailDialog";
    /**
     * Stays NORMAL only when the intent carries no extras at all, which makes onCreate finish at
     * once.
     */
    private int mFailType = Weathers.Weather.NORMAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        if ( extras != null )
        {
            // If the bundle exists but has no "failtype" key, Bundle.getInt returns 0 rather than
            // keeping the NORMAL default.
            mFailType = extras.getInt("failtype");
        }
        L.d(TAG, "FailType = " + mFailType);

        // no failure to report
        if (mFailType == Weathers.Weather.NORMAL)
        {
            // Nothing is shown in this case, and the return is needed so showDialog is not reached
            // after finish.
            finish();
            return;
        }
        // The fail type doubles as the dialog id, so each case label in onCreateDialog must match
        // a Weathers.Weather constant the caller can send.
        showDialog(mFailType);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Android calls this the first time showDialog is used with a given id and keeps the built
        // dialog for later calls with that id.
        switch (id) {
        case Weathers.Weather.NO_NETWORK_CONNECTION :
            // no network connection
            return new AlertDialog.Builder(FailDialog.this).setTitle(
                    R.string.weather_no_network_connection_title).setMessage(
                    getString(R.string.weather_no_network_connection_message))
                    .setPositiveButton(R.string.weather_no_network_connection_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    FailDialog.this.finish();
                                }
                            })
                    .setNegativeButton(
                            R.string.weather_no_network_connection_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Opens the system Wi-Fi settings so the user can reconnect,
                                    // then finishes so that coming back does not land on this
                                    // empty activity.
                                    Intent intent = new Intent(
                                            Settings.ACTION_WIFI_SETTINGS);
                                    // NEW_TASK starts the settings screen in its own task, and
                                    // CLEAR_TOP removes any activities stacked above an existing
                                    // settings instance in that task.
                                    intent
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    FailDialog.this.finish();
                                }

                            }).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {

                                // Handles dismissal by back key or outside touch, where no button
                                // listener runs, so the activity does not stay open with no
                                // dialog.
                                public void onCancel(DialogInterface dialog) {
                                    FailDialog.this.finish();
                                }
                            }).create();
        // This failure has no settings screen to offer, so there is a single neutral button that
        // reuses the OK label from the network dialog.
        case Weathers.Weather.SERVICE_IS_NOT_AVAILABLE :
            // weather service not available
            return new AlertDialog.Builder(FailDialog.this).setTitle(
                    R.string.weather_service_is_not_available_title).setMessage(
                    getString(R.string.weather_service_is_not_available_message))
                    .setNeutralButton(R.string.weather_no_network_connection_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    FailDialog.this.finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            FailDialog.this.finish();
                        }
                    }).create();
        // Same layout as the network dialog, but its settings button opens location source
        // settings instead of Wi-Fi settings.
        case Weathers.Weather.NO_LOCATION_PROVIDER :
            // no location provider
            return new AlertDialog.Builder(FailDialog.this).setTitle(
                    R.string.weather_no_location_provider_title).setMessage(
                            getString(R.string.weather_no_location_provider_message))
                    .setPositiveButton(R.string.weather_no_network_connection_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    FailDialog.this.finish();
                                }
                            })
                    .setNegativeButton(
                            R.string.weather_no_network_connection_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    FailDialog.this.finish();
                                }

                            }).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface dialog) {
                                    FailDialog.this.finish();
                                }
                            }).create();
        // For an id with no case, no dialog is built, so nothing is shown.
        default:
            return null;
        }
    }
}
