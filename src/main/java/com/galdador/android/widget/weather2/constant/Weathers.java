package com.galdador.android.widget.weather2.constant;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Weathers Table
 */

public final class Weathers {

    /**
     * Weather database table
     */
    public static final class Weather implements BaseColumns {

        //Weather Provider URI
        public static final Uri CONTENT_URI
                 = Uri.parse("content://" + Constant.AUTHORITY_WeatherProvider + "/weather");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of weather records.
         */
        public static final String CONTENT_TYPE
                = "vnd.android.cursor.dir/vnd.com.acer.android.widget.weather2";

        /**
         * MIME type for a single weather record, while CONTENT_TYPE is the type for the directory.
         */
        public static final String CONTENT_ITEM_TYPE
                = "vnd.android.cursor.item/vnd.com.acer.android.widget.weather2";

        /**
         * Newest widget ids come first.
         */
        public static final String DEFAULT_SORT_ORDER = "widgetid DESC";

        //weather cirrent temperature value
        public static final String CURRENTTEMP  = "currenttemp";

        //weather type icon index
        public static final String ICON = "icon";

        // time zone
        public static final String TIMEZONE = "timezone";

        //widget unique ID
        public static final String WIDGETID = "widgetid";

        //today's date
        public static final String TODAYDATE = "todaydate";

        public static final String DYNAMIC = "dynamic";

        //weather type url index
        public static final String URL = "url";

        // weather type status index
        public static final String STATUS = "status";

        /**
         * Holds the temperature unit string, with defaults "C" and "F" in Constant.
         */
        public static final String UNIT = "unit";

        public static final String WEEK = "week";

        /**
         * Today's high, which defaults to the string "-1023" from Constant.
         */
        public static final String HIGHTEMP = "hightemp";

        /**
         * Today's low, which defaults to the string "1024" from Constant.
         */
        public static final String LOWTEMP = "lowtemp";

        /**
         * Days two to five each repeat the same five column kinds, and today uses the unsuffixed
         * week, hightemp, lowtemp, icon and url columns. The parser fills positions 0-4 for these
         * days and 5 for the forecast-level url.
         */
        public static final String DAYTWOWEEK = "daytwoweek";

        public static final String DAYTWOHIGHTEMP = "daytwohightemp";
        public static final String DAYTWOLOWTEMP = "daytwolowtemp";
        public static final String DAYTWOICON = "daytwoicon";
        public static final String DAYTWOURL = "daytwourl";

        public static final String DAYTHREEWEEK = "daythreeweek";
        public static final String DAYTHREEHIGHTEMP = "daythreehightemp";
        public static final String DAYTHREELOWTEMP = "daythreelowtemp";
        public static final String DAYTHREEICON = "daythreeicon";
        public static final String DAYTHREEURL = "daythreeurl";

        public static final String DAYFOURWEEK = "dayfourweek";
        public static final String DAYFOURHIGHTEMP = "dayfourhightemp";
        public static final String DAYFOURLOWTEMP = "dayfourlowtemp";
        public static final String DAYFOURICON = "dayfouricon";
        public static final String DAYFOURURL = "dayfoururl";

        public static final String DAYFIVEWEEK = "dayfiveweek";
        public static final String DAYFIVEHIGHTEMP = "dayfivehightemp";
        public static final String DAYFIVELOWTEMP = "dayfivelowtemp";
        public static final String DAYFIVEICON = "dayfiveicon";
        public static final String DAYFIVEURL = "dayfiveurl";

        /**
         * Same column name as Cities.City.CITYCODE.
         */
        public static final String CITYCODE = "citycode";

        public static final String DISPLAYCITYNAME = "displaycityname";

        public static final String FORECASTURL = "forecasturl";

        public static final String MYLOCATION = "mylocation";

        //user click reload button
        public static final String USERCLICKRELOADBUTTON = "userclickreloadbutton";
        //add a new widget
        public static final String USERADDWIDGET = "useraddwidget";


        /* To check if intent from newest adding widget */
        public static final String FROMCREATE = "fromcreate";

        /*data update time*/
        public static final String UPDATETIME = "updatetime";

        public static final String CONNECTIVITYISAVAILABLE = "connectivityisavailable";

        //reboot flag
        public static final String REBOOT = "reboot";

        //Fail Type
        public static final String FAILTYPE = "failtype";

        /*Item position*/
        //Today info
        public static final int TODAY = 0;
        //Daytwo info
        public static final int DAYTWO = 1;
        //Daythree info
        public static final int DAYTHREE = 2;
        //Dayfour info
        public static final int DAYFOUR = 3;
        //Dayfive info
        public static final int DAYFIVE = 4;
        //Weather forecast info
        public static final int FORECAST = 5;


        /*weather status*/
        //Good weather
        public static final int GOODWEATHER = 0;
        //Bad weather
        public static final int BADWEATHER = 1;
        //night weather
        public static final int NIGHTWEATHER = 2;


        /*fail type*/
        public static final int NORMAL = 0;
        /**
         * Fail type codes are not in declaration order: 2 is service not available and 3 is no
         * location provider.
         */
        public static final int NO_NETWORK_CONNECTION = 1;
        public static final int NO_LOCATION_PROVIDER = 3;
        public static final int SERVICE_IS_NOT_AVAILABLE = 2;

    }
}
