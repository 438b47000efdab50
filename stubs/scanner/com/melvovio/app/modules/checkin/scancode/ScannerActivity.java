/*
 * Stand-in for the code scanner (a camera device): instead of reading a badge or QR code through
 * the camera, it takes the code typed into its text field, or given as the extra "code" (as a
 * scan that succeeds at once), and hands it to onScanned. By default the scanner's opener gets it
 * as the extra "SCAN_RESULT" of a RESULT_OK result.
 */
package com.melvovio.app.modules.checkin.scancode;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Localization;

public class ScannerActivity extends TCActivity {
    protected EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localization.get("scan_title_scan"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        code = new EditText(this);
        code.setHint(Localization.get("scan_label_enter_code"));
        Button scan = new Button(this);
        scan.setText(Localization.get("general_action_scan"));
        scan.setOnClickListener(v -> {
            if (code.getText().toString().trim().length() > 0) {
                onScanned(code.getText().toString().trim());
            }
        });
        layout.addView(code);
        layout.addView(scan);
        ((ViewGroup) findViewById(R.id.container)).addView(layout);
        String given = getIntent().getStringExtra("code");
        if (given != null) {
            onScanned(given);
        }
    }

    /** A code was read. */
    protected void onScanned(String code) {
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        finish();
    }
}
