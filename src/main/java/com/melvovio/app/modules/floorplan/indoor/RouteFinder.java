package com.melvovio.app.modules.floorplan.indoor;

import android.app.Activity;
import android.os.AsyncTask;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the shortest walk between two routing points of an event (table indoor_routing_points),
 * along its paths (indoor_routing_paths: two points a path joins, both ways). Paths may join
 * points of different maps (stairs, lifts), so a route can span floors.
 */
public class RouteFinder {

    public interface ReadyListener {
        void onReady();
    }

    /** A point of a route: on map mapId at x, y (map coordinates). */
    public static class RoutePoint {
        public String id;
        public String mapId;
        public float x;
        public float y;

        public RoutePoint(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            this.x = Float.parseFloat(x);
            // Float.parseFloat throws NumberFormatException on a blank or non-numeric coordinate.
            this.y = Float.parseFloat(y);
        }
    }

    private final String eventId;
    private final Map<String, RoutePoint> points = new HashMap<>();
    private final Map<String, List<String>> links = new HashMap<>();
    private boolean ready;
    private RoutePoint start;

    /** A finder for routes from the map shown; they run over all maps of the event. */
    public RouteFinder(String mapId, String eventId) {
        this.eventId = eventId;
    }

    /** Reads the points and paths in the background; the listener hears on the activity's thread once they are in. */
    public void init(final Activity activity, final ReadyListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            load();
            // ready is set on the UI thread, only after all points and links are in.
            activity.runOnUiThread(() -> {
                ready = true;
                listener.onReady();
            });
        });
    }

    private void load() {
        for (DataRecord r : DatabaseHelper.rawQuery("SELECT * FROM indoor_routing_points WHERE eventid = ?", new String[]{eventId})) {
            points.put(r.get("id"), new RoutePoint(r.get("id"), r.get("mapid"), r.get("x"), r.get("y")));
        }
        for (DataRecord r : DatabaseHelper.rawQuery("SELECT * FROM indoor_routing_paths WHERE eventid = ?", new String[]{eventId})) {
            String from = r.get("frompointid"), to = r.get("topointid");
            // Paths to a point that is not among the event's points are dropped, so every linked
            // id has a point.
            if (points.containsKey(from) && points.containsKey(to)) {
                link(from, to);
                // Linked both ways, so every path can be walked in either direction.
                link(to, from);
            }
        }
    }

    private void link(String from, String to) {
        if (!links.containsKey(from)) {
            links.put(from, new ArrayList<>());
        }
        links.get(from).add(to);
    }

    public boolean isReady() {
        return ready;
    }

    public void setStart(RoutePoint start) {
        this.start = start;
    }

    /**
     * The points from the start to the end, both included, along the shortest walk (straight
     * lines between the points of a path); null when no paths join them. The list may be changed.
     */
    public List<RoutePoint> calculate(RoutePoint end) {
        // Both ends must be loaded points of this event. Calling before the load ends, or with an
        // unknown end, gives null.
        if (start == null || end == null || !points.containsKey(start.id) || !points.containsKey(end.id)) {
            return null;
        }
        Map<String, Double> distance = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        Set<String> done = new HashSet<>();
        // Dijkstra's algorithm: distance holds the best known length to each reached point, and
        // done holds the points whose length is final.
        distance.put(start.id, 0d);
        while (true) {
            String current = null;
            for (Map.Entry<String, Double> e : distance.entrySet()) {
                // A linear scan for the nearest open point, so n points cost about n² steps.
                if (!done.contains(e.getKey()) && (current == null || e.getValue() < distance.get(current))) {
                    current = e.getKey();
                }
            }
            if (current == null) {
                // No open point is left and the end was never reached, so there is no route.
                return null;
            }
            // Stops once the end is the nearest open point, when its length is final. If the start
            // is the end, the route is that one point.
            if (current.equals(end.id)) {
                break;
            }
            done.add(current);
            List<String> next = links.get(current);
            for (int i = 0; next != null && i < next.size(); i++) {
                // Each step is a straight line in map coordinates, also on paths between maps. For
                // example, from 0, 0 to 3, 4 adds 5.
                double d = distance.get(current) + length(points.get(current), points.get(next.get(i)));
                if (!distance.containsKey(next.get(i)) || d < distance.get(next.get(i))) {
                    distance.put(next.get(i), d);
                    previous.put(next.get(i), current);
                }
            }
        }
        LinkedList<RoutePoint> route = new LinkedList<>();
        // Walks back from the end through previous. The start has no previous entry, which ends
        // the loop.
        for (String id = end.id; id != null; id = previous.get(id)) {
            route.addFirst(points.get(id));
        }
        return new ArrayList<>(route);
    }

    private static double length(RoutePoint a, RoutePoint b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
