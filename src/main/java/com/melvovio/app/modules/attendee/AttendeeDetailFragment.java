/*
 * Shows an attendee's details from a vCard string passed in the fragment arguments under "vcard".
 * The string is parsed with ez-vcard and initials are shown instead of a photo. A name line and a
 * title/organization line are filled in. Action rows are added to the root view for the first
 * email and for each telephone number, and tapping a row hands off to IntentUtils to send an email
 * or place a call.
 */
package com.melvovio.app.modules.attendee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.ListProperty;
import ezvcard.property.SimpleProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Title;

public class AttendeeDetailFragment extends BaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.attendee_detail, container, false);
		
		// Only the first card in the parsed string is used, even if the string holds several.
		final VCard vCard = Ezvcard.parse(getArguments().getString("vcard")).first();
		
		final RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
		TextView name = (TextView) rootView.findViewById(R.id.name);
		TextView sub = (TextView) rootView.findViewById(R.id.sub);
		
		// The photo view is always hidden in this screen, and the initials view takes its place.
		image.setVisibility(View.GONE);
        TextView initial = rootView.findViewById(R.id.initial);
        initial.setVisibility(View.VISIBLE);

		
        SimpleProperty n = vCard.getFormattedName();
        if(n != null){
            // The split is on runs of spaces, so "ada  lovelace" gives ["ada", "lovelace"] and the
            // initials "AL". A single word such as "Ada" gives "A".
            String[] parts = n.getValue().toString().split(" +");
            String iniText = parts[0].substring(0, 1) + (parts.length>1?parts[1].substring(0, 1):"");
            initial.setText(iniText.toUpperCase());
            name.setText(n.getValue().toString());
        }

        ListProperty org = vCard.getOrganization();
        String subText = "";
        if(org != null){
            String org_name = "";
            if(org.getValues().size() > 0)
                org_name = ((String) org.getValues().get(0));

            String title = "";
            if(vCard.getTitles().size() > 0)
            title = ((Title) vCard.getTitles().get(0)).getValue();

            // The subtitle is built only when an organization is present, and the first title is
            // used. For example, title "Chair" and organization "Board" give "Chair, Board". With
            // no title the result is " Board", with a leading space.
            subText = title + (title.length()>0 ? ", " : " ") + org_name;
        }
        sub.setText(subText);
		
		// Only the first email gets a row, and its listener reads that email again from the card
		// when tapped.
		if(vCard.getEmails().size()>0){
			View email = ViewUtils.addActionRow(rootView, vCard.getEmails().get(0).getValue(), new OnClickListener() {@Override public void onClick(View v) {
				IntentUtils.sendEmail(getActivity(), vCard.getEmails().get(0).getValue());
			}}, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_email, Localization.Strings.getColor("actionImageOverlayColor")));
            email.setBackgroundDrawable(ViewUtils.getRowBackground());
		}
		
		// Rows are added in card order, one per number, and each listener captures its own
		// telephone. The fragment is passed to callNumber along with the number.
		for(final Telephone telephone : vCard.getTelephoneNumbers()){
			View phone = ViewUtils.addActionRow(rootView, telephone.getText(), new OnClickListener() {@Override public void onClick(View v) {
				IntentUtils.callNumber(getActivity(), telephone.getText(), AttendeeDetailFragment.this);
			}}, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_tel, Localization.Strings.getColor("actionImageOverlayColor")));
            phone.setBackgroundDrawable(ViewUtils.getRowBackground());
		}
		
		return rootView;
	}
}
