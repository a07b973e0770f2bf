/*
 * Shows a recorded trip as a red line on a map and lets a long press change the map type. onCreate
 * reads the saved type from this activity's preferences, takes the serialized CESLatLng from the
 * launching intent, draws every point whose coordinates are both nonzero, and moves the camera to
 * the first of them. A long click opens a radio-button dialog. Its OK button stores the chosen
 * type under the same VP_MAP_TYPE key and applies it to the map, so the next launch starts with
 * it. The map and radio buttons are fields because the dialog's click listener reads them after
 * showMapTypeAlert has returned.
 */
package com.renvinix.csspedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;

public class CESGoogleMap extends Activity implements GoogleMap.OnMapLongClickListener
{
    private GoogleMap map = null;
    /**
     * Holds a GoogleMap type constant from 1 (normal) to 4 (hybrid). This is the value stored
     * under VP_MAP_TYPE.
     */
    private int          mapType = GoogleMap.MAP_TYPE_NORMAL;
    // setup for map selection dialog
    RadioButton[] rb = null;
    /**
     * Rebuilt each time the dialog opens. The OK handler scans rb in order, so index x stands for
     * map type x + 1.
     */
    RadioGroup rgroup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cesgoogle_map);

        try
        {
            // retrieve map type
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            mapType = sharedPref.getInt("VP_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);
            // A stored value outside 1 to 4, such as 0 or 7, falls back to the normal map.
            if (mapType < GoogleMap.MAP_TYPE_NORMAL || mapType > GoogleMap.MAP_TYPE_HYBRID) mapType = GoogleMap.MAP_TYPE_NORMAL;

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // retrieve trip record
            CESLatLng ceslatlng = null;
            Bundle extras = getIntent().getExtras();
            // Without extras, ceslatlng stays null. The point loop below then throws into the
            // outer catch, which only logs, and no track is drawn.
            if (extras != null) ceslatlng = (CESLatLng)extras.getSerializable("com.renvinix.csspedometer.LATLNG");

            // initialize map
            FragmentManager fmanager = getFragmentManager();
            Fragment mFrag = fmanager.findFragmentById(R.id.map);
            map = ((MapFragment)mFrag).getMap();
            map.setOnMapLongClickListener(this);
            map.setMapType(mapType);

            //  build marker list for poly line
            int markers = 0;
            // Sized for every point, but only the first markers entries are filled, and copyOf
            // trims the rest. For example, 5 points with two of them at 0 give markers = 3 and a
            // three-point line.
            LatLng[] polymark = new LatLng[ceslatlng.mTotalPoints];
            for (int x = 0; x < ceslatlng.mTotalPoints; x++)
            {
                // A zero in either coordinate marks a slot that was never filled, since CESLatLng
                // starts every coordinate at 0.
                if (ceslatlng.latitude[x] == 0 || ceslatlng.longitude[x] == 0) continue;
                polymark[markers++] = new LatLng(ceslatlng.latitude[x], ceslatlng.longitude[x]);
            }
            if (markers > 0)
            {
                PolylineOptions plo = new PolylineOptions();
                plo.add(Arrays.copyOf(polymark, markers));
                plo.width(5);
                plo.color(Color.RED);
                // A failure to add the polyline is only logged here, so the camera below still
                // moves to the track.
                try
                {
                    map.addPolyline(plo);
                }
                catch (Exception e)
                {
                    Log.d("ces", "CESGoogleMap.onCreate: " + e.getMessage());
                }
                // Jumps to the first kept point at zoom 15, then animates the zoom to 15 over 2000
                // ms.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(polymark[0], 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            }
        }
        catch (Exception e)
        {
            Log.d("ces", "CESGoogleMap.onCreate: " + e.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cesgoogle_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapLongClick(LatLng point)
    {
        showMapTypeAlert();
    }

    public void showMapTypeAlert()
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // get map type preference
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // Re-reads the saved type so the checked button matches what OK last stored.
        mapType = sharedPref.getInt("VP_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);

        // The later setTitle call replaces this text, so the dialog shows "Map Type".
        alert.setTitle("Set Map Type");
        LinearLayout linear  = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams rparm = new TableRow.LayoutParams (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        TableLayout tableLayout = new TableLayout(this);

        tableLayout.setLayoutParams(tableParams);
        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(tableParams);

        rb = new RadioButton[4];
        rgroup = new RadioGroup(this);
        rgroup.setOrientation(RadioGroup.VERTICAL);
        rb[0] = new RadioButton(this);
        rb[0].setText("Normal");
        rgroup.addView(rb[0]);
        rb[1] = new RadioButton(this);
        rb[1].setText("Satellite");
        rgroup.addView(rb[1]);
        rb[2] = new RadioButton(this);
        rb[2].setText("Terrain");
        rgroup.addView(rb[2]);
        rb[3] = new RadioButton(this);
        rb[3].setText("Satellite & Street");
        rgroup.addView(rb[3]);

        // Map types 1 to 4 check rb[0] to rb[3]; any other value checks Normal.
        if (mapType >= GoogleMap.MAP_TYPE_NORMAL && mapType <= GoogleMap.MAP_TYPE_HYBRID)
            rb[mapType-1].setChecked(true);
        else
            rb[0].setChecked(true);

        alert.setTitle("Map Type");
        tableLayout.addView(tableRow);
        linear.addView(tableLayout);
        linear.addView(rgroup);

        alert.setView(linear);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // find the selected map type
                for (int x = 0; x < rb.length; x++)
                {
                    // The first checked button wins. If none is checked, mapType keeps the value
                    // read when the dialog opened.
                    if (rb[x].isChecked())
                    {
                        mapType = x + 1;
                        break;
                    }
                }

                // save map type preference
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("VP_MAP_TYPE", mapType);
                // commit writes to storage before it returns, so the next onCreate reads this
                // type.
                editor.commit();
                map.setMapType(mapType);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            // Cancel leaves both the preference and the map unchanged.
            public void onClick(DialogInterface dialog, int id)
            {   }
        });
        alert.show();
    }
}
