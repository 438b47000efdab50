package com.melvovio.app.modules.agenda;

import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's agenda of the current event and its rules, from the event's personalsettings: kept
 * on this device (localagenda "1": table myagenda) or on the server (the personal programme, table
 * persprog); read-only (myagendareadonly "1"); whether overlapping sessions may both be on it
 * (allowoverlap "1"). Adding needs the agenda module (107), registration the registration module
 * (43).
 */
public class AgendaManager {
    private static final AgendaManager INSTANCE = new AgendaManager();

    public static AgendaManager getInstance() {
        return INSTANCE;
    }

    private static DataRecord settings() {
        return DatabaseHelper.getRecord("personalsettings", "eventid", Event.getInstance().getId());
    }

    public boolean isLocalAgenda() {
        return settings().get("localagenda", "0").equals("1");
    }

    public boolean isLocalMode() {
        return isLocalAgenda();
    }

    public boolean isLocked() {
        return settings().get("myagendareadonly", "0").equals("1");
    }

    public boolean isReadOnly() {
        return isLocked();
    }

    public boolean isAgendaLocked() {
        return isLocked();
    }

    public boolean allowsOverlap() {
        return settings().get("allowoverlap", "0").equals("1");
    }

    public boolean isBusy() {
        return allowsOverlap();
    }

    /** The server's agenda can be used: a registrant is signed in. */
    public boolean isReady() {
        return UserSession.isLoggedIn();
    }

    public boolean isAddDisabled() {
        return !EventUtils.isModuleEnabled("107");
    }

    public boolean isRegistrationEnabled() {
        return EventUtils.isModuleEnabled("43");
    }

    public boolean isAgendaOpen() {
        return isRegistrationEnabled();
    }

    /** Whether the user has any session on the agenda. */
    public boolean isUserRegistered() {
        return !agenda().isEmpty();
    }

    public boolean hasConflict(String date, String start, String end) {
        return !getConflictingSessions(date, start, end).isEmpty();
    }

    /** The agenda's sessions on the date whose times ("09h30" or "09:30") overlap start to end. */
    public List<DataRecord> getConflictingSessions(String date, String start, String end) {
        List<DataRecord> conflicts = new ArrayList<>();
        for (DataRecord s : agenda()) {
            if (s.get("date", "").equals(date) && minutes(s.get("starttime")) < minutes(end) && minutes(start) < minutes(s.get("endtime"))) {
                conflicts.add(s);
            }
        }
        return conflicts;
    }

    public List<DataRecord> getConflicts(String date, String start, String end) {
        return getConflictingSessions(date, start, end);
    }

    private List<DataRecord> agenda() {
        String table = isLocalAgenda() ? "myagenda" : "persprog";
        return DatabaseHelper.rawQuery("SELECT * FROM sessions WHERE eventid = ? AND id IN (SELECT sessionid FROM " + table + ")", new String[]{Event.getInstance().getId()});
    }

    private static int minutes(String time) {
        String[] hm = (time == null ? "" : time).replace("h", ":").split(":");
        try {
            return Integer.parseInt(hm[0].trim()) * 60 + (hm.length > 1 ? Integer.parseInt(hm[1].trim()) : 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
