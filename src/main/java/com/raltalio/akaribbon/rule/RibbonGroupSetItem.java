package com.raltalio.akaribbon.rule;

import com.raltalio.akaribbon.rule.ui.RibbonGroup;

/** One group of a ribbon tab. */
public class RibbonGroupSetItem {
	private final RibbonGroup mGroup;

	public RibbonGroupSetItem(RibbonGroup group) {
		mGroup = group;
	}

	public RibbonGroup getGroup() {
		return mGroup;
	}
}
