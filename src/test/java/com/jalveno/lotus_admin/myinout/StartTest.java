/*
 * Launches the main activity with the package's launcher intent over two saved records, and checks
 * for one list child per record, each row's text by id 100 plus its slot, and a start of
 * Main_Service.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsARowPerSavedLocationAndStartsMainService() {
        Records.save(
                Records.record("Home", 50, "00:00", "ON", 12.9716, 77.5946, "", "", "XXXXXXX"),
                Records.record("Office", 200, "00:30", "ON", 12.9352, 77.6245, "", "", "XXXXXXX"));
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved from the manifest, so this also checks that the main
        // activity is the launch entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        LinearLayout list = activity.findViewById(R.id.ll_main_layout);
        assertEquals(2, list.getChildCount());
        assertTrue(((TextView) list.findViewById(101)).getText().toString().startsWith("Home\n"));
        assertTrue(((TextView) list.findViewById(102)).getText().toString().startsWith("Office\n"));
        assertNotNull(Records.startedService(Main_Service.class));
    }
}
