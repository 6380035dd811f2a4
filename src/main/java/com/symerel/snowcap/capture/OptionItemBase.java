/*
 * Holds one option row's text, icon and selected and enabled flags, all fixed at construction. The
 * adapter reads the icon, the text and the enabled flag to draw each row.
 */
package com.symerel.snowcap.capture;

import android.graphics.drawable.Drawable;

public class OptionItemBase {
	private Drawable mItemIcon;
	private String mItemText;
	private boolean mIsSelected;
	private boolean mIsEnabled;

	public OptionItemBase(String itemText, Drawable itemIcon, boolean bIsSelected, boolean bIsEnabled) {
		mItemText = itemText;
		mItemIcon = itemIcon;
		mIsSelected = bIsSelected;
		mIsEnabled = bIsEnabled;
	}

	public Drawable getItemIcon() {
		return mItemIcon;
	}

	public String getItemText() {
		return mItemText;
	}

	public OptionItemBase getOptionItemBase() {
		return this;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	public boolean isSelected() {
		return mIsSelected;
	}
}
