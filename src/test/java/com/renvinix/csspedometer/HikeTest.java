/*
 * Drives a hike through the main screen: starting it with checks on the name and distance, turning
 * GPS fixes into way points and figures on screen, filtering fixes by accuracy, speaking counts,
 * and finishing after a confirmation. Each point comes from AppTestBase.recordPoint, which waits
 * for the GPS window and then for the tick that records it.
 */
package com.renvinix.csspedometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

public class HikeTest extends AppTestBase
{
    @Test
    public void startHikeRefusesBadInputThenStarts() throws Exception
    {
        launch();
        click(R.id.btnShowHikeLoc);
        assertTrue(shown(R.id.frameLayout3));
        // A new hike is offered a default name of VP followed by eight digits.
        assertTrue(text(R.id.editHikeName).matches("VP\\d{8}"));
        type(R.id.editHikeName, "my hike");
        click(R.id.btnSaveInfo);
        assertEquals("Hike name cannot contains spaces or punctuation", alert());
        type(R.id.editHikeName, "ridge");
        click(R.id.btnSaveInfo);
        assertEquals("You must enter a hiking distance (in miles)", alert());
        // A lone decimal point counts as no distance.
        type(R.id.editDistance, ".");
        click(R.id.btnSaveInfo);
        assertEquals("You must enter a hiking distance (in miles)", alert());
        type(R.id.editDistance, "1");
        click(R.id.btnSaveInfo);
        assertTrue(shown(R.id.frameLayout2));
        assertEquals("RIDGE-Active", text(R.id.textHikeName));
        // The target count follows from the distance: 1 mile gives 24 points, and 0 miles gives 1.
        assertEquals("0 of 24", text(R.id.txtGPSPoints));
        assertEquals("Finish Hike", text(R.id.btnShowHikeLoc));
        assertTrue(shown(R.id.btnScrnSaver));
        assertTrue(PedoMainActivity.gpshelper.isGPSStarted());
    }

    @Test
    public void hikeOfZeroMilesKeepsOnePoint() throws Exception
    {
        launch();
        startHike("ridge", "0");
        recordPoint(45.0, -122.0, 5);
        assertEquals("0 of 1", text(R.id.txtGPSPoints));
    }

    @Test
    public void gpsFixesAreRecordedAsWayPoints() throws Exception
    {
        launch();
        startHike("ridge", "1");
        assertFalse(shown(R.id.btnShowMap));
        recordPoint(45.0, -122.0, 5);
        assertEquals("1 of 24", text(R.id.txtGPSPoints));
        assertTrue(shown(R.id.btnShowMap));
        // Figures are shown in feet: accuracy 5 m is 16.4 ft, shown as 16, and altitude 100 m is
        // 328 ft.
        assertEquals("16", text(R.id.txtGPSQuality));
        assertEquals("328/328", text(R.id.txtElevation));
        // Satellites read as used/seen; no GNSS status has come yet, so 0/0.
        assertEquals("0/0", text(R.id.txtSatelliteInfo));
        assertEquals("45.0", text(R.id.txtLatitude));
        satellites(5, 3);
        recordPoint(45.01, -122.0, 5);
        assertEquals("2 of 24", text(R.id.txtGPSPoints));
        assertEquals("3/5", text(R.id.txtSatelliteInfo));
        // 0.01 degree of latitude is about 1.11 km, or 0.69 mile, which is the distance after the
        // slash.
        assertTrue(text(R.id.textView2).endsWith("/0.69"));
    }

    @Test
    public void gpsIsAskedEvenWhenTheNetworkKnowsALocation() throws Exception
    {
        Location cell = new Location(LocationManager.NETWORK_PROVIDER);
        cell.setLatitude(44.0);
        cell.setLongitude(-121.0);
        cell.setAccuracy(500);
        // A coarse network fix exists before launch; the recorded point must still be the GPS fix
        // at 45.0.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(cell);
        launch();
        startHike("ridge", "1");
        recordPoint(45.0, -122.0, 5);
        assertEquals("1 of 24", text(R.id.txtGPSPoints));
        assertEquals("45.0", text(R.id.txtLatitude));
    }

    @Test
    public void fixesLessAccurateThanGpsThresholdAreNotRecorded() throws Exception
    {
        launch();
        startHike("ridge", "1");
        recordPoint(45.0, -122.0, 50);
        // Accuracy 50 m is 164 ft, above the 90 ft threshold AppTestBase sets, so the fix is shown
        // but not recorded.
        assertEquals("164", text(R.id.txtGPSQuality));
        assertEquals("0 of 24", text(R.id.txtGPSPoints));
        click(R.id.btnGPSSensitivity);
        // Raising the threshold to 200 ft lets the same 164 ft fix through.
        enter("200", DialogInterface.BUTTON_POSITIVE);
        recordPoint(45.0, -122.0, 50);
        assertEquals("1 of 24", text(R.id.txtGPSPoints));
    }

    @Test
    public void everyOtherPointIsSpokenUnlessMuted() throws Exception
    {
        launch();
        startHike("ridge", "1");
        ShadowTextToSpeech speech = shadowOf(activity.textToSpeech);
        recordPoint(45.0, -122.0, 5);
        assertEquals("Number of way points collected 1", speech.getSpokenTextList().get(0));
        // After the first point there are five spoken entries in all, with the way point count
        // first among them.
        assertEquals(5, speech.getSpokenTextList().size());
        recordPoint(45.01, -122.0, 5);
        // The second point adds nothing to what was spoken.
        assertEquals(5, speech.getSpokenTextList().size());
        click(R.id.btnMute);
        recordPoint(45.02, -122.0, 5);
        // With the mute button pressed, the third point adds just one entry.
        assertEquals(6, speech.getSpokenTextList().size());
        assertEquals(TextToSpeech.QUEUE_FLUSH, speech.getQueueMode());
    }

    @Test
    public void speechComesBackAfterLeavingTheApp() throws Exception
    {
        launch();
        startHike("ridge", "1");
        controller.pause().resume();
        recordPoint(45.0, -122.0, 5);
        // After the pause and resume, the speech engine is still open and speaks the first count.
        assertFalse(shadowOf(activity.textToSpeech).isShutdown());
        assertEquals("Number of way points collected 1", shadowOf(activity.textToSpeech).getSpokenTextList().get(0));
    }

    @Test
    public void finishHikeAfterConfirmation() throws Exception
    {
        launch();
        startHike("ridge", "1");
        recordPoint(45.0, -122.0, 5);
        recordPoint(45.01, -122.0, 5);
        click(R.id.btnShowHikeLoc);
        // Declining the finish prompt leaves the hike active.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("RIDGE-Active", text(R.id.textHikeName));
        click(R.id.btnShowHikeLoc);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("RIDGE-Done", text(R.id.textHikeName));
        assertEquals("Start Hike", text(R.id.btnShowHikeLoc));
        assertFalse(PedoMainActivity.gpshelper.isGPSStarted());
        // GPS is off after finishing, so this fix is not recorded: the count and the distance stay
        // as they were.
        recordPoint(45.02, -122.0, 5);
        assertEquals("2 of 24", text(R.id.txtGPSPoints));
        assertTrue(text(R.id.textView2).endsWith("/0.69"));
        // A new hike starts its count and distance from zero.
        startHike("creek", "1");
        recordPoint(46.0, -122.0, 5);
        assertEquals("1 of 24", text(R.id.txtGPSPoints));
        assertTrue(text(R.id.textView2).endsWith("/0.00"));
    }
}
