/*
 * Checks the map screen opened from the main screen. A hike's recorded points are drawn as one red
 * line with the camera on its first point. A map type picked by long press applies only on OK, and
 * it is still in force when the map is opened again.
 */
package com.renvinix.csspedometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CESGoogleMapTest extends AppTestBase
{
    private MapFragment openMap() throws Exception
    {
        click(R.id.btnShowMap);
        // The map button only starts an intent, so the test builds CESGoogleMap from that intent
        // itself; setup takes it through create, start and resume so the fragment's map exists.
        CESGoogleMap map = Robolectric.buildActivity(CESGoogleMap.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        return (MapFragment) map.getFragmentManager().findFragmentById(R.id.map);
    }

    @Test
    public void mapShowsTheHikeAsRedPolyline() throws Exception
    {
        launch();
        startHike("ridge", "1");
        recordPoint(45.0, -122.0, 5);
        recordPoint(45.01, -122.02, 5);
        GoogleMap map = openMap().getMap();
        assertEquals(1, map.getPolylines().size());
        Polyline line = map.getPolylines().get(0);
        assertEquals(Color.RED, line.getColor());
        assertEquals(5, line.getWidth(), 0);
        assertEquals(2, line.getPoints().size());
        assertEquals(45.01, line.getPoints().get(1).latitude, 0);
        assertEquals(-122.02, line.getPoints().get(1).longitude, 0);
        assertEquals(45.0, map.getCameraPosition().target.latitude, 0);
        assertEquals(15, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void longPressChoosesMapTypeKeptForNextOpening() throws Exception
    {
        launch();
        startHike("ridge", "1");
        recordPoint(45.0, -122.0, 5);
        MapFragment fragment = openMap();
        fragment.getView().performLongClick();
        // The dialog view's second child holds the choices; its third radio button is the one that
        // gives MAP_TYPE_TERRAIN.
        ViewGroup choices = (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1);
        ((RadioButton) choices.getChildAt(2)).setChecked(true);
        // Cancel discards the checked choice, so the map stays normal.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, fragment.getMap().getMapType());
        fragment.getView().performLongClick();
        choices = (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1);
        ((RadioButton) choices.getChildAt(2)).setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, fragment.getMap().getMapType());
        // A fresh CESGoogleMap, so terrain here shows the choice outlived the first screen.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, openMap().getMap().getMapType());
    }
}
