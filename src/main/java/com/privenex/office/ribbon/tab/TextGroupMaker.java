package com.privenex.office.ribbon.tab;

import com.raltalio.akaribbon.rule.RibbonGroupSetItem;

import java.util.ArrayList;

/** Makes the text editor's ribbon groups. */
public interface TextGroupMaker {
	ArrayList<RibbonGroupSetItem> getHomeTabGroupSet();
}
