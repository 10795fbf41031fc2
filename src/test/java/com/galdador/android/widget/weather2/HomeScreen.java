package com.galdador.android.widget.weather2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays a home screen on a provisioned device, places a weather widget and prints what
 * it shows. Run it with `mvn -B -q test -Dtest=HomeScreen`.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void placeAWidget() throws Exception {
        Host host = new Host();
        host.provision();
        int id = host.placeWidget();
        host.deliver();
        System.out.println("Widget " + id + " placed:");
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
