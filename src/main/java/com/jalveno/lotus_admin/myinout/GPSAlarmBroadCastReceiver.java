/*
 * On each broadcast it holds a partial wake lock while it starts GPS_Service through
 * startWakefulService, then releases that lock. The lock therefore covers only the hand-off to the
 * service.
 */
package com.jalveno.lotus_admin.myinout;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GPSAlarmBroadCastReceiver extends WakefulBroadcastReceiver {
    PowerManager.WakeLock screenWakeLock;
    @Override
    public void onReceive(Context context, Intent intent) {
        // The lock is created and acquired only while the field is still null. The field is not
        // cleared after release, so the same receiver instance keeps the same lock object.
        if (screenWakeLock == null) {
            //get a PARTIAL_WAKE_LOCK so we are guaranteed the CPU will keep running until this broadcast is done
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:wakelogtag");
            screenWakeLock.acquire();
        }

        Intent serviceIntent = new Intent(context, GPS_Service.class);
        // startWakefulService starts GPS_Service and takes a wake lock of its own for the service
        // start.
        startWakefulService(context, serviceIntent);

        // Released straight after the start call returns, so this lock does not stay held while
        // the service runs.
        if(screenWakeLock != null) screenWakeLock.release();
    }
}
