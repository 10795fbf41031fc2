/*
 * Checks when UpdateService updates and reschedules. Each test places widgets through the Host
 * helper, writes settings into the app's shared preferences, and then starts the service or sends
 * system broadcasts. It then reads back the next scheduled alarm, the widget rows and the drawn
 * views. Service starts that Robolectric records are handed back through host.startCommand with
 * the recorded Intent, and host.deliver or host.idle is called before the effects are checked.
 */
package com.galdador.android.widget.weather2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private Host host;

    /**
     * The keys written into this private preferences file, TempInterval and the two update times,
     * change what the service does in the tests below.
     */
    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("com.galdador.android.widget.weather2", Context.MODE_PRIVATE);
    }

    /**
     * The alarm is peeked, not popped, so the three reads in alarmHour see the same alarm. The
     * result is null when none is scheduled, which the last check of the first test relies on.
     */
    private ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The hour of the day the alarm is set for, checking that it is on the hour. */
    private int alarmHour() {
        Calendar next = Calendar.getInstance();
        // Besides the whole hour, the trigger must lie after now and no more than 24 hours ahead,
        // so an alarm days out fails here.
        next.setTimeInMillis(alarm().triggerAtTime);
        assertEquals(0, next.get(Calendar.MINUTE));
        assertTrue(alarm().triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm().triggerAtTime - System.currentTimeMillis() <= 24 * 3600 * 1000L);
        return next.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void theAlarmIsSetForTheNextSlotOfTheIntervalAndUpdatesEveryWidget() throws Exception {
        Host.standIn();
        host = new Host();
        int first = host.placeWidgetFor("cityId:1");
        int second = host.placeWidgetFor("cityId:2");
        prefs().edit().putInt("TempInterval", 1).commit();
        host.startCommand(new Intent(host.app, UpdateService.class));
        // With TempInterval 1 the only requirement is an hour divisible by 3, such as 03:00 or
        // 15:00.
        assertEquals(0, alarmHour() % 3);

        prefs().edit().putInt("TempInterval", 3).commit();
        host.startCommand(host.service("com.galdador.android.widget.settings.update"));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // With TempInterval 3 the alarm is the next 06:00 or 18:00. For example, at 14:xx the hour
        // is 14, so 18 is expected; at 20:xx or 03:xx, 6 is expected.
        assertEquals(hour < 6 || hour >= 18 ? 6 : 18, alarmHour());

        // Robolectric does not fire alarms by itself, so the Intent saved in the alarm's
        // PendingIntent is started by hand, as if the alarm went off.
        host.startCommand(shadowOf(alarm().operation).getSavedIntent());
        host.deliver();
        // One alarm filled both widgets, each from its own city code.
        assertEquals("London", host.row(first).getAsString("displaycityname"));
        assertEquals("Paris", host.row(second).getAsString("displaycityname"));

        prefs().edit().putInt("TempInterval", 5).commit();
        host.startCommand(host.service("com.galdador.android.widget.settings.update"));
        // TempInterval 5 leaves no alarm scheduled at all.
        assertNull(alarm());
    }

    @Test
    public void aTimeChangeUpdatesAtOnceOnlyWhenTheLastUpdateFailed() throws Exception {
        Host.standIn();
        host = new Host();
        int id = host.placeWidgetFor("cityId:3");
        long now = System.currentTimeMillis();
        // With both times equal, the time change must not update: the row keeps the -1023 that
        // WidgetTest asserts for a freshly placed row.
        prefs().edit().putLong("last_update_time", now - 60000).putLong("last_success_update_time", now - 60000).commit();
        host.startCommand(new Intent(host.app, UpdateService.class));
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        host.deliver();
        assertEquals("-1023", host.row(id).getAsString("currenttemp"));

        // Moving the success time 60 seconds before the last update time makes the same broadcast
        // fill the row this time.
        prefs().edit().putLong("last_success_update_time", now - 120000).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        host.deliver();
        assertEquals("Tokyo", host.row(id).getAsString("displaycityname"));
    }

    @Test
    public void aLanguageChangeRedrawsEveryWidgetFromItsRow() throws Exception {
        Host.standIn();
        host = new Host();
        int id = host.placeWidgetFor("cityId:4");
        host.startCommand(host.service("com.galdador.android.widget.weather2.action.addwidget").putExtra("widgetid", id));
        host.deliver();
        assertEquals("C", Host.text(host.widget(id), R.id.TempUnit));

        // The unit is changed only in the database, with no service command, so in this test the F
        // can reach the drawn widget only after the locale broadcast.
        WeatherDBController controller = new WeatherDBController(host.app);
        controller.setWidgetId(id);
        controller.setUnit("F");
        controller.updateUnit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        host.deliver();
        assertEquals("F", Host.text(host.widget(id), R.id.TempUnit));
        assertEquals("34°", Host.text(host.widget(id), R.id.CurrentTemperature));
    }

    @Test
    public void theFirstNetworkAfterBootUpdatesEveryWidgetAndALaterOneChecksTheSchedule() throws Exception {
        host = new Host();
        int first = host.placeWidget();
        int second = host.placeWidget();
        host.provision();
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // the widgets are on the current location, which doesn't come yet
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Both times lie at the start of the epoch. Any time the code writes is therefore far
        // greater than 1000, which the last assertion detects.
        prefs().edit().putLong("last_update_time", 1000).putLong("last_success_update_time", 0).commit();

        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
        // The service start caused by the connectivity broadcast is taken from Robolectric's
        // record and run through host.startCommand.
        host.startCommand(shadowOf(host.app).getNextStartedService());
        for (int id : new int[] {first, second}) {
            View w = host.widget(id);
            assertTrue(Host.shown(w, R.id.updatingProgressBar));
            assertFalse(Host.shown(w, R.id.update_touch_area));
            assertEquals(1, (int) host.row(id).getAsInteger("status"));
            // Each widget is stopped before the next one is checked, and the stop click's recorded
            // service Intent is run the same way.
            w.findViewById(R.id.stop_update_touch_area).performClick();
            host.startCommand(shadowOf(host.app).getNextStartedService());
        }
        host.deliver();
        // After both updates are stopped, last_update_time is still 1000, so a stopped update is
        // not recorded.
        assertEquals(1000, prefs().getLong("last_update_time", 0));

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.deliver();
        // With the provider now off, a second connectivity broadcast moves last_update_time past
        // 1000.
        assertTrue(prefs().getLong("last_update_time", 0) > 1000);
    }
}
