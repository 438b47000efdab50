/*
 * Shows places from the local database as markers on a Google map held in a retained child map
 * fragment. The map fragment lives in a FrameLayout that this fragment builds once and reuses, and
 * when that child reaches onActivityCreated it calls initMap, which sets up the map and starts a
 * MarkerLoadTask. The task waits until the map is stored, queries places either by parentId or by
 * each group name, may add one marker for the selected exhibitor, then adds the markers and moves
 * the camera on the UI thread. markerIds links each added marker to its id so an info-window click
 * can open the place detail screen, and setGroupNames restarts loading.
 */
package com.melvovio.app.modules.places;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aventri.solarmediaevents8210.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.MapInfoAdapter;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.DatabaseHelper.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import android.database.Cursor;

public class PlaceMapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener {
	/**
	 * Fixed view id for the FrameLayout, also used to find an existing child map fragment by id,
	 * so it must stay unique within the view tree.
	 */
	public static int containerId = 0x004fd8ad;

	private SupportMapFragment mapFragment;
	private String parentId;
	private String selectedExhibitorId;

	private GoogleMap googleMap;
	private double latitude;
	private double longitude;
	/**
	 * Holds only the markers added by the latest task: onPreExecute removes and clears them,
	 * onPostExecute refills it.
	 */
	private HashMap<Marker, String> markerIds = new HashMap<Marker, String>();
	/**
	 * Set when onCreateView reuses the existing container, so onActivityCreated does not add a
	 * second map fragment.
	 */
	private boolean viewRecreated;
	private FrameLayout container;
	private MarkerLoadTask markerTask;
	private ArrayList<String> groupNames;

	/**
	 * Called from MapRetainFragment.onActivityCreated; the map arrives asynchronously and storing
	 * it in googleMap is what lets a polling MarkerLoadTask go on.
	 */
	private void initMap() {

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if (googleMap != null) {
					PlaceMapFragment.this.googleMap = googleMap;
					// The my-location layer is turned on only if a location permission is already
					// granted; onRequestPermissionsResult repeats the check later.
					if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
						googleMap.setMyLocationEnabled(true);
					}

					googleMap.setInfoWindowAdapter(new MapInfoAdapter(getActivity()));
					googleMap.getUiSettings().setZoomControlsEnabled(true);
					// Starting view at zoom 7, replaced in onPostExecute when there is a selected
					// exhibitor or at least one marker.
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.7225468336323, 4.5263671875), 7));
					googleMap.setOnInfoWindowClickListener(PlaceMapFragment.this);
					// Each time a map becomes ready a new task is started, so a recreated map
					// fragment gets its markers again.
					markerTask = new MarkerLoadTask();
					markerTask.execute();
				}
			}
		});
	}

	public void setGroupNames(ArrayList<String> groupNames) {
		// Passes whenever the new list is non-null; with old and new both null neither branch
		// runs, and with old non-null and new null the else branch runs.
		if ((this.groupNames == null || groupNames != null) && (this.groupNames != null || groupNames != null)) {
			this.groupNames = groupNames;
			// Sorts the caller's list in place because the reference itself is stored; group
			// queries then run in name order.
			Collections.sort(groupNames);
			if (markerTask != null) {
				// Only a running task is cancelled; a cancelled AsyncTask gets onCancelled instead
				// of onPostExecute, so it adds no markers.
				if (markerTask.getStatus() == AsyncTask.Status.RUNNING) {
					markerTask.cancel(true);
				}
			}
			markerTask = new MarkerLoadTask();
			markerTask.execute();
		} else if (groupNames == null && this.groupNames != null) {
			this.groupNames = groupNames;
			if (markerTask != null) {
				if (markerTask.getStatus() == AsyncTask.Status.RUNNING) {
					markerTask.cancel(true);
				}
			}
			markerTask = new MarkerLoadTask();
			markerTask.execute();
		}
	}

	/**
	 * A null selectedExhibitorId means no extra marker; a null groupNames means places are loaded
	 * by parentId.
	 */
	public static PlaceMapFragment newInstance(String parentId, String selectedExhibitorId, double latitude, double longitude, ArrayList<String> groupNames) {

		final PlaceMapFragment f = new PlaceMapFragment();

		f.parentId = parentId;
		f.selectedExhibitorId = selectedExhibitorId;
		f.latitude = latitude;
		f.longitude = longitude;
		f.groupNames = groupNames;

		return f;
	}

	/**
	 * Map fragment that reports back to its owner; it is retained across recreation, so
	 * onActivityCreated of the owner re-points owner at the current PlaceMapFragment.
	 */
	public static class MapRetainFragment extends SupportMapFragment {

		PlaceMapFragment owner;

		public static MapRetainFragment create(PlaceMapFragment owner) {
			MapRetainFragment frag = new MapRetainFragment();
			frag.owner = owner;

			return frag;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (owner != null)
				owner.initMap();
		}

		/**
		 * Clearing the owner's map makes a later task wait for a new map instead of using this
		 * one.
		 */
		@Override public void onDestroy() {
			super.onDestroy();
			if (owner != null)
				owner.googleMap = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The container is made once; later calls detach it from its old parent, since a view may
		// have only one parent.
		if (this.container == null) {

			this.container = new FrameLayout(getActivity());
			this.container.setId(containerId);
		} else {
			ViewGroup vg = ((ViewGroup) this.container.getParent());
			if (vg != null)
				vg.removeView(this.container);
			viewRecreated = true;
		}
		return this.container;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (viewRecreated)
			return;

		final FragmentManager fm = getChildFragmentManager();
		// After recreation the retained map fragment is found by the container id and given the
		// new owner; only if none exists is one created and added.
		mapFragment = (SupportMapFragment) fm.findFragmentById(containerId);
		if (mapFragment instanceof MapRetainFragment)
			((MapRetainFragment) mapFragment).owner = this;
		if (mapFragment == null) {
			mapFragment = MapRetainFragment.create(PlaceMapFragment.this);
			mapFragment.setRetainInstance(true);

			final FragmentManager child = getChildFragmentManager();
			FragmentTransaction ft = child.beginTransaction();
			ft.add(containerId, mapFragment);
			ft.commit();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Checks current permission state rather than grantResults, so either granted location
		// permission enables the layer once the map exists.
		if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

			if (googleMap != null) {
				googleMap.setMyLocationEnabled(true);
			}
		}
	}

	/**
	 * Queries and bitmap loading run in doInBackground; items and bounds it fills are read on the
	 * UI thread in onPostExecute.
	 */
	private class MarkerLoadTask extends AsyncTask<Void, Void, Void> {
		public class MarkerItem {
			public String markerId;
			public MarkerOptions options;
			public LatLng position;

			public MarkerItem(String markerId, MarkerOptions options,
							  LatLng position) {
				this.markerId = markerId;
				this.options = options;
				this.position = position;
			}
		}

		private List<MarkerItem> items;
		private LatLngBounds.Builder bounds;
		/**
		 * Per-task set that keeps one marker per place id; a place in two groups gets the marker
		 * from the first group in sorted order.
		 */
		private HashSet<String> seenIds = new HashSet<String>();

		@Override
		protected Void doInBackground(Void... params) {
			// Polls every 100 ms until initMap has stored the map.
			while (googleMap == null)
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			// load every place marker icon before the markers are built
			List<DataRecord> markerIconList = Database.select("SELECT value FROM" +
                    " metavalues WHERE parentType == 'place' AND type == 'markericon'");
			// Preloads every place marker icon through ImageLoader; the returned bitmaps are not
			// kept here.
			for (DataRecord row : markerIconList) {
				if (row.has("value")) {
					ImageLoader.loadBitmap(row.getValue("value", false));
				}
			}

			String query;
			Cursor cursor;

			if (groupNames == null) {
				// The left outer join keeps places with no marker icon, whose marker column is
				// then null and gets the fallback icon in createMarkers.
				query = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker FROM places LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' WHERE places.parentId == ? AND lat != '0.000000' AND lon != '0.000000' ORDER BY title";
				cursor = Database.getDatabase().rawQuery(query,
						new String[] { String.valueOf(parentId) });

        items = createMarkers(cursor);
        cursor.close();
			} else {
        items = new ArrayList<>();
				// Groups are queried one by one, so items are ordered by group name first and by
				// title only within each group.
				for (final String groupName : groupNames) {
					query = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker FROM places LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' WHERE places.id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE groups.name == ?)) AND lat != '0.000000' AND lon != '0.000000' ORDER BY title";

					cursor = Database.getDatabase().rawQuery(query,
							new String[] { String.valueOf(groupName) });

					items.addAll(createMarkers(cursor));
					cursor.close();
				}
			}

			// The selected exhibitor's icon is the navigationMarker image if it loads, otherwise
			// the bundled marker_premium.
			if (selectedExhibitorId != null) {
				// use the custom navigation marker if one is set
				String sm = Localization.getValue("navigationMarker");
				Bitmap bm;

				if (StringUtils.isEmpty(sm)) {
					// without value, we use default marker
					bm = ((BitmapDrawable) getResources().getDrawable(
							R.drawable.marker_premium)).getBitmap();
				} else {

					// with value, we load the custom marker
					Drawable d = ImageLoader.loadDrawable(sm);
					if (d == null) {
						// no marker was loaded, default marker is used
						bm = ((BitmapDrawable) getResources().getDrawable(
								R.drawable.marker_premium)).getBitmap();
					} else {
						// bitmap is extracted from the loaded marker
						bm = ((BitmapDrawable) d).getBitmap();
					}
				}

				// The title is the exhibitor record's name with HTML removed, found by id after
				// stripping "ex:", e.g. "ex:42" becomes "42".
				items.add(new MarkerItem(selectedExhibitorId,
						new MarkerOptions().icon(BitmapDescriptorFactory
								.fromBitmap(bm)).position(new LatLng(latitude,
								longitude)).title(
								Html.fromHtml(
										Database
												.getRecord(
														"exhibitors",
														"id",
														selectedExhibitorId
																.replace(
																		"ex:",
																		""))
												.get("name"))
										.toString()), new LatLng(latitude,
								longitude)));
			}

			// Bounds include every item, the exhibitor marker too, so onPostExecute only has to
			// build them.
			bounds = new LatLngBounds.Builder();

			for (MarkerItem item : items)
				bounds.include(item.position);

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before doInBackground, removing markers left by the previous
			// task.
			for (Map.Entry<Marker, String> entry : markerIds.entrySet()) {
				entry.getKey().remove();
			}
			markerIds.clear();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A null activity means the fragment is detached, so neither camera nor markers are
			// touched.
			if (getActivity() == null)
				return; // at this point we might have left the activity

			// A selected exhibitor wins: zoom 10 on its coordinates whatever other items exist;
			// otherwise the camera fits all items with 70 px padding. The size check matters
			// because LatLngBounds.Builder.build throws when no point was included.
			if (selectedExhibitorId != null) {
				googleMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(latitude, longitude), 10));
			} else if (items.size() > 0) {
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
						bounds.build(), 70 /* padding */);
				if (googleMap != null)
					googleMap.animateCamera(cu);
			}

			for (MarkerItem item : items) {
				if (googleMap != null) {
					// Each marker is stored with its id so onInfoWindowClick can map it back.
					markerIds.put(googleMap.addMarker(item.options),
							item.markerId);
				}
			}


		}

		/**
		 * Create marker items for map view
		 */
		public List<MarkerItem> createMarkers(android.database.Cursor cursor) {
			// The fallback icon is resolved once per cursor: the navigationMarker image if it
			// loads, otherwise marker_premium.
			final List<MarkerItem> optionsList = new ArrayList<MarkerItem>();
			Bitmap defaultMarker;
			Drawable customMarker;

			int idIndex = cursor.getColumnIndex("id");
			int latIndex = cursor.getColumnIndex("lat");
			int lonIndex = cursor.getColumnIndex("lon");
			int titleIndex = cursor.getColumnIndex("title");
			int markerIndex = cursor.getColumnIndex("marker");

      LatLng latLng;
      double lat, lon;

      String customMarker_raw = Localization
          .getValue("navigationMarker");

      if (StringUtils.isEmpty(customMarker_raw)) {

        // set default marker
        defaultMarker = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.marker_premium)).getBitmap();

      } else {
        // try to load the custom marker
        customMarker = ImageLoader.loadDrawable(customMarker_raw);

        // if marker could not be found, load default marker
        if (customMarker == null) {
          defaultMarker = ((BitmapDrawable) getResources().getDrawable(
                  R.drawable.marker_premium)).getBitmap();
        } else {
          defaultMarker = ((BitmapDrawable) customMarker).getBitmap();
        }
      }

			// Rows whose id is already in seenIds are skipped, across all cursors of this task.
			if (cursor.moveToFirst()) {
				do {
					if (!seenIds.contains(cursor.getString(idIndex))) {
						lat = cursor.getDouble(latIndex);
						lon = cursor.getDouble(lonIndex);
						// The row's own marker value is tried first; a null bitmap selects the
						// fallback icon below.
						Bitmap icon = ImageLoader
								.loadBitmap(cursor.getString(markerIndex));
						latLng = new LatLng(lat, lon);

            // Both branches build the same options and differ only in the icon.
            if (icon == null) {

              MarkerOptions options = new MarkerOptions()
                  .icon(BitmapDescriptorFactory.fromBitmap(defaultMarker))
                  .position(latLng)
                  .title(DisplayUtils
                      .formatText(Html
                          .fromHtml(
                              cursor.getString(titleIndex))
                          .toString()));

              MarkerItem item = new MarkerItem(
                  cursor.getString(idIndex),
                  options, latLng);

              optionsList.add(item);
            } else {

              MarkerOptions options = new MarkerOptions()
                  .icon(BitmapDescriptorFactory.fromBitmap(icon))
                  .position(latLng)
                  .title(DisplayUtils
                      .formatText(Html
                          .fromHtml(
                              cursor.getString(titleIndex))
                          .toString()));

              MarkerItem item = new MarkerItem(
                  cursor.getString(idIndex),
                  options, latLng);

              optionsList.add(item);
            }

            // The id is recorded after its item is built, so later rows with the same id are
            // ignored.
            seenIds.add(cursor.getString(idIndex));

					}
				} while (cursor.moveToNext());
			}
			return optionsList;
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		String id = markerIds.get(marker);

		// A click on the selected exhibitor's window does nothing; any other marker opens the
		// place detail screen with its id as the "id" extra.
		if (selectedExhibitorId != null && id.equals(selectedExhibitorId)) {
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("id", markerIds.get(marker));

		Navigator.open(getActivity(), intent, Navigator.PLACE_DETAIL,
				Localization.getString("place_title_detail"));
	}
}
