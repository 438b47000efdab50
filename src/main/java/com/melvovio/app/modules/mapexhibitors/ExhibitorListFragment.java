/*
 * Lists exhibitors of one event that meet the query's map-related conditions (nonzero x1 and y1
 * and a mapid other than '0'). Picking one returns its id to the caller as a result. The root view
 * is created once and reused when the view is rebuilt, and dataLoaded then stops onActivityCreated
 * from querying again.
 */
package com.melvovio.app.modules.mapexhibitors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.DbUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.MenuHelper;

import java.util.ArrayList;

public class ExhibitorListFragment extends BaseListFragment {
	
	private String eventId;
	
	private boolean dataLoaded;
	private View rootView;
	
	private void loadExhibitors() {
		// Quotes are doubled so the event id cannot break out of the SQL literal
		String safeEventId = eventId == null ? null : eventId.replace("'", "''");
		// Only rows whose x1 and y1 are nonzero and whose mapid is not '0' are listed. GROUP BY
		// keeps one row per exhibitor id, and rows are sorted by name.
		ArrayList<Object> items = DbUtils.query("SELECT id, name, booth, imageurl, order_value FROM exhibitors WHERE exhibitors.eventid == '"+ safeEventId +"' AND x1 != 0 AND y1 != 0 AND mapid != '0' GROUP BY exhibitors.id ORDER BY name", new DbUtils.QueryOptions("name", "booth", "imageurl"));
		setListAdapter(new ListItem.Adapter(getActivity(), items, 1));
	}
	
	/**
	 * Hands the chosen id back as an "id" extra with RESULT_OK, then closes the screen through
	 * Navigator.
	 */
	private void finishWithId(String id) {
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		
		Intent result = new Intent();
		result.putExtras(bundle);
		
		setResult(Activity.RESULT_OK, result);
		Navigator.finish(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		new MenuHelper(this).inflateMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		eventId = getArguments().getString("eventid");
		
		// onCreateView runs first and sets dataLoaded when it reuses rootView, so a rebuilt view
		// keeps its adapter and skips the database query.
		if(!dataLoaded)
			loadExhibitors();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (NetworkUtils.isNull(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			// A view can have only one parent, so the reused view is detached from its old
			// container before it is returned.
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
			dataLoaded = true;
		}
		
		return rootView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);
		
		// Rows that are not ListItem instances do not finish the screen; they only reach the
		// superclass handler.
		if(o instanceof ListItem) {
			finishWithId(((ListItem) o).getId());
		}
		
		super.onListItemClick(l, v, position, id);
	}
}
