// Stand-in for Google Maps' map fragment (a renderer that can't be had here). Its view is a plain
// area; a click on it is a tap at the camera's centre, passed to the map's OnMapClickListener.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View area = new View(getActivity());
        area.setBackgroundColor(Color.rgb(200, 230, 201));
        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.tap(map.cameraTarget);
            }
        });
        return area;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
