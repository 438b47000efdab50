/*
 * Shows the child groups of one parent group from the local database and lets the user either open
 * a group or tick groups. onActivityCreated copies the arguments into fields and then calls
 * loadGroups, which runs the query and picks an adapter. If any listed group has no subgroups, the
 * list becomes a multi-choice list whose ticks are merged into the "selecteditems" preference;
 * otherwise it is a plain list. Tapping a group moves to a child screen with that group as the new
 * parent, and the Done action navigates up to the calling screen.
 */
package com.melvovio.app.modules.lists;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.app.NavUtils;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.AppListFragment;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DbUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.MultiChoiceAdapter;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.MenuHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupListFragment extends AppListFragment {

    /**
     * Preferences file "multiplechoice"; its "selecteditems" entry holds comma-joined group keys
     * such as "group:12", and keys that are not in this list are left unchanged.
     */
    private SharedPreferences selectionPrefs;
    private String callerClazz, eventId, type, typeId, mapId;
    private MultiChoiceAdapter multiChoiceAdapter;
    /**
     * True when at least one listed group has no subgroups; it decides both which adapter is used
     * and which taps open a group.
     */
    private boolean hasEmptyGroups;

    /**
     * Row ids get the prefix "group:" and childcount gets "childcount:N", where N comes from the
     * self LEFT JOIN counting groups whose parentid is this group, so a leaf still appears with N
     * = 0. Single quotes in typeId are doubled to keep it one string literal. Rows are ordered by
     * order_value as a number (the +0) descending, then by name ignoring case.
     */
    private String buildGroupQuery() {
        return "SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, '' AS sub2, groups.imageurl AS img, groups.order_value AS order_value, '' AS premium, 'childcount:' || count(g2.id) as childcount" +
                " FROM groups" +
                " LEFT JOIN groups g2 ON groups.id = g2.parentid" +
                " WHERE groups.parentid == '" + typeId.replace("'", "''") + "'" +
                " GROUP BY groups.id" +
                " ORDER BY groups.order_value +0 DESC, text COLLATE NOCASE";
    }

    /**
     * For type "parentid" it totals non-empty image URLs across child groups and the catalog,
     * exhibitor and attendee items linked to group typeId through groupitems; otherwise typeId is
     * treated as an item and it counts image-bearing groups that contain it. Any total other than
     * "0" returns true.
     */
    private boolean hasImages() {
        final String escapedTypeId = typeId.replace("'", "''");
        List<DataRecord> list;
        if (type.equals("parentid")) {
            list = DatabaseHelper.database.queryList(
                    String.format("SELECT SUM(num) AS total FROM (" +
                            "SELECT COUNT(groups.imageurl) AS num FROM groups WHERE parentid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' UNION " +
                            "SELECT COUNT(catalog.imageurl) AS num FROM catalog INNER JOIN groupitems ON catalog.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' UNION " +
                            "SELECT COUNT(exhibitors.imageurl) AS num FROM exhibitors INNER JOIN groupitems ON exhibitors.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' UNION " +
                            "SELECT COUNT(attendees.imageurl) AS num FROM attendees INNER JOIN groupitems ON attendees.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '')", escapedTypeId));
        } else {
            list = DatabaseHelper.database.queryList(String.format("SELECT COUNT(groups.imageurl) AS total FROM groups INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemid == '%1$s' WHERE imageurl IS NOT NULL AND imageurl != ''", escapedTypeId));
        }

        return !list.get(0).getString("total").equals("0");
    }

    private void loadGroups() {
        final ArrayList<Object> items = DbUtils.queryItems(
                buildGroupQuery(),
                new DbUtils.QueryOptions("text", "sub1", "sub2", "premium", "img", false, null, "childcount"),
                false
        );
        // Reset before scanning so a reload does not keep a stale flag.
        hasEmptyGroups = false;
        // Shadows the field: after the loop it holds the prefix of the last ListItem key, or ""
        // when no rows come back, in which case neither branch below sets an adapter.
        String type = "";
        for (Object obj : items) {
            if (obj instanceof ListItem) {
                String key = ((ListItem) obj).getKey();
                type = key.split(":")[0];
                if (type.equals("group")) {
                    // Runs one extra count query per group row; a single leaf is enough to switch
                    // on multi-choice mode.
                    final int count = DatabaseHelper.database.count("groups", "parentid", key.split(":")[1]);
                    if (count == 0) {
                        hasEmptyGroups = true;
                    }
                }
            }
        }

        if (hasEmptyGroups) {
            multiChoiceAdapter = new MultiChoiceAdapter(getActivity(), items, new MultiChoiceAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(List<String> selectedItems) {
                    // Merges the adapter's current ticks into the stored selection, touching only
                    // group keys in this list. A key that is both stored and ticked stays, a
                    // stored key that is no longer ticked is removed, and a newly ticked key is
                    // added. For example, stored [group:1, group:9] with ticks [group:2] in a list
                    // of 1 and 2 gives [group:9, group:2].
                    final ArrayList<String> selected = new ArrayList<String>(
                            Arrays.asList(selectionPrefs.getString("selecteditems", "").split(",")));

                    for (Object obj : items) {
                        if (obj instanceof ListItem) {
                            final String key = ((ListItem) obj).getKey();
                            if (key.split(":")[0].equals("group")) {
                                if (!((selected.contains(key) && selectedItems.contains(key)))) {
                                    if (selected.contains(key)) {
                                        selected.remove(key);
                                    } else {
                                        if (selectedItems.contains(key))
                                            selected.add(key);
                                    }
                                }
                            }
                        }
                    }
                    // commit() writes synchronously, so the stored value is complete when this
                    // returns.
                    selectionPrefs.edit().putString("selecteditems", TextUtils.join(",", selected)).commit();
                }
            }, true);
            // Restores earlier ticks from the same preference before the adapter is attached.
            final ArrayList<String> selected = new ArrayList<String>(
                    Arrays.asList(selectionPrefs.getString("selecteditems", "").split(",")));
            multiChoiceAdapter.setSelection(selected);
            setListAdapter(multiChoiceAdapter);
        } else if (type.equals("group")) {
            setListAdapter(new ListItem.Adapter(
                    getActivity(),
                    items,
                    hasImages() ? R.drawable.l_def_exhibitors : 0)
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 64 is the id given to the Done item in onCreateOptionsMenu.
        if (item.getItemId() == 64) {
            try {
                // Goes up to BaseActivity showing callerClazz for the same event, with
                // doNotRemoveSelection set and the map id when one was passed in.
                Intent i = new Intent(getActivity(), BaseActivity.class);
                i.putExtra("clazz", callerClazz);
                i.putExtra("eventid", eventId);
                i.putExtra("doNotRemoveSelection", true);
                if (mapId != null) i.putExtra("mapid", mapId);
                NavUtils.navigateUpTo(getActivity(), i);
            } catch (Exception e) {
                getActivity().finish();
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the adapter and the cached root view once the view is gone.
        multiChoiceAdapter = null;
        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a launcher view on every resume, using the optional "launcherid" argument.
        Analytics.tracker.track("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this the framework never calls onCreateOptionsMenu and the Done item is missing.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        new MenuHelper(this).addMenu(menu, inflater);
        menu.add(0,64,0, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached root view must be detached from its old parent before it is returned, since a
        // View can have only one parent; recreated marks the reuse.
        if (NetworkUtils.isNull(rootView)) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            recreated = true;
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle bundle = getArguments();
        // Fields are filled here before loadGroups, because the query and hasImages read type and
        // typeId.
        type = bundle.getString("type", "parentid");
        typeId = bundle.getString("typeid", "0");
        eventId = bundle.getString("eventid");
        callerClazz = bundle.getString("callerClazz");
        // Mode 0 is MODE_PRIVATE.
        selectionPrefs = getActivity().getSharedPreferences("multiplechoice", 0);

        mapId = bundle.getString("mapid", null);

        Analytics2.init(this,
                Analytics2.create("2", "list", null)
        );

        getListView().setFastScrollEnabled(false);
        loadGroups();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final Object o = l.getItemAtPosition(position);
        if (o instanceof ListItem) {
            final ListItem li = (ListItem) o;
            final String key = li.getKey();
            String[] typeArray = key.split(":");
            final String type = typeArray[0];
            final String typeId = typeArray[1];
            // In multi-choice mode a leaf group (extraInfo containing "childcount:0") is only
            // ticked, not opened; in plain mode every group opens. The next screen gets type
            // "parentid" with this group's id and keeps the event, caller and map.
            if (type.equals("group") && (!hasEmptyGroups || !li.extraInfo.contains("childcount:0"))) {
                Intent i = new Intent();
                i.putExtra("type", "parentid");
                i.putExtra("typeid", typeId);
                i.putExtra("eventid", eventId);
                i.putExtra("callerClazz", callerClazz);
                if (mapId != null) i.putExtra("mapid", mapId);

                // Copies the group's loggingpath into the intent when the record has that field.
                final DataRecord record = DatabaseHelper.database.getRecord("groups", "id", typeId);
                if (record.hasField("loggingpath")) {
                    i.putExtra("loggingpath", record.getString("loggingpath"));
                }

                Navigator.navigate(getActivity(), i, Navigator.ANIMATION, li.getTitle(), Navigator.Transition.ActivityChild, false);

            }
        }
    }
}
