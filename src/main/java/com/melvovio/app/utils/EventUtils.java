package com.melvovio.app.utils;

import java.util.HashMap;

/**
 * The modules of an event: its launchers, by module type (launchers.moduletypeid).
 */
public final class EventUtils {
    /** Tables of the items that a shared link can point to. */
    public static final String EXHIBITOR = "exhibitors";
    public static final String SPEAKER = "speakers";
    public static final String SPONSOR = "sponsors";
    public static final String CONTACT = "registrant";
    public static final String PLACE = "places";

    /**
     * Module type ids are kept as strings, to be compared with launchers.moduletypeid in SQL.
     */
    public static final String MODULE_SESSIONS = "10";
    public static final String CHECKIN = "93";
    /** The event permission under which check-in can't be toggled from the menu. */
    public static final String RESTRICTED = "restricted";

    /** Table to the module type that shows its items. Sponsors have no module here. */
    public static final HashMap<String, String> moduleTypeIds = new HashMap<>();

    static {
        fillModuleTypeIds(moduleTypeIds);
    }

    private EventUtils() {
    }

    /**
     * Adds to the given map, replacing any earlier values for these tables, so callers can fill a
     * map of their own.
     */
    public static void fillModuleTypeIds(HashMap<String, String> ids) {
        ids.put("sessions", MODULE_SESSIONS);
        ids.put(EXHIBITOR, "2");
        ids.put(SPEAKER, "40");
        ids.put(CONTACT, "91");
        ids.put(PLACE, "54");
    }

    /** The event's launcher of the module type, or an empty record. */
    private static DataRecord launcher(String typeId, String eventId) {
        return DatabaseHelper.getRecord("launchers", "eventid = ? AND moduletypeid = ?", new String[]{eventId, typeId});
    }

    /** True when the event has a launcher of the module type. */
    public static boolean isModuleEnabled(String typeId, String eventId) {
        // An empty record means no launcher row matched.
        return !launcher(typeId, eventId).values.isEmpty();
    }

    /** The same for the current event. */
    public static boolean isModuleEnabled(String typeId) {
        // The current event is read at call time, so the answer follows Event.load.
        return isModuleEnabled(typeId, Event.getInstance().getId());
    }

    /**
     * Each of these asks only whether the event has a launcher of the type.
     */
    public static boolean isEnabled(String typeId, String eventId) {
        return isModuleEnabled(typeId, eventId);
    }

    public static boolean isAvailable(String typeId, String eventId) {
        return isModuleEnabled(typeId, eventId);
    }

    public static boolean isTypeEnabled(String typeId, String eventId) {
        return isModuleEnabled(typeId, eventId);
    }

    public static boolean matches(String typeId, String eventId) {
        return isModuleEnabled(typeId, eventId);
    }

    public static boolean isEnabled(String typeId) {
        return isModuleEnabled(typeId);
    }

    public static boolean hasFeature(String typeId) {
        return isModuleEnabled(typeId);
    }

    public static boolean hasModule(String typeId) {
        return isModuleEnabled(typeId);
    }

    /**
     * True when the current event has no launcher of the type.
     */
    public static boolean isModuleHidden(String typeId) {
        return !isModuleEnabled(typeId);
    }

    /** The title of the event's module of that type; "" when the event has none. */
    public static String getTitle(String typeId, String eventId) {
        return launcher(typeId, eventId).get("title", false);
    }

    /**
     * Each of these returns the launcher's title, as getTitle does.
     */
    public static String getModuleTitle(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    public static String getKey(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    public static String getLabel(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    public static String getSetting(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    public static String getTrackingName(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    public static String getFeatureValue(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    public static String getModuleSetting(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    public static String formatString(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    public static String getModuleName(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    public static String getLocalizedTitle(String typeId, String eventId) {
        return getTitle(typeId, eventId);
    }

    /** The id of the event's launcher of that type; "" when the event has none. */
    public static String getLauncherId(String typeId, String eventId) {
        return launcher(typeId, eventId).get("id", false);
    }

    /**
     * The link ("launcherId:<id>") of the current event's module of that type, that a notification
     * path opening it starts with; "" when the event has no such module.
     */
    public static String getTypeValue(String typeId, String type) {
        String id = getLauncherId(typeId, Event.getInstance().getId());
        // For example, launcher id 57 gives "launcherId:57".
        return id.isEmpty() ? "" : "launcherId:" + id;
    }

    /** True when the current event's permissions are the given one. */
    public static boolean isRestricted(String permission) {
        // The match is exact and case-sensitive.
        return DatabaseHelper.getRecord("events", "id", Event.getInstance().getId()).get("permissions", "public").equals(permission);
    }

    /** True when the event lists attendees (module 14), so an attendee not stored is fetched. */
    public static boolean isSyncNeeded(String eventId) {
        return isModuleEnabled("14", eventId);
    }
}
