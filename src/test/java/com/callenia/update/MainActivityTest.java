package com.callenia.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    @Test
    public void launchAsksForTheFourPermissions() {
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.REQUEST_INSTALL_PACKAGES", "android.permission.INTERNET"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void clearSaveStoresGetUrlFalse() {
        activity.getSharedPreferences("hzquxing", 0).edit().putString("GetURL", "TRUE").commit();
        activity.ClearSave();
        assertEquals("FALSE", activity.getSharedPreferences("hzquxing", 0).getString("GetURL", null));
    }

    @Test
    public void testLogShowsItsTextInAToast() {
        activity.TestLog("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
