/*
 * Shows one place record from the local database: its title and address, an optional image gallery
 * button, an HTML info cell, a favorite toggle and an embedded map with a marker. The record id
 * comes from the fragment arguments, with the saved instance state as a fallback, and onCreateView
 * builds the screen from it. A nested map fragment keeps a back-reference to this fragment so it
 * can call showMarker once its activity is created. showMarker picks a marker bitmap and addMarker
 * places it and centers the camera once the map is ready. Tapping the map or the viewMap view asks
 * for confirmation and then opens navigation to the address; sharing sends a directions link.
 */
package com.melvovio.app.modules.places;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aventri.solarmediaevents8210.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Settings;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ConfirmDialog;

/**
 * The place record is looked up in two places, onCreateOptionsMenu and onCreateView, both from the
 * "places" table by the "id" argument.
 */
public class PlaceDetailFragment extends BaseFragment {

    /**
     * Keeps the position and title it was built with, plus a link back to the owning detail
     * fragment. onDestroyView clears that link, and it is set again when onCreateView finds this
     * instance already in the map container.
     */
    public static class PlaceMapFragment extends SupportMapFragment {
        LatLng position;
        String title;
        PlaceDetailFragment fragment;

        /**
         * The values are stored as plain fields, not as arguments in a Bundle.
         */
        public static PlaceMapFragment newInstance(PlaceDetailFragment fragment, 
                                                   LatLng position,
                                                   String title) {
            PlaceMapFragment f = new PlaceMapFragment();
            f.fragment = fragment;
            f.position = position;
            f.title = title;
            return f;
        }

        /**
         * Returns the owner's root view rather than the map's own view, or null when no owner is
         * linked.
         */
        public View getMapView() {
            if (fragment == null) return null;
            return fragment.getView();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The marker is drawn from this callback, and only while an owner is linked.
            if (fragment != null)
                fragment.showMarker(position, title);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }

    DataRecord place;
    View rootView;
    /**
     * Comma-separated image URLs handed to Gallery, each followed by a comma.
     */
    String imageUrls;

    private PlaceMapFragment mapFragment;

    /**
     * Builds a directions URL from the encoded address, so addr "1 Main St" gives
     * destination=1%20Main%20St. Html.fromHtml strips any markup before the text goes to
     * ShareHelper.
     */
    public void sharePlace() {
        String title = place.getString("title", "");
        String url = "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(place.getString("addr"));
        String message = title + "\n" + url;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, Event.getInstance().getName(getActivity()));
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        ShareHelper.share(getActivity(), Html.fromHtml(message).toString(), null, Localization.Strings.getString("place_action_share"), url);
        Analytics.tracker.track("share", "place", place.getString("id"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 5782 is the same id given to the share item in onCreateOptionsMenu. Every item is still
        // passed on to super.
        if (item.getItemId() == 5782) {
            sharePlace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.tracker.track("place", place.getString("id"));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id so onCreateView can reload the record when the argument lookup returns
        // null.
        outState.putString("id", place.getString("id"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is not called, so the share item would never be
        // added.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unlinks the retained map fragment so that it does not call back into a fragment whose
        // view is gone.
        if (mapFragment != null) mapFragment.fragment = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        place = DatabaseHelper.Database.get("places", "id", getArguments().getString("id"));
        // The share item is added only when EventUtils.isEnabled accepts "54" with the place's
        // eventid.
        if (EventUtils.isEnabled("54", place.getString("eventid"))) {
            MenuItem share = menu.add(0, 5782, 0, Localization.Strings.getString("place_action_share"));
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            share.setIcon(ViewUtils.getIcon(getActivity(), R.drawable.icon_share, Localization.Strings.getColor("navigationColor")));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view.
        rootView = inflater.inflate(R.layout.infovenue, container, false);

        place = DatabaseHelper.Database.get("places", "id", getArguments().getString("id"));
        // Falls back to the saved id only when the lookup by argument finds nothing.
        if (savedInstanceState != null && place == null) {
            String id = savedInstanceState.getString("id");
            place = DatabaseHelper.Database.get("places", "id", id);
        }
        Analytics2.setPage(this, Analytics2.buildPage("54", "detail", place.getString("id")));
        ImageView icon = rootView.findViewById(R.id.icon);
        icon.setVisibility(View.GONE);

        ViewUtils.setText(R.id.naamEvent, place.getString("title", ""), rootView);
        ViewUtils.setText(R.id.address, place.getString("addr", ""), rootView);

        // Header and title colours come from localization settings, not from the layout.
        rootView.findViewById(R.id.header).setBackgroundColor(Localization.Strings.getColor("titleBackgroundColor"));
        ((TextView) rootView.findViewById(R.id.naamEvent)).setTextColor(Localization.Strings.getColor("titleFontColor"));
        ((TextView) rootView.findViewById(R.id.address)).setTextColor(Localization.Strings.getColor("titleFontColor"));

        // With imageurl "a.jpg" and two metavalues "b.jpg" and "c.jpg", this yields
        // "a.jpg,b.jpg,c.jpg,". An empty string means no images and no gallery button.
        imageUrls = "";
        if (place.has("imageurl")) {
            imageUrls += place.getString("imageurl") + ",";
        }
        // Collects image rows from metavalues whose parent is this place's id.
        for (DataRecord r : DatabaseHelper.Database.query("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'place' AND parentId == '" + place.getString("id") + "'")) {
            imageUrls += r.getString("value") + ",";
        }
        // Adds the button only when at least one URL was collected.
        if (imageUrls.length() > 0) {
            ViewUtils.addButton(rootView, Localization.Strings.getString("place_action_images"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), Gallery.class);
                    intent.putExtra("urls", imageUrls);
                    startActivity(intent);
                    Analytics.tracker.track("photos", "place", place.getString("id"));
                }
            }, ViewUtils.getIcon(getActivity(), R.drawable.icon_images, Localization.Strings.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
        }

        if (place.has("info")) {
            // The info HTML fills a cell, is applied again through setHtml, and its links are
            // shown in blue.
            Cell cell = ViewUtils.addHtmlCell(rootView, Html.fromHtml(place.getString("info", false)));
            ViewUtils.setHtml(cell.textView, place.getString("info", false));
            cell.textView.setLinkTextColor(Color.BLUE);
        }
        // The favorite toggle is keyed by the type "place" and this place's id.
        ViewUtils.addFavorite(this, "place", place.getString("id"), rootView);

        // The cast assumes that whatever sits in R.id.map is a PlaceMapFragment.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.map);
        // Reuses a map fragment already present in the map container and only builds a
        // new one when that slot is empty.
        if ((mapFragment = (PlaceMapFragment) fragment) == null) {
            // Create a new map fragment
            mapFragment = PlaceMapFragment.newInstance(this, new LatLng(Double.parseDouble(place.getString("lat")), Double.parseDouble(place.getString("lng"))), place.getString("title"));
            // Retaining keeps the map instance across recreation, which is why onCreateView can
            // find it again and only needs to re-link its fragment field.
            mapFragment.setRetainInstance(true);

            // The map is added to the child fragment manager. The commit runs asynchronously, so
            // the map's own callbacks come later.
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.add(R.id.map, mapFragment);
            transaction.commit();
        } else {
            // Points the reused map fragment at this new instance.
            mapFragment.fragment = this;
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mapFragment == null || mapFragment.getMapView() == null) {
            Logger.ErrorLog err = null;

            err.log("Place Detail", "Failed to set map click listener");
            return;
        }
        // Map taps are forwarded to this view by addMarker, so both paths show the same
        // confirmation.
        view.findViewById(R.id.viewMap).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfirmDialog.ConfirmListener alertListener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(View v, ConfirmDialog dialog) {
                        // The dialog is dismissed before leaving the app.
                        dialog.dismiss();
                        
                        // Records in settings that navigation has been opened.
                        Settings.navigation.setOpened(getContext(), true);

                        String placeAddress = place.getString("addr");
                        // Passes the raw address as the navigation query. The chooser lets the
                        // user pick an app and is titled with the same localized message.
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + placeAddress));
                        Intent chooser = Intent.createChooser(mapIntent,  Localization.Strings.getString("place_alert_message_open_with_maps"));

                        startActivity(chooser);
                    }
                };
                // The dialog has an empty title and yes/no buttons, and only the confirm listener
                // is supplied.
                AlertDialogs.show(getActivity(), false, "", Localization.Strings.getString("place_alert_message_open_with_maps"), Localization.Strings.getString("general_alert_button_yes"), Localization.Strings.getString("general_alert_button_no"), alertListener, null);
            }
        });
    }

    /**
     * Does nothing for a null position. Otherwise it uses the image at the "navigationMarker" URL,
     * or the bundled marker_premium drawable when that URL is empty or its image fails to load.
     */
    public void showMarker(final LatLng position, final String title) {
        if (position == null) {
            return;
        }
        final String url = Localization.Strings.get("navigationMarker");
        if(StringUtils.isEmpty(url)) {
            Drawable placeholder = getResources().getDrawable(R.drawable.marker_premium);
            // The cast requires the drawable to be a BitmapDrawable.
            Bitmap bitmap =  ((BitmapDrawable) placeholder).getBitmap();
            addMarker(position, title, bitmap);
            return;
        }
        // The load is asynchronous, so the marker is added from the callback.
        ImageLoader.load(url, new ImageLoader.Callback() {
            @Override
            public void onLoaded(Drawable image) {
                if(image == null) {
                    Drawable placeholder = getResources().getDrawable(R.drawable.marker_premium);
                    Bitmap bitmap =  ((BitmapDrawable) placeholder).getBitmap();
                    addMarker(position, title, bitmap);
                    return;
                }
                Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
                addMarker(position, title, bitmap);
            }
        });
    }

    /**
     * Makes two map requests. The first adds the marker, hides the zoom buttons and forwards map
     * taps. The second moves the camera and is posted to the map container view.
     */
    private void addMarker(final LatLng position, final String title, final Bitmap bitmap) {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                MarkerOptions options = new MarkerOptions()
                        .position(position)
                        .title(Html.fromHtml(title).toString());
                options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                googleMap.addMarker(options);

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Checks for a null view because the fragment's view may be gone by the
                        // time the map is tapped.
                        if(getView() != null) {
                            getView().findViewById(R.id.viewMap).performClick();
                        }
                    }
                });
            }
        });

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position)
                .zoom(50)
                .build();

        // Posting defers the camera request to a later run of the UI thread's message queue, after
        // the current work on the map container.
        rootView.findViewById(R.id.map).post(new Runnable() { public void run() {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Centers on the place at zoom level 12.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
                }
            });
        }});

    }
}
