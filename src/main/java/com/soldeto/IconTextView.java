/*
 * Inflates the row layout into itself and keeps the icon, the first-letter text and three text
 * views, filling them from an IconTextItem once in the constructor. The check box and the two
 * buttons are public fields for callers to show, check or wire up. The setters let an existing row
 * be refilled with another item's values.
 */
package com.soldeto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row view of the main list, inflated from icon_text_item.
 */
public class IconTextView extends LinearLayout
{
	private ImageView mIcon;
	private TextView mFirstName;
	private TextView[] mTexts;

	public CheckBox checkBox;
	public View mBtnCreateMemo;
	public View mBtnYAP;

	public IconTextView(Context context, IconTextItem item)
	{
		super(context);
		LayoutInflater.from(context).inflate(R.layout.icon_text_item, this, true);

		mIcon = (ImageView) findViewById(R.id.iconItem);
		mFirstName = (TextView) findViewById(R.id.firstName);
		mTexts = new TextView[] { (TextView) findViewById(R.id.dataItem0),
				(TextView) findViewById(R.id.dataItem1), (TextView) findViewById(R.id.dataItem2) };
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		mBtnCreateMemo = findViewById(R.id.btnCreateMemo);
		mBtnYAP = findViewById(R.id.btnYAP);

		setIcon(item.getIcon());
		setFirstName(item.getFirstName());
		// i runs over the three text views, so it matches IconTextItem's indices: 0 name, 1 last
		// call, 2 last SMS.
		for (int i = 0; i < mTexts.length; i++)
		{
			setText(i, item.getData(i));
		}
	}

	public void setIcon(Drawable icon)
	{
		mIcon.setImageDrawable(icon);
	}

	public void setFirstName(String firstName)
	{
		mFirstName.setText(firstName);
	}

	public void setText(int index, String data)
	{
		mTexts[index].setText(data);
	}
}
