/*
 * Tests the Settings activity: storing the temperature unit and the update interval, opening the
 * forecast site, and what leaving does with one widget and with several. The interval is stored in
 * the app's shared preferences under "TempInterval", and the unit in the widget's weather row.
 * Settings is opened the way the widget's settings touch area starts it, after a refresh has drawn
 * the widget.
 */
package com.galdador.android.widget.weather2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Host host;

    /**
     * The preference file that Settings writes the chosen interval to.
     */
    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("com.galdador.android.widget.weather2", Context.MODE_PRIVATE);
    }

    /** Picks an item of the dialog the row opens, then OK. */
    private void choose(Settings settings, int row, int item) {
        settings.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // The item is clicked before OK so that the choice is the one kept.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** Settings as the widget's settings touch area starts it. */
    private ActivityController<Settings> open(int widgetId) {
        // The refresh draws the widget so that its settings touch area exists; the activity intent
        // that the click starts then builds Settings.
        host.startCommand(host.service("com.galdador.android.widget.weather2.action.refreshallwidget"));
        host.widget(widgetId).findViewById(R.id.settings_touch_area).performClick();
        return Robolectric.buildActivity(Settings.class, shadowOf(host.app).getNextStartedActivity()).setup();
    }

    @Test
    public void unitAndIntervalAreStoredTheLogoOpensTheForecastAndLeavingReschedules() throws Exception {
        host = new Host();
        int id = host.placeWidget();
        ActivityController<Settings> controller = open(id);
        Settings settings = controller.get();
        // Clears the services the refresh started, so the ones checked next come from Settings.
        shadowOf(host.app).clearStartedServices();

        // Item 0 stores "F" in the widget's row and starts refreshallwidget.
        choose(settings, R.id.layout_setting_temp_scale, 0);
        assertEquals("F", host.row(id).getAsString("unit"));
        assertEquals("Fahrenheit", ((TextView) settings.findViewById(R.id.weather_setting_temp_scale_content)).getText().toString());
        assertEquals("com.galdador.android.widget.weather2.action.refreshallwidget",
                shadowOf(host.app).getNextStartedService().getAction());

        // The interval is stored as the picked item's index, here 3.
        choose(settings, R.id.layout_setting_auto_update, 3);
        assertEquals(3, prefs().getInt("TempInterval", 0));
        // a cancelled pick is not kept
        settings.findViewById(R.id.layout_setting_auto_update).performClick();
        AlertDialog interval = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(interval).clickOnItem(1);
        // The negative button discards the pick; the check after destroy still reads 3.
        interval.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();

        settings.findViewById(R.id.layout_setting_accu_weather_logo).performClick();
        Intent forecast = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forecast.getAction());
        assertEquals("http://www.accuweather.com/", forecast.getDataString());

        settings.findViewById(R.id.btn_done).performClick();
        assertTrue(settings.isFinishing());
        controller.destroy();
        assertEquals(3, prefs().getInt("TempInterval", 0));
        Intent leaving = null;
        // Keeps the last started service intent, which must be the settings update action.
        for (Intent i = shadowOf(host.app).getNextStartedService(); i != null; i = shadowOf(host.app).getNextStartedService()) {
            leaving = i;
        }
        assertEquals("com.galdador.android.widget.settings.update", leaving.getAction());
    }

    @Test
    public void leavingKeepsTheChosenIntervalAndDoneAsksBeforeKeepingOneForSeveral() throws Exception {
        host = new Host();
        // a widget row whose widget is no longer placed
        WeatherDBController controller = new WeatherDBController(host.app);
        // Widget 9 was never placed, yet Settings opens for its row and saves the interval.
        controller.setWidgetId(9);
        controller.insertDefaultValue();
        ActivityController<Settings> alone = Robolectric.buildActivity(Settings.class,
                new Intent(host.app, Settings.class).putExtra("widgetid", 9)).setup();
        choose(alone.get(), R.id.layout_setting_auto_update, 4);
        // With no other widget placed, Done finishes at once without asking.
        alone.get().findViewById(R.id.btn_done).performClick();
        assertTrue(alone.get().isFinishing());
        alone.destroy();
        assertEquals(4, prefs().getInt("TempInterval", 0));

        int id = host.placeWidget();
        // With two widgets placed, Done opens the "Update interval" dialog and waits for OK before
        // finishing.
        host.placeWidget();
        ActivityController<Settings> several = open(id);
        choose(several.get(), R.id.layout_setting_auto_update, 2);
        several.get().findViewById(R.id.btn_done).performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update interval", shadowOf(save).getTitle().toString());
        assertFalse(several.get().isFinishing());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(several.get().isFinishing());
        several.destroy();
        assertEquals(2, prefs().getInt("TempInterval", 0));

        ActivityController<Settings> back = open(id);
        choose(back.get(), R.id.layout_setting_auto_update, 1);
        // Backing out also keeps the chosen interval, here 1.
        back.get().onBackPressed();
        back.pause().stop().destroy();
        assertEquals(1, prefs().getInt("TempInterval", 0));
    }
}
