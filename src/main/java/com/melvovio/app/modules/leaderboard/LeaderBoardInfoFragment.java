/*
 * Shows a fixed information screen for the leaderboard. The layout is inflated, its points header,
 * description and image description are filled from localized strings, and an analytics event with
 * module "104" and action "info" is recorded once the activity exists.
 */
package com.melvovio.app.modules.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.Localization;

public class LeaderBoardInfoFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.layout_leader_board_info, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Analytics2.track(this, Analytics2.createEvent("104", "info", null));
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Each view id must exist in layout_leader_board_info, otherwise findViewById returns null
		// and the following setter throws.
		TextView pointsHeader = view.findViewById(R.id.tv_points);
		pointsHeader.setText(Localization.get("leaderboard_label_points"));
		
		TextView infoText = view.findViewById(R.id.tv_desc);
		infoText.setText(Localization.get("leaderboard_label_info_text"));
		
		View infoImage = view.findViewById(R.id.iv_info);
		infoImage.setContentDescription(Localization.get("general_label_image"));
	}
}
