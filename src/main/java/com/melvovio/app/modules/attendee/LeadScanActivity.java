/*
 * Stores each code the scanner reads as a lead of the event named by the intent extra "eventid",
 * linked to that event's registrant with the same scan code, and then closes. A lead is written
 * with a random guid and synced "0", so SyncTask later sends it and then marks it synced by that
 * guid. The options menu adds a help item that opens the lead help screen.
 */
package com.melvovio.app.modules.attendee;

import android.content.ContentValues;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.melvovio.app.modules.checkin.scancode.ScannerActivity;
import com.melvovio.app.modules.help.HelpFragment;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Scans a lead for the event of the extra "eventid": each code read (or typed) is stored as a new
 * lead of the signed-in user, not yet synced, with the registrant whose scan code it is. Its help
 * item explains scanning.
 */
public class LeadScanActivity extends ScannerActivity {
    private static final int HELP = 1;

    @Override
    protected void onScanned(String code) {
        String eventId = getIntent().getStringExtra("eventid");
        // The registrant is matched on both event and scan code, so a code from another event does
        // not match.
        DataRecord registrant = DatabaseHelper.getRecord("registrant", "eventid = ? AND scancode = ?", new String[]{eventId, code});
        SimpleDateFormat now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The time is in GMT with an English locale, so the stamp does not depend on the device's
        // zone or digits: 14:05 on a device at GMT+2 is stored as 12:05.
        now.setTimeZone(TimeZone.getTimeZone("GMT"));
        ContentValues lead = new ContentValues();
        lead.put("guid", UUID.randomUUID().toString());
        lead.put("eventid", eventId);
        lead.put("scannedcode", code);
        // With no matching registrant, the lead keeps the scanned code and gets registrant id "0".
        lead.put("scannedregistrantid", registrant.get("id", "0"));
        lead.put("userid", UserSession.getUserId(this));
        lead.put("deleted", "0");
        lead.put("synced", "0");
        lead.put("timestampcreated", now.format(new Date()));
        DatabaseHelper.insert("leads", lead);
        // One scan makes one lead, then the screen closes.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, HELP, Menu.NONE, Localization.get("general_action_help")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == HELP) {
            // The extra "screen" set to "lead" picks the help text shown.
            Navigator.open(this, new Intent().putExtra("screen", "lead"), HelpFragment.class, Localization.get("general_action_help"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
