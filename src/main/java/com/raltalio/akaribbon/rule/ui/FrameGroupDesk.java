package com.raltalio.akaribbon.rule.ui;

import android.content.Context;
import android.widget.LinearLayout;

/** Lays a group's sections out side by side. */
public class FrameGroupDesk extends LinearLayout {
	public FrameGroupDesk(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	/** Adds an empty section after the others and returns it. */
	LinearLayout addSection() {
		LinearLayout section = new LinearLayout(getContext());
		section.setOrientation(HORIZONTAL);
		section.setPadding(8, 0, 8, 0);
		addView(section);
		return section;
	}
}
