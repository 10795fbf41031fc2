package com.galdador.android.widget.weather2.constant;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Declares its own authority, separate from the three in Constant, for the cityweather URI.
 */
public class CityWeather {

    /**
     * Provide Authority for provider;
     */
    public static final String AUTHORITY = "com.galdador.android.widget.weather2.cityweather";

    /**
     * City table definition for weather operation
     */
    public static final class City implements BaseColumns {

        //content Uri
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cityweather");

    }

}
