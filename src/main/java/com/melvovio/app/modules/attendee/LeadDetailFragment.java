package com.melvovio.app.modules.attendee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ViewUtils;

/**
 * A lead that is neither a registrant nor a vCard: the scanned text of the argument "description".
 */
public class LeadDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_scrollview, container, false);
        ViewUtils.addRow(rootView.findViewById(R.id.content), getArguments().getString("description"));
        return rootView;
    }
}
