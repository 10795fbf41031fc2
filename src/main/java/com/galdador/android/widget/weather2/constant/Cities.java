/*
 * Names for the city content providers and their columns, plus two lookups that map the device's
 * default locale to a language id and to a per-language city table. Both lookups compare the
 * language code case-insensitively, split Chinese by country so TW gets its own entry, and fall
 * back to English for any language not listed. The two arrays list the same eleven languages in
 * matching order.
 */
package com.galdador.android.widget.weather2.constant;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

public class Cities {

    /**
     * City table definition
     */
    public static final class City implements BaseColumns {

        //CityProvider URI

        //data Uri
        public static final Uri CONTENT_URI = Uri.parse("content://" + Constant.AUTHORITY_CityProvider + "/systemlangtable");
        //preference Uri
        public static final Uri PREFERENCE_CONTENT_URI = Uri.parse("content://" + Constant.AUTHORITY_PreferenceCityProvider + "/systemlangtable");

        //MIME
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.acer.android.breeze.widget.city";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.acer.android.breeze.widget.city";

        //sort order
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " DESC";

        //PROJECTION//
        public static final String CITYCODE = "citycode";

        //Name
        public static final String CITYNAME = "cityname";
        //Local Name
        public static final String CITYNAME_LOCAL = "cityname_local";

        //Is this city in preload database
        public static final String ISINPRELOADDATABASE = "isinpreloaddatabase";

        //record's update time
        public static final String UPDATETIME = "updatetime";

    }

    /**
     * Index i here and in LangIdArray refer to the same language. For example, index 7 is city_tw
     * here and id 14 there.
     */
    public static String[] tableNameArray = new String[] {
            "city_en",//English
            "city_es",//Spanish
            "city_fr",//French
            "city_pt",//Portuguese
            "city_nl",//Dutch
            "city_it",//Italian
            "city_de",//German
            "city_tw",//Taiwan Chinese
            "city_cn",//Simple Chinese
            "city_pl",//Polish
            "city_ru",//Russian
    };

    /**
     * Ids are strings and not consecutive; the Taiwan Chinese id 14 comes before the Simple
     * Chinese id 13 to match the table order.
     */
    public static String[] LangIdArray = new String[] {
            "1",//English
            "2",//Spanish
            "3",//French
            "5",//Portuguese
            "6",//Dutch
            "8",//Italian
            "9",//German
            "14",//Taiwan Chinese
            "13",//Simple Chinese
            "21",//Polish
            "25",//Russian
    };

    /**
     * Returns "1" for any unlisted language. For zh, the country decides: a TW country gives 14,
     * and any other country, or none, gives 13.
     */
    public static String chooseLangIdBySystem() {
        // Default used when no branch below matches.
        String langid = "1";
        String lang = Locale.getDefault().getLanguage();
        if (lang.equalsIgnoreCase("en")){
            langid = "1";
        } else if (lang.equalsIgnoreCase("es")){
            langid = "2";
        } else if (lang.equalsIgnoreCase("fr")){
            langid = "3";
        } else if (lang.equalsIgnoreCase("pt")){
            langid = "5";
        } else if (lang.equalsIgnoreCase("nl")){
            langid = "6";
        } else if (lang.equalsIgnoreCase("it")){
            langid = "8";
        } else if (lang.equalsIgnoreCase("de")){
            langid = "9";
        } else if (lang.equalsIgnoreCase("zh")) {
            String country = Locale.getDefault().getCountry();
            if (country.equalsIgnoreCase("tw")) {
                langid = "14";
            } else {
                langid = "13";
            }
        } else if (lang.equalsIgnoreCase("pl")){
            langid = "21";
        } else if (lang.equalsIgnoreCase("ru")){
            langid = "25";
        }
        return langid;
    }

    /**
     * Same language mapping as chooseLangIdBySystem, but it yields table names. The branch order
     * differs, yet each result lines up with tableNameArray; for example, de gives city_de, paired
     * with id 9.
     */
    public static String chooseTableBySystem() {
        String table = "city_en";
        String lang = Locale.getDefault().getLanguage();
        if (lang.equalsIgnoreCase("en")){
            table = "city_en";
        } else if (lang.equalsIgnoreCase("es")){
            table = "city_es";
        } else if (lang.equalsIgnoreCase("fr")){
            table = "city_fr";
        } else if (lang.equalsIgnoreCase("pt")){
            table = "city_pt";
        } else if (lang.equalsIgnoreCase("nl")){
            table = "city_nl";
        } else if (lang.equalsIgnoreCase("it")){
            table = "city_it";
        } else if (lang.equalsIgnoreCase("de")){
            table = "city_de";
        } else if (lang.equalsIgnoreCase("pl")){
            table = "city_pl";
        } else if (lang.equalsIgnoreCase("ru")){
            table = "city_ru";
        } else if (lang.equalsIgnoreCase("zh")) {
            String country = Locale.getDefault().getCountry();
            if (country.equalsIgnoreCase("tw")) {
                table = "city_tw";
            } else {
                table = "city_cn";
            }
        }
        return table;
    }
}
