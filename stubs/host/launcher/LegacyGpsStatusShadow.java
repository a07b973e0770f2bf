// Host part: Android 15 still takes GpsStatus listeners from apps that target R or older (the compat
// change BLOCK_GPS_STATUS_USAGE, which AppLauncher.prepareDevice leaves off for them), while
// Robolectric's LocationManager refuses them on every SDK above 30. This shadow takes them as
// Android does and leaves the rest to Robolectric's. When the device's satellite status changes
// (simulateGnssStatus), each listener is called with GPS_EVENT_SATELLITE_STATUS on the main thread,
// and getGpsStatus answers from the latest status and time to first fix. Registered in
// robolectric.properties.
package launcher;

import android.compat.Compatibility;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager
{
    private final Set<GpsStatus.Listener> listeners = new CopyOnWriteArraySet<>();
    private GnssStatus latest = new GnssStatus.Builder().build();
    private int timeToFirstFix = 0;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener)
    {
        if (Compatibility.isChangeEnabled(LocationManager.BLOCK_GPS_STATUS_USAGE)) return super.addGpsStatusListener(listener);
        listeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener)
    {
        if (Compatibility.isChangeEnabled(LocationManager.BLOCK_GPS_STATUS_USAGE)) super.removeGpsStatusListener(listener);
        listeners.remove(listener);
    }

    /** A new GpsStatus on each call; the app passes null, which Android answers the same way. */
    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status)
    {
        if (Compatibility.isChangeEnabled(LocationManager.BLOCK_GPS_STATUS_USAGE))
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        return GpsStatus.create(latest, timeToFirstFix);
    }

    @Override
    public void simulateGnssStatusFirstFix(int ttff)
    {
        timeToFirstFix = ttff;
        super.simulateGnssStatusFirstFix(ttff);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status)
    {
        latest = status;
        super.simulateGnssStatus(status);
        Handler main = new Handler(Looper.getMainLooper());
        for (GpsStatus.Listener listener : listeners)
            main.post(() -> listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS));
    }
}
