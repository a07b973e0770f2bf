// Stand-in for the Google Maps Android API (not served by any registry reachable here).
// It draws nothing; it keeps the map type, the polylines and the camera so the screen's result can be read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener
    {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback
    {
        void onFinish();
        void onCancel();
    }

    private int mapType = MAP_TYPE_NORMAL;
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    OnMapLongClickListener longClickListener = null;

    public void setOnMapLongClickListener(OnMapLongClickListener listener)
    {
        longClickListener = listener;
    }

    public void setMapType(int type)
    {
        mapType = type;
    }

    public int getMapType()
    {
        return mapType;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline line = new Polyline(options);
        polylines.add(line);
        return line;
    }

    /** Stand-in only: the polylines added so far. */
    public List<Polyline> getPolylines()
    {
        return polylines;
    }

    public void moveCamera(CameraUpdate update)
    {
        camera = update.applyTo(camera);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
    {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public CameraPosition getCameraPosition()
    {
        return camera;
    }
}
