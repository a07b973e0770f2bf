// Host part: Android 15 still takes GpsStatus listeners from apps that target R or older (the compat
// change BLOCK_GPS_STATUS_USAGE, which AppLauncher.prepareDevice leaves off for them), while
// Robolectric's LocationManager refuses them on every SDK above 30. This shadow takes them as
// Android does and leaves the rest to Robolectric's. Robolectric's device sends no GpsStatus events,
// so the listeners are never called. Registered in robolectric.properties.
package launcher;

import android.compat.Compatibility;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager
{
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener)
    {
        if (Compatibility.isChangeEnabled(LocationManager.BLOCK_GPS_STATUS_USAGE)) return super.addGpsStatusListener(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener)
    {
        if (Compatibility.isChangeEnabled(LocationManager.BLOCK_GPS_STATUS_USAGE)) super.removeGpsStatusListener(listener);
    }
}
