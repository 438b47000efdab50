package com.melvovio.app.views.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.aventri.solarmediaevents8210.R;

/** A tab bar element with a badge that can be shown or hidden.
 **/
public class BadgeTabView extends LinearLayout {

	/** The inflated view. */
	View inflatedView;
	
	/** Instantiates a new badge tab view.
	 * @param context the context
	 */
	public BadgeTabView(Context context) {
		super(context);
		// Inflating with this as root attaches the layout and returns this view, so inflatedView
		// is the tab itself.
		inflatedView = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
		setGravity(Gravity.CENTER);
	}

	/** Hides the badge.
	*/
	public void hideBadge() {

		findViewById(R.id.badge).setVisibility(View.GONE);
	}

	/** Shows the badge.
	 **/
	public void showBadge() {
		findViewById(R.id.badge).setVisibility(View.VISIBLE);
	}

	/** Sets the content description on the inflated layout.
	 */
	public void setContentDescription(String text)
	{
		// Declared as View, so View's CharSequence overload runs, not this method.
		inflatedView.setContentDescription(text);
	}
}
