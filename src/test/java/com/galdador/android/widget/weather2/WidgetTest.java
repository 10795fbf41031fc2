/*
 * Places widgets through the Host helper and drives them with service intents, clicks on their
 * drawn views and widget broadcasts. It then checks both the widget's stored row, read with
 * host.row, and its drawn view, read with host.widget. The status numbers are compared as the code
 * leaves them: 1 while the progress bar shows, 6 after a fetch or a stop, and 4 after a failed
 * reload by hand.
 */
package com.galdador.android.widget.weather2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import com.galdador.android.widget.weather2.constant.Weathers;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void placedWidgetGetsADefaultRowAndIsDrawnEmptyWithItsTouchAreas() throws Exception {
        Host host = new Host();
        host.provision();
        int id = host.placeWidget();
        host.deliver();

        // With no city code, the widget is drawn with its empty layout instead of the weather
        // layout, and the update area stays reachable.
        ContentValues row = host.row(id);
        assertEquals("-1023", row.getAsString("currenttemp"));
        assertEquals("", row.getAsString("citycode"));
        View w = host.widget(id);
        assertTrue(Host.shown(w, R.id.empty));
        assertFalse(Host.shown(w, R.id.WeatherWidgetRelativeLayout));
        assertTrue(Host.shown(w, R.id.update_touch_area));

        // Each click is checked right after it is made, because getNextStartedService and
        // getNextStartedActivity remove the Intent they return. Reading them out of order would
        // pair a check with the wrong click.
        w.findViewById(R.id.update_touch_area).performClick();
        Intent reload = shadowOf(host.app).getNextStartedService();
        assertEquals("com.galdador.android.widget.weather2.action.doupdatewidget", reload.getAction());
        assertEquals(id, reload.getIntExtra("widgetid", 0));
        assertTrue(reload.getBooleanExtra("userclickreloadbutton", false));
        w.findViewById(R.id.stop_update_touch_area).performClick();
        Intent stop = shadowOf(host.app).getNextStartedService();
        assertEquals("com.galdador.android.widget.weather2.action.dostopupdatewidget", stop.getAction());
        assertEquals(id, stop.getIntExtra("widgetid", 0));
        w.findViewById(R.id.settings_touch_area).performClick();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra("widgetid", 0));
        w.findViewById(R.id.empty_accuweather_link).performClick();
        assertEquals("http://www.accuweather.com/",
                shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void fetchedWeatherIsStoredAndShownInTheWidgetsUnit() throws Exception {
        Host.standIn();
        Host host = new Host();
        int id = host.placeWidgetFor("cityId:5");
        host.startCommand(host.service("com.galdador.android.widget.weather2.action.addwidget").putExtra("widgetid", id));
        host.deliver();

        // The expected date is today in Asia/Taipei, written month/day/year with no zero padding.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Taipei"));
        ContentValues row = host.row(id);
        assertEquals(6, (int) row.getAsInteger("status"));
        // The row keeps the fetched numbers as they came, and the drawing converts them for unit
        // C: (66 − 32) × 5 / 9 ≈ 18.9 is drawn as 19°, and (68 − 32) × 5 / 9 = 20 is drawn as 20°.
        assertEquals("66", row.getAsString("currenttemp"));
        assertEquals("68", row.getAsString("hightemp"));
        assertEquals(today.getMonthValue() + "/" + today.getDayOfMonth() + "/" + today.getYear(),
                row.getAsString("todaydate"));
        View w = host.widget(id);
        assertTrue(Host.shown(w, R.id.WeatherWidgetRelativeLayout));
        assertFalse(Host.shown(w, R.id.empty));
        assertEquals("Taipei", Host.text(w, R.id.CityLBS));
        assertEquals("19°", Host.text(w, R.id.CurrentTemperature));
        assertEquals("C", Host.text(w, R.id.TempUnit));
        assertEquals("20°", Host.text(w, R.id.HighTemperature));
        assertEquals("16°", Host.text(w, R.id.LowTemperature));
        assertEquals("Showers", Host.text(w, R.id.WeatherDescription));
        // Day two is today plus one and day five is today plus four, in short US names, so a
        // Monday in Taipei draws Tue and Fri.
        assertEquals(today.getDayOfWeek().plus(1).getDisplayName(TextStyle.SHORT, Locale.US),
                Host.text(w, R.id.DayTwoWhatDay));
        assertEquals(today.getDayOfWeek().plus(4).getDisplayName(TextStyle.SHORT, Locale.US),
                Host.text(w, R.id.DayFiveWhatDay));
        assertFalse(Host.text(w, R.id.update_time).isEmpty());

        // Only the first widget's row is switched to F. After refreshallwidget, that widget shows
        // the stored 66 unconverted with unit F. The second widget, placed for the same city after
        // the fetch and never sent addwidget, is still drawn as 19° in C.
        WeatherDBController controller = new WeatherDBController(host.app);
        controller.setWidgetId(id);
        controller.setUnit("F");
        controller.updateUnit();
        int second = host.placeWidgetFor("cityId:5");
        host.startCommand(host.service("com.galdador.android.widget.weather2.action.refreshallwidget"));
        assertEquals("66°", Host.text(host.widget(id), R.id.CurrentTemperature));
        assertEquals("F", Host.text(host.widget(id), R.id.TempUnit));
        assertEquals("19°", Host.text(host.widget(second), R.id.CurrentTemperature));
    }

    @Test
    public void aFailedReloadByHandOpensTheFailDialog() throws Exception {
        Host.standIn();
        Host host = new Host();
        int id = host.placeWidgetFor("cityId:99");
        // The refresh draws the widget first, so its update touch area exists to be clicked.
        host.startCommand(host.service("com.galdador.android.widget.weather2.action.refreshallwidget"));
        host.widget(id).findViewById(R.id.update_touch_area).performClick();
        host.deliver();

        // For cityId:99 the reload by hand ends with status 4 and starts FailDialog with failtype
        // 2.
        assertEquals(4, (int) host.row(id).getAsInteger("status"));
        Intent failure = shadowOf(host.app).getNextStartedActivity();
        assertEquals(FailDialog.class.getName(), failure.getComponent().getClassName());
        assertEquals(2, failure.getIntExtra("failtype", 0));

        String[] titles = {"No network connection", "Service not available", "No location provider"};
        // For each failtype from 1 to 3, the arrays give the expected title and the button that
        // closes the dialog: neutral for type 2, positive for the others.
        int[] ok = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int type = 1; type <= 3; type++) {
            // Each dialog gets a copy of the failure Intent, so setting failtype here leaves
            // failure unchanged for the steps after the loop.
            Activity dialog = Robolectric.buildActivity(FailDialog.class,
                    new Intent(failure).putExtra("failtype", type)).setup().get();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(titles[type - 1], shadowOf(alert).getTitle().toString());
            alert.getButton(ok[type - 1]).performClick();
            host.idle();
            assertTrue(dialog.isFinishing());
        }
        // For failtype 1, the negative button opens the system Wi-Fi settings instead of only
        // closing the dialog.
        Activity wifi = Robolectric.buildActivity(FailDialog.class, new Intent(failure).putExtra("failtype", 1)).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(wifi).getNextStartedActivity().getAction());
        // Failtype 0 finishes the activity as early as create. Here failure itself is changed,
        // which is safe only because this is its last use.
        assertTrue(Robolectric.buildActivity(FailDialog.class, failure.putExtra("failtype", 0)).create().get().isFinishing());
    }

    @Test
    public void stoppingAnUpdateEndsItAndLeavesTheUpdatingState() throws Exception {
        Host host = new Host();
        int id = host.placeWidget();
        host.deliver();
        // a widget on the current location waits for a location that doesn't come
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Started by hand with doupdatewidget, the update stays in progress, with status 1 and the
        // progress bar shown, until the stop click.
        host.startCommand(host.service("com.galdador.android.widget.weather2.action.doupdatewidget").putExtra("widgetid", id));
        assertEquals(1, (int) host.row(id).getAsInteger("status"));
        assertTrue(Host.shown(host.widget(id), R.id.updatingProgressBar));

        host.widget(id).findViewById(R.id.stop_update_touch_area).performClick();
        host.deliver();

        // After the stop, the status is 6, the same as after the successful fetch above, and the
        // update area replaces the progress bar.
        assertEquals(6, (int) host.row(id).getAsInteger("status"));
        View w = host.widget(id);
        assertFalse(Host.shown(w, R.id.updatingProgressBar));
        assertTrue(Host.shown(w, R.id.update_touch_area));
    }

    /**
     * The explicit component sends the broadcast only to WeatherAppWidgetProvider, with the widget
     * id in the standard AppWidgetManager extra; callers pass 0 where the action needs no id.
     */
    private static void broadcast(Host host, String action, int widgetId) {
        host.app.sendBroadcast(new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .setComponent(new ComponentName(host.app, WeatherAppWidgetProvider.class)));
    }

    @Test
    public void aRemovedWidgetLosesItsRowUnlessItHoldsItsCitysLatestWeather() throws Exception {
        Host host = new Host();
        int kept = host.placeWidget();
        int removed = host.placeWidget();
        // Both widgets get cityId:1, but only kept also gets a temperature and the update time
        // 5000. Those values and the deletion order are the only differences between the two rows.
        ContentValues city = new ContentValues();
        city.put("citycode", "cityId:1");
        // Rows are addressed by the widget id appended to the weather content URI.
        host.app.getContentResolver().update(ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, removed), city, null, null);
        city.put("currenttemp", "46");
        city.put("updatetime", 5000);
        host.app.getContentResolver().update(ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, kept), city, null, null);

        broadcast(host, AppWidgetManager.ACTION_APPWIDGET_DELETED, removed);
        broadcast(host, AppWidgetManager.ACTION_APPWIDGET_DELETED, kept);
        host.deliver();
        // The row without weather is deleted outright, while the row holding the city's weather
        // stays, still with its 46.
        assertEquals(null, host.row(removed));
        assertEquals("46", host.row(kept).getAsString("currenttemp"));

        // Android sends ACTION_APPWIDGET_DISABLED when the last widget of the provider is removed.
        // Here it leads to UpdateService being stopped, which shows up in Robolectric's record of
        // stopped services.
        broadcast(host, AppWidgetManager.ACTION_APPWIDGET_DISABLED, 0);
        host.idle();
        assertEquals(UpdateService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }
}
