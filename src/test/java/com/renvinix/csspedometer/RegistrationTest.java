/*
 * Covers registering the device with the hike data server and what registration opens. That
 * includes input checks before sending, a server refusal, confirming at start a registration
 * already on the server, the list of past hikes with a map of one, and posting way points along
 * with those not sent earlier. Tests poll with waitFor on preferences, dialogs, adapters or logs
 * rather than reading results right after a click.
 */
package com.renvinix.csspedometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.ListView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import hikedata.HikeDataServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class RegistrationTest extends AppTestBase
{
    /** What another start of the app left on the server, sent by the app's own client. */
    private void post(String page, String... fields)
    {
        // Room for the URL first and the SerialNo name and value last; for example, post(page,
        // "HikeName", "CREEK") sends the URL, HikeName, CREEK, SerialNo and the serial.
        String[] params = new String[fields.length + 3];
        params[0] = "https://hikedata.example" + page;
        System.arraycopy(fields, 0, params, 1, fields.length);
        params[params.length - 2] = "SerialNo";
        params[params.length - 1] = Build.SERIAL;
        // Sent through the app's own CESHttpClient, so the request takes the form the app gives
        // it.
        new CESHttpClient(activity, "SEED").postData(params);
    }

    private ListView pastHikes() throws Exception
    {
        // For a registered device this button opens the past hikes list.
        click(R.id.btnStartReg);
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        // The adapter is set only once the server's list has arrived.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void registerRefusesBadInputThenRegisters() throws Exception
    {
        launch();
        startHike("ridge", "1");
        assertEquals("Register", text(R.id.btnStartReg));
        click(R.id.btnStartReg);
        assertTrue(shown(R.id.frameRegister));
        // An address with no dot after the @ is refused.
        type(R.id.editEmail, "hiker@example");
        click(R.id.btnRegister);
        assertEquals("You must enter a valid email address", alert());
        type(R.id.editEmail, "Hiker@Example.com");
        click(R.id.btnRegister);
        assertEquals("You must enter a first name", alert());
        type(R.id.editFirstName, "Ann");
        click(R.id.btnRegister);
        assertEquals("You must enter a last name", alert());
        type(R.id.editLastName, "Lee");
        click(R.id.btnRegister);
        // Registration is complete once the device is marked registered in the preferences.
        waitFor(() -> prefs().getBoolean("REGISTERED_DEVICE", false));
        assertEquals("Past Hike Data", text(R.id.btnStartReg));
        assertTrue(shown(R.id.frameLayout2));
        rotate();
        assertTrue(shown(R.id.frameLayout2) && !shown(R.id.frameRegister));
    }

    @Test
    public void refusedRegistrationIsShown() throws Exception
    {
        // An empty serial number is sent, which the server refuses with 400.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", ""); // a device without a serial number
        launch();
        click(R.id.btnStartReg);
        type(R.id.editEmail, "hiker@example.com");
        type(R.id.editFirstName, "Ann");
        type(R.id.editLastName, "Lee");
        click(R.id.btnRegister);
        waitFor(() -> dialog() != null && alert().startsWith("Registration failed"));
        assertEquals("Registration failed, error code: 400, message: Missing serial number", alert());
        assertEquals("Register", text(R.id.btnStartReg));
    }

    @Test
    public void registrationIsConfirmedAtStart() throws Exception
    {
        launch();
        // A registration request as if from another start; the next launch finds and confirms it.
        post("/venturepro/regrequest.php", "Email", "hiker@example.com", "CustName", "LEE, ANN");
        launch();
        waitFor(() -> prefs().getBoolean("REGISTERED_DEVICE", false));
        // The start that confirms registration labels the button "Past Hike Data"; a later start,
        // with the preference already set, labels it "Past Hikes".
        assertEquals("Past Hike Data", text(R.id.btnStartReg));
        launch();
        assertEquals("Past Hikes", text(R.id.btnStartReg));
    }

    @Test
    public void pastHikeOpensMapOfItsWayPoints() throws Exception
    {
        // Marked registered directly, so no registration round trip is needed.
        prefs().edit().putBoolean("REGISTERED_DEVICE", true).commit();
        launch();
        post("/venturepro/hikemaint.php", "HikeName", "CREEK");
        post("/gpsdata.php", "HikeName", "CREEK", "Latitude", "45.0", "Longitude", "-122.0", "Distance", "0.0", "TotSteps", "10");
        post("/gpsdata.php", "HikeName", "CREEK", "Latitude", "45.5", "Longitude", "-122.5", "Distance", "1.5", "TotSteps", "90");
        post("/venturepro/hikemaint.php", "HikeName", "RIDGE");
        ListView list = pastHikes();
        assertTrue(shown(R.id.frameLayout1));
        assertEquals(2, list.getCount());
        // Only CREEK has points; its line counts them and gives the last point's distance and
        // steps.
        assertEquals("CREEK - 2 points, 1.5 km, 90 steps", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        // A tap on a hike starts the map screen and brings back the main frame.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        idle(500);
        assertTrue(shown(R.id.frameLayout2));
        CESGoogleMap map = Robolectric.buildActivity(CESGoogleMap.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        List<LatLng> points = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().getPolylines().get(0).getPoints();
        assertEquals(2, points.size());
        assertEquals(-122.5, points.get(1).longitude, 0);
    }

    @Test
    public void registeredHikePostsEachPointAndThoseNotPostedBefore() throws Exception
    {
        prefs().edit().putBoolean("REGISTERED_DEVICE", true).commit();
        launch();
        startHike("ridge", "1");
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no network, the first point is not sent.
        shadowOf(network).setActiveNetworkInfo(null);
        recordPoint(45.0, -122.0, 5);
        shadowOf(network).setActiveNetworkInfo(online);
        // With the server down, sending fails; the wait is for at least two refusals logged under
        // the ces tag.
        server.stop();
        recordPoint(45.01, -122.0, 5);
        waitFor(() -> ShadowLog.getLogsForTag("ces").stream().filter(log -> String.valueOf(log.msg).contains("refused")).count() >= 2);
        idle(500);
        server = HikeDataServer.start();
        // With the server back, RIDGE must end with all three points, the two unsent ones
        // included.
        recordPoint(45.02, -122.0, 5);
        ListView list = pastHikes();
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("RIDGE - 3 points"));
    }
}
