/*
 * Keeps an off-screen ARGB bitmap as the page, draws each finger stroke onto it with one shared
 * round-capped Paint, and copies the page to the screen in onDraw. The page comes from the
 * constructor or from onSizeChanged, which makes a page at the view's size, fills it with the
 * background colour and copies any earlier page into its top-left corner. Touch does nothing until
 * a page exists. Finished strokes are counted so getUndoSize can report an untouched board, and
 * Save writes the page as a JPEG at quality 100.
 */
package com.soldeto.memo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The drawing surface of the memo window: finger strokes are drawn onto its page in the current
 * paint, and the page is what Save writes.
 */
public class PaintBoard extends View {
	/** The pen width until updatePaintProperty sets one: HotLineMemo's default pen size. */
	private static final float DEFAULT_STROKE_WIDTH = 6.4f;

	private Bitmap mPage;
	private Canvas mCanvas;
	private int mBackgroundColor;
	private final Paint mPaint = new Paint();
	private float mLastX, mLastY;
	private int mStrokes = 0;

	public PaintBoard(Context context, int backgroundColor, int penColor, Bitmap page) {
		super(context);
		mBackgroundColor = backgroundColor;
		if (page != null) {
			// A Canvas can only draw into a mutable bitmap, so an immutable page is copied first.
			setPage(page.isMutable() ? page : page.copy(Bitmap.Config.ARGB_8888, true));
		}
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setColor(penColor);
		mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
	}

	private void setPage(Bitmap page) {
		mPage = page;
		mCanvas = new Canvas(page);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips a zero size and a page that already matches the view, so a constructor page of
		// exactly that size is kept as it is.
		if (w <= 0 || h <= 0 || (mPage != null && mPage.getWidth() == w && mPage.getHeight() == h))
			return;
		Bitmap old = mPage;
		setPage(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		mPage.eraseColor(mBackgroundColor);
		if (old != null)
			mCanvas.drawBitmap(old, 0, 0, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPage != null)
			canvas.drawBitmap(mPage, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCanvas == null)
			return false;
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN draws nothing; it only records the start point below, so the next MOVE draws
			// from where the finger landed.
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			mCanvas.drawLine(mLastX, mLastY, x, y, mPaint);
			if (event.getAction() == MotionEvent.ACTION_UP)
				mStrokes++;
			break;
		default:
			return false;
		}
		mLastX = x;
		mLastY = y;
		invalidate();
		return true;
	}

	public void updatePaintProperty(int color, float width) {
		mPaint.setColor(color);
		mPaint.setStrokeWidth(width);
	}

	/**
	 * eraseColor fills every pixel, so this wipes all strokes as well as the background.
	 */
	public void changeBackground(int color) {
		mBackgroundColor = color;
		if (mPage != null)
			mPage.eraseColor(color);
		invalidate();
	}

	public void clearUndo() {
		mStrokes = 0;
	}

	/**
	 * True while no stroke has been drawn since this board was made or since clearUndo.
	 */
	public boolean getUndoSize() {
		return mStrokes == 0;
	}

	public boolean Save(FileOutputStream out) {
		if (out == null || mPage == null)
			return false;
		try {
			boolean written = mPage.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return written;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
