/*
 * Robolectric tests that drive the main activity over location records seeded in shared
 * preferences through Records, covering list rows, in-place refresh, menu actions, the return from
 * the settings screen and the back key. start() keeps the ActivityController so returnFromSettings
 * can pause and resume the same activity around a delivered result. row() reads a row's text view
 * by its id, 100 plus the 1-based slot. Slot 1's row is id 1 and its map button is id 201, and the
 * video row is id 991. tick() advances the main looper so that delayed list refreshes run. Some
 * tests save records before start() so the first draw shows them, and others save afterwards so
 * that only a refresh or a return can show them.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both are switched on with every schedule day marked X; HOME starts with an empty status,
     * while OFFICE already carries the away text that later assertions expect verbatim.
     */
    static final String HOME = Records.record("Home", 50, "00:00", "ON", 12.9716, 77.5946, "", "", "XXXXXXX");
    static final String OFFICE = Records.record("Office", 300, "00:00", "ON", 12.9352, 77.6245, "Away 300 meters", "", "XXXXXXX");

    private ActivityController<MainActivity> controller;

    /**
     * setup() runs create, start, resume and visible, so permission requests, the battery intent
     * and the first list draw have all happened by the time this returns.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * A slot that is gone from the list has no view with that id, so this returns null rather than
     * throwing, which the removal tests rely on.
     */
    private static String row(Activity activity, int slot) {
        TextView text = activity.findViewById(R.id.ll_main_layout).findViewById(100 + slot);
        return text == null ? null : text.getText().toString();
    }

    /** Opens the add screen from the menu and comes back from it with the given AnyChangesMade. */
    private void returnFromSettings(MainActivity activity, String anyChangesMade) {
        // The add item starts the settings screen for a result; pausing before the result arrives
        // and resuming after it mirrors the lifecycle of a device returning from another screen.
        shadowOf(activity).clickMenuItem(R.id.addAlarm);
        controller.pause();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("AnyChangesMade", anyChangesMade));
        controller.resume();
    }

    /**
     * Delayed work on the main looper runs only when the looper clock is advanced; tick(0) runs
     * only what is already due.
     */
    private static void tick(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startAsksPermissionsAndBatteryExemptionAndShowsTheAd() {
        MainActivity activity = start();

        // Permissions are requested and the battery-exemption screen is opened during launch
        // itself; with no App Mode preference the activity reports AdBased and puts an AdView
        // first in the footer.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + activity.getPackageName(), battery.getDataString());
        RelativeLayout footer = activity.findViewById(R.id.footer);
        assertTrue(footer.getChildAt(0) instanceof AdView);
        assertEquals("AdBased", activity.UserAppMode);
    }

    @Test
    public void premiumModeHasNoAdInTheFooter() {
        // The mode is written before start so that it is read during creation; with Premium the
        // footer gets no children at all.
        Records.prefs().edit().putString("App Mode", "Premium").commit();
        MainActivity activity = start();

        RelativeLayout footer = activity.findViewById(R.id.footer);
        assertEquals(0, footer.getChildCount());
    }

    @Test
    public void listShowsTheVideoRowUntilALocationIsSaved() {
        MainActivity activity = start();
        LinearLayout list = activity.findViewById(R.id.ll_main_layout);
        // With no records the list shows only the how-to-use video row; one saved record plus one
        // second of looper time removes it and stores ShowHowToUse as No.
        assertNotNull(list.findViewById(991));

        Records.save(HOME);
        tick(1);

        assertNull(list.findViewById(991));
        assertTrue(row(activity, 1).startsWith("Home\n"));
        assertEquals("No", Records.prefs().getString("ShowHowToUse", ""));
    }

    @Test
    public void rowsShowEachStatus() {
        // 3725000 ms is 1 h 2 min 5 s, so the row shows "time passed 01:02", with hours and
        // minutes only and the seconds dropped.
        long arrival = System.currentTimeMillis() - 3725000L;
        Records.save(
                Records.record("Gym", 50, "00:00", "OFF", 1.5, 2.5, "Away 40 meters", "", "XXXXXXX"),
                Records.record("School", 50, "01:30", "ON", 1.5, 2.5, "Arrived", Long.toString(arrival), "XXXXXXX"),
                OFFICE,
                Records.record("Club", 50, "00:00", "ON", 1.5, 2.5, "Next run on 21/Dec", "", "X2XXXXX"));
        MainActivity activity = start();

        // A switched-off record shows "Switched OFF" instead of its status, and its map button
        // (200 plus slot 1) is disabled.
        assertEquals("Gym\nSwitched OFF\n\n", row(activity, 1));
        assertFalse(activity.findViewById(201).isEnabled());
        // The expected arrival text is formatted with the same pattern and default locale, so the
        // assertion holds in whatever locale the host runs.
        String arrived = new java.text.SimpleDateFormat("dd-MMM-yyyy hh:mm a").format(new java.util.Date(arrival));
        assertEquals("School\nArrived at " + arrived + "\ntime passed 01:02\n", row(activity, 2));
        assertEquals("Office\nAway 300 meters\n\n", row(activity, 3));
        // Club's status text is shown as stored, with an empty third line.
        assertEquals("Club\nNext run on 21/Dec\n\n", row(activity, 4));
    }

    @Test
    public void refreshUpdatesRowsInPlaceAndRemovesDeletedSlots() {
        Records.save(HOME, OFFICE);
        MainActivity activity = start();
        // The row view is kept so the test can check that refresh reuses it rather than building a
        // new one.
        View homeRow = activity.findViewById(1);

        // HOME's status is empty, so this inserts "Away 7 meters"; saving a single record also
        // sets LocationCount to 1, which makes slot 2 disappear.
        Records.save(HOME.replace("Status:", "Status:Away 7 meters"));
        tick(1);

        assertEquals("Home\nAway 7 meters\n\n", row(activity, 1));
        assertTrue(homeRow == activity.findViewById(1));
        assertEquals("Map", ((TextView) activity.findViewById(201)).getText().toString());
        assertNull(row(activity, 2));

        Records.save(HOME, OFFICE);
        // After OFFICE is saved again, fifteen seconds of looper time are enough for slot 2 to be
        // drawn once more.
        tick(15);
        assertEquals("Office\nAway 300 meters\n\n", row(activity, 2));
    }

    @Test
    public void rowTapOpensItsSettingsAndMapButtonOpensDirections() {
        Records.save(HOME, OFFICE);
        MainActivity activity = start();
        // Consumes the battery-exemption intent from launch so that the next started activity is
        // the one under test.
        shadowOf(activity).getNextStartedActivity();

        // Tapping row text 102 opens settings for slot 2 and passes along the current app mode.
        activity.findViewById(102).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activitySettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(2, settings.getIntExtra("SelectedLocationId", -1));
        assertEquals("AdBased", settings.getStringExtra("AppMode"));

        activity.findViewById(201).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The destination is written with six decimals per coordinate, followed by the place name
        // in parentheses, and the intent targets the Google Maps package.
        assertEquals("http://maps.google.com/maps?daddr=12.971600,77.594600 (Home)", maps.getDataString());
    }

    @Test
    public void mapButtonWithNoViewerAtAllSaysToInstallOne() {
        Records.save(HOME);
        MainActivity activity = start();
        // With activity checking on, a start that no activity resolves fails, so the map click
        // falls through to the install toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        activity.findViewById(201).performClick();

        assertEquals("Please install a maps application", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuAddAndSettingsOpenTheirScreens() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.addAlarm);
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activitySettings.class.getName(), add.getComponent().getClassName());
        // Adding a location passes id 0, whereas a row tap passes the row's 1-based slot.
        assertEquals(0, add.getIntExtra("SelectedLocationId", -1));

        shadowOf(activity).clickMenuItem(R.id.setting);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activityAddnlSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals("AdBased", settings.getStringExtra("AppMode"));
    }

    @Test
    public void changesMadeRedrawTheListAndStopARunningMainService() {
        MainActivity activity = start();
        // Registers Main_Service as running so that the activity sees it in the ActivityManager's
        // list and has a service to stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, Main_Service.class);
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        // The record is saved after launch, so only a redraw triggered by the "Yes" result can put
        // it in the list.
        Records.save(HOME);

        returnFromSettings(activity, "Yes");

        assertTrue(row(activity, 1).startsWith("Home\n"));
        assertEquals(Main_Service.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void noChangesLeaveTheListAndTheService() {
        MainActivity activity = start();
        Records.save(HOME);

        returnFromSettings(activity, "No");

        // With "No" the list is not redrawn, so the record saved after launch stays invisible, and
        // no service is stopped.
        assertNull(row(activity, 1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void shareSendsTheStoreLink() {
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).clickMenuItem(R.id.share_app);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id="));
    }

    @Test
    public void rateOpensTheWebPageOrTheStoreApp() {
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).clickMenuItem(R.id.rate_app);
        // The rate dialog's positive button leads to the store page; tick(0) runs what it posts,
        // and the started intent is read from the application's shadow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick(0);
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Once the com.android.vending package is installed, the same path opens a market: URI
        // instead of the https page.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        shadowOf(activity).clickMenuItem(R.id.rate_app);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick(0);
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void howToVideoOpensYoutubeOrSaysNothingPlaysIt() {
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).clickMenuItem(R.id.use_app);
        // The first click succeeds because activity checking is still off; after
        // checkActivities(true) nothing resolves the URI and a toast is shown instead.
        assertEquals("vnd.youtube:GveeMJ4RiiQ", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.use_app);
        assertEquals("Oops! You don't have YouTube to play this video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyWithoutBillingServiceSaysItIsUnavailableAndStaysUnpaid() {
        MainActivity activity = start();

        // The host offers no billing service, so buying shows the unavailable dialog and App Mode
        // stays unset.
        shadowOf(activity).clickMenuItem(R.id.buy_product);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("In-app billing service is unavailable"));
        assertEquals("", Records.prefs().getString("App Mode", ""));
    }

    @Test
    public void backSendsTheTaskBackUnlessTheAppIsNotRunning() {
        MainActivity activity = start();
        // While IsAppRunning is anything but NO, back only moves the task behind others; once it
        // is NO, back finishes the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        Records.prefs().edit().putString("IsAppRunning", "NO").commit();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
