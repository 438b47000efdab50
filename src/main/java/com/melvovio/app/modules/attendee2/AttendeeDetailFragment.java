/*
 * Shows one registrant record, loaded from the local database by id, as a detail screen. It fills
 * a header with the image or initials, the full name, and a function/company line, then appends
 * rows for description, email, phone, country, address and meta values. The id is read from the
 * fragment arguments first and from saved state only when the arguments carry none.
 * onSaveInstanceState writes the id back under the same "id" key, so a recreated fragment reloads
 * the same record. The launcher id computed while building the view is reused in onActivityResult,
 * which turns a bare 415 result into a link back to this record and finishes the activity.
 */
package com.melvovio.app.modules.attendee2;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.views.RoundedImageView;

public class AttendeeDetailFragment extends BaseFragment {

    /**
     * Record shown on this screen; set in onCreateView and read again by the row click listeners
     * and by onActivityResult.
     */
    DataRecord registrant;
    /**
     * registrantId comes from the arguments or saved state; launcherId is set in onCreateView and
     * later embedded in the link built by onActivityResult.
     */
    private String registrantId,
            launcherId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.attendee_detail, container, false);

        registrantId = getArguments().getString("id");
        if (registrantId != null)
            registrant = Database.get("registrant", "id", registrantId);

        // Saved state is consulted only when the arguments gave no id, so an id passed in the
        // arguments always takes precedence.
        if (savedInstanceState != null && registrantId == null) {
            registrantId = savedInstanceState.getString("id");
            registrant = Database.get("registrant", "id", registrantId);
        }

        // Uses the same "91" module key as the launcher id lookup below.
        Analytics2.track(this, Analytics2.buildUrl("91", "detail", registrantId));

        ImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
        TextView name = (TextView) rootView.findViewById(R.id.name), sub = (TextView) rootView.findViewById(R.id.sub);


        // Derived from the record's "eventid" and kept for the link built in onActivityResult.
        launcherId = EventUtils.getLauncherId("91", registrant.get("eventid"));


        // With an image URL the picture is loaded; without one the picture is hidden and a text
        // view of initials is shown instead.
        if (registrant.has("imageurl"))
            ImageLoader.load(image, registrant.get("imageurl", false));
        else {
            image.setVisibility(View.GONE);

            TextView initial = (TextView) rootView.findViewById(R.id.initial);
            initial.setVisibility(View.VISIBLE);

            String name2 = registrant.get("firstname") + " " + registrant.get("name");
            // trimmed so that an empty first name does not yield an empty first part
            String[] names = name2.trim().split(" +");

            // Takes the first letter of up to two name parts, e.g. "Ann" + "Lee" splits to
            // ["Ann","Lee"] giving "AL", and "" + "Lee" trims to "Lee" giving "L"; when both parts
            // are empty the split yields [""] and the initials stay empty.
            String init = (names[0].length() > 0 ? names[0].substring(0, 1) : "") + (names.length > 1 ? names[1].substring(0, 1) : "");
            initial.setText(init.toUpperCase());
        }


        // Joins first name and name with one space only when both are non-empty, e.g. "Ann Lee",
        // "Lee" or "Ann"; the name view is hidden when both are empty.
        StringBuilder nameBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(registrant.get("firstname"))) {
            nameBuilder.append(registrant.get("firstname"));
        }

        if (!StringUtils.isEmpty(registrant.get("name"))) {
            if (StringUtils.isEmpty(nameBuilder.toString())) {
                nameBuilder.append(registrant.get("name"));
            } else {
                nameBuilder.append(" ");
                nameBuilder.append(registrant.get("name"));
            }
        }

        if (StringUtils.isEmpty(nameBuilder.toString())) {
            name.setVisibility(View.GONE);
        } else {
            name.setText(nameBuilder);
        }


        // The subtitle is the function, then ", " and the company when a function exists, e.g.
        // "CEO, Acme"; with no function the company gets a single leading space, e.g. " Acme".
        String function = registrant.get("function", "");
        if (registrant.has("company")) {
            function += function.length() > 0 ? ", " : " ";
            function += registrant.get("company");
        }
        sub.setText(function);

        if (registrant.has("description")) {

            // The description is rendered as HTML before it is added as a row.
            LinearLayout layout = ViewUtils.addRow(rootView, Html.fromHtml(registrant.get("description")));
            layout.setBackgroundDrawable(ViewUtils.getRowBackground());
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        }

        // Unlike the rows below, the email row is added without a has() check; tapping it starts
        // an email to that address.
        final View viewParent = ViewUtils.addRow(rootView, registrant.get("email"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.sendEmail(getActivity(), registrant.get("email"));
            }
        }, ViewUtils.createIconDrawable(getActivity(), R.drawable.icon_email, Localization.get("actionImageOverlayColor")));
        viewParent.setBackgroundDrawable(ViewUtils.getRowBackground());

        if (registrant.has("phonenr")) {
            final View viewParent2 = ViewUtils.addRow(rootView, registrant.get("phonenr"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.call(getActivity(), registrant.get("phonenr"),AttendeeDetailFragment.this);

                }
            }, ViewUtils.createIconDrawable(getActivity(), R.drawable.icon_tel, Localization.get("actionImageOverlayColor")));
            viewParent2.setBackgroundDrawable(ViewUtils.getRowBackground());
        }

        if (registrant.has("country")) {
            // This row has no click listener and no row background, so the country is display
            // only.
            ViewUtils.addRow(rootView, registrant.get("country"), null, ViewUtils.createIconDrawable(getActivity(), R.drawable.icon_flag, Localization.get("actionImageOverlayColor")));

        }

        if (registrant.has("address")) {
            final View viewParent2 = ViewUtils.addRow(rootView, registrant.get("address"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.openMap(getActivity(), registrant.get("address"));
                }
            }, ViewUtils.createIconDrawable(getActivity(), R.drawable.icon_navigate_white, Localization.get("actionImageOverlayColor")));
            viewParent2.setBackgroundDrawable(ViewUtils.getRowBackground());
        }
        // Appends the meta values stored for this registrant id.
        ViewUtils.addMetaValue(this, "registrantmetavalue", "registrantid", registrantId, rootView, false);


        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id so the saved-state fallback in onCreateView can reload the same record.
        outState.putString("id", registrantId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so registrant and launcherId keep
        // their values.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a 415 result that arrives without data is rewritten, e.g. launcherId "L" and id "7"
        // give the link "/launcherId:L/detailId:7" together with the record's event id.
        if (resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", registrant.get("eventid"));
            data.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + registrantId);

            getActivity().setResult(415, data);
            getActivity().finish();
        }

        // When the branch above ran, super receives the newly built intent instead of null.
        super.onActivityResult(requestCode, resultCode, data);
    }


}
