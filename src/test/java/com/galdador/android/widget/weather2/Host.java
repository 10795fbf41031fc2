package com.galdador.android.widget.weather2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.widget.weather2.constant.Weathers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays the host's part for the tests and the start: the home screen that places widgets, the
 * system that delivers the service intents the app starts, and the weather service stand-in.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private ServiceController<UpdateService> mService;
    private int mStartId;

    Host() throws Exception {
        WeatherAppWidgetProvider.reBoot = true;
        // CityProvider's helper keeps the Context of the first test in this JVM
        Field singleton = Class.forName(
                "com.galdador.android.widget.weather2.provider.CityProvider$CityDataBaseHelper")
                .getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** A provisioned device; it answers the key through Settings.Secure too, as a device does. */
    void provision() {
        android.provider.Settings.Global.putInt(app.getContentResolver(),
                android.provider.Settings.Global.DEVICE_PROVISIONED, 1);
        android.provider.Settings.Secure.putInt(app.getContentResolver(),
                android.provider.Settings.Global.DEVICE_PROVISIONED, 1);
    }

    int placeWidget() {
        return shadowOf(widgets).createWidget(WeatherAppWidgetProvider.class, R.layout.appwidget_weather);
    }

    /** A placed widget set to a city, as the city screens leave it. */
    int placeWidgetFor(String cityCode) {
        int id = placeWidget();
        WeatherDBController controller = new WeatherDBController(app);
        controller.setWidgetId(id);
        controller.setCityCode(cityCode);
        controller.updateCityCode();
        controller.setDynamic(0);
        controller.updateDynamic();
        return id;
    }

    /**
     * Delivers every service intent the app has started, and those they start in turn, each after
     * the background work of the one before has finished.
     */
    void deliver() throws InterruptedException {
        do {
            idle();
            for (Intent i = shadowOf(app).getNextStartedService(); i != null;
                    i = shadowOf(app).getNextStartedService()) {
                startCommand(i);
                finishBackgroundWork();
            }
            finishBackgroundWork();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    Intent service(String action) {
        return new Intent(app, UpdateService.class).setAction(action);
    }

    void startCommand(Intent intent) {
        if (mService == null) {
            mService = Robolectric.buildService(UpdateService.class).create();
        }
        mService.withIntent(intent).startCommand(0, ++mStartId);
        idle();
    }

    /** Lets the app's threads end: updates, city names, online searches. */
    void finishBackgroundWork() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= t.isAlive() && (t.getClass().getName().startsWith(UpdateService.class.getName())
                        || t.getName().equals("search city"));
            }
            if (!busy) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app's background work did not end");
            }
            Thread.sleep(20);
        }
    }

    /** Taps a list row, then Done on the Settings screen it opens, and hands the result back. */
    void pickAndConfirm(Activity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        confirmSettings(activity);
    }

    void confirmSettings(Activity activity) {
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        Settings screen = Robolectric.buildActivity(Settings.class, settings.intent).setup().get();
        screen.findViewById(R.id.btn_done).performClick();
        shadowOf(activity).receiveResult(settings.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Waits, letting the main looper run, until the condition holds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain");
            }
            Thread.sleep(20);
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View widget(int id) {
        return shadowOf(widgets).getViewFor(id);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static boolean shown(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    ContentValues row(int widgetId) {
        Cursor c = app.getContentResolver().query(
                ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, widgetId), null, null, null, null);
        ContentValues values = null;
        if (c.moveToFirst()) {
            values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, values);
        }
        c.close();
        return values;
    }

    /** Points the app's weather hosts at the stand-in in stubs/, started once when no proxy is set. */
    static synchronized void standIn() throws Exception {
        if (System.getProperty("http.proxyHost") != null) {
            return;
        }
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/weather-server/WeatherServer.java", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening on port ")) {
            throw new IllegalStateException("weather stand-in did not start: " + line);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring("listening on port ".length()));
    }
}
