package com.melvovio.app.modules.inbox;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;

/**
 * Opens what a notification's link (extra "path": "path:launcherId:&lt;L&gt;/detailId:&lt;D&gt;")
 * points to, in its place. The links that lead here are sessions' and meetings': the session D.
 */
public class DetailActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        // Every "\/" is dropped, then the path is split. Example: "path:launcherId:7/detailId:42"
        // gives "path:launcherId:7" and "42".
        String[] parts = path == null ? new String[0] : path.replace("\\/", "").split("/detailId:");
        // A path without exactly one "/detailId:" opens nothing.
        if (parts.length == 2) {
            Intent i = new Intent();
            i.putExtra("id", parts[1]);
            Navigator.open(this, i, Navigator.SESSION_DETAIL, Localization.get("session_title_detail"));
        }
        // Finishes in every case; this activity shows nothing itself.
        finish();
    }
}
