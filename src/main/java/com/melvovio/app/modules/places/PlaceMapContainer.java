package com.melvovio.app.modules.places;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * The places module's screen: the map of the module's places (those whose parentId is the
 * launcher's id), in a container of its own.
 */
public class PlaceMapContainer extends Fragment {
    /** The id of the view holding the map, next to PlaceMapFragment's own. */
    public static int containerId = 0x004fd8ae;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // The child transaction targets this id, so the view must carry it.
        view.setId(containerId);
        // On recreation the child fragment manager restores the map fragment itself. Adding it
        // again would put a second map in the container.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(containerId, PlaceMapFragment.newInstance(getArguments().getString("launcherid"), null, 0, 0, null))
                    .commit();
        }
        return view;
    }
}
