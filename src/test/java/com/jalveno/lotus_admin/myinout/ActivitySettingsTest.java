/*
 * Exercises the location settings screen through its widgets and checks what it stores through
 * Records. Tests seed slots with Records.save, open the screen on a slot, and act on it with the
 * helpers below, which click, drag, pick from the map and answer dialogs as a user would. They
 * then read the saved record strings, LocationCount and the on-screen texts. The @Before setup
 * runs before every test here and is shared with ActivityMapTest. ShadowPlaces is active for the
 * whole class, so map taps and searches can resolve place names.
 */
package com.jalveno.lotus_admin.myinout;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class)
public class ActivitySettingsTest {

    /**
     * Sample records used to seed slots. HOME is 2000 metres with an 01:30 alert, auto-in on and
     * Monday and Friday set in its day mask (position 1 = Sunday). OFFICE and GYM use 50 and 500
     * metres with no days.
     */
    static final String HOME = Records.record("Home", 2000, "01:30", "ON", 12.9716, 77.5946, "", "", "X2XXX6X");
    static final String OFFICE = Records.record("Office", 50, "00:00", "OFF", 12.9352, 77.6245, "", "", "XXXXXXX");
    static final String GYM = Records.record("Gym", 500, "00:00", "ON", 12.95, 77.60, "", "", "XXXXXXX");

    private LocationManager locationManager;

    @Before
    public void gpsOn() {
        // ShadowPlaces.places is static and would otherwise carry places over from an earlier
        // test.
        ShadowPlaces.places.clear();
        // Location permission is granted and both providers are on, so the screen opens without
        // the GPS dialog unless a test turns GPS off again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static activitySettings open(int slot) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activitySettings.class)
                .putExtra("SelectedLocationId", slot).putExtra("AppMode", "AdBased");
        activitySettings activity = Robolectric.buildActivity(activitySettings.class, intent).setup().get();
        // Idling lets work the screen posts during start-up run before the caller reads the
        // screen.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone only moves the bar. Calling the stop-tracking callback, as a lifted
        // finger would, also runs whatever the screen does when a drag ends.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Picks a point on the map screen as the user does: a tap on the map, then Done. */
    static void pickOnMap(activitySettings settings) {
        settings.findViewById(R.id.buttonViewMap).performClick();
        Intent mapIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        activityMap map = Robolectric.buildActivity(activityMap.class, mapIntent).setup().get();
        map.findViewById(R.id.mapFragment).performClick();
        map.findViewById(R.id.btnDone).performClick();
        // The map screen's result is handed back with receiveResult because Robolectric does not
        // pass results between activities. For a new location the tap lands on the last known fix
        // or on the fallback point, as ActivityMapTest shows.
        shadowOf(settings).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
    }

    /** Toggles the given weekday buttons (1 = Sunday) in the weekday dialog and presses Ok. */
    static void chooseDays(activitySettings activity, int... days) {
        activity.findViewById(R.id.editTextSchDays).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Index day - 1 maps Calendar numbering (1 = Sunday through 7 = Saturday) onto btn1 to
        // btn7, and each click toggles that day.
        int[] buttons = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};
        for (int day : days) {
            dialog.findViewById(buttons[day - 1]).performClick();
        }
        dialog.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void addSavesEveryFieldAndTheCount() {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        // The last known fix and the registered place share one point, so the map tap in pickOnMap
        // resolves to MG Road, Bengaluru.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ShadowPlaces.place("MG Road, Bengaluru", 12.9716, 77.5946);
        activitySettings activity = open(0);

        ((EditText) activity.findViewById(R.id.editTextLocName)).setText("Home");
        pickOnMap(activity);
        // Progress 10 lies in the first band, where the label reads 20 Meters and CovDistance is
        // saved as 20.
        drag(activity.findViewById(R.id.simpleSeekBar), 10);
        activity.findViewById(R.id.radioButton2).performClick();
        activity.findViewById(R.id.editTextTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // updateTime(7, 5) followed by the positive button sets the alert time to 07:05.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.checkBoxAutoIN).performClick();
        activity.findViewById(R.id.button2).performClick();
        // The ringtone picker was started for a result; answering it with a content URI makes that
        // URI the saved Ringtone.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/12")));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Choosing today's weekday keeps Status empty in the saved record, whereas days that
        // exclude today save a next-run text.
        chooseDays(activity, today);
        activity.findViewById(R.id.buttonApply).performClick();
        idle();

        assertEquals("MG Road, Bengaluru", text(activity, R.id.textViewLoc));
        assertEquals("Radial Distance - 20 Meters", text(activity, R.id.textViewDistance));
        // Today's digit replaces its X: with today = 3 (Tuesday) the mask is XX + 3 + XXXX =
        // XX3XXXX.
        String days = "XXXXXXX".substring(0, today - 1) + today + "XXXXXXX".substring(today);
        assertEquals("LocationName:Home;CovDistance:20;AlertTime:07:05;IsAutoIN:ON;latitude:12.9716;longitude:77.5946;"
                + "Ringtone:content://media/internal/audio/media/12;locName:MG Road, Bengaluru;Status:;ArrivalTime:;"
                + "ScheduleDays:" + days + ";", Records.get(1));
        // LocationCount is stored as a string in the same preferences, and a first save makes it
        // 1.
        assertEquals("1", Records.prefs().getString("LocationCount", ""));
        Spinner spinner = activity.findViewById(R.id.LocationList);
        assertEquals("Home", spinner.getSelectedItem());
        assertEquals("Changes Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applyChecksLocationThenTimeThenName() {
        activitySettings activity = open(0);
        // Apply checks in a fixed order and reports only the first failure, so each correction
        // reveals the next message.
        activity.findViewById(R.id.buttonApply).performClick();
        assertEquals("Please choose your Location", dialogMessage());

        pickOnMap(activity);
        activity.findViewById(R.id.radioButton2).performClick();
        ((EditText) activity.findViewById(R.id.editTextTime)).setText("29:30");
        activity.findViewById(R.id.buttonApply).performClick();
        assertEquals("Please enter valid time when to alert on your arrival to the location", dialogMessage());

        ((EditText) activity.findViewById(R.id.editTextTime)).setText("23:30");
        activity.findViewById(R.id.buttonApply).performClick();
        assertEquals("Please give name to this alarm", dialogMessage());
        // After three refused applies nothing has been saved, so LocationCount is still unset.
        assertEquals("", Records.prefs().getString("LocationCount", ""));
    }

    @Test
    public void timeFieldTakesOnlyHoursAndMinutes() {
        EditText time = open(0).findViewById(R.id.editTextTime);
        // Keys are typed one at a time. 3a leaves nothing, the minute digit 7 after 12: is
        // refused, and a further digit after 23:59 is dropped.
        assertEquals("", typed(time, "3a"));
        assertEquals("12:", typed(time, "12:7"));
        assertEquals("23:59", typed(time, "23:591"));
        time.setText("29:30");
        // A whole text given to setText stays as it is, which is how the Apply test reaches the
        // invalid-time message.
        assertEquals("29:30", time.getText().toString());
    }

    private static String typed(EditText field, String keys) {
        field.setText("");
        for (char key : keys.toCharArray()) {
            // Appending to the Editable one character at a time lets the field react to each key
            // as typing would.
            field.getText().append(key);
        }
        return field.getText().toString();
    }

    @Test
    public void addingPastTheLocationLimitAsksToSubscribe() {
        // With 99 slots saved, Apply on a new location is refused with the subscribe message and
        // the count stays at 99.
        String[] records = new String[99];
        java.util.Arrays.fill(records, GYM);
        Records.save(records);
        activitySettings activity = open(0);
        ((EditText) activity.findViewById(R.id.editTextLocName)).setText("One more");

        activity.findViewById(R.id.buttonApply).performClick();

        assertEquals("Please subscribe for Premium version to add more locations!", dialogMessage());
        assertEquals("99", Records.prefs().getString("LocationCount", ""));
    }

    @Test
    public void editLoadsASavedSlotAndApplyRewritesIt() {
        Records.save(OFFICE, Records.record("Home", 2000, "01:30", "ON", 38.7058, -9.1443, "", "", "X2XXX6X"));
        activitySettings activity = open(0);
        Spinner spinner = activity.findViewById(R.id.LocationList);
        // The list has one entry before the saved slots, so index 2 selects slot 2, the Home
        // record.
        spinner.setSelection(2);
        idle();

        assertEquals("Home", text(activity, R.id.editTextLocName));
        assertEquals("Home Street", text(activity, R.id.textViewLoc));
        // 2000 metres shows as 2 Km and loads as progress 60, and the mask X2XXX6X shows as M.F.
        assertEquals("Radial Distance - 2 Km", text(activity, R.id.textViewDistance));
        assertEquals(60, ((SeekBar) activity.findViewById(R.id.simpleSeekBar)).getProgress());
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.radioButton2)).isChecked());
        assertEquals("01:30", text(activity, R.id.editTextTime));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxAutoIN)).isChecked());
        assertEquals("Repeat Type - M.F.", ((EditText) activity.findViewById(R.id.editTextSchDays)).getHint().toString());

        ((EditText) activity.findViewById(R.id.editTextLocName)).setText("Home 2");
        // Progress 50 is the 500 metre band, which becomes CovDistance:500 in the rewritten
        // record.
        drag(activity.findViewById(R.id.simpleSeekBar), 50);
        activity.findViewById(R.id.buttonApply).performClick();

        assertTrue(Records.get(2).startsWith("LocationName:Home 2;CovDistance:500;AlertTime:01:30;IsAutoIN:ON;latitude:38.7058;longitude:-9.1443;"));
        assertTrue(Records.get(2).contains(";locName:Home Street;"));
        // Only slot 2 is rewritten; slot 1 and the count are left unchanged.
        assertEquals(OFFICE, Records.get(1));
        assertEquals("2", Records.prefs().getString("LocationCount", ""));
    }

    @Test
    public void addLocationAfterASavedOneStartsWithNoDaysAndTheDefaultTone() {
        // Slot 1 is saved with a specific tone and days. The screen then moves to entry 0, a new
        // location, whose fields must not carry those values over.
        Records.save(HOME.replace("Ringtone:DEFAULT", "Ringtone:content://media/internal/audio/media/12"));
        activitySettings activity = open(1);
        ((Spinner) activity.findViewById(R.id.LocationList)).setSelection(0);
        idle();

        assertEquals("Repeat Type - Only Once", ((EditText) activity.findViewById(R.id.editTextSchDays)).getHint().toString());
        ((EditText) activity.findViewById(R.id.editTextLocName)).setText("Gym");
        pickOnMap(activity);
        activity.findViewById(R.id.buttonApply).performClick();
        // The new location takes the next free slot, 2, with Ringtone DEFAULT and no days set.
        assertTrue(Records.get(2).contains(";Ringtone:DEFAULT;"));
        assertTrue(Records.get(2).endsWith(";ScheduleDays:XXXXXXX;"));
    }

    @Test
    public void distanceBandsAndTheirInverse() {
        activitySettings activity = open(0);
        SeekBar bar = activity.findViewById(R.id.simpleSeekBar);
        // Band edges: 25 is the last step of 50 Meters and 26 the first of 100 Meters, while 75
        // and 76 separate 5 Km from 10 Km.
        int[] progress = {0, 25, 26, 50, 60, 75, 76, 100};
        String[] label = {"0 Meters", "50 Meters", "100 Meters", "500 Meters", "2 Km", "5 Km", "10 Km", "50 Km"};
        for (int i = 0; i < progress.length; i++) {
            drag(bar, progress[i]);
            assertEquals("Radial Distance - " + label[i], text(activity, R.id.textViewDistance));
        }

        Records.save(GYM);
        // The inverse mapping: GYM's 500 metres loads as progress 50. OFFICE's 50 metres loads a
        // progress that redraws as 50 Meters when released unmoved.
        assertEquals(50, ((SeekBar) open(1).findViewById(R.id.simpleSeekBar)).getProgress());
        Records.save(OFFICE);
        activity = open(1);
        bar = activity.findViewById(R.id.simpleSeekBar);
        drag(bar, bar.getProgress());
        assertEquals("Radial Distance - 50 Meters", text(activity, R.id.textViewDistance));
    }

    @Test
    public void removeShiftsLaterSlotsDown() {
        Records.save(HOME, OFFICE, GYM);
        activitySettings activity = open(2);

        activity.findViewById(R.id.buttonRemove).performClick();
        // Remove asks for confirmation; the positive button deletes slot 2 and moves GYM from slot
        // 3 down to slot 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(HOME, Records.get(1));
        assertEquals(GYM, Records.get(2));
        assertEquals("", Records.get(3));
        assertEquals("2", Records.prefs().getString("LocationCount", ""));
        Spinner spinner = activity.findViewById(R.id.LocationList);
        // The list keeps one entry more than the saved slots: 3 entries for 2 slots.
        assertEquals(3, spinner.getCount());
        // After removal the screen selects the entry now occupying the removed slot, which is GYM.
        assertEquals("Gym", spinner.getSelectedItem());
        assertEquals("Location Removed", ShadowToast.getTextOfLatestToast());

        // The list entry goes by slot, even when the name field was edited first.
        ((EditText) activity.findViewById(R.id.editTextLocName)).setText("Gym 2");
        activity.findViewById(R.id.buttonRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The second removal deletes by slot, so the list drops to 2 entries and selects Home.
        assertEquals(2, spinner.getCount());
        assertEquals("Home", spinner.getSelectedItem());
    }

    @Test
    public void removeOnAnUnsavedLocationSaysSo() {
        Records.save(HOME);
        // Slot 0 has no saved record, so confirming removal only shows a toast and the count stays
        // at 1.
        activitySettings activity = open(0);

        activity.findViewById(R.id.buttonRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Can't delete since this is not saved yet", ShadowToast.getTextOfLatestToast());
        assertEquals("1", Records.prefs().getString("LocationCount", ""));
    }

    @Test
    public void weekdayDialogMarksTogglesAndKeepsOnlyOnOk() {
        Records.save(HOME);
        activitySettings activity = open(1);
        activity.findViewById(R.id.editTextSchDays).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button monday = dialog.findViewById(R.id.btn2);
        Button tuesday = dialog.findViewById(R.id.btn3);
        // Button backgrounds show the state: HOME's set Monday uses the round background and its
        // unset Tuesday the red one.
        assertEquals(R.drawable.button_bg_round, shadowOf(monday.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.button_bg_round_red, shadowOf(tuesday.getBackground()).getCreatedFromResId());

        tuesday.performClick();
        monday.performClick();
        assertEquals(R.drawable.button_bg_round, shadowOf(tuesday.getBackground()).getCreatedFromResId());
        // Cancel drops the toggles made in the dialog, so the hint still reads M.F.
        dialog.findViewById(R.id.btnCancel).performClick();
        EditText days = activity.findViewById(R.id.editTextSchDays);
        assertEquals("Repeat Type - M.F.", days.getHint().toString());

        // X2XXX6X with Monday toggled off and Tuesday on becomes XX3XX6X, shown as T.F. Then
        // toggling Tuesday and Friday off leaves XXXXXXX, shown as Only Once.
        chooseDays(activity, 2, 3);
        assertEquals("Repeat Type - T.F.", days.getHint().toString());
        chooseDays(activity, 3, 6);
        assertEquals("Repeat Type - Only Once", days.getHint().toString());
    }

    @Test
    public void daysThatExcludeTodaySaveTheNextRunAcrossTheWeekEnd() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Weekdays run from 1 to 7, so today % 7 + 1 wraps Saturday (7) to Sunday (1), and (today
        // + 5) % 7 + 1 wraps Sunday (1) back to Saturday (7).
        int tomorrow = today % 7 + 1;
        int yesterday = (today + 5) % 7 + 1;
        Records.save(HOME);

        // A day set only on tomorrow puts the next run 1 day ahead, and one set only on yesterday
        // puts it 6 days ahead, across the end of the week.
        assertEquals(nextRun(1), statusSavedWith(tomorrow));
        assertEquals(nextRun(6), statusSavedWith(yesterday));
    }

    private static String statusSavedWith(int day) {
        // Each call reseeds slot 1 with no days, so only the chosen day is set when Apply saves.
        Records.save(Records.record("Home", 50, "00:00", "ON", 12.9716, 77.5946, "", "", "XXXXXXX"));
        activitySettings activity = open(1);
        chooseDays(activity, day);
        activity.findViewById(R.id.buttonApply).performClick();
        return Records.status(1);
    }

    private static String nextRun(int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        // The expected status is built from the device clock as Next run on, followed by the day
        // of month and the short month name.
        return "Next run on " + new SimpleDateFormat("dd/MMM").format(day.getTime());
    }

    @Test
    public void gpsOffOffersLocationSettingsAndDisablesAutoIn() {
        // GPS is turned off before the screen opens, so its start-up check sees it disabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activitySettings activity = open(0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device GPS looks disabled, Want to enable?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.findViewById(R.id.checkBoxAutoIN).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void gpsOnShowsNoDialogAndAllowsAutoIn() {
        activitySettings activity = open(0);

        // Robolectric clears the latest dialog between tests, so null here means the screen showed
        // none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.findViewById(R.id.checkBoxAutoIN).isEnabled());
    }
}
