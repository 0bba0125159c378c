/*
 * Turns a ribbon command into the view that shows it: a centred TextView with the command's icon
 * drawn above its label. Only one factory is kept at a time, and it is bound to one activity.
 * Asking with a different activity replaces the factory, so the views it makes use the latest
 * activity as their context.
 */
package com.privenex.office.ribbon.unit;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.legend.office.reader.R;
import com.raltalio.akaribbon.rule.RibbonCommandEvent;

/** Makes each command's ribbon unit: its icon above its label. */
public class UiMakeUnitFactory {
	private static UiMakeUnitFactory mInstance;

	private final Activity mActivity;

	private UiMakeUnitFactory(Activity activity) {
		mActivity = activity;
	}

	public static synchronized UiMakeUnitFactory getInstance(Activity activity) {
		// The activities are compared by identity, so a recreated activity gets a new factory and
		// the old activity is no longer held here.
		if (mInstance == null || mInstance.mActivity != activity)
			mInstance = new UiMakeUnitFactory(activity);
		return mInstance;
	}

	public View createUnit(RibbonCommandEvent event) {
		int icon;
		int label;
		switch (event) {
		case SCREEN_BRIGHT:
			icon = R.drawable.ribbon_screen_bright;
			label = R.string.ribbon_screen_bright;
			break;
		case SCREEN_FILTER:
			icon = R.drawable.ribbon_screen_filter;
			label = R.string.ribbon_screen_filter;
			break;
		case TXT_SIZE:
			icon = R.drawable.ribbon_txt_size;
			label = R.string.ribbon_txt_size;
			break;
		case TXT_ENCODING:
			icon = R.drawable.ribbon_txt_encoding;
			label = R.string.ribbon_txt_encoding;
			break;
		case TEXT_FIND:
			icon = R.drawable.ribbon_text_find;
			label = R.string.ribbon_text_find;
			break;
		case TEXT_TO_SPEECH:
			icon = R.drawable.ribbon_text_to_speech;
			label = R.string.ribbon_text_to_speech;
			break;
		// SCREEN_ORIENTATION, and any command without a case of its own, gets the orientation icon
		// and label.
		default:
			icon = R.drawable.ribbon_screen_orientation;
			label = R.string.ribbon_screen_orientation;
			break;
		}
		TextView unit = new TextView(mActivity);
		unit.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		unit.setText(label);
		// Set from the string rather than the view's text, so the unit can still be read out after
		// RibbonGroup.addUnit clears the text of an icon-only unit.
		unit.setContentDescription(mActivity.getString(label));
		unit.setGravity(Gravity.CENTER);
		// The tag carries the command, so code that is given only the view can tell which command
		// it stands for.
		unit.setTag(event);
		return unit;
	}
}
