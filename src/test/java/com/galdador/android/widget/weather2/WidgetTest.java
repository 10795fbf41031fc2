package com.galdador.android.widget.weather2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void placedWidgetGetsADefaultRowAndIsDrawnEmptyWithItsTouchAreas() throws Exception {
        Host host = new Host();
        host.provision();
        int id = host.placeWidget();
        host.deliver();

        ContentValues row = host.row(id);
        assertEquals("-1023", row.getAsString("currenttemp"));
        assertEquals("", row.getAsString("citycode"));
        View w = host.widget(id);
        assertTrue(Host.shown(w, R.id.empty));
        assertFalse(Host.shown(w, R.id.WeatherWidgetRelativeLayout));
        assertTrue(Host.shown(w, R.id.update_touch_area));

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
}
