/*
 * Shows a labelled marker that leads to another floor plan. show2 inflates a label, titles it with
 * the target map's title, positions it over the image and adds it to the holder. A tap opens that
 * map through Navigator, passing the event id, map id, start id and end id as intent extras.
 * Positioning follows the base class but uses a larger box.
 */
package com.melvovio.app.modules.floorplan2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Navigator;

public class NextFloorplanMarker extends FloorplanMarker implements View.OnClickListener {

    /**
     * These ids are passed on unchanged when the marker is tapped; mapId also selects the map
     * record that supplies the title.
     */
    private String mapId;
    private String eventId;
    private String startId;
    private String endId;

    public NextFloorplanMarker(BaseFragment f, float x, float y, float resolution, String mapId, String eventId, String startId, String endId) {
        super(f, x, y, resolution);
        this.mapId = mapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    public void show2(ViewGroup holder, Bitmap mapSrc, Matrix matrix) {
        // Inflating with the holder supplies layout params without attaching the view, so addView
        // below does the attaching; fragment.getActivity() must be non-null here.
        markerView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.marker_nextfloorplan, holder, false);
        markerView.setTag(this);

        // Looks up the map row whose id equals mapId and labels the marker with its title.
        DataRecord m = Database.get("map", "id", mapId);
        ((TextView)markerView.findViewById(R.id.name)).setText(m.get("title"));

        placeOn(matrix);
        holder.addView(markerView);
        markerView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent();
        i.putExtra("eventid", eventId);
        i.putExtra("mapid", mapId);
        i.putExtra("startId", startId);
        i.putExtra("endId", endId);
        // The title is read from the database again on each tap.
        Navigator.start(fragment.getActivity(), i, Navigator.TYPE_MAP, Database.get("map", "id", mapId).get("title"));
    }

    @Override
    public void placeOn(Matrix imageMatrix){

        float mapScaleX = getMatrixValue(imageMatrix, Matrix.MSCALE_X);
        float mapTranslateX = getMatrixValue(imageMatrix, Matrix.MTRANS_X);
        float mapTranslateY = getMatrixValue(imageMatrix, Matrix.MTRANS_Y);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        // This is a 100x40 dp box. The left margin subtracts half the width and the top margin the
        // full height, so the label's bottom centre sits on the point; for example, x 500 with w
        // 200 px gives a left margin of 400.
        int h = DisplayUtils.dpToPx(40,fragment.getActivity());
		int w = DisplayUtils.dpToPx(100,fragment.getActivity());

        float x = normX * mapScaleX + mapTranslateX;
        float y = normY * mapScaleX + mapTranslateY;
        lp.setMargins((int)(x - w / 2), (int)(y - h), 0, 0);
        markerView.setLayoutParams(lp);
    }

}
