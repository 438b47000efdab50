/*
 * Shows an event floor plan as a zoomable image with marker views stacked above it in four
 * containers: single search markers, group markers, route start and route end. The route
 * containers also get a path drawn by PathDrawer between two exhibitors the user picks.
 * onActivityCreated resolves the map record, wires the views, starts RouteFinder initialisation
 * and loads the base image. onImageLoaded then derives the shared scale, starts MarkerLoader and
 * applies exhibitor, session, group and route arguments. Every change of the image matrix moves
 * the path and all markers, and onZoomChanged swaps in sharper images. onPause and onResume drop
 * and reload the bitmap unless a picker activity is open.
 */
package com.melvovio.app.modules.floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.floorplan2.markers.ExhibitorMarker;
import com.melvovio.app.modules.floorplan2.FloorplanMarker;
import com.melvovio.app.modules.floorplan.indoor.GroupMarker;
import com.melvovio.app.modules.floorplan.indoor.MarkerLoader;
import com.melvovio.app.modules.floorplan2.NextFloorplanMarker;
import com.melvovio.app.modules.floorplan.indoor.RouteFinder;
import com.melvovio.app.modules.floorplan.indoor.RouteFinder.ReadyListener;
import com.melvovio.app.modules.floorplan.indoor.RouteFinder.RoutePoint;
import com.melvovio.app.modules.floorplan2.markers.SessionMarker;
import com.melvovio.app.modules.floorplan2.SubFloorplanMarker;
import com.melvovio.app.modules.floorplan.indoor.ZoomLevel;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.localization.ActionBarBackground;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase;
import com.melvovio.app.views.imageviewtouch.drawable.BitmapDrawableWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements five callbacks: the image-loader callback receives the base image, the zoom and
 * matrix listeners keep overlays aligned, the click listener serves the bottom bar and route
 * picker, and ReadyListener reports RouteFinder initialisation.
 */
public class FloorPlanFragment extends BaseFragment implements ImageLoader.ImageCallback,
		ImageViewTouchBase.OnZoomChangedListener, View.OnClickListener, ReadyListener, ImageViewTouchBase.OnMatrixChangedListener {

	/**
	 * Nearest indoor routing points to the chosen start and end exhibitors, set in
	 * onActivityResult; null when no routing point exists on that exhibitor's map.
	 */
	private RoutePoint startPoint, endPoint;
	/**
	 * Non-null only when the chosen exhibitor lies on the map shown here; navigate uses this to
	 * choose between a pin and a next-floor arrow.
	 */
	private FloorplanMarker startMarker, endMarker;
	/**
	 * Exhibitor ids of the chosen endpoints, forwarded when the route continues on another map.
	 */
	private String startId, endId;
	private DataRecord mapRecord;
	private String mapId;
	private RouteFinder routeFinder;

	/**
	 * Scaled once in onActivityCreated: the pins to a 30x20 dp box, the arrow to 40x40 dp.
	 */
	private Bitmap pinA, pinB, arrow;
	/**
	 * Set by onPause and cleared when a reloaded image arrives; while it is true, onMatrixChanged
	 * ignores updates and the delayed drop in onPause proceeds.
	 */
	private boolean needsReload;
	private Bitmap navMarker;
	/**
	 * Current group filter as set by applyGroupFilter; null means no filter.
	 */
	private ArrayList<String> groupIds;
    private String eventId;
    /**
     * Ratio of the map record's height to the loaded bitmap's height; it stays -1 until the base
     * image arrives, which onReady tests.
     */
    private float scale = -1;
    /**
     * Filled by MarkerLoader; used for tap hit-testing and for the group count badges.
     */
    private ArrayList<FloorplanMarker> markers = new ArrayList<FloorplanMarker>();
	private ViewGroup markersContainer, groupContainer, routeAContainer, routeBContainer;
	private ImageViewTouch imageView;
	/**
	 * Latest matrix of the image view; markers and the path are positioned through it.
	 */
	private Matrix imageMatrix;
	/**
	 * Lets navigate draw the route even when neither endpoint lies on this map.
	 */
	private boolean fromRouteArgs;
	private PathDrawer pathDrawer;
	private TextView startText, endText;
	/**
	 * True while a picker activity is open, so onPause and onResume leave the image alone.
	 */
	private boolean picking;
	private View routePicker;

	/**
	 * Replays "startId" and "endId" arguments through onActivityResult with the picker request
	 * codes 101 and 102, so they take exactly the path of a manual pick. It needs both the image
	 * scale and a ready RouteFinder. onImageLoaded and onReady each call it only if the other
	 * condition already holds.
	 */
	private void applyRouteArguments(){
		Bundle args = getArguments();
		if(args.containsKey("startId") && args.containsKey("endId")){
			fromRouteArgs = true;
			Intent i = new Intent();
			i.putExtra("id", args.getString("startId"));
			// The same Intent is reused; the second putExtra overwrites "id" before the end point
			// is resolved.
			onActivityResult(101, Activity.RESULT_OK, i);
			i.putExtra("id", args.getString("endId"));
			onActivityResult(102, Activity.RESULT_OK, i);
			// The picker is shown first so its filled-in texts are visible when the route appears.
			showRoutePicker();
			navigate();
		}
	}

	/**
	 * Index 0 is the base image at zoom 1; the rest follow in ascending zoom order from
	 * loadZoomLevels.
	 */
	private ArrayList<ZoomLevel> zoomLevels = new ArrayList<ZoomLevel>();
	private ZoomLevel currentZoom;
	
	/**
	 * Chooses a decode size and loads the base image, with this fragment as the callback, so
	 * onImageLoaded runs. The size is half the GL maximum texture size, or a screen-based estimate
	 * when the query leaves 0. Example: a maximum of 4096 gives 2048, then ×1.5 = 3072.
	 */
	private void loadFloorplanImage(){
		int[] maxSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		
		int screenSize = maxSize[0] / 2;
		
		// Fallback: display height minus 45 dp, minus 100 more when the event has ads, but at
		// least the width minus 300 (landscape) or 120 (portrait). Example: height 1920, 45 dp =
		// 135 px, ads present → 1685; width 1080 − 120 = 960, so 1685 stays.
		if(screenSize == 0){
			screenSize = getActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.convertDpToPx(45, getActivity());

			if(Database.count("ad", "eventid", Event.get().getId()) > 0){
				screenSize -= 100;
			}

			int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				screenWidth -= 300;
			}else{
				screenWidth -= 120;
			}
			if(screenSize <= screenWidth){
				screenSize = screenWidth;
			}
		}
		// Low memory overrides every other estimate: 600, which becomes 900 after the zoom factor.
		if(isLowMemory()){
			screenSize = lowMemSize;
		}
		
		String url = mapRecord.get("imageurl");
		
		// The compound assignment multiplies as double and then truncates to int, e.g. 1685 × 1.5
		// = 2527.5 → 2527.
		screenSize *= 1.5; // Max zoom size
		
		ImageLoader.load(url, screenSize, screenSize, this);
	}
	
    private int lowMemSize = 600;
	private boolean lowMemory;
    /**
     * Only a true result is cached; a false result is recomputed on every call. A memory class
     * below 129 counts as low, except for one manufacturer string, where only a class below 33
     * does.
     */
    private boolean isLowMemory(){
    	if(lowMemory){
    		return true;
    	}
    	
    	int memoryClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    	
        if (memoryClass < 129) {
        	if(Build.MANUFACTURER.equalsIgnoreCase("samsung")){
        		lowMemory = memoryClass < 33;
        	}else{
        		lowMemory = true;
        	}
        	
        }else{
        	lowMemory = false;
        }

    	return lowMemory;
    }

	/**
	 * Slides the picker down by its own height over 200 ms and returns the navigate button to its
	 * resting position, undoing showRoutePicker.
	 */
	private void hideRoutePicker(){
		if(routePicker.getVisibility() == View.VISIBLE){
			int height = routePicker.getMeasuredHeight();
			TranslateAnimation a = new TranslateAnimation(0, 0, 0, height);
			a.setDuration(200);
			routePicker.startAnimation(a);
			
			routePicker.setVisibility(View.GONE);

			rootView.findViewById(R.id.openNavigate).animate().translationY(0).setDuration(200);
		}
	}

	/**
	 * Every call appends to zoomLevels, so it must run once; onActivityCreated returns early on a
	 * reused view before reaching it. "zoomlevel +0" makes the text column sort numerically, and
	 * the stored percent is divided by 100, so 200 → 2.0.
	 */
	private void loadZoomLevels(){
		zoomLevels.add(new ZoomLevel(1f, mapRecord.get("imageurl")));
		currentZoom = zoomLevels.get(0);

		for(DataRecord r : Database.query("mapv2", "mapid", mapRecord.get("id"), "zoomlevel +0 ASC")){
			zoomLevels.add(new ZoomLevel(Float.valueOf(r.get("zoomlevel")) / 100, r.get("imageurl")));
		}
	}
	
	/**
	 * Opens search over the children of the event's "exhibitorcategories" group, passing this
	 * map's id along.
	 */
	private void openSearch(){
		Intent  i = new Intent();
		i.putExtra("eventid", eventId);
		i.putExtra("callerClazz", Navigator.TYPE_MAP);
		i.putExtra("type", "parentid");
		// The column argument carries an extra condition; the value is compared against the
		// trailing "name" column.
		DataRecord rec = Database.findRecord("groups", "eventid == " + sqlString(eventId) + " AND name", "exhibitorcategories");
		i.putExtra("typeid", rec.get("id"));
		i.putExtra("mapid", mapId);
		Navigator.startInTarget(getActivity(), i, Navigator.TYPE_SEARCH, Localization.getString("floorplan_action_categories"), Navigator.Target.Activity, false);
	}

	/**
	 * The picker is GONE, so it has no size yet; it is measured at the markers container's exact
	 * width with unconstrained height. Then it slides up from below by that height while the
	 * navigate button rises by the same amount.
	 */
	private void showRoutePicker(){
		if(routePicker.getVisibility() == View.GONE){
			int widthSpec = View.MeasureSpec.makeMeasureSpec(markersContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
			routePicker.measure(widthSpec, heightSpec);
			int height = routePicker.getMeasuredHeight();
			TranslateAnimation a = new TranslateAnimation(0, 0, height, 0);
			a.setDuration(200);
			routePicker.setVisibility(View.VISIBLE);
			routePicker.startAnimation(a);

			rootView.findViewById(R.id.openNavigate).animate().translationY(-height).setDuration(200);
		}
	}
	private void toggleRoutePicker(){
		if(routePicker.getVisibility() == View.VISIBLE){
			hideRoutePicker();
		}else{
			showRoutePicker();
		}
	}

	/**
	 * Three outcomes. A missing routing point produces an alert. If an endpoint is on this map, or
	 * route arguments are set, the route is computed and drawn here. Otherwise the user is offered
	 * the start point's map.
	 */
	public void navigate() {
		if(startPoint == null || endPoint == null){
			AlertDialogs.show(getActivity(), false,
					Localization.getString("floorplan_alert_title_route_calculation"),
					Localization.getString("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}

		if(startMarker != null || endMarker != null || fromRouteArgs){
			// The label holds both exhibitor ids joined by ";".
			Analytics.Tracker.trackEvent("navigateonfloorplan", "launcher", getArguments().getString("launcherid", ""), startId + ";" + endId);

			resetMarkers(routeAContainer);
			resetMarkers(routeBContainer);

			routeFinder.setStart(startPoint);

			// A null result means RouteFinder found no connection, which gets the same alert as
			// missing points.
			List<RoutePoint> route = routeFinder.calculate(endPoint);

			if(route == null){
				AlertDialogs.show(getActivity(), false,
						Localization.getString("floorplan_alert_title_route_calculation"),
						Localization.getString("floorplan_alert_message_route_could_not_be_calculated"));

				return;
			}

			// The exhibitors' own positions are added at the ends so the line reaches the pins,
			// not just the nearest routing points; multiplying by scale converts them into the
			// units of the routing points.
			if(startMarker != null){
				route.add(0, new RoutePoint(startId, mapId, "" + (int)(startMarker.normX * scale), "" + (int) (startMarker.normY * scale)));
			}
			if(endMarker != null){
				route.add(new RoutePoint(endId, mapId, "" + (int)(endMarker.normX * scale), "" + (int)(endMarker.normY * scale)));
			}

			pathDrawer.setPath(route, mapId);

			// The start lies on another map, so the first route point on this map is where the
			// route enters; an arrow there links to the map of the point before it.
			if(startMarker == null){
				for(int i = 0, size = route.size(); i < size; i++){
					RoutePoint point = route.get(i);
					if(point.mapId.equals(mapId)){
						NextFloorplanMarker toNextFloor = new NextFloorplanMarker(this, point.x, point.y, scale, route.get(i - 1).mapId, eventId, startId, endId);
						toNextFloor.show2(routeAContainer, arrow, imageMatrix);
						break;
					}
				}
			}else{
				startMarker.show2(routeAContainer, pinA, imageMatrix);
			}
			// Mirror case: the last route point on this map gets an arrow linking to the map of
			// the point after it.
			if(endMarker == null){
				for(int i = route.size() - 1; i >= 0; i--){
					RoutePoint point = route.get(i);
					if(point.mapId.equals(mapId)){
						NextFloorplanMarker toNextFloor = new NextFloorplanMarker(this, point.x, point.y, scale, route.get(i + 1).mapId, eventId, startId, endId);
						toNextFloor.show2(routeBContainer, arrow, imageMatrix);
						break;
					}
				}
			}else{
				endMarker.show2(routeBContainer, pinB, imageMatrix);
			}
		}else{
			// Neither endpoint is on this map. Confirming opens the start point's map with both
			// ids; applyRouteArguments there replays the route, and "doNotRemoveSelection" keeps
			// the stored group selection.
			AlertDialogs.showConfirm(getActivity(), false,
					"",
					String.format(Localization.getString("floorplan_alert_message_go_to_android"),
							Database.findRecord("map", "id", startPoint.mapId).get("title")),
					Localization.getString("general_alert_button_ok"),
					Localization.getString("general_alert_button_cancel"),
					new ConfirmDialog.ConfirmListener() {

						@Override
						public void onConfirm(View dialogView, ConfirmDialog d) {
							d.dismiss();
							picking = false;
							// picking is cleared and the image dropped before leaving, so onPause
							// treats the navigation as an ordinary exit.
							imageView.setImageDrawable(null);
							Intent  i = new Intent();
							i.putExtra("eventid", eventId);
							i.putExtra("mapid", startPoint.mapId);
							i.putExtra("startId", startId);
							i.putExtra("endId", endId);
							i.putExtra("doNotRemoveSelection", true);


							Navigator.start(getActivity(), i, Navigator.TYPE_MAP, Database.findRecord("map", "id", startPoint.mapId).get("title"));
						}
					}, null);
		}
	}

	@Override
	public void onClick(View v) {
		// Codes 101 and 102 from "from" and "to" come back to onActivityResult as start and end.
		// The clear buttons erase the path and both route containers but blank only their own
		// side's text.
		switch(v.getId()){
        case R.id.clearFilter:
			// Clearing the filter wipes the stored multiple-choice selection and every "groupid"
			// source before reopening the filter screen.
			getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
			getArguments().remove("groupid");
			getArguments().remove("groupid");
			getActivity().getIntent().removeExtra("groupid");
			groupIds = null;
			Navigator.openFilter(getActivity(), this);
            break;
        case R.id.from:
			startPick(101);
            break;
        case R.id.to:
			startPick(102);
            break;
        case R.id.clearStart:
			pathDrawer.setPath(null, null);
			resetMarkers(routeAContainer);
			resetMarkers(routeBContainer);
			startText.setText("");
            break;
        case R.id.clearEnd:
			pathDrawer.setPath(null, null);
			resetMarkers(routeAContainer);
			resetMarkers(routeBContainer);
			endText.setText("");
            break;
        case R.id.navigate:
            navigate();
            break;
        case R.id.openSearch:
			openSearch();
            break;
        default:
            break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The delayed check runs after one second; if a reloaded image has cleared needsReload by
		// then, the drop is skipped.
		if(!picking){
			needsReload = true;
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(needsReload){
						// The current matrix is passed along so the view keeps its pan and zoom
						// state.
						imageView.setImageDrawableWithMatrix(null, false, imageMatrix, -1);
					}
				}
			}, 1000);
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.Tracker.track("launcher", getArguments().getString("launcherid", null));
		// Reloads the current zoom level's image rather than the base one when the bitmap was
		// dropped.
		if(needsReload && !picking){
			loadMapImage(currentZoom.imageUrl);
		}
		picking = false;

		String launcherTitle = EventLauncher.getTitle(getActivity());
		// A non-empty launcher title selects filter mode: it is used as the title, and the stored
		// multiple-choice selection becomes group markers and the group filter.
		if(!launcherTitle.isEmpty()){
			ActionBar actionBar = ((TCActivity) getActivity()).getSupportActionBar();
			actionBar.setTitle(launcherTitle);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarBackground().createBitmap(getActivity())));
			groupIds = null;

			String selected = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
			// Example: ",group:12,group:15" → "group:12,group:15" → "'12','15'" → split into
			// "'12'" and "'15'" → ids 12 and 15. An empty selection yields one empty id.
			if(selected.startsWith(",")){
				selected = selected.replaceFirst(",", "");
			}
			if(!selected.equals("")){
				selected = "'" + selected.replaceAll("group:", "").replaceAll(",", "','") + "'";
			}

			ArrayList<String> ids = new ArrayList<String>();
			for(String s : selected.split(",")){
				addGroupMarkers(s.replaceAll("'", ""));
				ids.add(s.replaceAll("'", ""));
			}

			rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);
			applyGroupFilter(ids);
			pendingGroups = null;
		}else{
			rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);

			String title;
			if(mapId == null){
				// Without a map id, the title comes from the launcher record with module type
				// "72".
				title = Database.findRecord("launchers", "moduletypeid", "72").getOrDefault("title", "");
			}else{
				mapRecord = Database.findRecord("map", "id", mapId);
				title = mapRecord.getOrDefault("title", "");
			}

			// Outside filter mode, search and group markers from before the pause are cleared.
			resetMarkers(markersContainer);
			resetMarkers(groupContainer);

			ActionBar actionBar = ((TCActivity) getActivity()).getSupportActionBar();
			actionBar.setTitle(title);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarBackground().createBitmap(getActivity())));
		}
	}
	
	/**
	 * Same size rule as loadFloorplanImage, but used for zoom-level swaps and reloads. It does not
	 * recompute scale, and it reapplies the current matrix so the view does not jump.
	 */
	private void loadMapImage(String url){
		int[] maxSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		
		int screenSize = maxSize[0] / 2;
		
		if(screenSize == 0){
			screenSize = getActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.convertDpToPx(45, getActivity());

			if(Database.count("ad", "eventid", Event.get().getId()) > 0){
				screenSize -= 100;
			}

			int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				screenWidth -= 300;
			}else{
				screenWidth -= 120;
			}
			if(screenSize <= screenWidth){
				screenSize = screenWidth;
			}
		}
		
		if(isLowMemory()){
			screenSize = lowMemSize;
		}
		
		screenSize *= 1.5; // Max zoom size
		
		ImageLoader.load(url, screenSize, screenSize, new ImageLoader.ImageCallback() {
			@Override
			public void onImageLoaded(Bitmap bmp) {
				if(bmp == null){
					return;
				}

				// The view gets its own copy of the matrix, while pathDrawer keeps the field.
				Matrix matrix = new Matrix(imageMatrix);

				imageView.setImageDrawableWithMatrix(new BitmapDrawableWrapper(bmp), false, matrix, -1);
				pathDrawer.setMatrix(imageMatrix);
				// Clearing needsReload re-enables onMatrixChanged and cancels any pending drop
				// from onPause.
				needsReload = false;
				
				if(pendingGroups != null){
					ArrayList<String> ids = new ArrayList<String>();
					for(DataRecord db : pendingGroups){
						addGroupMarkers(db.get("id"));
						ids.add(db.get("id"));
					}
					applyGroupFilter(ids);
					pendingGroups = null;
				}
			
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A non-empty launcher title replaces the "title" argument.
		String launcherTitle = EventLauncher.getTitle(getActivity());
		if(!launcherTitle.isEmpty()){
			getArguments().putString("title", launcherTitle);
		}
		
		super.onActivityCreated(savedInstanceState);

        Analytics2.track(this, Analytics2.createEvent("72", "detail", null));
		
		// A reused root view already has all of this wiring; returning early also stops zoom
		// levels from being appended twice.
		if(viewReused){
			return;
		}
		
		ViewUtils3.setLocalizedText((TextView)getView().findViewById(R.id.fromTxt), "floorplan_label_from");
		ViewUtils3.setLocalizedText((TextView)getView().findViewById(R.id.toTxt), "floorplan_label_to");
		ViewUtils3.setLocalizedText((TextView)getView().findViewById(R.id.openSearch), "floorplan_action_categories");
		
		eventId = getArguments().getString("eventid");
		mapId = getArguments().getString("mapid");

		// The stored selection survives only when the activity was started with
		// "doNotRemoveSelection", as navigate's cross-map jump does.
		boolean doNotRemoveSelection = getActivity().getIntent().hasExtra("doNotRemoveSelection");
		if(!doNotRemoveSelection) {
			getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
		}

		if(mapId == null){
			// Without a map id, the event's root map is used, the one whose parentId is '0'.
			mapRecord = Database.findRecord("map", "parentId == '0' AND eventid", eventId);
			mapId = mapRecord.get("id");
		}else{
			mapRecord = Database.findRecord("map", "id", mapId);
		}
		
		imageView = (ImageViewTouch) getView().findViewById(R.id.floorplan);
		// The touch listener always returns false, so the image view still handles panning and
		// zooming.
		imageView.setOnTouchListener(touchListener);
		imageView.setOnMatrixChangedListener(this);
		imageView.setOnZoomChangedListener(this);
        imageView.setFitToScreen(true);
        imageView.setContentDescription(getScreenTitle() + " " + Localization.getString("general_label_image"));

        pathDrawer = (PathDrawer) getView().findViewById(R.id.pathdrawer);
		markersContainer = (ViewGroup) getView().findViewById(R.id.markerscontainer);
		groupContainer = (ViewGroup) getView().findViewById(R.id.groupcontainer);
		routeAContainer = (ViewGroup) getView().findViewById(R.id.routeacontainer);
		routeBContainer = (ViewGroup) getView().findViewById(R.id.routebcontainer);
		routePicker = getView().findViewById(R.id.routepicker);
		startText = (TextView) getView().findViewById(R.id.start);
		endText = (TextView) getView().findViewById(R.id.end);
		
		getView().findViewById(R.id.from).setOnClickListener(this);
		getView().findViewById(R.id.to).setOnClickListener(this);
		getView().findViewById(R.id.clearStart).setOnClickListener(this);
		getView().findViewById(R.id.clearEnd).setOnClickListener(this);
		getView().findViewById(R.id.navigate).setOnClickListener(this);

		getView().findViewById(R.id.bottombar).setBackgroundColor(Localization.getColor("actionbarBackgroundColor"));
		TextView txtSearch = (TextView) getView().findViewById(R.id.openSearch);
		txtSearch.setTextColor(Localization.getColor("actionbarContentColor"));
		txtSearch.setOnClickListener(this);

		TextView clear = (TextView) getView().findViewById(R.id.clearFilter);
		clear.setTextColor(Localization.getColor("actionbarContentColor"));
		clear.setOnClickListener(this);
		ViewUtils3.setLocalizedText(clear, "general_alert_button_cancel");

		String navigationMarkerIcon = Localization.getSetting("navigationMarker");
		if (!StringUtils.isNullOrEmpty(navigationMarkerIcon)) {
			// The configured icon loads asynchronously, so navMarker stays null until the callback
			// runs; a failed load falls back to the bundled marker drawable.
			ImageLoader.loadOriginal(navigationMarkerIcon, bmp -> {
				if (bmp == null) {
					navMarker = scaleForMarker(((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
				} else {
					navMarker = scaleForMarker(bmp);
				}
			});
		} else {
			navMarker = scaleForMarker(((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		}
		pinA = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_a)).getBitmap();
		pinA = scaleForMarker(pinA);
		pinB = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_b)).getBitmap();
		pinB = scaleForMarker(pinB);
		arrow = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
		arrow = scaleBitmap(arrow, 40, 40);
		
		routeFinder = new RouteFinder(mapId, eventId);
		// Initialisation reports back through onReady.
		routeFinder.init(getActivity(), this);


		// Counts groups that have at least one exhibitor with both coordinates non-zero on a map
		// of this event; with none, the categories button is hidden.
		int withLocationCount = Database.rawQuery("SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN exhibitors ON groupitems.itemid == exhibitors.id WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == " + sqlString(eventId) + " AND exhibitors.mapid != '0') ORDER BY name COLLATE NOCASE").size();
		if(withLocationCount == 0){
			getView().findViewById(R.id.openSearch).setVisibility(View.GONE);
		}
		
		// Without any rows in indoor_routing_paths the navigate button is hidden; otherwise it
		// toggles the route picker.
		int pathCount = Database.countRows("indoor_routing_paths");
		if(pathCount == 0){
			getView().findViewById(R.id.openNavigate).setVisibility(View.GONE); // No routing for this floor plan
		}else{
            ViewUtils.setupButton(this, R.id.openNavigate, R.drawable.navigate, Localization.getString("floorplan_action_navigate"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleRoutePicker();
				}
			});
		}

		// Both calls read mapRecord, so they must follow its lookup above.
		loadZoomLevels();
		loadFloorplanImage();
		// Filter mode repeats onResume's parsing of the selection; each group's markers are added
		// 300 ms later on the main thread, and each runnable captures its own id string.
		if(!launcherTitle.isEmpty()){
			String selected = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
    		if(selected.startsWith(",")){
    			selected = selected.replaceFirst(",", "");
    		}
    		if(!selected.equals("")){
    			selected = "'" + selected.replaceAll("group:", "").replaceAll(",", "','") + "'";
    		}
			
    		ArrayList<String> ids = new ArrayList<String>();
    		
    		for(String s : selected.split(",")){
    			new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						addGroupMarkers(s.replaceAll("'", ""));
					}
				}, 300);
    			
    			ids.add(s.replaceAll("'", ""));
    		}
    		
    		pendingGroups = null;
		}
	}

	private List<DataRecord> pendingGroups;

	/**
	 * Wraps the value in single quotes and doubles inner quotes for SQL, e.g. O'Neil → 'O''Neil'.
	 * Null becomes 'null' through String.valueOf.
	 */
	private static String sqlString(String value){
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Adds one navMarker view in groupContainer for each exhibitor of the group placed on this
	 * map; exhibitors whose x1 and y1 are both "0" are skipped.
	 */
	private void addGroupMarkers(String groupId){
		String query = "SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid WHERE exhibitors.mapid == " + sqlString(mapId) + " AND groupid == " + sqlString(groupId) + " AND exhibitors.eventid ==" + sqlString(eventId);
		for(DataRecord exhib : Database.rawQuery(query)){
			if(exhib.getOrDefault("x1", "").equals("0") && exhib.getOrDefault("y1", "").equals("0")){
				continue;
			}
			
			FloorplanMarker m = new FloorplanMarker(this, exhib, "x1", "y1", "name", scale);
			m.show2(groupContainer, navMarker, imageMatrix);
		}
	}

    /**
     * Keeps a single root view across re-creations. A view can have only one parent, so a
     * still-attached view is detached first and viewReused is set.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_map, container, false);
        }else if(rootView.getParent() != null){
        	((ViewGroup)rootView.getParent()).removeView(rootView);
        	viewReused = true;
        }
        
        return rootView;
    }
	
    /**
     * Treats a gesture as a tap when the finger ends within the touch slop of where it went down.
     * Example: with a slop of 24 px, a movement of 10 px right and 10 px down is 14 px, so it
     * counts as a tap.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		private float downX;
		private float downY;
		private int touchSlop;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The slop is fetched lazily on the first touch, because 0 marks "not yet read".
			if(touchSlop == 0){
				touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
			}
			
			int action = event.getAction();
			if(action == MotionEvent.ACTION_DOWN){
				downX = event.getX();
				downY = event.getY();
			}
			
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			    float deltaX = event.getX() - downX;
			    float deltaY = event.getY() - downY;
			    
			    int dist = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
			    
			    // A tap that stayed within the touch slop selects the nearest marker
			    if (dist <= touchSlop) {
			        selectMarkerAt(event.getX(), event.getY());
			    }
			}
			
			return false;
		}
	};
	
	@Override
	public void onZoomChanged(float zoom) {
		
		// With only the base image there is nothing to switch to.
		if(zoomLevels.size() < 2){
			return;
		}
		
		ZoomLevel level = null;
		
		// zoomLevels is ascending, so this keeps the highest level strictly below the view's zoom.
		// Example: levels 1, 2 and 4 at zoom 2.5 give 2; at exactly 1 no level qualifies and
		// nothing changes.
		for(ZoomLevel l : zoomLevels){
			if(l.zoom < zoom){
				level = l;
			}
		}

		if(level != null && level.zoom != currentZoom.zoom){
			currentZoom = level;
			
			loadMapImage(level.imageUrl);
		}
	}

	/**
	 * Runs for the base image only. It fixes scale, starts marker loading, shows the image and
	 * applies any exhibitor, session, group or route arguments.
	 */
	@Override
	public void onImageLoaded(Bitmap bmp) {
		if(bmp == null){
			return;
		}
        
		// Example: a map height of 3000 with a 1500 px bitmap gives a scale of 2; a height of 0
		// gives 0, which the check below turns into 1.
		int actualHeight = (int)Math.round(Float.parseFloat(mapRecord.get("height")));

		float preScaleFactor = (float) actualHeight / (float) bmp.getHeight();
		
		scale = preScaleFactor;
		
		if(scale == 0){
			scale = 1;
		}
		
		pathDrawer.setinitScale(scale);

		// The listener's result is handed to the UI thread through runOnUiThread and skipped when
		// the fragment no longer has an activity.
		MarkerLoader loader = new MarkerLoader(this, new MarkerLoader.Listener() {

			@Override
			public void onMarkersLoaded(ArrayList<FloorplanMarker> markers) {
				FloorPlanFragment.this.markers = markers;

				Activity a = (Activity) getActivity();


				if(a != null) a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						applyGroupFilter(groupIds);

						if(groupIds != null && groupIds.size() > 0){
							for(String gid : groupIds){
								addGroupMarkers(gid);
							}
						}
					}
				});
			}
		}, mapId, eventId, scale);
		loader.start();
        
        imageView.setImageDrawable(new BitmapDrawableWrapper(bmp));
        imageMatrix = imageView.getImageViewMatrix();
		pathDrawer.setMatrix(imageMatrix);
        // The top-left pixel's colour fills the area around the image so its edges blend in.
        int bgColor = bmp.getPixel(0, 0);
        imageView.setBackgroundColor(bgColor);

		// If RouteFinder is not ready yet, onReady applies the route arguments later.
		if(routeFinder.isReady()){
			applyRouteArguments();
		}
		
		// A single exhibitor or session argument is shown as one marker and centred.
		if(getArguments().containsKey("exhibitorid")){
			DataRecord exhib = Database.findRecord("exhibitors", "id", getArguments().getString("exhibitorid"));
			FloorplanMarker marker = new ExhibitorMarker(this, exhib, "x1", "y1", scale);

			showMarker(marker);
			centerOn(marker);
		}

		if(getArguments().containsKey("sessionid")){
			DataRecord session = Database.findRecord("sessions", "id", getArguments().getString("sessionid"));
			FloorplanMarker marker = new SessionMarker(this, session, "xpos", "ypos", scale);

			showMarker(marker);
			centerOn(marker);
		}
		
		if(getArguments().containsKey("groupid")){
			ArrayList<String> groupIds = getArguments().getStringArrayList("groupid");
			for(String groupId : groupIds){
				addGroupMarkers(groupId);
			}
			applyGroupFilter(groupIds);
		}
		
	}
	
	/**
	 * Inverts the matrix's uniform scale and translation to turn a screen point into image
	 * coordinates. Example: translation 100 and scale 2 turn a tap at x 300 into 100. There is no
	 * distance limit, so any tap picks the nearest marker whenever markers exist.
	 */
	private void selectMarkerAt(float x, float y){
		float markerScale = getMatrixValue(Matrix.MSCALE_X);
        float translateX = getMatrixValue(Matrix.MTRANS_X);
        float translateY = getMatrixValue(Matrix.MTRANS_Y);
        float normX = (x - translateX) / markerScale;
        float normY = (y - translateY) / markerScale;
		
		FloorplanMarker nearest = null;
		float distance = Float.MAX_VALUE;
		
		for(FloorplanMarker marker : markers){
			if(nearest == null){
				nearest = marker;
				distance = marker.distanceTo(normX, normY);
			}else{
				float markerDist = marker.distanceTo(normX, normY);
				if(markerDist < distance){
					distance = markerDist;
					nearest = marker;
				}
			}
		}
		
		
		if(nearest != null){
			boolean isGroup = nearest instanceof GroupMarker;

			// Group markers apply the current group filter; any other marker is reset, shown alone
			// and centred.
			if(isGroup) {
				((GroupMarker)nearest).filterGroups(groupIds);
			} else {
				nearest.reset();
			}
			if(!isGroup) {
				showMarker(nearest);
				centerOn(nearest);
			}
		}
		
	}
	
	/**
	 * Each tagged marker gets removeView2 to release its view before the container is emptied.
	 */
	private void resetMarkers(ViewGroup markersContainer){
		for(int i = 0, count = markersContainer.getChildCount(); i < count; i++){
			View child = markersContainer.getChildAt(i);
			
			if(child != null && child.getTag() != null && child.getTag() instanceof FloorplanMarker){
				((FloorplanMarker) child.getTag()).removeView2();
			}
		}
		markersContainer.removeAllViews();
	}
	
	/**
	 * Pans so the marker lands at the view's centre. Example: view width 1000, translateX −200,
	 * scale 2, normX 400 → x 800 → dx = −800 + 500 + 200 = −100. Integer division halves odd sizes
	 * downwards.
	 */
	public void centerOn(FloorplanMarker marker){
		// Marker position	
		float markerScale = getMatrixValue(Matrix.MSCALE_X);
        float translateX = getMatrixValue(Matrix.MTRANS_X);
        float translateY = getMatrixValue(Matrix.MTRANS_Y);
        
        int imgHeight = imageView.getMeasuredHeight();
        int imgWidth = imageView.getMeasuredWidth();
        
        float x = marker.normX * markerScale;
        float y = marker.normY * markerScale;
        
        imageView.panBy(-x + imgWidth / 2 - translateX, -y + imgHeight / 2 - translateY, 1000.0);
		imageView.invalidate();
	}
	
	/**
	 * Scale a bitmap by one factor, keeping the aspect ratio; both sizes are given in dp.
	 */
	private Bitmap scaleBitmap(Bitmap bmp, int width, int height){
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();

		height = DisplayUtils.dpToPx(height);
		width = DisplayUtils.dpToPx(width);
		

		float scaleFactor;
		
		// Example for a square 120 px box (40 dp at 3×): a 60×80 bitmap gives 0.75 < 1, so factor
		// 120/80 = 1.5 → 90×120; an 80×60 bitmap gives factor 120/80 → 120×90.
		if((double)bmpWidth / (double)bmpHeight < (double)height / (double)width){
			scaleFactor = (float) ((double)width/(double)bmpHeight);
		}else{
			scaleFactor = (float) ((double)height/(double)bmpWidth);
		}

		int newWidth = (int) (bmpWidth*scaleFactor);
		int newHeight = (int) (bmpHeight*scaleFactor);
		
		return Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
	}
	
	/**
	 * Falls back to the view's own matrix when none has been recorded yet, then reads one of its
	 * nine entries.
	 */
	private float getMatrixValue(int imatrix) {
        float[] values = new float[9];
        if (imageMatrix == null)
            imageMatrix = imageView.getImageMatrix();
        imageMatrix.getValues(values);
        return values[imatrix];
	}


	/**
	 * Box of 30×20 dp shared by the navigation marker and both pins.
	 */
	private Bitmap scaleForMarker(Bitmap bmp){
		int width = 30;
		int height = 20;
		return scaleBitmap(bmp, width, height);
	}
	
	/**
	 * Each child tagged with a marker repositions itself for the current matrix.
	 */
	private void placeOnMatrix(ViewGroup container){
		
		for(int i = 0, count = container.getChildCount(); i < count; i++){
			View child = container.getChildAt(i);
			
			if(child != null && child.getTag() != null && child.getTag() instanceof FloorplanMarker){
				((FloorplanMarker) child.getTag()).placeOn(imageMatrix);
			}
		}
	}

	@Override
	public void onMatrixChanged(Matrix matrix) {
		// Updates are ignored until a reloaded image arrives, so the blank view cannot move the
		// overlays.
		if(needsReload){
			return;
		}
		imageMatrix = matrix;

		pathDrawer.setMatrix(imageMatrix);
		placeOnMatrix(markersContainer);
		placeOnMatrix(groupContainer);
		placeOnMatrix(routeAContainer);
		placeOnMatrix(routeBContainer);
	}

	
	/**
	 * Setting picking keeps the image across the pause. The map's width and height are rounded
	 * from text, defaulting to "0", and the result returns to onActivityResult under the request
	 * code.
	 */
	private void startPick(int requestCode) {
		picking = true;
		Intent i = new Intent();
		i.putExtra("mapwidth", Math.round(Float.parseFloat(mapRecord.getOrDefault("width", "0"))));
		i.putExtra("mapheight", Math.round(Float.parseFloat(mapRecord.getOrDefault("height","0"))));
		i.putExtra("eventid", eventId);
		Navigator.startForResult(getActivity(), i, Navigator.TYPE_PICK, "", requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if(resultCode == Activity.RESULT_OK){
			// Only 101 (start) and 102 (end) are handled; 103 and other codes change nothing.
			if(requestCode != 103){
				if(requestCode == 101 || requestCode == 102){
					// Resetting all markers for new indoor route
					resetMarkers(markersContainer);
					pathDrawer.setPath(null, null);
					resetMarkers(routeAContainer);
					resetMarkers(routeBContainer);
					
					DataRecord exhib = Database.findRecord("exhibitors", "id", intent.getExtras().getString("id"));
					
					// Finds the routing point nearest the exhibitor by squared distance on the
					// exhibitor's own map. Example: exhibitor (100, 200) and point (110, 190) give
					// 100 + 100 = 200. The coordinates enter the SQL as unquoted numbers.
					List<DataRecord> routePoint = Database.rawQuery(String.format("SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance FROM indoor_routing_points WHERE mapid == %3$s ORDER BY distance ASC LIMIT 1", exhib.get("x1"), exhib.get("y1"), sqlString(exhib.get("mapid"))));
					
					RoutePoint point = null;
					
					// No routing point on that map leaves the point null, which navigate reports
					// as an alert.
					if(routePoint.size() > 0){
						DataRecord record = routePoint.get(0);
						point = new RoutePoint(record.get("id"), record.get("mapid"), record.get("x"), record.get("y"));
					}
					
					if(requestCode == 101){
						startText.setText(exhib.get("name"));
						startPoint = point;
						startMarker = null;
						startId = exhib.get("id");
						
						// A marker is created only when the exhibitor lies on the map shown here.
						if(exhib.get("mapid").equals(mapId)){
							startMarker = new FloorplanMarker(this, exhib, "x1", "y1", "name", scale);
						}
					}else{
						endText.setText(exhib.get("name"));
						endPoint = point;
						endMarker = null;
						endId = exhib.get("id");
						
						if(exhib.get("mapid").equals(mapId)){
							endMarker = new FloorplanMarker(this, exhib, "x1", "y1", "name", scale);
						}
					}
				}
			}
		}
	}

	@Override
	public void onReady() {
		// Only once the floor plan image has been loaded
		if(scale != -1){
			applyRouteArguments();
		}
	}

	/**
	 * Only one search marker is shown at a time.
	 */
	public void showMarker(FloorplanMarker marker) {
		resetMarkers(markersContainer);
		marker.show2(markersContainer, navMarker, imageMatrix);
	}

    /**
     * Stores the ids even when null or empty, so a later tap filters by them. Each group marker,
     * which carries a mapId of its own, gets a count badge when that map holds exhibitors of the
     * chosen groups. Example: ids 12 and 15 become '12','15' in the IN list.
     */
    private void applyGroupFilter(ArrayList<String> ids){
        groupIds = ids;
        if(ids == null || ids.size() == 0) return;

        String strIds = "";
        for(String id : ids){
            if(strIds.length() > 0){
                strIds+= ",";
            }
            strIds += sqlString(id);
        }

        String query = "SELECT COUNT(exhibitors.id) AS count FROM exhibitors INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == exhibitors.id WHERE exhibitors.mapid = %1$s AND groupitems.groupid IN (%2$s)";

        for(FloorplanMarker marker : markers){
            if(!(marker instanceof GroupMarker)) continue;
            GroupMarker gMarker = (GroupMarker) marker;

            List<DataRecord> records = Database.rawQuery(String.format(query, sqlString(gMarker.mapId), strIds));

            // COUNT always returns exactly one row, so reading the first record is sufficient.
            int count = Integer.parseInt(records.get(0).get("count"));
            if(count == 0) continue;

            // The badge goes at the group marker's position converted back by scale, in the group
            // container.
            SubFloorplanMarker sub = new SubFloorplanMarker(this, gMarker.normX * scale, gMarker.normY * scale, scale, count);
            sub.show2(groupContainer, null, imageMatrix);
        }
    }

}
