/*
 * Serializable trip record of parallel latitude, longitude and posted arrays, each sized to the
 * point count given to the constructor.
 */
package com.renvinix.csspedometer;

import java.io.Serializable;

public class CESLatLng implements Serializable
{
    // serial version UID
    private static final long serialVersionUID = 7526473355667788147L;

    // lat & lng points
    public double[] latitude  = null;
    public double[] longitude = null;
    public boolean[] posted = null;
    public int       mTotalPoints = 0;

    public CESLatLng(int totpts)
    {
        mTotalPoints = totpts;
        latitude  = new double[totpts];
        longitude = new double[totpts];
        posted    = new boolean[totpts];
        // Every slot starts at coordinates 0 with posted true, and the map screen skips 0
        // coordinates.
        for (int x = 0; x < mTotalPoints; x++)
        {
            longitude[x] = latitude[x] = 0;
            posted[x] = true;
        }
    }
}
