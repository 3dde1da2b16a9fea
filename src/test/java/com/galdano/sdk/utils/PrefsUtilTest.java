/*
 * Checks under Robolectric that PrefsUtil reads back each saved value type from a named file,
 * gives the default for a key that is absent, removes one key or a whole file, and treats null and
 * "" file names as one file.
 */
package com.galdano.sdk.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Saved settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsUtilTest {

    @Test
    public void savedValuesReadBackAndClear() {
        Context c = RuntimeEnvironment.getApplication();
        PrefsUtil.saveBool(c, "F", "b", true);
        PrefsUtil.saveInt(c, "F", "i", 7);
        PrefsUtil.saveString(c, "F", "s", "text");
        // 1L << 40 is 1099511627776, which is above the int range, so this checks that the long
        // value is not cut down.
        PrefsUtil.saveLong(c, "F", "l", 1L << 40);
        PrefsUtil.saveFloat(c, "F", "f", 1.5f);
        assertTrue(PrefsUtil.readBool(c, "F", "b", false));
        assertEquals(7, PrefsUtil.readInt(c, "F", "i", 0));
        assertEquals("text", PrefsUtil.readString(c, "F", "s", null));
        assertEquals(1L << 40, PrefsUtil.readLong(c, "F", "l", 0));
        assertEquals(1.5f, PrefsUtil.readFloat(c, "F", "f", 0), 0);
        // File G has no "s", so the default comes back.
        assertEquals("none", PrefsUtil.readString(c, "G", "s", "none"));

        PrefsUtil.clearPreferencesByKey(c, "F", "s");
        assertNull(PrefsUtil.readString(c, "F", "s", null));
        assertEquals(7, PrefsUtil.readInt(c, "F", "i", 0));

        // A null or empty file name is the default file.
        PrefsUtil.saveString(c, null, "d", "default");
        assertEquals("default", PrefsUtil.readString(c, "", "d", null));
        PrefsUtil.clearPreferencesByKey(c, "", "d");
        assertNull(PrefsUtil.readString(c, null, "d", null));
        PrefsUtil.saveString(c, "", "d", "default");
        PrefsUtil.clearPreferences(c, null);
        assertNull(PrefsUtil.readString(c, "", "d", null));

        // G is saved before F is cleared, so the later check shows that clearing one file leaves
        // the others as they were.
        PrefsUtil.saveInt(c, "G", "i", 3);
        PrefsUtil.clearPreferences(c, "F");
        assertFalse(PrefsUtil.readBool(c, "F", "b", false));
        assertEquals(0, PrefsUtil.readInt(c, "F", "i", 0));
        assertEquals(3, PrefsUtil.readInt(c, "G", "i", 0));
    }
}
