/*
 * Tests two content providers through a ContentResolver. The first takes a weather row keyed by
 * widget id through insert, update, query and delete. The second checks how the city provider
 * picks its table from the system locale or from an index appended to the URI. Each test builds a
 * Host first, which clears the city database helper's singleton so this test's Context is used.
 */
package com.galdador.android.widget.weather2;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.android.widget.weather2.constant.Cities;
import com.galdador.android.widget.weather2.constant.Weathers;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void weatherRowsAreInsertedReadUpdatedAndDeletedPerWidget() throws Exception {
        ContentResolver cr = new Host().app.getContentResolver();
        Uri uri = ContentUris.withAppendedId(Weathers.Weather.CONTENT_URI, 7);
        ContentValues values = new ContentValues();
        values.put("widgetid", 7);
        values.put("citycode", "cityId:1");
        // Insert returns the URI that was passed in, with id 7 appended.
        assertEquals(uri, cr.insert(uri, values));

        values.put("citycode", "cityId:2");
        // Updating through the id URI changes exactly one row.
        assertEquals(1, cr.update(uri, values, null, null));
        // The whole-table query sees only this row, so the count is 1.
        Cursor c = cr.query(Weathers.Weather.CONTENT_URI, new String[] {"widgetid", "citycode"}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals(7, c.getInt(0));
        assertEquals("cityId:2", c.getString(1));
        c.close();

        // Delete removes the row, so a query by its id then returns nothing.
        assertEquals(1, cr.delete(uri, null, null));
        c = cr.query(uri, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void citiesComeFromTheSystemLanguageTableOrATableByIndex() throws Exception {
        ContentResolver cr = new Host().app.getContentResolver();
        Locale system = Locale.getDefault();
        try {
            // Locale.TAIWAN makes the bare CONTENT_URI read the Traditional Chinese table; the
            // finally block restores the default so later tests keep their locale.
            Locale.setDefault(Locale.TAIWAN);
            Cursor c = cr.query(Cities.City.CONTENT_URI, null, "citycode = ?", new String[] {"cityId:1"}, null);
            c.moveToFirst();
            assertEquals("倫敦, 英格蘭, 英國", c.getString(c.getColumnIndex("cityname_local")));
            assertEquals("London, England, United Kingdom", c.getString(c.getColumnIndex("cityname")));
            // A city's _id is the same in every table, so it is reused to find London in table 10.
            long id = c.getLong(c.getColumnIndex("_id"));
            c.close();

            c = cr.query(ContentUris.withAppendedId(Cities.City.CONTENT_URI, 10), null,
                    "_id = ?", new String[] {String.valueOf(id)}, null);
            c.moveToFirst();
            assertEquals("Лондон, Англия, Великобритания", c.getString(c.getColumnIndex("cityname_local")));
            c.close();
        } finally {
            Locale.setDefault(system);
        }
    }
}
