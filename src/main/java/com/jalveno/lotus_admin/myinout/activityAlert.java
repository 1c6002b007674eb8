/*
 * Shows a full-screen alarm that wakes the display, plays a looping ringtone and/or a repeating
 * vibration, and opens a dialog that cannot be cancelled, showing the message from the "AlertInfo"
 * bundle extra. The alert ends when the user taps Ok or when a Timer fires after RingDuration
 * seconds. Either way the player is stopped and released, the vibration is cancelled and the
 * activity finishes. Audio focus is requested only when the tone plays, and it is given back in
 * onDestroy.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class activityAlert extends Activity implements AudioManager.OnAudioFocusChangeListener {
    AudioManager am;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the alert turn the screen on, show above and dismiss the keyguard, and
        // keep the screen on while it is visible.
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().addFlags(flags);

        // Every value, numbers included, arrives as a String, so RingDuration and RingVolume must
        // parse as integers or parseInt throws.
        Bundle AlertInfo = getIntent().getBundleExtra("AlertInfo");
        String LocName = AlertInfo.getString("LocName");
        String Ringtone = AlertInfo.getString("Ringtone");
        String msg = AlertInfo.getString("Msg");
        String AlarmMode = AlertInfo.getString("AlarmMode");
        String RingVolume = AlertInfo.getString("RingVolume");
        String RingDuration = AlertInfo.getString("RingDuration");
        String Latitude = AlertInfo.getString("latitude");
        String Longitude = AlertInfo.getString("longitude");
        // Converts seconds to milliseconds, e.g. "30" gives 30000; multiplying by 1000L keeps the
        // product a long.
        Long millisInFuture = Integer.parseInt(RingDuration) * 1000L;
        // AlarmMode is matched by digit: "1" rings, "0" vibrates and "2" does both, so "2" sets
        // both IsRing and IsVibrate true.
        Boolean IsRing = AlarmMode.contains("1") || AlarmMode.contains("2");
        Boolean IsVibrate = AlarmMode.contains("0") || AlarmMode.contains("2");
        // A Ringtone of "DEFAULT" selects the system default ringtone; any other value is parsed
        // as a Uri.
        MediaPlayer mp = MediaPlayer.create(this, Ringtone.equals("DEFAULT")
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                : Uri.parse(Ringtone));
        float curvolume;
        // MediaPlayer.create gives null for a tone that can no longer be played; the alert then
        // only vibrates, if set to.
        if (IsRing && mp != null) {
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested on the music stream with permanent gain; am is kept in the field
            // so onDestroy can abandon it.
            am.requestAudioFocus(activityAlert.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // logarithmic volume scale from a 0-100 setting
            curvolume = (float) (1 - (Math.log(100 - Integer.parseInt(RingVolume)) / Math.log(100)));
            try {
                // Looping keeps the tone going until the timer or the Ok button stops it.
                mp.setLooping(true);
                // With the log curve above, a setting of 0 gives volume 0, 50 gives about 0.15 and
                // 90 gives 0.5, since log(10)/log(100) is 0.5.
                mp.setVolume(curvolume, curvolume);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mp.start();
        }
        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (IsVibrate) {
            if (v.hasVibrator()) {
                Log.v("Can Vibrate", "YES");
                // The pattern alternates off and on durations in ms, starting with a 0 ms delay;
                // repeat index 0 replays it from the start until cancel is called.
                long[] pattern = {0, 100, 1000, 300, 200, 100, 500, 200, 100};
                v.vibrate(pattern, 0);
            } else {
                Log.v("Can Vibrate", "NO");
            }
        }
        Log.v("item", "RingDuration :" + millisInFuture);
        final AlertDialog dialog = new AlertDialog.Builder(activityAlert.this, AlertDialog.THEME_HOLO_DARK).create();
        final Timer t = new Timer();
        // This is the automatic stop: after millisInFuture the task runs on the Timer's own
        // thread. It tears down the sound, the vibration and the dialog, then cancels the timer so
        // that thread ends.
        t.schedule(new TimerTask() {
            public void run() {
                if (IsRing && mp != null) mp.stop();
                if (mp != null) mp.release();
                if (IsVibrate) v.cancel();
                if (dialog != null) dialog.dismiss();
                t.cancel();
                activityAlert.this.finish();
            }
        }, millisInFuture);
        Log.v("item", "Staring RunAlarm playing :" + LocName);
        dialog.setTitle("Geo Timer");
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIcon(R.drawable.ic_notifications_active_black_24dp);
        // Back presses and touches outside the dialog are ignored, so only Ok or the timer can
        // close the alert.
        dialog.setCancelable(false);
        dialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The timer is cancelled first, so it does not act on the released player later.
                t.cancel();
                if (IsRing && mp != null) mp.stop();
                if (mp != null) mp.release();
                if (IsVibrate) v.cancel();
                activityAlert.this.finish();
            }

        });
        dialog.show();

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (am != null) {
            // am is set only when the ringtone played, so focus is given back only if it was
            // taken.
            am.abandonAudioFocus(this);
        }
    }

    @Override
    public void finish(){
        // From Lollipop on, finishAndRemoveTask also drops the alert's task from the recent list;
        // both close paths go through this override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        }
        else
            super.finish();
    }

    private void postLocationUpdateOnWhatsapp(String lat, String lng)
    {
        String message = "http://maps.google.com/maps?saddr="+lat+","+lng;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        sendIntent.setPackage("com.whatsapp");
        startActivity(sendIntent);
    }
}
