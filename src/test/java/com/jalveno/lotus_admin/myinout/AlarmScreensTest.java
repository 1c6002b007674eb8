/*
 * Checks the alarm options screen and the alert screen on a Robolectric device whose media player
 * and vibrator are watched through their shadows. The options screen is reached from
 * MainActivity's settings menu item and stores its three values in the General preference when
 * Back is pressed. The alert screen is built from an AlertInfo bundle. Tests read the MediaPlayer
 * captured at creation, its volume and data source, the vibration pattern and the dialog, and
 * check that OK or the end of the ring duration stops everything and finishes the screen.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {

    /**
     * The only custom tone the setup registers with the media shadow; other content URIs have no
     * media info and cannot be played.
     */
    static final Uri TONE = Uri.parse("content://media/internal/audio/media/12");

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayer player;
    private ShadowVibrator vibrator;

    @Before
    public void device() {
        // Registers 30 second clips for TONE and for the default ringtone so the player shadow can
        // prepare and play them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TONE), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Keeps the most recently created MediaPlayer, so each test inspects the one the alert
        // screen made.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // Without this the shadow reports that the device has no vibrator.
        vibrator.setHasVibrator(true);
    }

    private static activityAddnlSettings openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the menu item records a start-for-result intent, which is then used to build
        // the options screen.
        shadowOf(main).clickMenuItem(R.id.setting);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(activityAddnlSettings.class, intent).setup().get();
    }

    private static String shown(activityAddnlSettings screen) {
        return ((Spinner) screen.findViewById(R.id.AlarmMode)).getSelectedItem() + ", "
                + ActivitySettingsTest.text(screen, R.id.txtVolume) + ", "
                + ActivitySettingsTest.text(screen, R.id.txtRingDuration);
    }

    @Test
    public void alarmSettingsLoadDefaultsAndSaveOnBack() {
        activityAddnlSettings screen = openSettings();
        // With no General preference saved, the screen shows its defaults.
        assertEquals("Ring, 50%, 60 Sec", shown(screen));
        assertEquals(3, ((Spinner) screen.findViewById(R.id.AlarmMode)).getCount());
        assertTrue(screen.findViewById(R.id.adViewOnFooter) instanceof AdView);

        ((Spinner) screen.findViewById(R.id.AlarmMode)).setSelection(2);
        ActivitySettingsTest.drag(screen.findViewById(R.id.RingVolumeSeek), 80);
        // Ring duration progress 25 reads 45 seconds, and volume progress 80 reads 80%.
        ActivitySettingsTest.drag(screen.findViewById(R.id.RingDurationSeek), 25);
        assertEquals("Vibrate and Ring, 80%, 45 Sec", shown(screen));
        // Back saves the values, and a freshly opened screen then loads them again.
        screen.onBackPressed();

        assertEquals("AlarmMode:2;RingVolume:80;RingDuration:45;", Records.prefs().getString("General", ""));
        assertEquals("Vibrate and Ring, 80%, 45 Sec", shown(openSettings()));
    }

    @Test
    public void ringDurationSecondsSurviveTheTripThroughTheBar() {
        // Each 15 second step from 0 to 180, 13 values in all, must load into the bar and save
        // back unchanged, so the mapping from seconds to progress and its inverse agree.
        for (int seconds = 0; seconds <= 180; seconds += 15) {
            Records.prefs().edit().putString("General", "AlarmMode:0;RingVolume:10;RingDuration:" + seconds + ";").commit();
            activityAddnlSettings screen = openSettings();
            assertEquals("Vibrate, 10%, " + seconds + " Sec", shown(screen));
            screen.onBackPressed();
            assertEquals("AlarmMode:0;RingVolume:10;RingDuration:" + seconds + ";", Records.prefs().getString("General", ""));
        }
    }

    private activityAlert alert(String mode, String ringtone, String volume, String seconds) {
        Bundle info = new Bundle();
        info.putString("Ringtone", ringtone);
        info.putString("LocName", "Home");
        info.putString("Msg", "You have reached your destination 'Home'!");
        info.putString("AlarmMode", mode);
        info.putString("RingVolume", volume);
        info.putString("RingDuration", seconds);
        info.putString("latitude", "12.9716");
        info.putString("longitude", "77.5946");
        // Every value travels as a string inside the AlertInfo bundle, including mode, volume and
        // duration.
        Intent intent = new Intent(app, activityAlert.class).putExtra("AlertInfo", info);
        return Robolectric.buildActivity(activityAlert.class, intent).setup().get();
    }

    private boolean ringing() {
        // Stays false until a MediaPlayer has been created.
        return player != null && player.isPlaying();
    }

    @Test
    public void alertShowsTheMessageRingsAndVibratesUntilOk() {
        // Mode 2 rings and vibrates, and a volume of 90 is expected to give a left channel level
        // of 0.5.
        activityAlert screen = alert("2", TONE.toString(), "90", "15");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Geo Timer", shadowOf(dialog).getTitle().toString());
        assertEquals("You have reached your destination 'Home'!", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(ringing());
        assertTrue(player.isLooping());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 1e-6);
        assertEquals(DataSource.toDataSource(app, TONE), shadowOf(player).getDataSource());
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(new long[] {0, 100, 1000, 300, 200, 100, 500, 200, 100}, vibrator.getPattern());

        // OK followed by idling the main looper stops the sound and the vibration and finishes the
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ringing());
        assertFalse(vibrator.isVibrating());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aToneThatCannotBePlayedStillVibratesUntilOk() {
        // This URI has no registered media info, so the player cannot play it, yet mode 2 still
        // vibrates.
        activityAlert screen = alert("2", "content://media/internal/audio/media/404", "50", "15");

        assertFalse(ringing());
        assertTrue(vibrator.isVibrating());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vibrator.isVibrating());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alarmModeDecidesRingAndVibration() {
        alert("0", "DEFAULT", "50", "15");
        assertFalse(ringing());
        assertTrue(vibrator.isVibrating());

        // Resets the vibrator shadow left vibrating by the mode 0 alert and fetches it again
        // before the next alert.
        ShadowVibrator.reset();
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        vibrator.setHasVibrator(true);
        alert("1", "DEFAULT", "50", "15");
        // Mode 1 rings without vibrating, and Ringtone DEFAULT plays the system default ringtone
        // URI.
        assertTrue(ringing());
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                shadowOf(player).getDataSource());
        // Volume 50 maps to 1 - ln 50 / ln 100, about 0.15.
        assertEquals((float) (1 - Math.log(50) / Math.log(100)), shadowOf(player).getLeftVolume(), 1e-6);
        assertFalse(vibrator.isVibrating());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ring requests audio focus with a lasting gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void alertStopsAndClosesByItselfAfterTheRingDuration() throws Exception {
        activityAlert screen = alert("2", "DEFAULT", "50", "1");
        assertTrue(ringing());

        // The test waits on the wall clock in 100 ms steps, up to 5 s in all, for the 1 second
        // ring duration to end the screen. It then idles the main looper to run anything that was
        // posted.
        for (int wait = 0; wait < 50 && !screen.isFinishing(); wait++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ringing());
        // The vibrator shadow records the cancel call, and the dialog is no longer showing.
        assertTrue(vibrator.isCancelled());
        assertTrue(screen.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
