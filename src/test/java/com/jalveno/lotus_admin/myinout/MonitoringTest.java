/*
 * Robolectric tests for the monitoring loop. Main_Service arms an exact GPS alarm, the alarm's
 * receiver starts GPS_Service, and a location fix updates each record's status. The fix then
 * re-arms the GPS alarm at a delay derived from the nearest distance, and arms a Timer_Service
 * alarm for alerts. The helpers replay this chain by hand. startMain() creates the service,
 * fireGpsAlarm() and fireTimerAlarm() deliver the pending intents and build the services those
 * intents start, and fix() injects a location and drains the main looper. Each helper clears the
 * list of started services after reading it, so a later lookup sees only starts made after that
 * point.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    /** Meters per degree of latitude in GPS_Service's distance formula. */
    static final double METERS_PER_DEGREE = 60 * 1.1515 * 1.609344 * 1000;

    /**
     * Unlike the main activity tests, OFFICE here starts with an empty status so that the service
     * sets it.
     */
    static final String HOME = Records.record("Home", 50, "00:00", "ON", 12.9716, 77.5946, "", "", "XXXXXXX");
    static final String OFFICE = Records.record("Office", 300, "00:00", "ON", 12.9352, 77.6245, "", "", "XXXXXXX");

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private LocationManager locationManager;
    private ServiceController<Main_Service> main;

    @Before
    public void device() {
        new ActivitySettingsTest().gpsOn();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts Main_Service as the system does. Its restore run arms the GPS alarm itself, so the
     * one-shot first-GPS timer (real time, on its own thread) is stopped to keep runs repeatable. */
    private Main_Service startMain() {
        // startCommand(0, 1) delivers the command as the system would, with no flags and start id
        // 1.
        main = Robolectric.buildService(Main_Service.class).create().startCommand(0, 1);
        main.get().stoptimertask();
        return main.get();
    }

    /**
     * Matches alarms by the component class of their saved pending intent; the assertion fails if
     * two alarms target the same class, and null means none is armed.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> target) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) {
                assertNull("one alarm per target", found);
                found = alarm;
            }
        }
        return found;
    }

    /** Fires the GPS alarm and runs the GPS_Service that its receiver starts. As on a device,
     * each broadcast gets a new receiver instance (the host would reuse one). */
    private GPS_Service fireGpsAlarm() {
        // The receiver must start GPS_Service; the started intent is then used to build the
        // service, so any extras the receiver adds reach it.
        Intent broadcast = shadowOf(alarmFor(GPSAlarmBroadCastReceiver.class).operation).getSavedIntent();
        new GPSAlarmBroadCastReceiver().onReceive(app, broadcast);
        Intent started = Records.startedService(GPS_Service.class);
        assertNotNull(started);
        shadowOf(app).clearStartedServices();
        return Robolectric.buildService(GPS_Service.class, started).create().get();
    }

    /**
     * simulateLocation hands the fix to the registered listeners, and idle() then runs any work
     * they posted to the main looper.
     */
    private void fix(String provider, double lat, double lng, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        ActivitySettingsTest.idle();
    }

    /** Lets the listener's one-second minimum update interval pass on the host's clock. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** Fires the Timer_Service alarm and runs the Timer_Service it starts. */
    private void fireTimerAlarm() {
        // Fires the one Timer_Service alarm and builds the service with the intent it started, so
        // the service sees the "Scheduled LocationId" extra the alarm carried.
        alarms.fireAlarm(alarmFor(Timer_Service.class));
        Intent started = Records.startedService(Timer_Service.class);
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(Timer_Service.class, started).create().startCommand(0, 1);
        ActivitySettingsTest.idle();
    }

    @Test
    public void startArmsOneExactGpsAlarmWhoseReceiverStartsGpsService() {
        // Office has auto-in switched off, yet launch still yields one wake-up alarm allowed in
        // idle, due about one second after start, with IsAppRunning set to YES.
        Records.save(HOME, OFFICE.replace("IsAutoIN:ON", "IsAutoIN:OFF"));
        long now = System.currentTimeMillis();
        startMain();

        ShadowAlarmManager.ScheduledAlarm gps = alarmFor(GPSAlarmBroadCastReceiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, gps.type);
        assertTrue(gps.allowWhileIdle);
        assertEquals(now + 1000, gps.triggerAtTime, 500);
        assertEquals("YES", Records.prefs().getString("IsAppRunning", ""));
        assertNotNull(fireGpsAlarm());
    }

    @Test
    public void withNoLocationsTheFirstTimerCancelsAndMarksNotRunning() throws Exception {
        Records.prefs().edit().putString("IsAppRunning", "YES").commit();
        Robolectric.buildService(Main_Service.class).create().startCommand(0, 1);

        for (int wait = 0; wait < 50 && !"NO".equals(Records.prefs().getString("IsAppRunning", "")); wait++) {
            Thread.sleep(100);
        }

        assertEquals("NO", Records.prefs().getString("IsAppRunning", ""));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aFixSetsArrivedAndAwayAndTheNextPollFollowsTheNearest() {
        Records.save(HOME, OFFICE);
        Main_Service service = startMain();
        fireGpsAlarm();
        long now = System.currentTimeMillis();

        // An exact fix on Home with 10 m accuracy marks it Arrived with a numeric ArrivalTime, and
        // Office, about 5.2 km away, reads "Away 5.2 km".
        fix(LocationManager.GPS_PROVIDER, 12.9716, 77.5946, 10, now);

        assertEquals("Arrived", Records.status(1));
        assertEquals("Away 5.2 km", Records.status(2));
        assertTrue(Records.get(1).matches(".*;ArrivalTime:\\d+;.*"));
        // The next poll is the time to cover half of the nearest remaining distance at maximum
        // speed: 5200 m / speed / 2. The alarm is re-armed that far ahead, and GPS_Service is not
        // restarted at once.
        assertEquals((long) (5200 / service.maxSpeedperMilliSecInMeter / 2), service.minGPSTime);
        assertEquals(now + service.minGPSTime, alarmFor(GPSAlarmBroadCastReceiver.class).triggerAtTime, 1000);
        assertNull(Records.startedService(GPS_Service.class));
    }

    @Test
    public void awayTextFloorsToOneDigitPerBandAndTheRadiusCountsAsArrived() {
        // With radius 5 m the first four give "Away 7 meters" (7.5), "Away 40 meters" (47), "Away
        // 300 meters" (356) and "Away 1.2 km" (1234), each floored to one digit of its band; 49.9
        // m inside a 50 m radius counts as Arrived.
        double[] meters = {7.5, 47, 356, 1234, 49.9};
        String[] records = new String[meters.length];
        for (int i = 0; i < meters.length; i++) {
            records[i] = Records.record("P" + i, i == 4 ? 50 : 5, "00:00", "ON",
                    10 + meters[i] / METERS_PER_DEGREE, 20, "", "", "XXXXXXX");
        }
        Records.save(records);
        Main_Service service = startMain();
        fireGpsAlarm();

        fix(LocationManager.GPS_PROVIDER, 10, 20, 5, System.currentTimeMillis());

        assertEquals("Away 7 meters", Records.status(1));
        assertEquals("Away 40 meters", Records.status(2));
        assertEquals("Away 300 meters", Records.status(3));
        assertEquals("Away 1.2 km", Records.status(4));
        assertEquals("Arrived", Records.status(5));
        // The nearest remaining distance is only 7.5 m, yet the interval is 3000 ms.
        assertEquals(3000, service.minGPSTime);
    }

    @Test
    public void pollIntervalIsCappedAtFiveMinutes() {
        Records.save(Records.record("Far", 50, "00:00", "ON", 10 + 50000 / METERS_PER_DEGREE, 20, "", "", "XXXXXXX"));
        Main_Service service = startMain();
        fireGpsAlarm();

        fix(LocationManager.GPS_PROVIDER, 10, 20, 5, System.currentTimeMillis());

        // 50 km keeps one decimal ("50.0 km"), and half the distance at maximum speed would exceed
        // five minutes, so the interval is 300000 ms.
        assertEquals("Away 50.0 km", Records.status(1));
        assertEquals(300000, service.minGPSTime);
    }

    @Test
    public void inaccurateNetworkFixesWaitThirtySecondsAccurateOnesDoNot() {
        Records.save(HOME, OFFICE);
        startMain();
        fireGpsAlarm();
        long first = System.currentTimeMillis();

        // Fixes with 500 m accuracy are ignored at first + 20000 ms and accepted at first + 31000
        // ms, so an inaccurate fix counts only after 30 s. later() spaces the fixes past the
        // listener's one-second minimum interval.
        fix(LocationManager.NETWORK_PROVIDER, 12.9716, 77.5946, 500, first);
        later();
        fix(LocationManager.NETWORK_PROVIDER, 12.9716, 77.5946, 500, first + 20000);
        assertEquals("", Records.status(1));
        later();
        fix(LocationManager.NETWORK_PROVIDER, 12.9716, 77.5946, 500, first + 31000);
        assertEquals("Arrived", Records.status(1));

        fireGpsAlarm();
        // After a fresh GPS_Service, a network fix with 150 m accuracy is used at once and marks
        // Office Arrived.
        fix(LocationManager.NETWORK_PROVIDER, 12.9352, 77.6245, 150, first + 40000);
        assertEquals("Arrived", Records.status(2));
    }

    @Test
    public void noFixInTwoMinutesReportsNoSignalAndMainServiceRetriesInOneSecond() throws Exception {
        Records.save(HOME);
        Main_Service service = startMain();
        GPS_Service gps = fireGpsAlarm();
        // Old alarms are dropped so that the one found afterwards is the retry armed by the
        // no-signal path.
        alarms.getScheduledAlarms().clear();

        // The two minutes pass: the service's own no-signal task runs.
        Field task = GPS_Service.class.getDeclaredField("timerTask");
        // Reflection runs the service's private two-minute task directly instead of waiting for
        // it; the outcome is a one-second interval, a GPS alarm about one second out and an
        // unchanged status.
        task.setAccessible(true);
        long now = System.currentTimeMillis();
        ((TimerTask) task.get(gps)).run();
        ActivitySettingsTest.idle();

        assertEquals(1000, service.minGPSTime);
        assertEquals(now + 1000, alarmFor(GPSAlarmBroadCastReceiver.class).triggerAtTime, 500);
        assertEquals("", Records.status(1));
    }

    @Test
    public void arrivalAlarmMarksCompletedOpensTheAlertAndArmsTheDailyAlert() {
        Records.save(HOME, OFFICE);
        startMain();
        fireGpsAlarm();
        fix(LocationManager.GPS_PROVIDER, 12.9716, 77.5946, 10, System.currentTimeMillis());
        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm timer = alarmFor(Timer_Service.class);
        // With AlertTime 00:00 the Timer_Service alarm for slot 1 is due about two seconds after
        // arrival, and it carries the slot as the string "1".
        assertEquals(now + 2000, timer.triggerAtTime, 1000);
        assertEquals("1", shadowOf(timer.operation).getSavedIntent().getStringExtra("Scheduled LocationId"));

        fireTimerAlarm();

        assertEquals("Completed", Records.status(1));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(activityAlert.class.getName(), alert.getComponent().getClassName());
        Bundle info = alert.getBundleExtra("AlertInfo");
        // A zero alert time gives the "reached your destination" message, and the bundle carries
        // the fixed ringtone, mode, volume and duration values.
        assertEquals("You have reached your destination 'Home'!", info.getString("Msg"));
        assertEquals("DEFAULT", info.getString("Ringtone"));
        assertEquals("1", info.getString("AlarmMode"));
        assertEquals("50", info.getString("RingVolume"));
        assertEquals("60", info.getString("RingDuration"));
        // Only one Timer_Service alarm remains after the alert: the daily one with id "99", due at
        // minute 3 of hour 12 when the test runs before noon, and of hour 0 otherwise.
        ShadowAlarmManager.ScheduledAlarm daily = alarmFor(Timer_Service.class);
        assertEquals("99", shadowOf(daily.operation).getSavedIntent().getStringExtra("Scheduled LocationId"));
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(daily.triggerAtTime);
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? 12 : 0, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(3, due.get(Calendar.MINUTE));
    }

    @Test
    public void alertTimeIsReadAsHoursAndMinutesAfterArrival() {
        Records.save(HOME.replace("AlertTime:00:00", "AlertTime:12:00"), OFFICE);
        startMain();
        fireGpsAlarm();
        long now = System.currentTimeMillis();
        fix(LocationManager.GPS_PROVIDER, 12.9716, 77.5946, 10, now);

        // AlertTime 12:00 is read as 12 hours after arrival, so the alarm is due at now + 43200000
        // ms, give or take two seconds.
        assertEquals(now + 12 * 3600000L, alarmFor(Timer_Service.class).triggerAtTime, 2000);

        // The record is saved again with a non-zero AlertTime before the timer fires, and the
        // message chosen then is the "Time up" one.
        Records.save(HOME.replace("AlertTime:00:00", "AlertTime:00:30"), OFFICE);
        fireTimerAlarm();
        assertEquals("Time up after your arrival to 'Home'!",
                shadowOf(app).getNextStartedActivity().getBundleExtra("AlertInfo").getString("Msg"));
    }

    @Test
    public void anAlertTimeAlreadyPastCompletesAtRestore() {
        long anHourAgo = System.currentTimeMillis() - 3600000L;
        // Arrival was an hour ago and the alert time is 30 minutes, so restore finds it already
        // due: the record is Completed and no Timer_Service alarm is armed.
        Records.save(Records.record("Home", 50, "00:30", "ON", 12.9716, 77.5946, "Arrived", Long.toString(anHourAgo), "XXXXXXX"));

        startMain();

        assertEquals("Completed", Records.status(1));
        assertNull(alarmFor(Timer_Service.class));
    }

    @Test
    public void dailyAlertRevertsCompletedLocationsByTheirRepeatDays() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // (today + 5) % 7 + 1 is the previous day of the week: today 1 (Sunday) gives 7, and today
        // 3 gives 2.
        int yesterday = (today + 5) % 7 + 1;
        // Each day string is seven X's with only that day's number at position day-1; for example,
        // today 3 gives "XX3XXXX".
        String todayOnly = "XXXXXXX".substring(0, today - 1) + today + "XXXXXXX".substring(today);
        String yesterdayOnly = "XXXXXXX".substring(0, yesterday - 1) + yesterday + "XXXXXXX".substring(yesterday);
        Records.save(
                Records.record("Home", 50, "00:00", "ON", 12.9716, 77.5946, "Completed", "", todayOnly),
                Records.record("Office", 300, "00:00", "ON", 12.9352, 77.6245, "Completed", "", yesterdayOnly));
        Main_Service service = startMain();
        // Launch alarms are cleared so that the GPS alarm checked at the end must come from the
        // daily run.
        alarms.getScheduledAlarms().clear();

        Intent daily = new Intent(app, Timer_Service.class).putExtra("Scheduled LocationId", "99");
        Robolectric.buildService(Timer_Service.class, daily).create().startCommand(0, 1);
        ActivitySettingsTest.idle();

        // A Completed record scheduled for today returns to an empty status; the one scheduled for
        // yesterday shows its next run six days ahead as dd/MMM. Monitoring then restarts with a
        // one-second GPS alarm.
        assertEquals("", Records.status(1));
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 6);
        assertEquals("Next run on " + new SimpleDateFormat("dd/MMM").format(next.getTime()), Records.status(2));
        assertEquals(1000, service.minGPSTime);
        assertNotNull(alarmFor(GPSAlarmBroadCastReceiver.class));
    }

    @Test
    public void destroyedMainServiceIsStartedAgain() {
        startMain();
        // Starts from launch are cleared, so any Main_Service start found afterwards comes from
        // destroy.
        shadowOf(app).clearStartedServices();

        main.destroy();
        ActivitySettingsTest.idle();

        assertNotNull(Records.startedService(Main_Service.class));
    }
}
