package com.melvovio.app.modules.session;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.common.loading.async.AsyncLoader;
import com.melvovio.app.modules.reviews.ReviewLoader;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.ui.SessionBadgeHost;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.appearance.Localization;

import java.lang.ref.WeakReference;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, AsyncLoader.Callback<Object>, PollVoteListener {

    View rootView;

    private String sessionPageType = Constants.DEFAULT_PAGE_TYPE;

    private String pageTypeExtended;
    SessionBadgeHost badgeHost;

    /**
     * Static so the task holds no hidden reference to the fragment; the fragment is reached only
     * through the weak reference, so a pending load does not keep a closed screen alive.
     */
    private static final class SessionLoadTask extends AsyncTask<String, Void, DataRecord> {

        private WeakReference<SessionDetailFragment> fragmentRef;
        private String sessionType;

        public SessionLoadTask(SessionDetailFragment fragment, String sessionType) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.sessionType = sessionType;
        }

        @Override
        protected DataRecord doInBackground(String... params) {
            // Without a live fragment there is no context to load with, so the result stays null.
            if (null != fragmentRef.get()) {
                // A null or empty id skips loading entirely.
                if (!StringUtils.isNullOrEmpty(params[0])) {
                    // Only types "1" and "2" are loaded; any other type yields no result
                    switch (sessionType) {
                        case "1":
                            // The application context is used so the loader holds no reference to
                            // the fragment's activity.
                            return new ReviewLoader().fetchSessionReviews(fragmentRef.get().getContext().getApplicationContext(), "2", params[0]);
                        case "2":
                            return new ReviewLoader().fetchSessionRatings(fragmentRef.get().getContext().getApplicationContext(), "2", params[0]);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(DataRecord result) {
            super.onPostExecute(result);
            // The fragment may have been collected while the load ran; the result is then dropped.
            if (null == fragmentRef.get()) return;
            // The result is null for an empty id, for an unhandled type, or when the fragment was
            // gone at the start. The type is passed along so the right cell is updated.
            fragmentRef.get().updateReviewCell(sessionType, result);
        }
    }

    /**
     * Looks up and styles the views of one session item once, so later updates only set values.
     * Labels are localized when the holder is created. Full and closed share the same red.
     */
    class SessionViewHolder {

        String fullLabel = Localization.getString("session_label_full");
        int fullStatusCode = -1;
        int fullColor = Color.rgb(231, 76, 60);
        String closedLabel = Localization.getString("session_label_closed");
        int closedStatusCode = -1;
        int closedColor = Color.rgb(231, 76, 60);
        String registrationRequiredLabel = Localization.getString("session_label_registrationrequired");
        int registrationRequiredStatusCode = -1;
        int registrationRequiredColor = Color.rgb(243, 156, 18);
        String registeredLabel = Localization.getString("session_label_registered");
        int registeredStatusCode = -1;
        int registeredColor = Color.rgb(46, 204, 113);

        private View itemView;
        private TextView nameView;
        private TextView dateTimeView;
        private TextView locationView;
        private TextView speakersView;

        private ImageView starView;

        private ImageView trackColor1View;
        private ImageView trackColor2View;
        private ImageView trackColor3View;
        private ImageView trackColor4View;
        private ImageView trackColor5View;

        private TextView extraLineView;

        private LinearLayout agendaLayout;
        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;

        private LinearLayout tagContainer;
        private LinearLayout circleLayout;

        private View sideLine;

        private ImageView meetingImage;
        private ImageView speakerImage;
        private ImageView locationImage;

        private GradientDrawable trackCircle1;
        private GradientDrawable trackCircle2;
        private GradientDrawable trackCircle3;
        private GradientDrawable trackCircle4;
        private GradientDrawable trackCircle5;


        /**
         * Shows the location row and sets its text; hideLocation is the counterpart.
         */
        public void showLocation(String lclStr) {
            locationLayout.setVisibility(View.VISIBLE);
            locationView.setText(lclStr);
        }

        /**
         * GONE, not INVISIBLE, so the location row takes no space.
         */
        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }

        /**
         * Every view is looked up here. The text style and the configured "textcolor" are applied
         * once to each text view.
         */
        public SessionViewHolder(View itemView) {

            this.itemView = itemView;
            this.nameView = itemView.findViewById(R.id.tv_session_name);
            this.extraLineView = itemView.findViewById(R.id.tv_session_premium_extra_line);
            this.dateTimeView = itemView.findViewById(R.id.tv_session_date_and_time);
            this.locationView = itemView.findViewById(R.id.tv_session_location);
            this.speakersView = itemView.findViewById(R.id.tv_session_speakers);
            this.starView = itemView.findViewById(R.id.image_view_star_my_agenda);

            this.trackColor1View = itemView.findViewById(R.id.track_color1);
            this.trackColor2View = itemView.findViewById(R.id.track_color2);
            this.trackColor3View = itemView.findViewById(R.id.track_color3);
            this.trackColor4View = itemView.findViewById(R.id.track_color4);
            this.trackColor5View = itemView.findViewById(R.id.track_color5);

            this.agendaLayout = itemView.findViewById(R.id.linear_agenda_session);
            this.locationLayout = itemView.findViewById(R.id.rel_session_location);
            this.speakerLayout = itemView.findViewById(R.id.rel_session_speaker);

            this.tagContainer = itemView.findViewById(R.id.tag_container);
            this.circleLayout = itemView.findViewById(R.id.linear_circle);

            sideLine = itemView.findViewById(R.id.side_line);

            this.meetingImage = itemView.findViewById(R.id.meeting_image);
            this.speakerImage = itemView.findViewById(R.id.iv_session_speaker);
            this.locationImage = itemView.findViewById(R.id.iv_session_location);

            ViewUtils.applyTextStyle(this.nameView);
            ViewUtils.applyTextColor(R.id.tv_session_name, Localization.getValue("textcolor"), itemView);

            ViewUtils.applyTextStyle(this.extraLineView);
            ViewUtils.applyTextColor(R.id.tv_session_premium_extra_line, Localization.getValue("textcolor"), itemView);

            ViewUtils.applyTextStyle(this.dateTimeView);
            ViewUtils.applyTextColor(R.id.tv_session_date_and_time, Localization.getValue("textcolor"), itemView);

            ViewUtils.applyTextStyle(this.locationView);
            ViewUtils.applyTextColor(R.id.tv_session_location, Localization.getValue("textcolor"), itemView);

            ViewUtils.applyTextStyle(this.speakersView);
            ViewUtils.applyTextColor(R.id.tv_session_speakers, Localization.getValue("textcolor"), itemView);

            // Each track image must hold a LayerDrawable with a GradientDrawable layer whose id is
            // track_circle. Any other drawable type fails these casts, and a missing layer leaves
            // the circle field null.
            final LayerDrawable circle1 = (LayerDrawable) this.trackColor1View.getDrawable();
            final LayerDrawable circle2 = (LayerDrawable) this.trackColor2View.getDrawable();
            final LayerDrawable circle3 = (LayerDrawable) this.trackColor3View.getDrawable();
            final LayerDrawable circle4 = (LayerDrawable) this.trackColor4View.getDrawable();
            final LayerDrawable circle5 = (LayerDrawable) this.trackColor5View.getDrawable();

            // The inner shape layer is kept so its fill can be changed in place without replacing
            // the whole image.
            this.trackCircle1 = (GradientDrawable) circle1.findDrawableByLayerId(R.id.track_circle);
            this.trackCircle2 = (GradientDrawable) circle2.findDrawableByLayerId(R.id.track_circle);
            this.trackCircle3 = (GradientDrawable) circle3.findDrawableByLayerId(R.id.track_circle);
            this.trackCircle4 = (GradientDrawable) circle4.findDrawableByLayerId(R.id.track_circle);
            this.trackCircle5 = (GradientDrawable) circle5.findDrawableByLayerId(R.id.track_circle);
        }
    }

}
