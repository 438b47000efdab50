// Stand-in for Google Maps (com.google.android.gms.maps): the real renderer needs Google Play
// services, which this host lacks, so this map draws no tiles: it keeps its markers, camera,
// settings and listeners and shows them plainly.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * A map shown as a list: a line with the camera's place and zoom, then a row per marker with its
 * icon and title. Tapping a marker's row opens its info window below it (the adapter's view, or
 * the title); tapping the window tells the info-window listener; tapping the map elsewhere tells
 * the map-click listener the camera's place.
 */
public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final LinearLayout view;
    private final TextView cameraView;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setOnClickListener(v -> {
            if (mapClickListener != null) {
                mapClickListener.onMapClick(camera.target);
            }
        });
        cameraView = new TextView(context);
        view.addView(cameraView);
        showCamera();
    }

    View getView() {
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The setting is only stored and appears on the camera line after the next camera move. Google
     * Maps needs location permission for this call and throws SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply();
        showCamera();
    }

    /** Moves at once: a list has nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The marker's position is never shown; rows keep the order in which the markers were added.
     */
    public Marker addMarker(MarkerOptions options) {
        TextView row = new TextView(view.getContext());
        row.setText(options.getTitle());
        if (options.getIcon() != null) {
            row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(view.getContext().getResources(), options.getIcon().getBitmap()), null, null, null);
        }
        Marker marker = new Marker(options, row, this::removed);
        row.setOnClickListener(v -> showInfoWindow(marker));
        view.addView(row);
        return marker;
    }

    /** A removed marker's info window goes with it. */
    private void removed(Marker marker) {
        if (infoWindowMarker == marker) {
            view.removeView(infoWindow);
            infoWindowMarker = null;
        }
    }

    private void showInfoWindow(Marker marker) {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(window, view.indexOfChild(marker.getRow()) + 1);
        infoWindow = window;
        infoWindowMarker = marker;
    }

    private void showCamera() {
        cameraView.setText(String.format(Locale.US, "%.5f, %.5f, zoom %.1f%s", camera.target.latitude, camera.target.longitude, camera.zoom, myLocationEnabled ? ", my location" : ""));
    }
}
