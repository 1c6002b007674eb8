/*
 * Builds location record strings of key:value pairs joined by semicolons, writes them to the
 * MyAppData preferences as Location1 to LocationN with LocationCount, and reads single slots and
 * statuses back. It also finds the service starts that Robolectric recorded.
 */
package com.jalveno.lotus_admin.myinout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Saves location records in the exact form activitySettings.ApplySettings writes them. */
final class Records {
    private Records() {
    }

    static String record(String name, int distance, String alertTime, String autoIn, double lat, double lng,
                         String status, String arrivalTime, String days) {
        // The ringtone is always DEFAULT, locName is the name plus " Street", and the doubles
        // print with Double.toString, so 12.9716 is stored as "12.9716".
        return "LocationName:" + name + ";CovDistance:" + distance + ";AlertTime:" + alertTime
                + ";IsAutoIN:" + autoIn + ";latitude:" + lat + ";longitude:" + lng + ";Ringtone:DEFAULT"
                + ";locName:" + name + " Street;Status:" + status + ";ArrivalTime:" + arrivalTime
                + ";ScheduleDays:" + days + ";";
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
    }

    static void save(String... records) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < records.length; i++) {
            // Slots are 1-based. Saving fewer records leaves higher LocationN keys in place; only
            // LocationCount shrinks, and the refresh test relies on that count to hide slot 2.
            editor.putString("Location" + (i + 1), records[i]);
        }
        editor.putString("LocationCount", Integer.toString(records.length)).commit();
    }

    static String get(int slot) {
        return prefs().getString("Location" + slot, "");
    }

    static String status(int slot) {
        String record = get(slot);
        // Takes the text between "Status:" (7 characters) and ";ArrivalTime"; on a missing slot
        // both indexOf calls return -1, and substring throws.
        return record.substring(record.indexOf("Status:") + 7, record.indexOf(";ArrivalTime"));
    }

    /** The last startService intent for that service class, or null (bindService calls are listed too). */
    static Intent startedService(Class<?> service) {
        Intent found = null;
        // Later matches overwrite earlier ones, so the last start wins; intents without a
        // component are skipped.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }
}
