/*
 * Exercises the main screen outside the point-by-point recording of a hike. It covers saved
 * settings applied at start, steps counted from accelerometer events, the two threshold dialogs
 * and the mute button along with what each keeps for the next start, the compass screen saver, the
 * sensor frame, the GPS reset and settings prompts, rotation and the back button. Sensor and
 * location input is fed through Robolectric shadows, and ExtraCommandShadow records the commands
 * the reset sends.
 */
package com.renvinix.csspedometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import launcher.LegacyGpsStatusShadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

public class PedoMainActivityTest extends AppTestBase
{
    @Test
    public void startShowsMainFrameWithSavedSettings() throws Exception
    {
        // A saved threshold of 1270 against the dialog's 4000 maximum is 100*2630/3900 = 67.4, so
        // the screen must show 67.
        prefs().edit().putInt("SHAKE_THRESHOLD", 1270).putFloat("GPS_THRESHOLD", 50f).putBoolean("MUTED", true).commit();
        launch();
        assertTrue(shown(R.id.frameLayout2));
        assertFalse(shown(R.id.frameLayout1) || shown(R.id.frameLayout3) || shown(R.id.frameRegister) || shown(R.id.frameScreenSaver));
        assertEquals("67", text(R.id.textShowSens));
        assertEquals("50.0", text(R.id.textShowGPSSens));
        assertEquals("Unmute", text(R.id.btnMute));
        SensorManager sensors = (SensorManager) activity.getSystemService(SensorManager.class);
        // The accelerometer listener is registered from the start, before any hike.
        assertTrue(shadowOf(sensors).hasListener(activity, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        // GPS is on until the third tick of KeepAliveService, 15 s on, turns it off.
        idle(14900);
        assertTrue(PedoMainActivity.gpshelper.isGPSStarted());
        idle(100);
        assertFalse(PedoMainActivity.gpshelper.isGPSStarted());
    }

    private void shake(float... sums) throws InterruptedException
    {
        SensorManager sensors = (SensorManager) activity.getSystemService(SensorManager.class);
        for (float sum : sums)
        {
            // Each reading puts the whole value on z, so consecutive readings differ only by the
            // change in that value.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 0, sum }).build());
            Thread.sleep(120); // the app takes one reading every 100 ms
        }
    }

    @Test
    public void stepsCountedFromAccelerometerAboveThreshold() throws Exception
    {
        launch();
        // Three readings with a jump of 40 up and back give a count of 3, the figure after the
        // slash.
        shake(9.8f, 49.8f, 9.8f);
        assertEquals("0.0/3", text(R.id.textTotSteps));
        // Changes of 0.01 stay below the threshold and add no step.
        shake(9.81f, 9.8f);
        assertEquals("0.0/3", text(R.id.textTotSteps));
    }

    @Test
    public void stepSensitivityDialogSetsThresholdScreenAndNextStart() throws Exception
    {
        launch();
        click(R.id.btnSensitivity);
        enter("50", DialogInterface.BUTTON_POSITIVE);
        // 50 maps to 3900 - 50*3900/100 = 1950.
        assertEquals(1950, PedoMainActivity.SHAKE_THRESHOLD);
        assertEquals("50", text(R.id.textShowSens));
        // At threshold 1950, a jump of 10 counts one step.
        shake(9.8f, 19.8f);
        assertEquals("0.0/1", text(R.id.textTotSteps));
        launch();
        assertEquals("50", text(R.id.textShowSens));
        assertEquals(1950, PedoMainActivity.SHAKE_THRESHOLD);
        // The most sensitive figures stop at the lowest threshold.
        click(R.id.btnSensitivity);
        enter("100", DialogInterface.BUTTON_POSITIVE);
        // 100 maps to 3900 - 3900 = 0, which is raised to the lowest threshold, 100; the screen
        // then shows that as 97.
        assertEquals(100, PedoMainActivity.SHAKE_THRESHOLD);
        assertEquals("97", text(R.id.textShowSens));
    }

    @Test
    public void gpsAccuracyDialogSetsThresholdScreenAndNextStart() throws Exception
    {
        launch();
        click(R.id.btnGPSSensitivity);
        enter("30.5", DialogInterface.BUTTON_POSITIVE);
        assertEquals(30.5f, PedoMainActivity.GPS_THRESHOLD, 0);
        assertEquals("30.5", text(R.id.textShowGPSSens));
        // Resetting the static first proves that the next start takes 30.5 from the preferences,
        // not from the field.
        PedoMainActivity.GPS_THRESHOLD = 90;
        launch();
        assertEquals("30.5", text(R.id.textShowGPSSens));
    }

    @Test
    public void sensitivityDialogsRefuseBadInputAndCancel() throws Exception
    {
        launch();
        click(R.id.btnSensitivity);
        // 101 is out of range, so only a toast appears and nothing is stored.
        enter("101", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a sensitivity from 0 to 100", ShadowToast.getTextOfLatestToast());
        click(R.id.btnGPSSensitivity);
        // A lone decimal point does not parse as a float.
        enter(".", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter the accuracy in feet", ShadowToast.getTextOfLatestToast());
        click(R.id.btnGPSSensitivity);
        // Cancel ignores the typed 10.
        enter("10", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("92", text(R.id.textShowSens));
        assertEquals("90.0", text(R.id.textShowGPSSens));
        assertEquals(90f, PedoMainActivity.GPS_THRESHOLD, 0);
        // Neither the refusals nor the cancel wrote a preference.
        assertFalse(prefs().contains("SHAKE_THRESHOLD") || prefs().contains("GPS_THRESHOLD"));
    }

    @Test
    public void muteIsKeptAcrossStarts() throws Exception
    {
        launch();
        click(R.id.btnMute);
        assertEquals("Unmute", text(R.id.btnMute));
        launch();
        assertEquals("Unmute", text(R.id.btnMute));
        click(R.id.btnMute);
        assertEquals("Mute", text(R.id.btnMute));
        // The preference is written on each press, not only the first.
        assertFalse(prefs().getBoolean("MUTED", true));
    }

    @Test
    public void screenSaverShowsCompassHeadingUntilTapped() throws Exception
    {
        launch();
        startHike("ridge", "1");
        click(R.id.btnScrnSaver);
        assertTrue(shown(R.id.frameScreenSaver) && !shown(R.id.frameLayout2));
        // The screen saver locks portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        SensorManager sensors = (SensorManager) activity.getSystemService(SensorManager.class);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        assertTrue(shadowOf(sensors).hasListener(activity, magnetometer));
        // An accelerometer reading with gravity along z, as for a device lying flat, is sent
        // before the field reading.
        shake(9.8f);
        // Field pointing north along the device's x axis: the device faces west.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 30, 0, -40 }).build());
        // The heading text can hold runs of spaces, which are collapsed before comparing.
        assertEquals("Heading: -90.00 degrees", text(R.id.textViewHeading).replaceAll(" +", " "));
        click(R.id.linearScreenSaver);
        assertTrue(shown(R.id.frameLayout2) && !shown(R.id.frameScreenSaver));
        // Tapping the screen saver also unregisters the magnetometer.
        assertFalse(shadowOf(sensors).hasListener(activity, magnetometer));
    }

    @Test
    public void sensorsScreenAndBack() throws Exception
    {
        launch();
        click(R.id.btnShowSensor);
        assertTrue(shown(R.id.frameLayout1) && !shown(R.id.frameLayout2));
        click(R.id.btnShowPedometer);
        assertTrue(shown(R.id.frameLayout2) && !shown(R.id.frameLayout1));
    }

    /** A device that keeps the extra commands sent to its location providers. */
    @Implements(LocationManager.class)
    public static class ExtraCommandShadow extends LegacyGpsStatusShadow
    {
        /**
         * Static, so it collects commands across every launch in the test; add returns true, which
         * sendExtraCommand then reports.
         */
        static final List<String> commands = new ArrayList<String>();

        @Implementation
        protected boolean sendExtraCommand(String provider, String command, Bundle extras)
        {
            return commands.add(provider + ":" + command);
        }
    }

    @Test
    @Config(shadows = ExtraCommandShadow.class)
    public void resetGpsAfterYes() throws Exception
    {
        launch();
        click(R.id.btnResetGPS);
        // Declining sends no command.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ExtraCommandShadow.commands.isEmpty());
        click(R.id.btnResetGPS);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Yes sends all three commands to the GPS provider, in this order.
        assertEquals(Arrays.asList("gps:delete_aiding_data", "gps:force_xtra_injection", "gps:force_time_injection"), ExtraCommandShadow.commands);
    }

    @Test
    public void gpsSettingsPromptWhenNoProviderIsOn() throws Exception
    {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With both the GPS and network providers off, launch asks to open the location settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch();
        assertEquals("GPS is not enabled. Do you want to go to settings menu?", alert());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rotationKeepsHikeFiguresAndVisibleFrame() throws Exception
    {
        launch();
        startHike("ridge", "1");
        recordPoint(45.0, -122.0, 5);
        recordPoint(45.01, -122.0, 5);
        // Speed and distance as they are shown before the rotation.
        String speedAndDistance = text(R.id.textView2);
        click(R.id.btnShowSensor);
        rotate();
        assertTrue(shown(R.id.frameLayout1) && !shown(R.id.frameLayout2));
        assertEquals("RIDGE-Active", text(R.id.textHikeName));
        assertEquals("Finish Hike", text(R.id.btnShowHikeLoc));
        assertEquals("2 of 24", text(R.id.txtGPSPoints));
        // After recreation the field holds just the part after the slash, the distance.
        assertEquals(speedAndDistance.split("/")[1], text(R.id.textView2));
        // Elevation, the visible frame, the hike state and the map button all survive the
        // recreation, and recording goes on from the same count.
        assertEquals("328/328", text(R.id.txtElevation));
        assertTrue(shown(R.id.btnShowMap));
        recordPoint(45.02, -122.0, 5);
        assertEquals("3 of 24", text(R.id.txtGPSPoints));
    }

    @Test
    public void backIsRefusedDuringHikeElsePressedTwiceToLeave() throws Exception
    {
        launch();
        // The first press outside a hike only warns.
        activity.onBackPressed();
        assertEquals("Press back again to close this app", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        launch();
        startHike("ridge", "1");
        // During a hike, even two presses are refused.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals("Please Finish Hike before exiting", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
