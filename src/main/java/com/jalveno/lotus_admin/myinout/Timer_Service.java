/*
 * Started service that handles a start command only when more than 10 s have passed since the last
 * one it handled. It then broadcasts "timer_update" with TimePassed "Yes", passing the "Scheduled
 * LocationId" extra on as ScheduleId, and stops itself. Commands inside that window are ignored.
 * START_NOT_STICKY means the system does not recreate the service after killing it.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Timer;

public class Timer_Service extends Service
{

    private Ringtone r;
    private Timer t;
    /**
     * Minutes; LoadPreferences replaces this default.
     */
    long TIME_ALERT_IN_MIN = 3;//Default value
    long starttime = 0;
    long LastTimerDataSentAt=0;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // Start time of this service instance, kept in a field.
        starttime = System.currentTimeMillis();
        Log.v("item", "Timer created...");

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // LastTimerDataSentAt starts at 0 on each new instance, so the first command after
        // creation always passes.
        if (System.currentTimeMillis() - LastTimerDataSentAt >10000) {
            LastTimerDataSentAt = System.currentTimeMillis();
            String StrScheduledLocationId = intent.getStringExtra("Scheduled LocationId");
            Log.v("item", "Timer Start.." + StrScheduledLocationId);
            Intent intent2 = new Intent("timer_update");
            intent2.putExtra("TimePassed", "Yes");
            intent2.putExtra("ScheduleId", StrScheduledLocationId);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent2);
            // The broadcast is sent before stopping, and the window state is lost once the
            // instance is destroyed.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void LoadPreferences() {
        // Reset to 0, so a missing AlertTime gives 0 rather than the default of 3.
        TIME_ALERT_IN_MIN=0;

        SharedPreferences SP = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        String StrAlertTime = SP.getString("AlertTime", "");

        if(!StrAlertTime.equals("")) {
            //Alerttime passed in String
            TIME_ALERT_IN_MIN = Long.parseLong(StrAlertTime.substring(0, StrAlertTime.indexOf(":")));
            TIME_ALERT_IN_MIN = TIME_ALERT_IN_MIN  * 60;
            TIME_ALERT_IN_MIN = TIME_ALERT_IN_MIN + Long.parseLong(StrAlertTime.substring(StrAlertTime.indexOf(":")+1));
        }
    }
}
