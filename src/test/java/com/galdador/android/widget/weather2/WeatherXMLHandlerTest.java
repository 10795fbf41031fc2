/*
 * Parses a hand-built weather document with a standard SAX reader into WeatherXMLHandler. It then
 * checks how the current conditions and the forecast days map onto the indexed slots of the
 * resulting WeatherRecord.
 */
package com.galdador.android.widget.weather2;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class WeatherXMLHandlerTest {

    private static String day(int n, String date, int icon, int high, int low) {
        return "<day><url>http://f/day" + n + "</url><obsdate>" + date + "</obsdate><daycode>Day" + n
                + "</daycode>\n<daytime><weathericon>" + icon + "</weathericon><hightemperature>" + high
                + "</hightemperature><lowtemperature>" + low + "</lowtemperature></daytime></day>\n";
    }

    @Test
    public void currentConditionsFillTodayAndTheForecastDaysFillTheRest() throws Exception {
        String xml = "<adc_database>\n<units><temp>F</temp></units>\n"
                + "<local><city>Reykjavik</city><adminArea>Capital Region</adminArea><country>Iceland</country>"
                + "<cityId>7</cityId><timeZone>Atlantic/Reykjavik</timeZone></local>\n"
                + "<currentconditions><url>http://f/now</url><temperature>30</temperature>"
                + "<weathertext>Clear</weathertext><weathericon>33</weathericon></currentconditions>\n"
                + "<forecast>\n<url>http://f/all</url>\n"
                + day(1, "12/30/2026", 22, 32, 24) + day(2, "12/31/2026", 19, 31, 23)
                + day(3, "1/1/2027", 6, 33, 26) + day(4, "1/2/2027", 7, 34, 27) + day(5, "1/3/2027", 24, 30, 22)
                + day(6, "1/4/2027", 1, 40, 30) + "</forecast>\n</adc_database>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // A namespace-aware reader fills in each element's local name for the handler; without
        // this, SAX may pass an empty local name.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        WeatherXMLHandler handler = new WeatherXMLHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));

        WeatherRecord w = handler.getWeather();
        assertEquals("Reykjavik", w.getCity());
        // The city code is the cityId text with cityId: in front, so 7 becomes cityId:7.
        assertEquals("cityId:7", w.getCityCode());
        assertEquals("30", w.getTemp());
        // The record's date is the first forecast day's obsdate.
        assertEquals("12/30/2026", w.getmDate());
        assertEquals("Day1", w.getWeek(0));
        // today keeps the current icon and url; days two to five come from forecast days 2 to 5
        assertEquals(33, w.getTempIcon(0));
        assertEquals("http://f/now", w.getUrl(0));
        // Today's high, 32, comes from forecast day 1.
        assertEquals("32", w.getHighTemp(0));
        assertEquals(19, w.getTempIcon(1));
        assertEquals("http://f/day2", w.getUrl(1));
        assertEquals("30", w.getHighTemp(4));
        assertEquals("22", w.getLowTemp(4));
        assertEquals(24, w.getTempIcon(4));
        assertEquals("Day5", w.getWeek(4));
        // Index 5 holds the forecast's own url, not a sixth day.
        assertEquals("http://f/all", w.getUrl(5));
    }
}
