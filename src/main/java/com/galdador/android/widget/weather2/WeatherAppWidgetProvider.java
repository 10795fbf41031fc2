/*
 * App-widget receiver that passes widget lifecycle and network events to UpdateService as intents
 * with distinct actions. onUpdate makes sure each widget id has a database row, then asks for a
 * connectivity check when reBoot is set and the device is provisioned, and asks for a refresh of
 * all widgets. onDeleted sends one delete request per removed id, and onDisabled stops the
 * service. getAllWidgetCount counts placed widgets, and Settings uses that count to decide what
 * Done does.
 */
package com.galdador.android.widget.weather2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.galdador.android.widget.weather2.constant.Weathers;
import com.galdador.android.widget.weather2.debug.L;

public class WeatherAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "WeatherAppWidgetProvider";

    /**
     * Starts true; while it is true, onUpdate checks provisioning and sends the
     * connectivity-change action.
     */
    public static boolean reBoot = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass routes widget broadcasts to onUpdate, onDeleted, onEnabled and
        // onDisabled; the network check below runs after that.
        super.onReceive(context, intent);

        String action = intent.getAction();
        L.e(TAG, "onReceive" + action);

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            Intent connectivityChangeIntent = new Intent(context, UpdateService.class);
            connectivityChangeIntent
                    .setAction("com.galdador.android.widget.weather2.action.connectivitychange");
            context.startService(connectivityChangeIntent);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each id gets a default database row before the refresh is requested further down.
        for (int i = 0; i < appWidgetIds.length; i++) {
            setDefaultWidget(context, appWidgetIds[i]);
        }
        if (reBoot) {
            // Reads the secure device_provisioned setting, 0 when absent; any value but 1 returns
            // at once and skips both the connectivity and the refresh requests.
            int flag = android.provider.Settings.Secure.getInt(context.getContentResolver(),
                    "device_provisioned", 0);
            if (flag != 1) {
                return;
            }

            Intent connectivityChangeIntent = new Intent(context, UpdateService.class);
            connectivityChangeIntent
                    .setAction("com.galdador.android.widget.weather2.action.connectivitychange");
            context.startService(connectivityChangeIntent);
        }

        // Sent on every onUpdate unless the provisioning check above returned early.
        Intent refreshAllWidgetIntent = new Intent(context, UpdateService.class);
        refreshAllWidgetIntent.setAction("com.galdador.android.widget.weather2.action.refreshallwidget");
        context.startService(refreshAllWidgetIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        L.d(TAG, "onDeleted(), remove appWidgetIds.length :" + appWidgetIds.length);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The widgets still placed are only logged; the loop below uses just the deleted ids.
        int[] notRemoveAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                WeatherAppWidgetProvider.class));

        L.d(TAG, "onDeleted(), not remove appWidgetIds.length :"
                + notRemoveAppWidgetIds.length);
        for (int i = 0; i < notRemoveAppWidgetIds.length; i++) {
            L.d(TAG, "onDeleted not remove appWidgetIds :" + notRemoveAppWidgetIds[i]);
        }

        // Ask the update service to remove each deleted widget.
        for (int i = 0; i < appWidgetIds.length; i++) {
            L.d(TAG, "onDeleted remove widget id = %d", appWidgetIds[i]);
            Intent deleteWidgetIntent = new Intent(context, UpdateService.class);
            deleteWidgetIntent.setAction("com.galdador.android.widget.weather2.action.deletewidget");
            deleteWidgetIntent.putExtra("widgetid", appWidgetIds[i]);
            context.startService(deleteWidgetIntent);

        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // An intent that names the service class stops it whatever action earlier starts used.
        Intent intent = new Intent(context, UpdateService.class);
        context.stopService(intent);
    }

    /**
     * Inserts default values for a widget id only when the content provider has no row for it; a
     * null cursor returns without inserting.
     */
    private void setDefaultWidget(Context context, int widgetid) {

        ContentResolver cr = context.getContentResolver();
        String[] queryCol = new String[] {
            "widgetid"
        };
        // The row is addressed both by the id appended to the URI and by the widgetid selection.
        Uri queryUri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, widgetid);

        String selection = "widgetid=" + widgetid;

        Cursor cur = cr.query(queryUri, queryCol, selection, null, null);

        if (cur == null) {
            return;
        }

        if (cur.getCount() == 0) {
            L.d(TAG, "insert default value to DB for widget id = " + widgetid);
            WeatherDBController controler = new WeatherDBController(context);
            controler.setWidgetId(widgetid);
            controler.insertDefaultValue();
        }

        cur.close();
    }

    /**
     * Number of widget ids bound to this provider; 0 when none is placed, and Settings' Done
     * branches on it.
     */
    static int getAllWidgetCount(Context context) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context,
                WeatherAppWidgetProvider.class));
        return appWidgetIds.length;
    }
}
