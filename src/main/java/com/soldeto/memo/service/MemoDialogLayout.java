/*
 * RelativeLayout that runs the default window-focus handling and then passes each change to one
 * optional listener.
 */
package com.soldeto.memo.service;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MemoDialogLayout extends RelativeLayout {

	private OnWindowFocusChangedListener mOnWindowFocusChangedListener = null;
	
	public interface OnWindowFocusChangedListener{
		public void onWindowFocusChanged(boolean hasWindowFocus);
	}
	
	
	public MemoDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MemoDialogLayout(Context context) {
		super(context);
	}
	
	/**
	 * Only one listener is kept, so a later call replaces the earlier one; passing null stops
	 * forwarding.
	 */
	public void setOnWindowFocusChangedListener(OnWindowFocusChangedListener listener){
		mOnWindowFocusChangedListener = listener;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (mOnWindowFocusChangedListener != null) {
			mOnWindowFocusChangedListener.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
