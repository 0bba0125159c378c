package com.raltalio.akaribbon.rule.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalio.akaribbon.rule.RibbonUnitPriority;

/** A titled ribbon group: its units in sections on its desk, its title below them. */
public class RibbonGroup extends LinearLayout {
	private final FrameGroupDesk mDesk;
	private LinearLayout mSection;

	public RibbonGroup(Activity activity, String title, FrameGroupDesk desk) {
		super(activity);
		setOrientation(VERTICAL);
		mDesk = desk;
		addView(desk);
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		addView(titleView);
		divideSection();
	}

	public FrameGroupDesk getDesk() {
		return mDesk;
	}

	/** Places the unit in the current section; an icon-only unit shows no label. */
	public void addUnit(View unit, RibbonUnitPriority priority) {
		if (priority == RibbonUnitPriority.ICON_ONLY && unit instanceof TextView)
			((TextView) unit).setText(null);
		mSection.addView(unit);
	}

	/** Starts the next section. */
	public void divideSection() {
		mSection = mDesk.addSection();
	}
}
