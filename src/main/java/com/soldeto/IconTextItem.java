package com.soldeto;

import android.graphics.drawable.Drawable;

/**
 * One row of the main list: the contact's picture, the first letter shown over it when there is
 * no picture, and the texts name (0), last call (1) and last SMS (2).
 */
public class IconTextItem
{
	private Drawable mIcon;
	private String mFirstName;
	private String[] mData;

	public IconTextItem(Drawable icon, String firstName, String name, String lastCall, String lastSms)
	{
		mIcon = icon;
		mFirstName = firstName;
		mData = new String[] { name, lastCall, lastSms };
	}

	public Drawable getIcon()
	{
		return mIcon;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public String getData(int index)
	{
		return mData[index];
	}

	public boolean isSelectable()
	{
		return true;
	}
}
