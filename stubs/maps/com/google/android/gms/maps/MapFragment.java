// Stand-in for the Google Maps Android API: a fragment whose plain view hands a long press on to
// the map's OnMapLongClickListener, at the camera's target.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment
{
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap()
    {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = new View(inflater.getContext());
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (map.longClickListener == null) return false;
                map.longClickListener.onMapLongClick(map.getCameraPosition().target);
                return true;
            }
        });
        return view;
    }
}
