// Stand-in for Google Maps (com.google.android.gms.maps): a fragment showing the plain map of
// GoogleMap, since the real renderer needs Google Play services.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment holding one map. The map exists once the fragment's view does: getMapAsync calls back
 * at once from then on, and callbacks asked for earlier get the map when it is made.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        View view = map.getView();
        // a retained fragment shows the same map again
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        for (OnMapReadyCallback callback : waiting) {
            callback.onMapReady(map);
        }
        waiting.clear();
        return view;
    }
}
