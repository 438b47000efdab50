package com.melvovio.app.views.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;

/** A tab bar element with a text label.
 */
public class LabeledTabView extends BadgeTabView {
	
	/** Instantiates a new labeled tab view.
	 * @param context the context
	 * @param label the label
	 */
	public LabeledTabView(Context context, String label) {
		// The label doubles as the description; no badge is shown.
		this(context, label, false, label);
	}

	/**
	 * Instantiates a new labeled tab view.
	 *
	 * @param context the context
	 * @param label the label
	 * @param isAlert whether the badge is shown
	 * @param alertText the content description used when the badge is shown
	 */
	public LabeledTabView(Context context, String label, boolean isAlert, String alertText) {
		super(context);

		findViewById(R.id.textView).setVisibility(View.VISIBLE); 
		((TextView) findViewById(R.id.textView)).setText(label);
		// Screen readers get alertText only while the badge is shown, otherwise the plain label.
		if(!isAlert)
			setContentDescription(label);
		else
			setContentDescription(alertText);
		// Set explicitly either way so the badge always matches isAlert after construction.
		if(isAlert)
			showBadge();
		else
			hideBadge();
	}

	/**
	 * Gets the image view.
	 *
	 * @return the image view
	 */
	public ImageView getImageView(){
		return (ImageView) LabeledTabView.this.findViewById(com.facebook.stetho.R.id.icon);
	}

	/**
	 * Gets the text view.
	 *
	 * @return the text view
	 */
	public TextView getTextView(){
		return (TextView) LabeledTabView.this.findViewById(R.id.textView);
	}

}
