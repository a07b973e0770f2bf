/*
 * Receives the current best location each time a location update arrives.
 */
package com.renvinix.csspedometer;

import android.location.Location;

public interface  GPSCallback
{
    public void gpsLocationChanged(Location location);
}
