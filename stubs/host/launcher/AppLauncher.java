// Launcher: starts the app as Android would, with Robolectric as its host. Not a test and not in the
// test suite: `mvn -q test-compile exec:exec@launch` runs main(), which hands this class to
// Robolectric; run() brings up the hike data stand-in server, launches the manifest's launcher
// activity, lets it tick for a minute and prints the texts of its visible frame. The tests reuse its
// host part.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hikedata.HikeDataServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

@RunWith(AppLauncher.Host.class)
public class AppLauncher
{
    /**
     * Robolectric as this app's host. Its Android jar holds a few of the platform's Apache HTTP
     * classes, which don't fit the rest of that library; here all of org.apache.http comes from
     * the class path, as all of it comes from the platform on a device.
     */
    public static class Host extends RobolectricTestRunner
    {
        public Host(Class<?> testClass) throws InitializationError
        {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
        {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

    public static void main(String[] args) throws Exception
    {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The host's part before a launch: the manifest's permissions granted as at install, an
     * accelerometer and a magnetometer, location providers on, and the GpsStatus APIs that the
     * app's target SDK (R or older) still gets.
     */
    public static void prepareDevice() throws Exception
    {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        if (app.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R)
            AppCompatCallbacks.install(new long[] { LocationManager.BLOCK_GPS_STATUS_USAGE }, new long[0]);
    }

    /** Launches the manifest's launcher activity, then runs the services it started. */
    public static ActivityController<? extends Activity> launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup();
        runServices();
        return controller;
    }

    /** Stops, creates and starts the services as the app asked since the last call, as Android does. */
    public static void runServices() throws Exception
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null)
        {
            ServiceController<? extends Service> running = services.remove(intent.getComponent().getClassName());
            if (running != null) running.destroy();
        }
        while ((intent = app.getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    @Test
    public void run() throws Exception
    {
        // Started in the host, as the tests do, so that its TLS uses the host's security provider.
        HikeDataServer server = HikeDataServer.start();
        prepareDevice();
        Activity activity = launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup frames = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < frames.getChildCount(); i++)
        {
            if (frames.getChildAt(i).getVisibility() == View.VISIBLE) print(frames.getChildAt(i));
        }
        server.stop();
    }

    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView)
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
