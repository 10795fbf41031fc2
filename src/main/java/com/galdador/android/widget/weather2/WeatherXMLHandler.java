/*
 * A SAX handler that turns a weather XML feed into one WeatherRecord, which getWeather returns
 * once parsing ends. startDocument creates a fresh record. startElement sets a flag for each
 * element it handles, but only when the element's parent flag is already set. characters appends
 * text to one shared buffer while certain flags are on, and endElement writes the trimmed buffer
 * into the record and clears it. Forecast values are routed by counters that grow as each day,
 * daytime, high or low temperature element closes, so slot numbers follow the order in the
 * document.
 */
package com.galdador.android.widget.weather2;

import com.galdador.android.widget.weather2.constant.Weathers;
import com.galdador.android.widget.weather2.debug.L;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherXMLHandler extends DefaultHandler {

    /**
     * Log tag passed to L.d.
     */
    private String TAG = "WeatherXMLHandler";
    /**
     * Replaced in startDocument; stays null until a parse begins, so getWeather returns null
     * before that.
     */
    private WeatherRecord mWeather;

    /* element state flags */
    private boolean in_units = false;
    private boolean in_temp = false;
    private boolean in_local = false;
    private boolean in_city = false;
    private boolean in_cityId = false;
    private boolean in_timeZone = false;
    private boolean in_state = false;
    private boolean in_currentconditions = false;
    private boolean in_temperature = false;
    private boolean in_weathertext = false;
    private boolean in_weathericon = false;
    private boolean in_forecast = false;
    private boolean in_day = false;
    private boolean in_obsdate = false;
    private boolean in_daycode = false;
    private boolean in_daytime = false;
    private boolean in_hightemperature = false;
    private boolean in_lowtemperature = false;
    /**
     * Set for a url under currentconditions or under a forecast day; both uses share this one
     * flag, and endElement picks the destination by checking the enclosing flags.
     */
    private boolean in_url = false;

    /**
     * Counts hightemperature elements closed inside a daytime; its value before the increment is
     * the slot passed to setHighTemp, so only the first five are stored.
     */
    private int mHighTemperatureCounter = 0;
    private int mLowTemperatureCounter = 0;
    /**
     * Grows when a day under forecast closes; 0 is the first day, which is the only day whose
     * obsdate becomes the record date.
     */
    private int mDayCounter = 0;
    /**
     * Grows each time a daytime inside a day closes; used as the icon slot for forecast
     * weathericon, where only 1 to 4 are stored.
     */
    private int mDayTimeCounter = 0;
    /**
     * One accumulator for every field; each consuming branch in endElement resets it to length
     * zero. Whitespace between children collects here while a container flag such as in_local is
     * on, and the trim in each consumer removes it.
     */
    private StringBuffer mBuf = new StringBuffer();

    /**
     * Read after the SAX parse call returns; holds whatever the last parse filled in.
     */
    public WeatherRecord getWeather() {
        return mWeather;
    }

    @Override
    public void startDocument() throws SAXException {
        L.d(TAG, "Start parser XML");
        // Only the record is replaced here; the flags and counters keep the values they had after
        // any earlier parse.
        mWeather = new WeatherRecord();
    }

    @Override
    public void endDocument() throws SAXException {
        L.d(TAG, "Parser XML End");
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
            Attributes atts) throws SAXException {

        if (localName.equals("units")) {
            in_units = true;
        } else if (localName.equals("temp")) {
            // temp counts only inside units; a temp start anywhere else is ignored.
            if (in_units) {
                // units
                in_temp = true;
            }
        }
        if (localName.equals("local")) {
            in_local = true;
        } else if (localName.equals("city")) {
            // Children of local are flagged only while local is open, so elements with the same
            // names elsewhere are ignored.
            if (in_local) {
                in_city = true;
            }
        } else if (localName.equals("adminArea")) {
            if (in_local) {
                in_state = true;
            }
        } else if (localName.equals("cityId")) {
            if (in_local) {
                in_cityId = true;
            }
        } else if (localName.equals("timeZone")) {
            if (in_local) {
                in_timeZone = true;
            }
        }
        if (localName.equals("currentconditions")) {
            in_currentconditions = true;
        } else if (localName.equals("url")) {
            if (in_currentconditions) {
                in_url = true;
            }
        } else if (localName.equals("temperature")) {
            if (in_currentconditions) {
                in_temperature = true;
            }
        } else if (localName.equals("weathertext")) {
            if (in_currentconditions) {
                in_weathertext = true;
            }
        } else if (localName.equals("weathericon")) {
            if (in_currentconditions) {
                in_weathericon = true;
            }
        }
        if (localName.equals("forecast")) {
            in_forecast = true;
        } else if (localName.equals("day")) {
            if (in_forecast) {
                in_day = true;
            }
        } else if (localName.equals("url")) {
            if (in_day) {
                in_url = true;
            }
        } else if (localName.equals("obsdate")) {
            if (in_day) {
                in_obsdate = true;
            }
        } else if (localName.equals("daycode")) {
            if (in_day) {
                in_daycode = true;
            }
        } else if (localName.equals("daytime")) {
            if (in_day) {
                in_daytime = true;
            }
        } else if (localName.equals("weathericon")) {
            // A forecast icon is flagged only inside daytime, not directly under day.
            if (in_daytime) {
                in_weathericon = true;
            }
        } else if (localName.equals("hightemperature")) {
            if (in_day) {
                in_hightemperature = true;
            }
        } else if (localName.equals("lowtemperature")) {
            if (in_day) {
                in_lowtemperature = true;
            }
        }

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {

        // Unlike startElement, this is a single chain, so each name reaches exactly one branch,
        // and that branch must handle both the current and the forecast case.
        if (localName.equals("units")) {
            in_units = false;
        } else if (localName.equals("temp")) {
            if (in_units) {
                mWeather.setUnitsTemp(mBuf.toString().trim());
                mBuf.setLength(0);
                in_temp = false;
            }
        } else if (localName.equals("local")) {
            in_local = false;
        } else if (localName.equals("city")) {
            if (in_local) {
                mWeather.setCity(mBuf.toString().trim());
                mBuf.setLength(0);
                in_city = false;
            }
        } else if (localName.equals("adminArea")) {
            if (in_local) {
                mWeather.setState(mBuf.toString().trim());
                mBuf.setLength(0);
                in_state = false;
            }
        } else if (localName.equals("cityId")) {
            if (in_local) {
                // Stores the raw id with a prefix, e.g. text 12345 becomes cityId:12345.
                mWeather.setCityCode("cityId:" + mBuf.toString().trim());
                mBuf.setLength(0);
                in_cityId = false;
            }
        } else if (localName.equals("timeZone")) {
            if (in_local) {
                mWeather.setTimeZone(mBuf.toString().trim());
                mBuf.setLength(0);
                in_timeZone = false;
            }
        } else if (localName.equals("currentconditions")) {
            in_currentconditions = false;
        } else if (localName.equals("temperature")) {
            if (in_currentconditions) {
                mWeather.setTemp(mBuf.toString().trim());
                mBuf.setLength(0);
                in_temperature = false;
            }
        } else if (localName.equals("weathertext")) {
            if (in_currentconditions) {
                mWeather.setTempState(mBuf.toString().trim());
                mBuf.setLength(0);
                in_weathertext = false;
            }
        } else if (localName.equals("weathericon")) {
            // The current-conditions icon goes to slot 0.
            if (in_currentconditions) {
                mWeather.setTempIcon(0, mBuf.toString().trim());
                mBuf.setLength(0);
                in_weathericon = false;
            }
            // Forecast icons use mDayTimeCounter as the slot and store only 1 to 4. The icon in
            // the first daytime (counter 0) and any icon from counter 5 onward are read and
            // discarded.
            if (in_daytime) {
                if (mDayTimeCounter > 0 && mDayTimeCounter < 5) {
                    mWeather.setTempIcon(mDayTimeCounter, mBuf.toString().trim());
                }
                mBuf.setLength(0);
                in_weathericon = false;
            }
        } else if (localName.equals("forecast")) {
            in_forecast = false;
        } else if (localName.equals("day")) {
            // Runs after the day's children have closed, so those children used the old day slot.
            if (in_forecast) {
                in_day = false;
                mDayCounter++;
            }
        } else if (localName.equals("url")) {
            // The current-conditions url goes to slot 0.
            if (in_currentconditions) {
                mWeather.setUrl(0, mBuf.toString().trim());
                mBuf.setLength(0);
                in_url = false;
            }
            // Inside a day the url goes to that day's slot 1-4, and the first day's url is
            // dropped. A url directly under forecast goes to the FORECAST slot.
            if (in_forecast) {
                if (in_day) {
                    if (mDayCounter > 0 && mDayCounter < 5) {
                        mWeather.setUrl(mDayCounter, mBuf.toString().trim());
                    }
                    mBuf.setLength(0);
                    in_url = false;
                } else {
                    mWeather.setUrl(Weathers.Weather.FORECAST, mBuf.toString().trim());
                    mBuf.setLength(0);
                }
            }
        } else if (localName.equals("obsdate")) {
            if (in_day) {
                // Later days' obsdate text is cleared without being stored.
                if (mDayCounter == 0) {
                    mWeather.setmDate(mBuf.toString().trim());
                    L.d(TAG, "Get XML date = " + mBuf.toString().trim());
                }
                mBuf.setLength(0);
                in_obsdate = false;
            }
        } else if (localName.equals("daycode")) {
            if (in_day) {
                // daycode fills week slots 0 to 4 in day order. For example, the third day
                // (counter 2) goes to slot 2, and a sixth day is dropped.
                if (mDayCounter < 5) {
                    mWeather.setWeek(mDayCounter, mBuf.toString().trim());
                }
                mBuf.setLength(0);
                in_daycode = false;
            }
        } else if (localName.equals("daytime")) {
            if (in_day) {
                // Closing daytime clears the flag that forecast icons and temperatures depend on,
                // then advances the icon slot.
                in_daytime = false;
                mDayTimeCounter++;
            }
        } else if (localName.equals("hightemperature")) {
            if (in_daytime) {
                // The five ifs map counter values 0 to 4 to the same slot. From the sixth high
                // temperature on, nothing is stored, but the counter keeps rising.
                if (mHighTemperatureCounter == 0) {
                    mWeather.setHighTemp(0, mBuf.toString().trim());
                }
                if (mHighTemperatureCounter == 1) {
                    mWeather.setHighTemp(1, mBuf.toString().trim());
                }
                if (mHighTemperatureCounter == 2) {
                    mWeather.setHighTemp(2, mBuf.toString().trim());
                }
                if (mHighTemperatureCounter == 3) {
                    mWeather.setHighTemp(3, mBuf.toString().trim());
                }
                if (mHighTemperatureCounter == 4) {
                    mWeather.setHighTemp(4, mBuf.toString().trim());
                }
                mBuf.setLength(0);
                in_hightemperature = false;
                mHighTemperatureCounter++;
            }
        } else if (localName.equals("lowtemperature")) {
            if (in_daytime) {
                // Same scheme as the high temperatures, with an independent counter.
                if (mLowTemperatureCounter == 0) {
                    mWeather.setLowTemp(0, mBuf.toString().trim());
                }
                if (mLowTemperatureCounter == 1) {
                    mWeather.setLowTemp(1, mBuf.toString().trim());
                }
                if (mLowTemperatureCounter == 2) {
                    mWeather.setLowTemp(2, mBuf.toString().trim());
                }
                if (mLowTemperatureCounter == 3) {
                    mWeather.setLowTemp(3, mBuf.toString().trim());
                }
                if (mLowTemperatureCounter == 4) {
                    mWeather.setLowTemp(4, mBuf.toString().trim());
                }
                mBuf.setLength(0);
                in_lowtemperature = false;
                mLowTemperatureCounter++;
            }
        } else
            mBuf.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {

        // Child flags such as in_city or in_temperature are not tested because their parent flags
        // already cover them. Container flags like in_forecast are included, so text between
        // children also collects.
        if ((in_local) || (in_currentconditions) || (in_units) || (in_hightemperature)
                || (in_lowtemperature) || (in_weathericon) || (in_obsdate) || (in_daycode)
                || (in_url) || (in_forecast)) {
            mBuf.append(ch, start, length);
        }

    }
}
