package com.renvinix.csspedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hikedata.HikeDataServer;
import launcher.AppLauncher;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app as its users run it: the stand-in server up, the device prepared, PedoMainActivity launched. */
@RunWith(AppLauncher.Host.class)
public abstract class AppTestBase
{
    HikeDataServer server;
    ActivityController<? extends Activity> controller;
    PedoMainActivity activity;
    private long fixTime = 1000000;

    @Before
    public void startHost() throws Exception
    {
        PedoMainActivity.GPS_THRESHOLD = 90; // as a new process starts
        server = HikeDataServer.start();
        AppLauncher.prepareDevice();
    }

    @After
    public void stopHost() throws Exception
    {
        if (controller != null) controller.pause().stop().destroy();
        AppLauncher.runServices();
        server.stop();
    }

    PedoMainActivity launch() throws Exception
    {
        if (controller != null) controller.pause().stop().destroy();
        controller = AppLauncher.launch();
        return activity = (PedoMainActivity) controller.get();
    }

    /** A configuration change: the activity is made again, and the services follow. */
    void rotate() throws Exception
    {
        controller.recreate();
        AppLauncher.runServices();
        activity = (PedoMainActivity) controller.get();
    }

    SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PedoMainActivity", Context.MODE_PRIVATE);
    }

    void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id)
    {
        activity.findViewById(id).performClick();
        idle(500);
    }

    void type(int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    AlertDialog dialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    String alert()
    {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Types into the latest dialog's input, then presses one of its buttons. */
    void enter(String value, int button)
    {
        ((EditText) shadowOf(dialog()).getView()).setText(value);
        answer(button);
    }

    void answer(int button)
    {
        dialog().getButton(button).performClick();
        idle(500);
    }

    /** Runs the main thread until the server's replies have come back, or 5 s have passed. */
    void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            idle(10);
        }
    }

    void startHike(String name, String miles)
    {
        click(R.id.btnShowHikeLoc);
        type(R.id.editHikeName, name);
        type(R.id.editDistance, miles);
        click(R.id.btnSaveInfo);
    }

    /** The ticks up to the next GPS window. */
    void awaitGpsWindow()
    {
        for (int tick = 0; tick < 12 && !PedoMainActivity.gpshelper.isGPSStarted(); tick++) idle(5000);
    }

    /** In the next GPS window, the device sees this many satellites; the first inFix are used in the fix. */
    void satellites(int seen, int inFix)
    {
        awaitGpsWindow();
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= seen; svid++)
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= inFix, false, 0, false, 0);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateGnssStatus(status.build());
    }

    /** A GPS fix, then the ticks up to the next recorded point. */
    void recordPoint(double latitude, double longitude, float accuracy)
    {
        awaitGpsWindow();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(100);
        fix.setAccuracy(accuracy);
        fix.setTime(fixTime += 60000);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        for (int tick = 0; tick < 12 && PedoMainActivity.gpshelper.isGPSStarted(); tick++) idle(5000);
    }
}
