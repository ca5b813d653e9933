package com.belrobex.dixim.android.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DmsActivityTest {

    @Before
    public void setUp() throws Exception {
        AndroidHost.setUp();
        AndroidHost.placeDeviceKey();
    }

    @Test
    public void launchStartsServerAndListsPreferences() {
        DmsActivity activity = Robolectric.buildActivity(DmsActivity.class).setup().get();
        AndroidHost.idle();

        assertEquals(DmsService.STATE_RUNNING, DmsService.getState2());
        Preference startStop = activity.findPreference("start_stop_dms_control");
        assertEquals(activity.getString(R.string.stop_dms), startStop.getSummary().toString());
        assertNull(activity.findPreference("upload_dir_setting"));
    }
}
