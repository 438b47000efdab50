/*
 * Builds a help screen whose entries depend on the "screen" argument, then lists each entry's
 * localized title, description and icon in a scroll view. onCreateView reads the arguments,
 * inflates or reuses the root view, and fills a list of help entries. addHelpCells then inflates a
 * cell for each entry, alternating between two cell layouts. onCreateView sets pageId before
 * onActivityCreated logs the analytics event, and onDestroyView clears the view references so the
 * next onCreateView inflates a new root.
 */
package com.melvovio.app.modules.help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Localization;

import java.util.ArrayList;

public class HelpFragment extends BaseFragment {
    /**
     * Set from getLayoutInflater in onCreateView and used by addHelpCells to inflate each cell;
     * cleared in onDestroyView.
     */
    private LayoutInflater inflater;
    /**
     * Container with id content inside rootView; every help cell is appended to it.
     */
    private LinearLayout contentLayout;
    /**
     * Holds localization keys rather than display text; addHelpCells resolves both keys through
     * Localization.Strings.get when it builds the cell.
     */
    private class HelpItem {
        public String title;
        public String description;
        public int iconResId;
        public HelpItem(String t, String d, int resId){
            this.title = t;
            this.description = d;
            this.iconResId = resId;
        }
    }

    /**
     * Copy of the "screen" argument, read by addHelpCells to choose which row indexes get the
     * inverted layout.
     */
    String screen;
    /**
     * Assigned only by the screen branches in onCreateView and sent with the analytics event in
     * onActivityCreated.
     */
    String pageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ArrayList<HelpItem> helpList = new ArrayList<HelpItem>();

        // Keys read here are "screen", "showlike" and "dislike"; both flags default to false when
        // absent.
        final Bundle bundle = getArgs();
        final String scr = bundle.getString("screen");
        boolean showLike = bundle.getBoolean("showlike", false);
        boolean showDislike = bundle.getBoolean("dislike", false);
        screen = scr;

        if (rootView == null) { // create a new instance if there isn't one yet
            // A view can have only one parent, so a reused rootView is detached first; otherwise
            // the container could not add it again.
            rootView = inflater.inflate(R.layout.layout_scrollview, container, false);
        } else {
           // The view is reused, so first remove it from its current parent
           if (rootView.getParent() != null)
               ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        // Stored so that addHelpCells, which takes only the list, can inflate cells.
        this.inflater = getLayoutInflater(savedInstanceState);

        // "lead" and "checkin" list the same five entries in the same order and differ only in
        // pageId.
        if (scr.equals("lead")) {

            pageId = "91";

            helpList.add(new HelpItem("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            helpList.add(new HelpItem("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            helpList.add(new HelpItem("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            helpList.add(new HelpItem("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            helpList.add(new HelpItem("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        } else if (scr.equals("checkin")) {

            pageId = "93";

            helpList.add(new HelpItem("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            helpList.add(new HelpItem("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            helpList.add(new HelpItem("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            helpList.add(new HelpItem("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            helpList.add(new HelpItem("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        } else if (scr.equals("attendee")) {

            // For attendee, both entries depend on flags; with showlike and dislike both false the
            // list stays empty and no cells are added.
            pageId = "102";

            if(showLike)
                helpList.add(new HelpItem(Constants.LIKE_TITLE, Constants.LIKE_DESCRIPTION, R.drawable.help_icon_like));

            if(showDislike)
                helpList.add(new HelpItem(Constants.DISLIKE_TITLE, Constants.DISLIKE_DESCRIPTION, R.drawable.help_icon_dislike));

        } else if (scr.equals("moderator")) {

            pageId = "102";

            if(showLike)
                helpList.add(new HelpItem(Constants.LIKE_TITLE, Constants.LIKE_DESCRIPTION, R.drawable.help_icon_like));

            if(showDislike)
                helpList.add(new HelpItem(Constants.DISLIKE_TITLE, Constants.DISLIKE_DESCRIPTION, R.drawable.help_icon_dislike));

            // Moderator always gets these five entries after any optional like and dislike
            // entries, so its list holds five to seven items.
            helpList.add(new HelpItem(Constants.APPROVE_QUESTION_TITLE, Constants.APPROVE_QUESTION_DESCRIPTION, R.drawable.help_icon_approve_question));
            helpList.add(new HelpItem(Constants.DENY_QUESTION_TITLE, Constants.DENY_QUESTION_DESCRIPTION, R.drawable.help_icon_deny_question));
            helpList.add(new HelpItem(Constants.SEND_TO_SPEAKER_TITLE, Constants.SEND_TO_SPEAKER_DESCRIPTION, R.drawable.help_icon_send_to_speaker));
            helpList.add(new HelpItem(Constants.SENT_TO_SCREEN_TITLE, Constants.SENT_TO_SCREEN_DESCRIPTION, R.drawable.help_icon_sent_to_screen));
            helpList.add(new HelpItem(Constants.MARK_AS_ANSWERED_TITLE, Constants.MARK_AS_ANSWERED_DESCRIPTION, R.drawable.help_icon_mark_as_answered));

        } else if (scr.equals("speaker")) {

            pageId = "102";

            if(showLike)
                helpList.add(new HelpItem(Constants.LIKE_TITLE, Constants.LIKE_DESCRIPTION, R.drawable.help_icon_like));

            if(showDislike)
                helpList.add(new HelpItem(Constants.DISLIKE_TITLE, Constants.DISLIKE_DESCRIPTION, R.drawable.help_icon_dislike));

            helpList.add(new HelpItem(Constants.MARK_AS_ANSWERED_TITLE, Constants.MARK_AS_ANSWERED_DESCRIPTION, R.drawable.help_icon_mark_as_answered));
        }

        // Runs after contentLayout and inflater are assigned above, since addHelpCells uses both.
        addHelpCells(helpList);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated follows onCreateView, so pageId already holds the value chosen there.
        Analytics2.logEvent(this, Analytics2.buildEvent(pageId, "help", null));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        inflater = null;
        contentLayout = null;
        // Setting rootView to null makes the check in onCreateView inflate a fresh layout the next
        // time the view is created.
        rootView = null;
    }


    private void addHelpCells(ArrayList<HelpItem> helpList){
        Context ctx=getContext();
        // getContext returns null when the fragment is not attached, and in that case no cells are
        // added.
        if(ctx != null){
            boolean isLayoutInverted = false;
            for (int i = 0; i < helpList.size(); i++) {

                HelpItem helpItem = helpList.get(i);

                int layoutResId;

                // The three question screens invert even indexes and the others invert odd ones.
                // For example, a moderator with both flags gives like at 0 inverted, dislike at 1
                // normal, approve at 2 inverted, while "lead" gives wifi at 0 normal and dark
                // location at 1 inverted.
                if(screen.equalsIgnoreCase("attendee") || screen.equalsIgnoreCase("moderator") || screen.equalsIgnoreCase("speaker"))
                    isLayoutInverted = i%2 == 0;
                else
                    isLayoutInverted = i%2 != 0;

                if(isLayoutInverted)
                    layoutResId = R.layout.cell_help_inverted;
                else
                    layoutResId = R.layout.cell_help;

                // Both cell layouts are cast to LinearLayout and must contain title, description,
                // image and line views.
                LinearLayout tmpLayout = (LinearLayout) inflater.inflate(layoutResId, null);
                ((TextView) tmpLayout.findViewById(R.id.title)).setText(Localization.Strings.get(helpItem.title));
                ((TextView) tmpLayout.findViewById(R.id.description)).setText(Localization.Strings.get(helpItem.description));
                ((ImageView) tmpLayout.findViewById(R.id.image)).setImageResource(helpItem.iconResId);

                // Only the final cell hides its separator line; with five items that is index 4.
                if (i == helpList.size() - 1) {
                    tmpLayout.findViewById(R.id.line).setVisibility(View.GONE);
                }
                contentLayout.addView(tmpLayout);
            }
        }
    }

}
