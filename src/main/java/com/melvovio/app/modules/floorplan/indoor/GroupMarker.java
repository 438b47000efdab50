package com.melvovio.app.modules.floorplan.indoor;

import android.content.Intent;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.floorplan2.FloorplanMarker;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;

/**
 * A map inside the one shown (table map, parentId the shown map's id), marked where it lies on
 * it (its x, y). Chosen, it opens that map.
 */
public class GroupMarker extends FloorplanMarker {
    public String mapId;
    private final String eventId;

    public GroupMarker(BaseFragment fragment, DataRecord map, float scale) {
        // Placed at the record's x, y and titled by its "title".
        super(fragment, map, "x", "y", "title", scale);
        mapId = map.get("id");
        eventId = map.get("eventid");
    }

    /**
     * Opens the marker's map showing the exhibitors of the chosen categories (group ids; none:
     * no filter), keeping the choice for the maps around it.
     */
    public void filterGroups(ArrayList<String> groupIds) {
        Intent i = new Intent();
        i.putExtra("eventid", eventId);
        i.putExtra("mapid", mapId);
        i.putExtra("doNotRemoveSelection", true);
        // Without groupid, the opened map shows exhibitors with no category filter.
        if (groupIds != null) {
            i.putStringArrayListExtra("groupid", groupIds);
        }
        Navigator.start(fragment.getActivity(), i, Navigator.TYPE_MAP, description);
    }
}
