package com.soldeto.memo.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The pen button of the memo window: it shows the chosen pen colour.
 */
public class PenColorBtn extends ImageButton {
	public PenColorBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		setImageDrawable(new ColorDrawable(color));
	}
}
