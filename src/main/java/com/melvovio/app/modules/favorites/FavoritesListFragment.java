/*
 * Shows a saved-items list, either a conference bag or a personal program, using an adapter and
 * two type values handed in through newInstance. A tap opens the matching detail screen through
 * Navigator, chosen by the item type. A long press asks for confirmation, then removes the item
 * from the local database, starts a sync or records the change, drops it from the adapter and logs
 * an analytics event. The root view is inflated once and kept in a field, so it is reused when the
 * fragment's view is rebuilt.
 */
package com.melvovio.app.modules.favorites;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ChangeTracker;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.Localization.Strings;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;

public class FavoritesListFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
	
	private View rootView;
	
    /**
     * Chooses which store deletions go to: ConferenceBag rows live in "personal", PersonalProgram
     * rows in "persprog".
     */
    public enum ListType{
    	ConferenceBag,
    	PersonalProgram,
    }
    
    /**
     * Chooses the detail screen on tap and the table or column name used when deleting.
     */
    public enum ItemType{
    	Session, 
    	Exhibitor,
    	Attendee,
    	Catalog,
    	Other,
    	Agenda,
    }
    
    private ListItem.Adapter adapter;
    private ItemType itemType;
    private ListType listType;

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int location, long id) {
		
		Object o = adapterView.getItemAtPosition(location);
		if (o instanceof ListItem) {
			final ListItem item = (ListItem)o;
			
			// Sessions in the personal program cannot be removed when the session is marked
			// mandatory or the event's agenda is read-only. Returning false leaves the long press
			// unconsumed and shows no dialog.
			if (listType == ListType.PersonalProgram && itemType == ItemType.Session){
				DataRecord rec1 = Database.getRecord("persprog", "sessionid", item.getId());
				DataRecord rec2 = Database.getRecord("personalsettings", "eventid", Event.getCurrent().getId());
				
				if(rec1.getString("mandatory", "0").equals("1")||rec2.getString("myagendareadonly", "0").equals("1"))
					return false;
			}
			
			ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(View v, ConfirmDialog dialog) {
					dialog.dismiss();
					if (listType == ListType.ConferenceBag) {
						ContentValues cv = new ContentValues();
						cv.put("deleted", "1");
						cv.put("synced", "0");
						// "Other" entries are matched by their own row id. Every other type is
						// matched by the referenced id plus its table name, e.g. an Exhibitor with
						// id 42 gives tableid '42' AND table_value 'exhibitors'.
						if (itemType == ItemType.Other) {
							Database.update("personal", cv, "type == 'confbag' AND id =='" + escapeSql(item.getId())+"'");
						} else {
							String tablename = item.getId();
							Database.update("personal", cv, "type == 'confbag' AND tableid =='" + escapeSql(tablename) + "' AND table_value == '" + getTableName(itemType) +"'");
						}	
						// The row is flagged deleted and unsynced instead of being removed, and
						// then a sync is started.
						ApiClient.sync(getActivity(),null);
					} else {
						String type = itemType.toString().toLowerCase();
						// The persprog column is the lowercased type plus "id", e.g. Session gives
						// "sessionid". Exhibitor gets an extra "s" to give "exhibitorsid", while
						// the change tracker still receives plain "exhibitor".
						if(type.equals("exhibitor"))type = "exhibitors";
						Database.delete("persprog", type+"id", item.getId());
						ChangeTracker.track(getActivity(), Event.getCurrent().getId(), itemType.toString().toLowerCase(), item.getId());
					}
					// The adapter is updated directly so the row disappears without reloading the
					// list.
					adapter.remove(item);
					adapter.notifyDataSetChanged();
					if (listType == ListType.ConferenceBag) {
						Analytics.instance.track("removeconfbag", StringUtils.encode(getTableName(itemType)), item.getId());
					} else if (listType == ListType.PersonalProgram) {
						Analytics.instance.track("removepersprog", "persprog", item.getId());
					}
				}
			};
			AlertDialogs.show(getActivity(),
					false,
					"", 
					Strings.get("favorites_alert_message_are_you_sure_delete"),
					Strings.get("general_alert_button_yes"), 
					Strings.get("general_alert_button_no"),
					listener,
					null);
		}
		// The long press counts as handled even when the row is not a ListItem.
		return true;
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
        
    @Override
    public void onDestroyView() {
       super.onDestroyView();
       // Drops the drawable reference because rootView outlives the destroyed view hierarchy.
       ImageView img = (ImageView) rootView.findViewById(R.id.emptyimg);
       img.setImageDrawable(null);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Only an adapter that exists and is empty gets the empty-state picture. A null adapter
    	// shows the empty container without setting an image.
    	if(adapter!=null && adapter.getCount() == 0){
        	ImageView emptyImg = (ImageView) rootView.findViewById(R.id.emptyimg);
        	if(listType == ListType.ConferenceBag){
        		emptyImg.setImageResource(R.drawable.empty_conf_bag);
            }else{
            	emptyImg.setImageResource(R.drawable.empty_pers_prog);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emptyImg.getLayoutParams();
            
            // Forces a 200dp square so the picture has a fixed size whatever its intrinsic size.
            params.height = DisplayUtils.dpToPx(200, getActivity());
            params.width = DisplayUtils.dpToPx(200, getActivity());
            emptyImg.setLayoutParams(params);
        }
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter);
		
		getListView().setOnItemLongClickListener(FavoritesListFragment.this);

		// A null or empty adapter shows the empty container with a hint about adding content.
		if (adapter == null || adapter.getCount() == 0) {
			getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
			TextView empty = (TextView) rootView.findViewById(R.id.empty);
			empty.setText(Strings.get("favorites_alert_message_add_content"));
		}
		
	}
    
	/**
	 * Stores the three values in plain fields, so they must be set through this method before the
	 * fragment is attached.
	 */
	public static FavoritesListFragment newInstance(ListItem.Adapter adapter, FavoritesListFragment.ItemType itemType, FavoritesListFragment.ListType listType) {
		
    	FavoritesListFragment frag = new FavoritesListFragment();
    	
    	frag.adapter = adapter;
    	frag.itemType = itemType;
    	frag.listType = listType;
    
    	return frag;
    }
    
    // Reuses the root view if it was already inflated, detaching it from its old parent
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	// A view can have only one parent, so a reused root is detached before it is returned
    	// again.
    	if (NetworkUtils.isNull(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else if (rootView.getParent() != null) {
			((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		return rootView;
    }
    
	@Override
	public void onListItemClick(ListView listView, View view, int location, long id) {
		Object o = listView.getItemAtPosition(location);
		if (o instanceof ListItem) {
			final ListItem item = (ListItem)o;
			String id2 = item.getId();
			
			Intent intent = new Intent();
			// Session, Exhibitor, Attendee and Catalog pass the item id to their detail screen.
			// Other passes a URL read from the "extra" column of its personal row. Agenda falls to
			// default and does nothing.
			switch (itemType) {
				case Session:
					intent.putExtra("id", id2);
					// With this feature on, the session screen also receives isFromAgenda; both
					// branches open the same screen with the same title.
					if(EventUtils.hasFeature("107")){
						intent.putExtra("isFromAgenda", true);
						Navigator.open(getActivity(), intent, Navigator.SESSION, Strings.get("session_title_detail"));
					}else{
						Navigator.open(getActivity(), intent, Navigator.SESSION, Strings.get("session_title_detail"));
					}
					break;
				case Exhibitor:
					intent.putExtra("id", id2);
					Navigator.open(getActivity(), intent, Navigator.EXHIBITOR, Strings.get("exhibitor_title_detail"));
					break;
				case Attendee:
					intent.putExtra("id", id2);
					Navigator.open(getActivity(), intent, Navigator.ATTENDEE, Strings.get("attendee_title_detail"));
					break;
				case Catalog:
					intent.putExtra("id", id2);
					Navigator.open(getActivity(), intent, Navigator.CATALOG, Strings.get("catalog_title_detail"));
					break;
				case Other:
					DataRecord rec = Database.getRecord("personal", "id", id2);
					intent.putExtra("url", rec.getString("extra"));
					Navigator.open(getActivity(), intent, Navigator.OTHER, item.getTitle());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Agenda and Session both map to "sessions". Every current constant has a case, so the default
	 * branch only applies to constants added later.
	 */
	private String getTableName(ItemType type) {
		String tableName;
		switch (type) {
		case Other: tableName = "other"; break;
		case Agenda: tableName = "sessions"; break;
		case Catalog: tableName = "catalog"; break;
		case Session: tableName = "sessions"; break;
		case Attendee: tableName = "attendees"; break;
		case Exhibitor: tableName = "exhibitors"; break;
		default: tableName = type.toString();
		}
		return tableName;
	}
	
}
