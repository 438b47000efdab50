/*
 * Places a tappable exhibitor label on a floor-plan view and opens the exhibitor's detail screen
 * when it is tapped. The constructor keeps the record's id and name. show2 inflates the marker
 * view, styles it with the action-bar colours, loads the pin image, positions it through placeOn
 * and adds it to the container. placeOn can be called again with a new matrix to move the existing
 * view, so show2 must run first to create markerView.
 */
package com.melvovio.app.modules.floorplan2.markers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCApplication;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.floorplan2.FloorplanMarker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization.Strings;

public class ExhibitorMarker extends FloorplanMarker implements View.OnClickListener {
    private String exhibitorId;
    private String exhibitorName;

    public ExhibitorMarker(BaseFragment fragment, DataRecord data, String symbol, String color, float s) {
        // The base class gets the record and the key "name". The id and name are also kept here
        // for the label, the accessibility text, click navigation and analytics.
        super(fragment, data, symbol, color, "name", s);
        exhibitorId = data.getString("id");
        exhibitorName = data.getString("name");
    }

    @Override
    public void show2(ViewGroup rl, Bitmap bmp, Matrix m) {
        // A marker whose fragment is gone, or whose fragment has no activity, draws nothing and
        // leaves markerView unset.
        if (null == fragment) {
            return;
        }
        FragmentActivity context = fragment.getActivity();
        if (null == context) {
            return;
        }
        // Inflated without attaching, so placeOn can set its layout params before addView adds it
        // to rl.
        markerView = LayoutInflater.from(context).inflate(R.layout.marker_exhibitor, rl, false);
        // The tag lets code that holds only the view get back to this marker.
        markerView.setTag(this);
        TextView tvTitle = (TextView) markerView.findViewById(R.id.name);
        tvTitle.setText(exhibitorName);
        tvTitle.setTextColor(Strings.getColor("actionbarContentColor"));
        Drawable drawable = tvTitle.getBackground();
        // The label background is cast to GradientDrawable and recoloured. A label without a
        // background keeps its default look.
        if(drawable != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            if (gradientDrawable != null) {
                gradientDrawable.setColor(Strings.getColor("actionbarBackgroundColor"));
            }
        }

        final ImageView imageView = (ImageView) markerView.findViewById(R.id.image);
        final String url = Strings.getSetting("navigationMarker");

        // With no navigationMarker setting, the built-in white pin is tinted with the action-bar
        // background. The same fallback is used when loading the configured image gives no bitmap.
        if (StringUtils.isEmpty(url)) {
            imageView.setImageDrawable(
                    ViewUtils.tintDrawable(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite), Strings.getColor("actionbarBackgroundColor"))
            );
        } else {
            // The callback may run after show2 returns, which is why imageView is captured as a
            // final local.
            ImageLoader.load(url, bitmap -> {
                if (bitmap == null) {
                    imageView.setImageDrawable(
                            ViewUtils.tintDrawable(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite), Strings.getColor("actionbarBackgroundColor"))
                    );
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }

        placeOn(m);
        rl.addView(markerView);
        // The container is kept out of accessibility, while each marker carries the exhibitor name
        // as its spoken description.
        rl.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        markerView.setContentDescription(exhibitorName);
        markerView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("id", exhibitorId);

        Navigator.open(fragment.getActivity(), intent, Navigator.EXHIBITOR, Strings.getString("exhibitor_title_detail"));
        Analytics.Tracker.track("exhibitorfromfloorplan", "exhibitor", exhibitorId);
    }

    @Override
    public void placeOn(Matrix m) {

        // The X scale is used for both axes. Any separate Y scale or rotation in the matrix is
        // ignored.
        float s = getMatrixValue(m, Matrix.MSCALE_X);
        float tx = getMatrixValue(m, Matrix.MTRANS_X);
        float ty = getMatrixValue(m, Matrix.MTRANS_Y);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        int h = DisplayUtils.dpToPx(70, fragment.getActivity());
        int w = DisplayUtils.dpToPx(100, fragment.getActivity());

        // The marker counts as 100dp wide and 70dp tall, and these margins put its bottom centre
        // on the mapped point. Example: normX 200, normY 100, scale 1.5, tx 10 and ty 20, on a
        // screen where 100dp is 200px and 70dp is 140px. Then rx = 310 - 100 = 210 and ry = 170 -
        // 140 = 30.
        int rx = (int) ((normX * s + tx) - (w / 2));
        int ry = (int) ((normY * s + ty) - h);

        params.setMargins(rx, ry, 0, 0);

        markerView.setLayoutParams(params);
    }


}
