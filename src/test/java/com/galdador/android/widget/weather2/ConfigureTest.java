/*
 * Robolectric tests of widget setup: picking a recent city, filtering and picking from the
 * built-in list, searching online, using the current location, and backing out. Each test places a
 * widget through a Host and opens WeatherSelectCity with the configure intent. It then drives each
 * screen that activity starts in order, handing every result back to the activity that asked for
 * it. The tests finish by checking the widget's weather row, the recent-city tables read through
 * Cities.City.PREFERENCE_CONTENT_URI, and the result the activity returns.
 */
package com.galdador.android.widget.weather2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.widget.weather2.constant.Cities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {

    /**
     * Set by selectCity, which every test calls before using recent, addRecent or
     * assertInEveryLanguage.
     */
    private Host host;
    private int widgetId;

    /**
     * Placing the widget and delivering its service intents before the configure activity starts
     * gives the widget a row for the screens to update; setup runs create, start and resume.
     */
    private ActivityController<WeatherSelectCity> selectCity() throws Exception {
        host = new Host();
        widgetId = host.placeWidget();
        host.deliver();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WeatherSelectCity.class, configure).setup();
    }

    /**
     * Appending the table index makes the provider read that language's table; rows are sorted
     * newest first and the cursor is moved to row 0, so callers read the latest entry directly and
     * must close it.
     */
    private Cursor recent(int table) {
        Cursor c = host.app.getContentResolver().query(
                ContentUris.withAppendedId(Cities.City.PREFERENCE_CONTENT_URI, table), null, null, null, "updatetime DESC");
        c.moveToFirst();
        return c;
    }

    /** The recent list of every language holds just this city. */
    private void assertInEveryLanguage(String cityCode, int fromCityDb) {
        // Exactly one row is expected in each table; fromCityDb is 1 for a city from the built-in
        // list and 0 for one found online.
        for (int i = 0; i < Cities.tableNameArray.length; i++) {
            Cursor c = recent(i);
            assertEquals(1, c.getCount());
            assertEquals(cityCode, c.getString(c.getColumnIndex("citycode")));
            assertEquals(fromCityDb, c.getInt(c.getColumnIndex("isinpreloaddatabase")));
            c.close();
        }
    }

    /**
     * Writes the same _id into every table. Table 0 gets an empty cityname and the English name as
     * cityname_local, while the other tables get en as cityname and local as cityname_local. The
     * one ContentValues is reused, and each put overwrites the previous table's value.
     */
    private void addRecent(long id, String code, String en, String local, long time) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < Cities.tableNameArray.length; i++) {
            values.put("_id", id);
            values.put("citycode", code);
            values.put("cityname", i == 0 ? "" : en);
            values.put("cityname_local", i == 0 ? en : local);
            values.put("isinpreloaddatabase", 1);
            values.put("updatetime", time);
            host.app.getContentResolver().insert(ContentUris.withAppendedId(Cities.City.PREFERENCE_CONTENT_URI, i), values);
        }
    }

    @Test
    public void recentCitiesShowMostRecentFirstAndAPickedOneMovesToTheTop() throws Exception {
        WeatherSelectCity select = selectCity().get();
        // London has time 1000 and Paris 2000, so with updatetime DESC Paris is row 0 and London
        // row 1.
        addRecent(1, "cityId:1", "London, England, United Kingdom", "", 1000);
        addRecent(2, "cityId:2", "Paris, Ile-de-France, France", "", 2000);
        // Runs the main looper so the list picks up the rows just inserted.
        host.idle();
        ListView list = select.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Paris, Ile-de-France, France", ((TextView) first.findViewById(R.id.text1)).getText().toString());

        // Position 1 is London, the older entry.
        host.pickAndConfirm(select, list, 1);

        ContentValues row = host.row(widgetId);
        assertEquals("cityId:1", row.getAsString("citycode"));
        // The stored display name is only the first part of "London, England, United Kingdom".
        assertEquals("London", row.getAsString("displaycityname"));
        // dynamic is 0 for a fixed city, against 1 when the current location is chosen in the
        // location test.
        assertEquals(0, (int) row.getAsInteger("dynamic"));
        // Picking refreshes London's entry, so it is now the newest row in every language table.
        for (int i = 0; i < Cities.tableNameArray.length; i++) {
            Cursor c = recent(i);
            assertEquals("cityId:1", c.getString(c.getColumnIndex("citycode")));
            c.close();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(widgetId, shadowOf(select).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void aCityFromTheBuiltInListIsFilteredPickedAndRemembered() throws Exception {
        WeatherSelectCity select = selectCity().get();
        select.findViewById(R.id.btn_add).performClick();
        IntentForResult add = shadowOf(select).getNextStartedActivityForResult();
        WeatherConfigure configure = Robolectric.buildActivity(WeatherConfigure.class, add.intent).setup().get();
        EditText name = configure.findViewById(R.id.CityNameEditText);
        ListView list = configure.getListView();

        // With no text, the list is hidden and the search button is disabled.
        name.setText("");
        host.idle();
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertFalse(configure.findViewById(R.id.searchButton).isEnabled());

        name.setText("ta");
        // "Taipei" starts with the typed "ta", ignoring case, while "New York, New York, United
        // States" only contains it in "States", so Taipei comes first.
        host.until(() -> list.getAdapter().getCount() == 2);
        assertTrue(configure.findViewById(R.id.searchButton).isEnabled());
        // starts with the typed text first, then contains it
        Spanned text = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1)).getText();
        assertEquals("Taipei, Taipei, Taiwan", text.toString());
        assertEquals("New York, New York, United States",
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text1)).getText().toString());
        // The highlight runs from character 0 to 2, the "Ta" that matches the two typed letters.
        ForegroundColorSpan[] marks = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(0, text.getSpanStart(marks[0]));
        assertEquals(2, text.getSpanEnd(marks[0]));
        // Settings cancelled: the list still shows its cities
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        shadowOf(configure).receiveResult(shadowOf(configure).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Taipei, Taipei, Taiwan",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1)).getText().toString());

        host.pickAndConfirm(configure, list, 0);

        ContentValues row = host.row(widgetId);
        assertEquals("cityId:5", row.getAsString("citycode"));
        assertEquals("Taipei", row.getAsString("displaycityname"));
        assertEquals(0, (int) row.getAsInteger("dynamic"));
        // The pick writes one row to each language table, flagged as coming from the built-in
        // list.
        assertInEveryLanguage("cityId:5", 1);
        // Table 7 holds the Traditional Chinese local names, as the asserted value shows.
        Cursor taiwan = recent(7);
        assertEquals("臺北, 臺北市, 臺灣", taiwan.getString(taiwan.getColumnIndex("cityname_local")));
        taiwan.close();
        boolean drawn = false;
        // Drains every started service intent, looking for one whose action ends in "addwidget"
        // and carries this widget's id.
        for (Intent i = shadowOf(host.app).getNextStartedService(); i != null;
                i = shadowOf(host.app).getNextStartedService()) {
            drawn |= i.getAction() != null && i.getAction().endsWith("addwidget")
                    && i.getIntExtra("widgetid", 0) == widgetId;
        }
        assertTrue(drawn);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        // Hands WeatherConfigure's result back to WeatherSelectCity, which then finishes with
        // RESULT_OK and the widget id.
        shadowOf(select).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(configure).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(widgetId, shadowOf(select).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void aCityFoundOnlineIsListedAndRememberedInEveryLanguage() throws Exception {
        Host.standIn();
        WeatherSelectCity select = selectCity().get();
        select.findViewById(R.id.btn_add).performClick();
        WeatherConfigure configure = Robolectric.buildActivity(WeatherConfigure.class,
                shadowOf(select).getNextStartedActivityForResult().intent).setup().get();
        EditText name = configure.findViewById(R.id.CityNameEditText);
        ListView list = configure.getListView();
        TextView empty = configure.findViewById(R.id.empty);

        // "Zzyzx" matches no built-in city, and searching online finds none either, so the empty
        // view's message changes.
        name.setText("Zzyzx");
        host.until(() -> "No matching city. Search online.".equals(empty.getText().toString()));
        configure.findViewById(R.id.searchButton).performClick();
        host.finishBackgroundWork();
        host.until(() -> "Can't find more cities.".equals(empty.getText().toString()));

        // "reyk" matches no built-in city but one online result.
        name.setText("reyk");
        host.until(() -> "No matching city. Search online.".equals(empty.getText().toString()));
        configure.findViewById(R.id.searchButton).performClick();
        host.finishBackgroundWork();
        // The adapter can still be null until the search results arrive.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Reykjavik, Capital Region, Iceland",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1)).getText().toString());

        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network, the search button shows the "No network connection" dialog
        // instead of searching; the saved info is put back afterwards so the pick can go on.
        shadowOf(network).setActiveNetworkInfo(null);
        configure.findViewById(R.id.searchButton).performClick();
        assertEquals("No network connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(network).setActiveNetworkInfo(connected);

        host.pickAndConfirm(configure, list, 0);
        // Runs the service work the pick started before any table is read.
        host.deliver();

        assertEquals("cityId:7", host.row(widgetId).getAsString("citycode"));
        // Flag 0: the city came from the online search, not from the built-in list.
        assertInEveryLanguage("cityId:7", 0);
        Cursor english = recent(0);
        // The English table leaves cityname empty and puts the full name in cityname_local, the
        // same shape addRecent uses for table 0.
        assertEquals("", english.getString(english.getColumnIndex("cityname")));
        assertEquals("Reykjavik, Capital Region, Iceland", english.getString(english.getColumnIndex("cityname_local")));
        english.close();
        Cursor taiwan = recent(7);
        // Other tables keep the English name in cityname and the translated name in
        // cityname_local.
        assertEquals("Reykjavik, Capital Region, Iceland", taiwan.getString(taiwan.getColumnIndex("cityname")));
        assertEquals("雷克雅維克, 首都地區, 冰島", taiwan.getString(taiwan.getColumnIndex("cityname_local")));
        taiwan.close();
    }

    @Test
    public void theCurrentLocationGetsTheNearestCitysWeatherOrFailsWithoutAProvider() throws Exception {
        Host.standIn();
        WeatherSelectCity select = selectCity().get();
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The network location provider must be enabled, or choosing the current location does not
        // reach Settings.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        select.findViewById(R.id.currentLocation).performClick();
        host.confirmSettings(select);
        // Choosing the current location stores dynamic 1 in the widget's row.
        assertEquals(1, (int) host.row(widgetId).getAsInteger("dynamic"));
        // the update waits for a location, so the intents are delivered without waiting
        for (Intent i = shadowOf(host.app).getNextStartedService(); i != null;
                i = shadowOf(host.app).getNextStartedService()) {
            host.startCommand(i);
        }
        // The simulated position lies near London, so the widget takes the built-in city cityId:1
        // and shows "London".
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.48);
        here.setLongitude(-0.01);
        shadowOf(locations).simulateLocation(here);
        host.deliver();

        assertEquals("London", Host.text(host.widget(widgetId), R.id.City));
        assertTrue(Host.shown(host.widget(widgetId), R.id.City));
        assertEquals("cityId:1", host.row(widgetId).getAsString("citycode"));
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // With the provider disabled, a tapped update ends with status 4 in the widget's row.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.widget(widgetId).findViewById(R.id.update_touch_area).performClick();
        host.deliver();
        assertEquals(4, (int) host.row(widgetId).getAsInteger("status"));
    }

    @Test
    public void backingOutOfSetupReleasesTheWidgetAndDeletesItsRow() throws Exception {
        ActivityController<WeatherSelectCity> select = selectCity();
        select.get().onBackPressed();
        // Runs the activity through destroy so its teardown executes; deliver then runs any
        // service intent that teardown started.
        select.pause().stop().destroy();
        host.deliver();

        assertEquals(null, host.row(widgetId));
        // Without a configure intent carrying a widget id, WeatherSelectCity finishes during
        // create.
        assertTrue(Robolectric.buildActivity(WeatherSelectCity.class).create().get().isFinishing());
    }
}
