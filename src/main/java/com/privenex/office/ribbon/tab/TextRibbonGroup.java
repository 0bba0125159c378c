/*
 * Builds the text viewer's home ribbon tab as one group of command units, made by a factory and
 * split into five sections by dividers; getHomeTabGroupSet wraps that group in a one-item list.
 */
package com.privenex.office.ribbon.tab;

import android.app.Activity;

import com.privenex.office.ribbon.unit.UiMakeUnitFactory;
import com.raltalio.akaribbon.rule.RibbonCommandEvent;
import com.raltalio.akaribbon.rule.RibbonGroupSetItem;
import com.raltalio.akaribbon.rule.RibbonUnitPriority;
import com.raltalio.akaribbon.rule.ui.FrameGroupDesk;
import com.raltalio.akaribbon.rule.ui.RibbonGroup;

import java.util.ArrayList;

/**
 * 텍스트 홈 탭
 */
public class TextRibbonGroup implements TextGroupMaker {

	private Activity mActivity;
	/**
	 * Factory fetched once in the constructor and reused for every unit this class creates.
	 */
	private UiMakeUnitFactory mFactory;
	
	public TextRibbonGroup(Activity act) {
		mActivity = act;
		mFactory = UiMakeUnitFactory.getInstance(act);
	}

	@Override
	public ArrayList<RibbonGroupSetItem> getHomeTabGroupSet() {
		// Each call builds a new list and a new group, so every caller gets its own unit
		// instances.
		ArrayList<RibbonGroupSetItem> groupList = new ArrayList<RibbonGroupSetItem>();
		
		groupList.add(new RibbonGroupSetItem(getHomeGroup()));
		
		return groupList;
	}
	
	private RibbonGroup getHomeGroup(){
		// The group has an empty title, and its desk is built from the same activity.
		RibbonGroup mGroup = new RibbonGroup(mActivity, "", new FrameGroupDesk(mActivity));
		
		// Brightness and filter share the first section, and both use priorities that show text.
		mGroup.addUnit(mFactory.createUnit(RibbonCommandEvent.SCREEN_BRIGHT),RibbonUnitPriority.WITH_TEXT_HIGH);		
		mGroup.addUnit(mFactory.createUnit(RibbonCommandEvent.SCREEN_FILTER),RibbonUnitPriority.WITH_TEXT_MIDDLE);
		mGroup.divideSection();// 섹션 구분			
		mGroup.addUnit(mFactory.createUnit(RibbonCommandEvent.TXT_SIZE), RibbonUnitPriority.ICON_ONLY);
		mGroup.divideSection();
		mGroup.addUnit(mFactory.createUnit(RibbonCommandEvent.TXT_ENCODING), RibbonUnitPriority.ICON_ONLY);
		mGroup.divideSection();
		mGroup.addUnit(mFactory.createUnit(RibbonCommandEvent.TEXT_FIND), RibbonUnitPriority.ICON_ONLY);
		mGroup.divideSection();
		// Text-to-speech and orientation share the last section, since no divider follows them.
		mGroup.addUnit(mFactory.createUnit(RibbonCommandEvent.TEXT_TO_SPEECH), RibbonUnitPriority.WITH_TEXT_MIDDLE);
		mGroup.addUnit(mFactory.createUnit(RibbonCommandEvent.SCREEN_ORIENTATION), RibbonUnitPriority.ICON_ONLY);
		
		return mGroup;
	}
	
}
