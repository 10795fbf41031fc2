package com.galdador.android.widget.weather2;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays a home screen on a provisioned device, places a weather widget, sets it to a
 * city from the built-in list and prints what it shows. The weather comes from the stand-in in
 * stubs/, started here when no proxy is set. Run it with `mvn -B -q test -Dtest=HomeScreen`.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void placeAWidgetAndShowACitysWeather() throws Exception {
        Host.standIn();
        Host host = new Host();
        host.provision();
        int id = host.placeWidget();
        host.deliver();
        System.out.println("Widget " + id + " placed:");
        print(host.widget(id), "  ");

        // the home screen starts the widget's configure activity; the user adds a built-in city
        WeatherSelectCity select = Robolectric.buildActivity(WeatherSelectCity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        select.findViewById(R.id.btn_add).performClick();
        Intent add = shadowOf(select).getNextStartedActivityForResult().intent;
        WeatherConfigure configure = Robolectric.buildActivity(WeatherConfigure.class, add).setup().get();
        ((EditText) configure.findViewById(R.id.CityNameEditText)).setText("Taipei");
        ListView list = configure.getListView();
        host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        host.pickAndConfirm(configure, list, 0);
        shadowOf(select).receiveResult(add, shadowOf(configure).getResultCode(),
                shadowOf(configure).getResultIntent());
        host.deliver();
        System.out.println("Widget " + id + " set to a city:");
        print(host.widget(id), "  ");
    }

    private static void print(View v, String indent) {
        if (v.getId() != View.NO_ID && v.getId() != android.R.id.background) {
            String name = v.getResources().getResourceEntryName(v.getId());
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(indent + name + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + text);
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
