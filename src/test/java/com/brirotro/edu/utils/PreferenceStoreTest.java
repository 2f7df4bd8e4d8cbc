/*
 * Checks that a PreferenceStore value can be read back by a new instance with the same file name
 * and secret, is not kept as plain text in that SharedPreferences file, and cannot be read back
 * with another secret.
 */
package com.brirotro.edu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void keepsValuesUnreadableOutsideTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        new PreferenceStore(context, "MyAppPref", "AnyRandomKey", true).put("2", "30 days");

        assertEquals("30 days", new PreferenceStore(context, "MyAppPref", "AnyRandomKey", true).getString("2"));
        // The whole raw map of the MyAppPref file is turned into one string, so the check fails if
        // the plain value appears under any key.
        assertFalse(context.getSharedPreferences("MyAppPref", Context.MODE_PRIVATE).getAll().toString().contains("30 days"));
        // Another secret doesn't read the value back, and a key never stored reads as empty.
        assertNotEquals("30 days", new PreferenceStore(context, "MyAppPref", "OtherKey", true).getString("2"));
        assertEquals("", new PreferenceStore(context, "MyAppPref", "AnyRandomKey", true).getString("5"));
    }
}
