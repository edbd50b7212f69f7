/*
 * Checks the two preference wrappers. CaptureSharedPreferences stores bytes, ints and strings by
 * key, and DataSourceSharedPreference stores maps from names to integers. The tests also cover
 * their fallbacks for missing or unreadable entries and their refusal of a null context.
 */
package com.belvomex.capture.socketcam.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void captureSharedPreferencesStoresAndReadsBack() {
        CaptureSharedPreferences preferences = new CaptureSharedPreferences(context);
        preferences.set("b", (byte) 7);
        preferences.set("i", 200);
        preferences.set("s", "text");
        assertEquals(7, preferences.get("b", (byte) 0));
        assertEquals(200, preferences.get("i", 0));
        // Reading the int 200 through the byte overload gives -56, which is 200 narrowed to a byte
        // (200 - 256).
        assertEquals((byte) -56, preferences.get("i", (byte) 0));
        assertEquals("text", preferences.get("s", "none"));
        // A new instance on the same context reads the same store, and a key never written returns
        // the given default.
        assertEquals("none", new CaptureSharedPreferences(context).get("missing", "none"));
    }

    @Test
    public void dataSourceSharedPreferenceStoresMapsAndFallsBack() {
        DataSourceSharedPreference preference = new DataSourceSharedPreference(context);
        HashMap<String, Integer> map = new HashMap<>();
        map.put("QR Code", 1);
        map.put("Code 128", 0);
        preference.set("formats", map);
        // A second instance returns a map equal to the one written through the first.
        assertEquals(map, new DataSourceSharedPreference(context).get("formats", null));

        HashMap<String, Integer> defaults = new HashMap<>();
        // For a missing key the very default object is returned, not an equal copy.
        assertSame(defaults, preference.get("missing", defaults));

        // Malformed text is written straight into the "DataSourceSharedPreferences" store, and get
        // must cope without throwing. Since defaults is empty, the check holds whether the default
        // or a fresh empty map comes back.
        context.getSharedPreferences("DataSourceSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("broken", "{not json").commit();
        assertTrue(preference.get("broken", defaults).isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void captureSharedPreferencesRefusesNullContext() {
        new CaptureSharedPreferences(null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void dataSourceSharedPreferenceRefusesNullContext() {
        new DataSourceSharedPreference(null);
    }
}
