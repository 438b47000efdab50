/*
 * The constructor only stores its inputs. start runs load on AsyncTask's shared thread pool, and
 * the listener gets the finished list once from that thread, so it has to move to the UI thread
 * itself before it touches views. load runs three queries with the same two arguments and lists
 * exhibitors first, then sessions, then the maps inside this one. Each call to start queries
 * again.
 */
package com.melvovio.app.modules.floorplan.indoor;

import android.os.AsyncTask;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.floorplan2.FloorplanMarker;
import com.melvovio.app.modules.floorplan2.markers.ExhibitorMarker;
import com.melvovio.app.modules.floorplan2.markers.SessionMarker;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;

import java.util.ArrayList;

/**
 * Loads the markers of a map in the background: its exhibitors (x1, y1), its sessions (xpos,
 * ypos) and the maps inside it (x, y), skipping those placed at 0, 0. The listener hears on the
 * loading thread.
 */
public class MarkerLoader {

    public interface Listener {
        void onMarkersLoaded(ArrayList<FloorplanMarker> markers);
    }

    private final BaseFragment fragment;
    private final Listener listener;
    private final String mapId;
    private final String eventId;
    private final float scale;

    public MarkerLoader(BaseFragment fragment, Listener listener, String mapId, String eventId, float scale) {
        this.fragment = fragment;
        this.listener = listener;
        this.mapId = mapId;
        this.eventId = eventId;
        this.scale = scale;
    }

    public void start() {
        // Nothing cancels the task, so the listener is called even if the fragment has gone.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> listener.onMarkersLoaded(load()));
    }

    private ArrayList<FloorplanMarker> load() {
        // mapId is matched against mapid for exhibitors and sessions, but against parentId for
        // maps, which gives the maps inside this one.
        String[] args = {mapId, eventId};
        ArrayList<FloorplanMarker> markers = new ArrayList<>();
        // Coordinates are compared as text: an empty x1 or y1, or both equal to '0', leaves the
        // exhibitor out.
        for (DataRecord r : DatabaseHelper.rawQuery("SELECT * FROM exhibitors WHERE mapid = ? AND eventid = ? AND x1 != '' AND y1 != '' AND NOT (x1 = '0' AND y1 = '0')", args)) {
            markers.add(new ExhibitorMarker(fragment, r, "x1", "y1", scale));
        }
        for (DataRecord r : DatabaseHelper.rawQuery("SELECT * FROM sessions WHERE mapid = ? AND eventid = ? AND xpos != '' AND ypos != '' AND NOT (xpos = '0' AND ypos = '0')", args)) {
            markers.add(new SessionMarker(fragment, r, "xpos", "ypos", scale));
        }
        for (DataRecord r : DatabaseHelper.rawQuery("SELECT * FROM map WHERE parentId = ? AND eventid = ? AND x != '' AND y != '' AND NOT (x = '0' AND y = '0')", args)) {
            markers.add(new GroupMarker(fragment, r, scale));
        }
        return markers;
    }
}
