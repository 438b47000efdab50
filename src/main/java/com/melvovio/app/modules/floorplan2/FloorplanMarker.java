/*
 * Places marker views over a zoomable floor plan image. Each marker stores its position in
 * normalised units, the raw coordinate divided by the resolution. show2 builds the view and adds
 * it to a holder. placeOn turns the normalised point into view pixels using the scale and
 * translation of the image matrix, and sets the result as layout margins. Subclasses replace show2
 * and placeOn but keep the same fields, so removeView2 and distanceTo work for all of them.
 */
package com.melvovio.app.modules.floorplan2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Localization.Strings;

public class FloorplanMarker {

    public BaseFragment fragment;
    /**
     * These are map units divided by the resolution given to the constructor; placeOn multiplies
     * them by the image matrix scale to get pixels.
     */
    public float normX;
    public float normY;
    public String description;

    /**
     * Null before show2 and after removeView2; subclasses assign it in their own show2.
     */
    public View markerView;

    public FloorplanMarker(BaseFragment fragment, DataRecord marker, String xField, String yField, String descriptionField, float resolution){
        this.fragment = fragment;
        // Float.parseFloat throws if the field value is null or not a number; a resolution of zero
        // gives infinite or NaN coordinates instead of an exception.
        this.normX = Float.parseFloat(marker.get(xField)) / resolution;
        this.normY = Float.parseFloat(marker.get(yField)) / resolution;
        this.description = marker.get(descriptionField,"");
    }

    public FloorplanMarker(BaseFragment f, float x, float y, float resolution) {
        fragment = f;
        normX = x / resolution;
        normY = y / resolution;
        this.description = "marker";
    }

    /**
     * This is plain Euclidean distance in normalised units, so x1 and y1 must already be divided
     * by the resolution. For example, (0.3, 0.4) against a marker at (0, 0) gives 0.5.
     */
    public Float distanceTo(float x1, float y1){
        return (float) Math.sqrt((x1 - normX) * (x1 - normX) + (y1 - normY) * (y1 - normY));
    }

    /**
     * Detaches the view from whatever parent holds it and drops the reference; calling it again or
     * before show2 does nothing.
     */
    public void removeView2() {
        if(markerView != null) {
            if (markerView.getParent() != null) {
                ((ViewGroup) markerView.getParent()).removeView(markerView);
            }
        }
        markerView = null;
    }

    public void show2(android.view.ViewGroup holder, Bitmap mapSrc, Matrix matrix) {
        if(fragment == null || fragment.getActivity() == null) return;

        try{
            // The lambda below captures this local, so a bitmap that arrives late is still applied
            // to this view even if removeView2 has since cleared the field.
            ImageView markerView = new ImageView(fragment.getActivity());

            String icon = Strings.get("navigationMarker");
            // With no icon configured, the bundled white marker is tinted with the action bar
            // colour; a failed load falls back to the same drawable.
            if(StringUtils.isEmpty(icon)){
                    markerView.setImageDrawable(
                            ViewUtils.tint(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite),
                                           Strings.getColor("actionbarBackgroundColor")));
            }else{
                ImageLoader.load(icon, bitmap -> {
                    if(bitmap == null){
                        markerView.setImageDrawable(
                                ViewUtils.tint(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite),
                                               Strings.getColor("actionbarBackgroundColor")));
                    }else{
                        markerView.setImageBitmap(bitmap);
                    }
                });
            }
            markerView.setScaleType(ImageView.ScaleType.MATRIX);

            this.markerView = markerView;
            // The tag lets code holding only the view get back to its marker.
            this.markerView.setTag(this);
            this.markerView.setContentDescription(description);

            // placeOn reads the field, so the field must be assigned before this call.
            placeOn(matrix);

            // Only the holder itself is marked unimportant; its children, this marker with its
            // content description included, stay reachable by accessibility services.
            holder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.addView(this.markerView);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void placeOn(Matrix imageMatrix){

        float mapScaleX = getMatrixValue(imageMatrix, Matrix.MSCALE_X);
        float mapTranslateX = getMatrixValue(imageMatrix, Matrix.MTRANS_X);
        float mapTranslateY = getMatrixValue(imageMatrix, Matrix.MTRANS_Y);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);


        // The fixed 20x30 dp box is used only for the margin maths, since the view wraps its
        // content.
        int h = DisplayUtils.dpToPx(30,fragment.getActivity());
        int w = DisplayUtils.dpToPx(20,fragment.getActivity());

        // The X scale serves both axes. Example: normX 0.5, scale 800 and translate 40 give x 440;
        // with w at 40 px the left margin is 440 - 20 = 420.
        float x = normX * mapScaleX + mapTranslateX;
        float y = normY * mapScaleX + mapTranslateY;
        // Anchor the marker's bottom centre on the point
        lp.setMargins((int)(x - w / 2), (int)(y - h), 0, 0);
        markerView.setLayoutParams(lp);
    }

    public float getMatrixValue(Matrix m, int id){
        // With no matrix, every entry reads as 1, translations included.
        if(m == null) return 1.0f;
        float[] mValues = new float[9];
        m.getValues(mValues);
        return mValues[id];
    }
    public void reset(){}


}
