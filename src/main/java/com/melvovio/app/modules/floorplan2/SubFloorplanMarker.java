/*
 * Shows a marker labelled with a number, centred on its point rather than standing above it like
 * the base marker. show2 inflates the layout, writes the number, positions the view with placeOn
 * and adds it to the holder when one is given.
 */
package com.melvovio.app.modules.floorplan2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DisplayUtils;

public class SubFloorplanMarker extends FloorplanMarker {

    /**
     * Displayed as decimal text, so 3 becomes "3".
     */
    private int label;


    public SubFloorplanMarker(BaseFragment f, float x, float y, float resolution, int label) {
        super(f, x, y, resolution);
        this.label = label;
    }

    @Override
    public void show2(ViewGroup holder, Bitmap mapSrc, Matrix matrix) {
        markerView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.marker_subfloorplan, holder, false);
        markerView.setTag(this);
        ((TextView) markerView.findViewById(R.id.name)).setText(label + "");
        // Positioning runs before the holder check, so layout params are set even when the view is
        // never attached.
        placeOn(matrix);
        if(holder != null){
			try {
				// An add failure is printed and the marker stays unattached, though markerView
				// keeps the view.
				holder.addView(markerView);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    @Override
    public void placeOn(Matrix imageMatrix){

        float mapScaleX = getMatrixValue(imageMatrix, Matrix.MSCALE_X);
        float mapTranslateX = getMatrixValue(imageMatrix, Matrix.MTRANS_X);
        float mapTranslateY = getMatrixValue(imageMatrix, Matrix.MTRANS_Y);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        // One 35 dp value serves as both width and height, and half of it is subtracted on each
        // axis. For example, the point (300, 200) with h at 70 px gives margins of 265 and 165.
        int h = DisplayUtils.dpToPx(35, fragment.getActivity());
        float x = normX * mapScaleX + mapTranslateX;
        float y = normY * mapScaleX + mapTranslateY;
        // Centre the marker on the point
        lp.setMargins((int)(x - h / 2), (int)(y - h / 2), 0, 0);
        markerView.setLayoutParams(lp);
    }
    
}
