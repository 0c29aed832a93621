/*
 * Runs a floating, draggable and optionally resizable mini window from a Service rather than an
 * activity. onCreate inflates the layout, hosts it in an ActionMemoDialog and places it by
 * absolute x/y held in one shared mWindowAttributes object. An ACTION_NAME start intent restores
 * position and size, attaches the overlay title bar and resize handle, then calls show().
 * Title-bar touches drag the window, and on release it slides back so that at most 40% of it lies
 * off screen. During a resize, a separate full-screen overlay window draws a preview frame, while
 * mHandler serialises focus, layout and resize updates. The back key, the close button, incoming
 * calls and alarm broadcasts all go through handleClose, which lets a subclass veto the close, may
 * save state into the static mInstanceState, and then dismisses the window and stops the service.
 */
package com.soldeto.memo.service;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soldeto.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class MemoService extends Service {

	public static final String	MAIN_ACTIVITY_META_DATA	= "com.sec.minimode.main_activity";
	public static final String	WINDOW_MINIMUM_SIZE_H	= "com.sec.minimode.window.MINIMUM_SIZE_H";
	public static final String	WINDOW_MINIMUM_SIZE_W	= "com.sec.minimode.window.MINIMUM_SIZE_W";
	public static final String	WINDOW_MAXIMUM_SIZE_H	= "com.sec.minimode.window.MAXIMUM_SIZE_H";
	public static final String	WINDOW_MAXIMUM_SIZE_W	= "com.sec.minimode.window.MAXIMUM_SIZE_W";
	/**
	 * Sentinel for mSavedSoftInputMode meaning no mode has been saved yet; on focus gain the
	 * window's soft-input mode is restored only when the saved value differs from this.
	 */
	public static final int		SOFT_INPUT_MODE_NOT_INITIALIZED	= -1;

	/**
	 * Every action here is added to the receiver's IntentFilter in initAlarmEventListener, and any
	 * one of them closes the window with CLOSE_REASON_ALARM.
	 */
	public static final String[] ALARM_ALERT_ACTION = {
			"com.android.deskclock.ALARM_ALERT",
			"com.android.calendar.CALENDAR_ALARM_ALERT"
	};
	/**
	 * Reasons passed to handleClose and onClose. isNeededToSave saves instance state for every
	 * reason except BACK_KEY_PRESSED (1) and FULL_BUTTON_CLICKED (4).
	 */
	public static final int CLOSE_REASON_BACK_KEY_PRESSED		= 1;
	public static final int CLOSE_REASON_FORCE_CLOSED			= 2;
	public static final int CLOSE_REASON_CLOSE_BUTTON_CLICKED	= 3;
	public static final int CLOSE_REASON_FULL_BUTTON_CLICKED	= 4;
	public static final int CLOSE_REASON_INCOMING_CALL			= 5;
	public static final int CLOSE_REASON_ALARM					= 6;
	public static final int CLOSE_REASON_APPLICATION_REQUEST	= 7;
	public static final int CLOSE_EFFECT_DEFAULT	= 0;
	public static final int CLOSE_EFFECT_FULLMODE	= 1;
	static String			STATIC_TAG				= "ActionMemoService";
	String					TAG						= STATIC_TAG;
	/**
	 * The default position on both axes is the sentinel for no saved position.
	 */
	protected static Rect	mLastPosition			= new Rect(MemoService.WINDOW_DEFAULT_POS_X, MemoService.WINDOW_DEFAULT_POS_Y,
															0, 0);
	/**
	 * Static, so the saved state outlives this service instance. handleClose writes it, and show()
	 * hands it to the dialog only on the first show.
	 */
	protected static Bundle	mInstanceState			= null;
	protected IWindowManager	mIWindowManager;

	/**
	 * Set to true in onCreate when the device is not in tablet mode or the config asks for a
	 * status bar. Because it is static and never reset, once true it stays true for later
	 * instances.
	 */
	private static boolean	mHasStatusBar			= false;
	private static boolean	mIsTabletMode;
	/**
	 * While true, calculateGoingInsideVector does not widen the allowed area upward, so a dragged
	 * window is always pulled back below the display top.
	 */
	private static boolean	mIsDragRestricted		= true;
	/**
	 * With WRAP_CONTENT sizing from createLayoutParams, these zero defaults are not applied
	 * anywhere in this class.
	 */
	public static final int		WINDOW_DEFAULT_WIDTH	= 0;
	public static final int		WINDOW_DEFAULT_HEIGHT	= 0;
	/**
	 * Sentinel coordinates meaning that no position was chosen. createLayoutParams then uses
	 * CENTER gravity, and any other value makes onStartCommand switch to LEFT|TOP gravity.
	 */
	public static final int		WINDOW_DEFAULT_POS_X	= -10000;
	public static final int		WINDOW_DEFAULT_POS_Y	= -10000;
	/**
	 * Optional int extras of the start intent. onStartCommand reads them and falls back to the
	 * window's last rect.
	 */
	public static final String	WINDOW_POS_X			= "window.pos.x";
	public static final String	WINDOW_POS_Y			= "window.pos.y";
	/**
	 * Pixel thresholds for the drag. A MOVE is applied only when either axis moves more than this;
	 * smaller moves leave the anchor unchanged, so they add up until the threshold is crossed.
	 */
	protected int				X_AXIS_MOVEMENT_THRESHOLD_FOR_DRAG_WINDOW			= 2;
	protected int				Y_AXIS_MOVEMENT_THRESHOLD_FOR_DRAG_WINDOW			= 2;
	/**
	 * Fraction of the window's own size that may lie past the display edge. For example, a 500 px
	 * wide window may stick out up to 200 px on the left or on the right.
	 */
	public static final double	X_AXIS_PERCENT_CAN_BE_OUTSIDE_OF_SCREEN				= 0.4;
	public static final double	Y_AXIS_PERCENT_CAN_BE_OUTSIDE_OF_SCREEN				= 0.4;
	/**
	 * The start set shrinks mAnimView to 0.95 scale and fades it to 0.6 alpha over 150 ms; the end
	 * set animates back to 1.0.
	 */
	private static final int	FLOATING_DEFAULT_ANIMATION_DURATION					= 150;
	private static final float	FLOATING_SIZE_SCALE_FACTOR							= 0.95f;
	private static final float	FLOATING_ALPHA_DOWN_SCALE_FACTOR					= 0.6f;
	static final boolean		SCALE_DOWN_ANIM				= false;
	protected int				CLOSE_MINIAPP_DELAY			= 0;
	public static final String	MINI_MODE_APP_MANAGER		= "mini_mode_app_manager";

	public static final String	CATEGORY_NAME				= "com.category.MINI_MODE_LAUNCHER";
	/**
	 * The only start action that makes onStartCommand set up and show the window.
	 */
	public static final String	ACTION_NAME					= "com.action.MINI_MODE_SERVICE";

	/**
	 * Fallback for getComponentName when the subclass hook returns null; it appears only in the
	 * permission warnings.
	 */
	private ComponentName		mComponentName;
	protected WindowManager		mWindowManager;
	/**
	 * The one live LayoutParams for the dialog window. Drag, rotation and focus code change its
	 * x/y in place and push it with mWindow.setAttributes, and getAttributes returns this same
	 * object.
	 */
	protected WindowManager.LayoutParams	mWindowAttributes;
	protected MemoDialogLayout				mMainView;
	/**
	 * Snapshot taken in startDrag before FLAG_LAYOUT_NO_LIMITS is added; its flags are copied back
	 * when the drag settles.
	 */
	protected WindowManager.LayoutParams	mSavedWindowAttributes;
	/**
	 * Step used by calculateNextPosition when cascading windows; onCreate sets both axes to the
	 * status bar height.
	 */
	public int					mAxisXGapBetweenMultiMiniApp			= 0;
	public int					mAxisYGapBetweenMultiMiniApp			= 0;
	/**
	 * Display rect at the last start or rotation; calculateRotatedPosition divides by its width
	 * and height. While it is null, onStartCommand does not restore a previous position.
	 */
	private Rect				mLastDisplayRect						= null;
	/**
	 * A zero width or height in these limits means no limit on that axis during a resize.
	 */
	private Rect				mMinimumSize							= null;
	private Rect				mMaximumSize							= null;
	private AnimatorSet			mFloatingStartAnim;
	private AnimatorSet			mFloatingEndAnim;
	private Window				mWindow;

	/**
	 * Black ImageView at 0.3 alpha. It is laid over the content while the window is unfocused and
	 * removed when focus returns.
	 */
	private View				mDimView;
	private View				mAnimView;
	private boolean				mLastFocus							= false;
	private int					mSavedSoftInputMode					= SOFT_INPUT_MODE_NOT_INITIALIZED;
	/**
	 * Set by startDrag and cleared by endDrag; ACTION_MOVE moves the window only while it is true.
	 */
	private boolean				mStartDrag							= false;
	private ActionMemoDialog			mDialog;
	/**
	 * Container inside mMainView holding the content view plus, when present, the dim view, the
	 * overlay title bar and the resize handle.
	 */
	private ViewGroup			mDecorContentView					= null;
	private Drawable			mBackground;
	private int					mCurrentOrientation;
	/**
	 * Size last applied to the dim view, so the layout listener posts an update only when the
	 * content size really changes.
	 */
	private int					mOldDecorViewWidth					= 0;
	private int					mOldDecorViewHeight					= 0;
	/**
	 * mAttached is true between show() and hide()/dismiss(). mDismissed stays false after hide(),
	 * so dismiss() still tears down a hidden window, and it acts only once per show.
	 */
	private boolean				mAttached							= false;
	private boolean				mDismissed							= true;

	private View				mContentView						= null;
	private View				mTitleView							= null;
	private View				mBodyView							= null;

	private PackageManager		mPackageManager;
	private Resources			mResources;
	private Context				mContext;
	private LayoutInflater		mLayoutInflater;
	private int					mStatusBarHeight					= 0;
	private int					mLeftPaddingOfMiniApp					= 0;
	private int					mTopPaddingOfMiniApp					= 0;
	private int					mRightPaddingOfMiniApp					= 0;
	private int					mBottomPaddingOfMiniApp					= 0;
	private int					mPhoneStatusBarHeight					= 0;
	/**
	 * The first focus change uses its own placement path, and show() restores mInstanceState only
	 * while this is true.
	 */
	private boolean				mFirstShow							= true;
	private boolean				mDimEnabled							= true;
	private boolean				mBgEnabled							= true;

	private TelephonyManager	mPhone;
	/**
	 * Second telephony manager; it is set only when Context exposes the TELEPHONY_SERVICE_2 field
	 * found by reflection.
	 */
	private TelephonyManager	mPhone2;
	private PhoneStateListener	mPhoneStateListener;

	private PhoneStateListener	mPhoneStateListener2;
	private BroadcastReceiver	mAlarmStateListner;
	/**
	 * Resize is off until enableResizeFeature(true), while the minimize title bar is on by
	 * default; both are read in onStartCommand, show, hide and dismiss.
	 */
	private boolean				mResizeFunctionRequested			= false;
	private boolean				mMinimizeFunctionRequested			= true;
	/**
	 * Separate full-screen, non-focusable window. show() adds it only when resize is requested,
	 * and it is visible only during a resize gesture, with padding that places its frame over the
	 * body view.
	 */
	private View				mOverlayFrameWindow						= null;
	private WindowManager.LayoutParams	mOverlayFrameWindowParam		= new WindowManager.LayoutParams();
	private ViewGroup.LayoutParams		mCalculatedBodyViewLP;
	private ViewGroup.LayoutParams		mOverlayTitleBarLP;
	private RelativeLayout		mOverlayFrame							= null;
	private View				mOverlayResizeHandler					= null;
	private ViewGroup.LayoutParams		mOverlayFrameLP					= null;
	private View				mResizeHandler							= null;
	private Resizable			mResizeDirection						= Resizable.RIGHT_BOTTOM;
	private boolean				mUseCustomResizeHandler					= false;
	private boolean				mIsResizeHandlerShown					= false;
	/**
	 * View whose size a resize changes and to which the title bar and handles are anchored. Its ID
	 * stays -1 until a content view is set, and setCustomResizeHandler checks for that.
	 */
	private View				mCalculatedBodyView						= null;
	private int					mCalculatedBodyViewID					= -1;
	private RelativeLayout		mOverlayTitleBar						= null;
	/**
	 * When minimizing is requested and this is true, getMiniAppRect takes the size from
	 * mMinimizedBar instead of the window attributes.
	 */
	private boolean				mIsMinimized							= false;
	private RelativeLayout		mMinimizedBar							= null;
	private boolean				mIsOverlayTitleBarShown					= false;
	protected WindowManager.LayoutParams	mSavedWindowAttributesForMinimize	= new WindowManager.LayoutParams();
	private int					MINIMIZED_TITLE_BAR_WIDTH				= 250;
	/**
	 * ID given to the content view when no body ID matches, so RelativeLayout rules can anchor the
	 * title bar and handle to it.
	 */
	private int					CALCULATED_BODY_VIEW_ANCHOR_ID			= 0xff0010;
	/**
	 * Delays in milliseconds before the resize handle and the overlay title bar are hidden after a
	 * touch ends.
	 */
	protected int RESIZE_HANDLER_SHOW_TIMEOUT				= 1500;
	protected int MINIMIZED_TITLE_BAR_SHOW_TIMEOUT			= 1500;

	/**
	 * Updates the dim view's width and height fields to the content size without applying them.
	 * When the size differs from the last applied one, it replaces any pending LAYOUT_CHANGED_MSG,
	 * so at most one waits in the queue.
	 */
	private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			ViewGroup.LayoutParams lp = mDimView.getLayoutParams();
			lp.width = mContentView.getWidth();
			lp.height = mContentView.getHeight();
			if (mOldDecorViewWidth != lp.width || mOldDecorViewHeight != lp.height) {
				mHandler.removeMessages(LAYOUT_CHANGED_MSG);
				mHandler.sendMessage(mHandler.obtainMessage(LAYOUT_CHANGED_MSG));
			}
		}
	};
	/**
	 * Posted with a delay after a resize ends; it hides the handle only if it is flagged as shown,
	 * so an early run or a second run does nothing.
	 */
	private Runnable mHideResizeHandler = new Runnable() {

		@Override
		public void run() {
			if (mResizeHandler != null && mIsResizeHandlerShown) {
				mResizeHandler.setVisibility(View.GONE);
				mIsResizeHandlerShown = false;
			}
		}
	};
	/**
	 * Posted with a delay after a drag or resize. Each new touch first removes it with
	 * removeCallbacks, so the bar stays visible while the user keeps touching.
	 */
	private Runnable mHideOverlayTitleBar = new Runnable() {

		@Override
		public void run() {
			if (mOverlayTitleBar != null && mIsOverlayTitleBarShown) {
				mOverlayTitleBar.setVisibility(View.GONE);
				mIsOverlayTitleBarShown = false;
			}
		}
	};

	/**
	 * Message codes handled by mHandler; mLayoutChangeListener, requestFocus and the resize touch
	 * listener send them.
	 */
	private static final int	FOCUS_CHANGED_MSG	= 1;

	private static final int	LAYOUT_CHANGED_MSG	= 3;

	private static final int	RESIZE_WINDOW_MSG	= 5;

	public enum Resizable {
		BOTTOM_ONLY,
		RIGHT_ONLY,
		RIGHT_BOTTOM
	}

	/**
	 * Carries the clamped body size from the resize touch listener to RESIZE_WINDOW_MSG; only the
	 * body dimensions are kept.
	 */
	private class MoveParam {
		public int			bodyViewWidth;
		public int			bodyViewHeight;

		public MoveParam(int mainWidth, int mainHeight, int bodyWidth, int bodyHeight) {
			bodyViewWidth = bodyWidth;
			bodyViewHeight = bodyHeight;
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread creating the service, so every
	 * message and posted Runnable runs there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FOCUS_CHANGED_MSG: {
					// arg1 of 1 means focus was gained, and only then is the window nudged back
					// inside. The new x/y is only stored here and reaches the window with the next
					// setAttributes.
					boolean bFocus = msg.arg1 == 1;
					if (bFocus) {
						Vec2D v = calculateGoingInsideVector(getDisplayRect(), getMiniAppRect());
						mWindowAttributes.x += v.x;
						mWindowAttributes.y += v.y;
					}
					break;
				}
				// Applies the dim size prepared by the listener and records it, so further layout
				// passes at the same size post nothing.
				case LAYOUT_CHANGED_MSG: {
					ViewGroup.LayoutParams lp = mDimView.getLayoutParams();
					lp.width = mContentView.getWidth();
					lp.height = mContentView.getHeight();
					mDimView.setLayoutParams(lp);
					mOldDecorViewWidth = lp.width;
					mOldDecorViewHeight = lp.height;
					mMainView.invalidate();
				}
					break;
				// The overlay window sits full screen at 0,0, so its padding acts as a screen
				// position. The frame is placed at the window origin plus the body's offset inside
				// the window and sized to the new body size.
				case RESIZE_WINDOW_MSG:
					MoveParam moveParam = (MoveParam) msg.obj;
					int[] location = new int[2];
					mCalculatedBodyView.getLocationInWindow(location);
					mOverlayFrameLP = mOverlayFrame.getLayoutParams();
					mOverlayFrameLP.width = moveParam.bodyViewWidth;
					mOverlayFrameLP.height = moveParam.bodyViewHeight;
					mOverlayFrame.setLayoutParams(mOverlayFrameLP);
					mOverlayFrameWindow.setPadding(mWindowAttributes.x + location[0],
							mWindowAttributes.y + location[1], 0, 0);
					mOverlayFrameWindow.invalidate();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};
	/**
	 * Closes only on an uncanceled BACK up that directly follows a BACK down, so an up whose down
	 * went elsewhere does not close. It returns true for every BACK event so the dialog's default
	 * back handling never runs.
	 */
	private DialogInterface.OnKeyListener mBackKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean bRet = false;
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// On the very first event lastKeyCode is 0, so the check fails before
				// lastKeyEvent, still null, is read.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& (event.getFlags() & KeyEvent.FLAG_CANCELED) == 0
						&& lastKeyCode == KeyEvent.KEYCODE_BACK
						&& lastKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					handleClose(CLOSE_REASON_BACK_KEY_PRESSED);
				}
				bRet = true;
			}
			// Every key is recorded, including non-back keys, so any other key between a BACK down
			// and up breaks the pair.
			lastKeyEvent = event;
			lastKeyCode = keyCode;
			return bRet;
		}

	};

	private KeyEvent lastKeyEvent;
	private int lastKeyCode;

	/**
	 * Moves the window by raw screen coordinates. It is attached to the title view and to the
	 * overlay title bar, and each drag runs DOWN (startDrag), then MOVE steps, then UP/CANCEL
	 * (endDrag).
	 */
	public class TouchListener implements View.OnTouchListener {
		protected String MODULE_TAG = "[TouchListener]";

		private int mPosX;
		private int mPosY;

		protected TouchListener() {
			super();
		}

		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			int action = event.getAction();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					mPosX = (int) event.getRawX();
					mPosY = (int) event.getRawY();
					startDrag();
					// On press, the overlay title bar is widened to the body's current width, when
					// that width is known, and shown; its pending hide is cancelled.
					if (mMinimizeFunctionRequested && mOverlayTitleBar != null && mIsMinimized == false) {
						int bodyWidth = mCalculatedBodyView.getWidth();
						if (bodyWidth > 0) {
							mOverlayTitleBarLP = mOverlayTitleBar.getLayoutParams();
							mOverlayTitleBarLP.width = bodyWidth;
							mOverlayTitleBar.setLayoutParams(mOverlayTitleBarLP);
						}
						mHandler.removeCallbacks(mHideOverlayTitleBar);
						mOverlayTitleBar.setVisibility(View.VISIBLE);
						mIsOverlayTitleBarShown = true;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					endDrag();
					if (mMinimizeFunctionRequested && mIsMinimized == false) {
						mHandler.removeCallbacks(mHideOverlayTitleBar);
						mHandler.postDelayed(mHideOverlayTitleBar, MINIMIZED_TITLE_BAR_SHOW_TIMEOUT);
					}
					break;

				// Worked example: the window is at x=100 and the press was at raw x 300. A move to
				// 301 gives moveX 1, which is not above 2, so nothing happens. A move to 304 gives
				// moveX 4, so x becomes 104 and the anchor becomes 304.
				case MotionEvent.ACTION_MOVE:
					if (mStartDrag) {
						int x = (int) event.getRawX();
						int y = (int) event.getRawY();
						int moveX = x - mPosX;
						int moveY = y - mPosY;
						if (Math.abs(moveX) > X_AXIS_MOVEMENT_THRESHOLD_FOR_DRAG_WINDOW ||
								Math.abs(moveY) > Y_AXIS_MOVEMENT_THRESHOLD_FOR_DRAG_WINDOW) {
							int newX = mWindowAttributes.x + moveX;
							int newY = mWindowAttributes.y + moveY;
							mWindowAttributes.x = newX;
							mWindowAttributes.y = newY;
							mWindow.setAttributes(mWindowAttributes);
							mPosX = x;
							mPosY = y;
						}
					}
					break;
			}
			// Consuming every event keeps the MOVE and UP events of the gesture coming to this
			// listener.
			return true;
		}
	}

	private TouchListener mTouchListener = new TouchListener();

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent i)
	{
		return null;
	}

	/**
	 * Subclass hook; the default null makes getComponentName use this service's own component.
	 */
	protected ComponentName getFocusedComponentName() {
		return null;
	}

	private ComponentName getComponentName()
	{
		ComponentName cn = getFocusedComponentName();
		return cn == null ? mComponentName : cn;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("mvv3", "Actionmemo service on create");
		// The order matters here. The themed mContext and mLayoutInflater must exist before
		// inflation, mMainView before initWindowEventListeners, and mResources before
		// initOverlayFrameWindow and loadResizeInfo.
		mComponentName = new ComponentName(this, getClass());
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		IBinder b = ServiceManager.getService(Context.WINDOW_SERVICE);
		mIWindowManager = IWindowManager.Stub.asInterface(b);

		ApplicationInfo appInfo = null;

		mPackageManager = getPackageManager();
		mResources = getResources();
		mContext = this;

		try {
			appInfo = mPackageManager.getApplicationInfo(getPackageName(), 0);
			// The context is wrapped in the application theme for inflation; if the package cannot
			// be found, the plain service context is kept.
			mContext = new ContextThemeWrapper(this, appInfo.theme);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mLayoutInflater = LayoutInflater.from(mContext);

		if (mResources != null)
		{
			mMainView = (MemoDialogLayout) mLayoutInflater.inflate(R.layout.main, null);
			mDecorContentView = (ViewGroup) mMainView.findViewById(R.id.decor_content_view);
			mAnimView = mMainView;
			mBackground = mResources.getDrawable(R.drawable.common_popup_bg);

			if (mBgEnabled) {
				mMainView.setBackground(mBackground);
			}

			// The status bar height comes from an integer resource and is used as pixels.
			mStatusBarHeight = getResources().getInteger(R.integer.status_bar_height);
			mLeftPaddingOfMiniApp = mResources.getInteger(R.integer.config_left_padding_area);
			mTopPaddingOfMiniApp = mResources.getInteger(R.integer.config_top_padding_area);
			mRightPaddingOfMiniApp = mResources.getInteger(R.integer.config_right_padding_area);
			mBottomPaddingOfMiniApp = mResources.getInteger(R.integer.config_bottom_padding_area);
			mIsTabletMode = mResources.getBoolean(R.bool.config_check_tablet_mode);

			// Tablets without config_showStatusBar keep mPhoneStatusBarHeight at 0, so
			// getDisplayRect does not push the top edge down.
			if (!mIsTabletMode)
				mHasStatusBar = true;

			boolean showStatusBar = mResources.getBoolean(R.bool.config_showStatusBar);
			if (showStatusBar)
				mHasStatusBar = true;

			if (mHasStatusBar)
				mPhoneStatusBarHeight = mStatusBarHeight;

			mAxisXGapBetweenMultiMiniApp = mStatusBarHeight;
			mAxisYGapBetweenMultiMiniApp = mStatusBarHeight;
			// createLayoutParams reads the static mLastPosition; a sentinel position there gives
			// the window CENTER gravity.
			mWindowAttributes = createLayoutParams();
			mDialog = new ActionMemoDialog(mContext);
			mWindow = mDialog.getWindow();
			// requestFeature must come before setContentView, or the platform rejects it.
			mWindow.requestFeature(Window.FEATURE_NO_TITLE);
			mWindow.setBackgroundDrawableResource(android.R.color.transparent);
			mDialog.setContentView(mMainView);
			mWindow.setAttributes(mWindowAttributes);
			mDialog.setOnKeyListener(mBackKeyListener);
		}
		initWindowEventListeners();
		initOverlayFrameWindow();
		loadResizeInfo();
		initFloatingAnimations();
		initTelephonyEventListener();
		initAlarmEventListener();

	}

	/**
	 * Registers a call-state listener that closes the window when a call rings. It tries a second
	 * telephony service whose name is read from a reflected Context field, and on
	 * SecurityException it only logs a warning.
	 */
	private void initTelephonyEventListener() {
		String TELEPHONY_SERVICE_2 = null;
		mPhone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		try {
			mPhoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					if (state == TelephonyManager.CALL_STATE_RINGING)
						handleClose(CLOSE_REASON_INCOMING_CALL);
				}
			};
			mPhone.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			Log.w(TAG, "MiniApp : " + getComponentName()
					+ " doesn't have the permssion READ_PHONE_STATE. "
					+ "please defines it via <uses-permssion> "
					+ "in AndroidManifest.xml.");
		}
		try {
			Field field = Context.class.getField("TELEPHONY_SERVICE_2");
			// For a static field, Field.get ignores its argument, so passing the field itself
			// works.
			if (field != null)
				TELEPHONY_SERVICE_2 = (String) field.get(field);
		} catch (SecurityException | NoSuchFieldException
				| IllegalArgumentException | IllegalAccessException e) {
			/*
			 * could not find static string, ignore it
			 */
		}

		if (TELEPHONY_SERVICE_2 != null) {
			try {
				mPhone2 = (TelephonyManager) getSystemService(TELEPHONY_SERVICE_2);
				mPhoneStateListener2 = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						if (state == TelephonyManager.CALL_STATE_RINGING)
							handleClose(CLOSE_REASON_INCOMING_CALL);
					}
				};
				if (mPhone2 != null)
					mPhone2.listen(mPhoneStateListener2, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (SecurityException e) {
				Log.w(TAG, "MiniApp : " + getComponentName()
						+ " doesn't have the permssion READ_PHONE_STATE. "
						+ "please defines it via <uses-permssion> "
						+ "in AndroidManifest.xml.");
			}
		}
	}

	private void initAlarmEventListener() {
		// The null check makes registration happen once; onDestroy unregisters through the same
		// mContext and clears the field.
		if (mAlarmStateListner == null) {
			mAlarmStateListner = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					// The actions in the array differ from each other, so at most one of them
					// matches and closes the window.
					for (int i = 0; i < ALARM_ALERT_ACTION.length; i++) {
						if (ALARM_ALERT_ACTION[i].equals(action)) {
							handleClose(CLOSE_REASON_ALARM);
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			for (int i = 0; i < ALARM_ALERT_ACTION.length; i++) {
				filter.addAction(ALARM_ALERT_ACTION[i]);
			}
			mContext.registerReceiver(mAlarmStateListner, filter);
		}
	}

	/**
	 * Posts rather than acts, so the inside-nudge runs after the current call finishes on the
	 * handler thread.
	 */
	public void requestFocus(boolean hasFocus) {
		mHandler.sendMessage(mHandler.obtainMessage(FOCUS_CHANGED_MSG, hasFocus ? 1 : 0, -1));
	}

	/**
	 * The state is the dialog's own saved state, which includes its view hierarchy state.
	 */
	protected Bundle onSaveInstanceState() {
		return mDialog.onSaveInstanceState();
	}

	/**
	 * Gives subclasses the close reason; the default ignores it.
	 */
	protected Bundle onSaveInstanceState(int reason) {
		return onSaveInstanceState();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mDialog.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The window is first nudged inside without being applied, then snapshotted. The snapshot is
	 * taken before FLAG_LAYOUT_NO_LIMITS is added, so the flags restored after the drag are the
	 * ones it had before.
	 */
	private void startDrag() {
		Vec2D v = calculateGoingInsideVector(getDisplayRect(), getMiniAppRect());
		mWindowAttributes.x += v.x;
		mWindowAttributes.y += v.y;
		if (mSavedWindowAttributes == null) {
			mSavedWindowAttributes = new WindowManager.LayoutParams();
			mSavedWindowAttributes.copyFrom(mWindowAttributes);
		} else {
			mSavedWindowAttributes.copyFrom(mWindowAttributes);
		}
		mWindowAttributes.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mWindow.setAttributes(mWindowAttributes);
		mStartDrag = true;
	}

	/**
	 * The default display size is widened by the configured padding on each side, and the top
	 * moves down by the status bar height. For example, a 1080x1920 display with zero padding and
	 * a 48 px bar gives (0,48,1080,1920).
	 */
	protected Rect getDisplayRect() {
		DisplayMetrics dmReal = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dmReal);
		Rect displayRect = new Rect(0 - mLeftPaddingOfMiniApp, 0 - mTopPaddingOfMiniApp
				+ mPhoneStatusBarHeight, dmReal.widthPixels + mRightPaddingOfMiniApp,
				dmReal.heightPixels + mBottomPaddingOfMiniApp);
		if (mMinimizeFunctionRequested && mIsMinimized) {
			displayRect = new Rect(0 - mLeftPaddingOfMiniApp, 0 - mTopPaddingOfMiniApp
					+ mPhoneStatusBarHeight, dmReal.widthPixels + mRightPaddingOfMiniApp,
					dmReal.heightPixels + mBottomPaddingOfMiniApp);
		}
		return displayRect;

	}

	/**
	 * Builds the window's screen rect from the attribute x/y and width/height, so it reflects the
	 * last values written to mWindowAttributes, whether or not they were pushed.
	 */
	protected Rect getMiniAppRect() {
		int miniAppX = mWindowAttributes.x;
		int miniAppY = mWindowAttributes.y;
		int miniAppWidth = mWindowAttributes.width;
		int miniAppHeight = mWindowAttributes.height;

		if (mMinimizeFunctionRequested && mIsMinimized) {
			miniAppWidth = mMinimizedBar.getWidth();
			miniAppHeight = mMinimizedBar.getWidth();
		}
		Rect miniAppRect = new Rect(miniAppX, miniAppY, miniAppX + miniAppWidth, miniAppY
				+ miniAppHeight);
		return miniAppRect;
	}

	/**
	 * Keeps the window's top-centre point at the same relative place when the display changes.
	 * Example: old display (0,48,1080,1920), window 400 wide at (340,500). The rates are
	 * 540/1080=0.5 and 452/1872≈0.2415. A new display (0,48,1920,1080) gives the point (960,
	 * 48+1032*0.2415≈297), so left=760 and top=297. It needs mLastDisplayRect to hold the old
	 * display.
	 */
	private Rect calculateRotatedPosition(Rect displayRect, Rect miniAppRect) {
		Rect calculatedMiniAppRect = new Rect(miniAppRect);
		Point referencePointOfMiniApp = new Point(miniAppRect.centerX(), miniAppRect.top);
		Point nextPoint = new Point();

		double relativeRateX = ((double) (referencePointOfMiniApp.x - mLastDisplayRect.left))
				/ (double) mLastDisplayRect.width();
		double relativeRateY = ((double) (referencePointOfMiniApp.y - mLastDisplayRect.top))
				/ (double) mLastDisplayRect.height();

		int calculatedReferencePointX = (int) (displayRect.left + displayRect.width()
				* relativeRateX);
		int calculatedReferencePointY = (int) (displayRect.top + displayRect.height()
				* relativeRateY);
		nextPoint.x = calculatedReferencePointX - (miniAppRect.width() / 2);
		nextPoint.y = calculatedReferencePointY;

		int xDiff = nextPoint.x - calculatedMiniAppRect.left;
		calculatedMiniAppRect.left += xDiff;
		calculatedMiniAppRect.right += xDiff;

		int yDiff = nextPoint.y - calculatedMiniAppRect.top;
		calculatedMiniAppRect.top += yDiff;
		calculatedMiniAppRect.bottom += yDiff;

		return calculatedMiniAppRect;
	}

	/**
	 * Steps the window around the display until it fits. Overflow on the right resets it to 0,0;
	 * overflow at the bottom moves it one gap right and to the top; otherwise it steps one gap
	 * diagonally. Example with a 48 px gap and display (0,48,1080,1920): a 400x300 window at
	 * (1000,100) goes to (0,0), then to (48,48), where it fits.
	 */
	private Rect calculateNextPosition(Rect displayRect, Rect miniAppRect) {
		Rect nextMiniAppRect = new Rect(miniAppRect);
		Point nextPoint = new Point();
		List<Point> calculatedPositionList = new ArrayList<Point>();

		// A window wider than the display fits nowhere, so it keeps its position.
		while (displayRect.contains(nextMiniAppRect) == false && nextMiniAppRect.width() <= displayRect.width())
		{
			boolean xExceeded = displayRect.right < nextMiniAppRect.right;
			boolean yExceeded = displayRect.bottom < nextMiniAppRect.bottom;
			nextPoint.x = nextMiniAppRect.left;
			nextPoint.y = nextMiniAppRect.top;

			if (xExceeded) {
				nextPoint.x = 0;
				nextPoint.y = 0;

				int xDiff = nextPoint.x - nextMiniAppRect.left;
				nextMiniAppRect.left += xDiff;
				nextMiniAppRect.right += xDiff;

				int yDiff = nextPoint.y - nextMiniAppRect.top;
				nextMiniAppRect.top += yDiff;
				nextMiniAppRect.bottom += yDiff;
			}

			else if (yExceeded) {
				nextPoint.x = shiftMiniAppPosition(nextPoint.x, nextPoint.y).x;
				nextPoint.y = 0;

				int xDiff = nextPoint.x - nextMiniAppRect.left;
				nextMiniAppRect.left += xDiff;
				nextMiniAppRect.right += xDiff;

				int yDiff = nextPoint.y - nextMiniAppRect.top;
				nextMiniAppRect.top += yDiff;
				nextMiniAppRect.bottom += yDiff;
			}

			else {
				Point tmpPoint = shiftMiniAppPosition(nextPoint.x, nextPoint.y);
				nextPoint.x = tmpPoint.x;
				nextPoint.y = tmpPoint.y;

				int xDiff = nextPoint.x - nextMiniAppRect.left;
				nextMiniAppRect.left += xDiff;
				nextMiniAppRect.right += xDiff;

				int yDiff = nextPoint.y - nextMiniAppRect.top;
				nextMiniAppRect.top += yDiff;
				nextMiniAppRect.bottom += yDiff;

				xExceeded = displayRect.right < nextMiniAppRect.right;
				yExceeded = displayRect.bottom < nextMiniAppRect.bottom;

				// A diagonal step that overflowed only at the bottom is pulled back left by one
				// gap, so the next pass wraps to the top near the same column.
				if (yExceeded && !xExceeded) {
					nextMiniAppRect.left = nextMiniAppRect.left - mAxisXGapBetweenMultiMiniApp;
					nextMiniAppRect.right = nextMiniAppRect.right - mAxisXGapBetweenMultiMiniApp;
				}
			}

			Point result = new Point(nextMiniAppRect.left, nextMiniAppRect.top);

			// Positions already visited are remembered; landing on one again moves the rect down
			// by a gap instead.
			if (!calculatedPositionList.contains(result)) {
				calculatedPositionList.add(result);
			}

			else {
				Point tmp = shiftDownMiniAppPosition(nextMiniAppRect.left, nextMiniAppRect.top);
				nextMiniAppRect.left = tmp.x;
				nextMiniAppRect.top = tmp.y;
			}
		}

		return nextMiniAppRect;
	}

	/**
	 * Offsets a point by the cascade gap on both axes.
	 */
	private Point shiftMiniAppPosition(int x, int y) {
		Point result = new Point();
		result.x = x + mAxisXGapBetweenMultiMiniApp;
		result.y = y + mAxisYGapBetweenMultiMiniApp;

		return result;
	}

	/**
	 * Offsets a point downward by the vertical gap only.
	 */
	private Point shiftDownMiniAppPosition(int x, int y) {
		Point result = new Point();
		result.x = x;
		result.y = y + mAxisYGapBetweenMultiMiniApp;

		return result;
	}

	/**
	 * A small float 2D vector. The two-point constructors store start minus end, and the fraction
	 * constructor interpolates linearly between two vectors. Only the constructors set
	 * mDirtyLength, so the cached length reflects x and y as they were at the first getLength
	 * call.
	 */
	static class Vec2D {
		public Vec2D(int sx, int sy, int ex, int ey) {
			x = sx - ex;
			y = sy - ey;
			mDirtyLength = true;
		}

		public Vec2D(Point start, Point end) {
			x = start.x - end.x;
			y = start.y - end.y;
			mDirtyLength = true;
		}

		public Vec2D(Vec2D start, Vec2D end, float fraction) {
			x = start.x + (end.x - start.x) * fraction;
			y = start.y + (end.y - start.y) * fraction;
			mDirtyLength = true;
		}

		public Vec2D(int x, int y) {
			this.x = x;
			this.y = y;
			mDirtyLength = true;
		}

		public float getLength() {
			if (mDirtyLength) {
				mDirtyLength = false;
				mLength = (float) FloatMath.sqrt(x * x + y * y);
			}
			return mLength;
		}

		@Override
		public String toString() {
			return "Vec2D( " + x + ", " + y + ", " + getLength() + " )";
		}

		public float x;
		public float y;
		private boolean mDirtyLength;
		private float mLength;
	}

	/**
	 * Returns the shift that pulls the window back inside the display widened by 40% of the
	 * window's size; the top edge is widened only when drag is unrestricted. Each virtual-display
	 * corner minus the matching corner of its union with the window points inward, and the longest
	 * of these is returned. Example: display (0,48,1080,1920) and a 500x300 window at x=-400 give
	 * a virtual left of -200; corners 0 and 3 both give (200,0), so x ends at -200.
	 */
	private static Vec2D calculateGoingInsideVector(Rect displayRect, Rect miniAppRect) {
		Rect virtualDisplayRect = new Rect(displayRect);
		int miniAppWidth = miniAppRect.right - miniAppRect.left;
		int miniAppHeight = miniAppRect.bottom - miniAppRect.top;
		double widthCanBeOutside = ((double) miniAppWidth) * X_AXIS_PERCENT_CAN_BE_OUTSIDE_OF_SCREEN;
		double heightCanBeOutside = ((double) miniAppHeight)
				* Y_AXIS_PERCENT_CAN_BE_OUTSIDE_OF_SCREEN;

		virtualDisplayRect.left -= (int) widthCanBeOutside;
		if (mIsDragRestricted == false)
			virtualDisplayRect.top -= (int) heightCanBeOutside;
		virtualDisplayRect.right += (int) widthCanBeOutside;
		virtualDisplayRect.bottom += (int) heightCanBeOutside;
		// A window already within the widened area needs no shift.
		if (virtualDisplayRect.contains(miniAppRect))
			return new Vec2D(0, 0);
		Rect unionRect = new Rect(virtualDisplayRect);
		unionRect.union(miniAppRect);
		Point sP0 = new Point(virtualDisplayRect.left, virtualDisplayRect.top);
		Point sP1 = new Point(virtualDisplayRect.right, virtualDisplayRect.top);
		Point sP2 = new Point(virtualDisplayRect.right, virtualDisplayRect.bottom);
		Point sP3 = new Point(virtualDisplayRect.left, virtualDisplayRect.bottom);
		Point eP0 = new Point(unionRect.left, unionRect.top);
		Point eP1 = new Point(unionRect.right, unionRect.top);
		Point eP2 = new Point(unionRect.right, unionRect.bottom);
		Point eP3 = new Point(unionRect.left, unionRect.bottom);
		Vec2D[] vectors = new Vec2D[] {
				new Vec2D(sP0, eP0),
				new Vec2D(sP1, eP1),
				new Vec2D(sP2, eP2),
				new Vec2D(sP3, eP3)
		};
		// pick the longest corner vector
		Vec2D d = vectors[0];
		// The comparison is strict, so on a tie the earlier corner vector is kept.
		for (int i = 1; i < vectors.length; ++i) {
			if (d.getLength() < vectors[i].getLength())
				d = vectors[i];
		}
		return d;
	}

	/**
	 * Acts only after startDrag. If the window lies outside the plain display rect, it animates
	 * from the current position by the inward vector, taking one millisecond per pixel of length
	 * (for example 200 px takes 200 ms). A window within the 40% margin gets a zero vector and a 0
	 * ms animation, whose end still restores the saved flags.
	 */
	private void endDrag() {
		if (mStartDrag) {
			mStartDrag = false;
			final Rect displayRect = getDisplayRect();
			final Rect miniAppRect = getMiniAppRect();

			if (displayRect.contains(miniAppRect) == false) {
				final Vec2D max = calculateGoingInsideVector(displayRect, miniAppRect);
				Vec2D start = new Vec2D(mWindowAttributes.x, mWindowAttributes.y);
				Vec2D end = new Vec2D(mWindowAttributes.x + (int) max.x, mWindowAttributes.y
						+ (int) max.y);
				ValueAnimator translateAnim = ValueAnimator.ofObject(new TypeEvaluator<Vec2D>() {

					@Override
					public Vec2D evaluate(float fraction, Vec2D startValue, Vec2D endValue) {
						return new Vec2D(startValue, endValue, fraction);
					}
				}, start, end);
				translateAnim.setDuration((int) max.getLength());
				translateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						final Vec2D pos = (Vec2D) animation.getAnimatedValue();
						mWindowAttributes.x = (int) pos.x;
						mWindowAttributes.y = (int) pos.y;
						mWindow.setAttributes(mWindowAttributes);
					}
				});
				translateAnim.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Restores the flags from before the drag, which removes the
						// FLAG_LAYOUT_NO_LIMITS that startDrag added.
						mWindowAttributes.flags = mSavedWindowAttributes.flags;
						mWindow.setAttributes(mWindowAttributes);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
				mFloatingEndAnim.setDuration((int) max.getLength());
				translateAnim.start();
			} else {
				mFloatingEndAnim.setDuration(FLOATING_DEFAULT_ANIMATION_DURATION);
				if (mWindowAttributes.x == mSavedWindowAttributes.x
						&& mWindowAttributes.y != mSavedWindowAttributes.y) {
				}
			}
			// Old listeners are cleared first, so repeated drags do not add up flag-restoring
			// callbacks on the shared end set.
			mFloatingEndAnim.removeAllListeners();
			mFloatingEndAnim.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mWindowAttributes.flags = mSavedWindowAttributes.flags;
					mWindow.setAttributes(mWindowAttributes);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});

		}
	}

	/**
	 * Sets up the focus handoff. A touch that reaches the dialog while it is focused makes the
	 * window non-focusable, so focus can move elsewhere. Touching the dim view while unfocused
	 * clears that flag so the window can regain focus, and it returns false so the touch still
	 * reaches the content.
	 */
	private void initWindowEventListeners() {
		mDialogTouchListener = new ActionMemoDialog.OnTouchEventListener() {
			@Override
			public void onTouchEvent(MotionEvent event) {
				Log.w(TAG, "mDialog out side touch. mLastFocus is " + mLastFocus);
				if (mLastFocus) {
					mWindowAttributes.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					mWindow.setAttributes(mWindowAttributes);
				}
			}
		};
		mDimViewtouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.w(TAG, "mDimView onTouch. mLastFocus is " + mLastFocus);
				if (!mLastFocus) {
					mWindowAttributes.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					mWindow.setAttributes(mWindowAttributes);
				}
				return false;
			}
		};
		mDimView = new ImageView(this);
		mDimView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		mDimView.setBackgroundColor(Color.BLACK);
		mDimView.setAlpha(0.3f);

		// Runs only when focus really changes. It re-places the window, adds the dim view and the
		// layout listener when focus is lost, removes them when focus returns, and swaps the touch
		// listeners to match.
		mMainView.setOnWindowFocusChangedListener(new MemoDialogLayout.OnWindowFocusChangedListener() {
			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus) {
				Log.w(TAG, "mMainView onWindowFocusChanged : hasWindowFocus : " + hasWindowFocus
						+ "mLastFocus : " + mLastFocus);
				if (mLastFocus != hasWindowFocus) {
					mLastFocus = hasWindowFocus;
					Rect displayRect = getDisplayRect();
					Rect miniAppRect = getMiniAppRect();
					// On the first focus change an explicit but off-screen position is corrected:
					// outside tablet mode by the inward vector, and in tablet mode by cascading
					// with calculateNextPosition.
					if (mFirstShow)
					{
						if ((mWindowAttributes.x != WINDOW_DEFAULT_POS_X || mWindowAttributes.y != WINDOW_DEFAULT_POS_Y)
								&& !displayRect.contains(miniAppRect))
						{
							if (mIsTabletMode == false)
							{
								Vec2D v = calculateGoingInsideVector(getDisplayRect(),
										getMiniAppRect());
								mWindowAttributes.x += v.x;
								mWindowAttributes.y += v.y;
							}
							else
							{
								Rect nextMiniAppRect = calculateNextPosition(displayRect,
										miniAppRect);
								mWindowAttributes.x = nextMiniAppRect.left;
								mWindowAttributes.y = nextMiniAppRect.top;
							}
							mWindow.setAttributes(mWindowAttributes);
						}
						mFirstShow = false;
					} else {
						Vec2D v = calculateGoingInsideVector(getDisplayRect(), getMiniAppRect());
						mWindowAttributes.x += v.x;
						mWindowAttributes.y += v.y;
						mWindow.setAttributes(mWindowAttributes);
					}
					if (hasWindowFocus) {
						if (mSavedSoftInputMode != SOFT_INPUT_MODE_NOT_INITIALIZED)
							mWindowAttributes.softInputMode = mSavedSoftInputMode;
						if (mDimEnabled) {
							mDecorContentView.removeView(mDimView);
							mMainView.removeOnLayoutChangeListener(mLayoutChangeListener);
						}
						// The dialog's outside-touch listener is attached 200 ms after focus is
						// gained rather than at once.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mDialog.setOnTouchEventListener(mDialogTouchListener);
							}
						}, 200);
						mDimView.setOnTouchListener(null);
					} else {
						// Saves the current soft-input mode and uses ADJUST_NOTHING while
						// unfocused; the saved mode returns on the next focus gain.
						mSavedSoftInputMode = mWindowAttributes.softInputMode;
						mWindowAttributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
						ViewGroup.LayoutParams lp = mDimView.getLayoutParams();
						if (mDimEnabled) {
							lp.width = mContentView.getWidth();
							lp.height = mContentView.getHeight();
							mDimView.setLayoutParams(lp);
							mDecorContentView.addView(mDimView);
							mOldDecorViewWidth = lp.width;
							mOldDecorViewHeight = lp.height;
							mMainView.addOnLayoutChangeListener(mLayoutChangeListener);
							mMainView.postInvalidateDelayed(500);
						}
						mDialog.setOnTouchEventListener(null);
						mDimView.setOnTouchListener(mDimViewtouchListener);
					}
					// CENTER gravity comes only from createLayoutParams when no position was
					// saved. It is replaced by LEFT|TOP with the same centred point, so drags can
					// work in absolute x/y. Example: display (0,48,1080,1920) and a 600x800 view
					// give x=240 and y=48+(1872-800)/2=584, clamped to the display's left and top
					// edges.
					if (mWindowAttributes.gravity == Gravity.CENTER) // for first startup by initial position
					{
						mWindowAttributes.gravity = Gravity.LEFT | Gravity.TOP;
						mWindowAttributes.x = displayRect.left
								+ (displayRect.right - displayRect.left - mMainView.getWidth()) / 2;
						mWindowAttributes.y = displayRect.top
								+ (displayRect.bottom - displayRect.top - mMainView.getHeight()) / 2;
						if (mWindowAttributes.x < displayRect.left)
							mWindowAttributes.x = displayRect.left;
						if (mWindowAttributes.y < displayRect.top)
							mWindowAttributes.y = displayRect.top;
					}
					// setAttributes throws IllegalArgumentException when the window is not
					// attached; that case is only logged.
					try {
						MemoService.this.mWindow.setAttributes(mWindowAttributes);
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "View " + mMainView + " not attached to window manager");
					}
				}
			}
		});
	}

	private View.OnTouchListener mDimViewtouchListener;

	private ActionMemoDialog.OnTouchEventListener mDialogTouchListener;

	/**
	 * Builds the start set and the end set. The end animators are clones of the start ones with
	 * their values reversed; clone() keeps the update listeners, so both sets drive mAnimView's
	 * scale and alpha.
	 */
	private void initFloatingAnimations() {
		ValueAnimator startSizeAnim = ValueAnimator.ofFloat(1.0f, FLOATING_SIZE_SCALE_FACTOR);
		startSizeAnim.setDuration(FLOATING_DEFAULT_ANIMATION_DURATION);
		startSizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float animValue = ((Float) animation.getAnimatedValue()).floatValue();
				mAnimView.setScaleX(animValue);
				mAnimView.setScaleY(animValue);
			}
		});
		ValueAnimator startAlphaAnim = ValueAnimator.ofFloat(1f, FLOATING_ALPHA_DOWN_SCALE_FACTOR);
		startAlphaAnim.setDuration(FLOATING_DEFAULT_ANIMATION_DURATION);
		startAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float animValue = ((Float) animation.getAnimatedValue()).floatValue();
				mAnimView.setAlpha(animValue);
			}
		});
		mFloatingStartAnim = new AnimatorSet();
		mFloatingStartAnim.playTogether(startSizeAnim, startAlphaAnim);
		mFloatingStartAnim.setInterpolator(new DecelerateInterpolator());

		mFloatingEndAnim = new AnimatorSet();
		ValueAnimator endSizeAnim = startSizeAnim.clone();
		endSizeAnim.setFloatValues(FLOATING_SIZE_SCALE_FACTOR, 1.0f);
		ValueAnimator endAlphaAnim = startAlphaAnim.clone();
		endAlphaAnim.setFloatValues(FLOATING_ALPHA_DOWN_SCALE_FACTOR, 1f);
		mFloatingEndAnim.playTogether(endSizeAnim, endAlphaAnim);
		mFloatingEndAnim.setInterpolator(new DecelerateInterpolator());

	}

	/**
	 * Samsung's PointerIcon.setIcon(int, int), reached by reflection; nothing is done where it is
	 * absent.
	 */
	private static void setPointerIcon(int toolType, int iconId) throws RemoteException {
		// A RemoteException thrown inside the reflected call is unwrapped and rethrown to the
		// caller; all other reflection failures are ignored.
		try {
			PointerIcon.class.getMethod("setIcon", int.class, int.class).invoke(null, toolType, iconId);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException)
				throw (RemoteException) e.getCause();
		} catch (ReflectiveOperationException e) {
		}
	}

	/**
	 * Builds the resize UI. It creates the overlay window parameters (full screen at 0,0, not
	 * focusable, no window animation), the frame and icon inside the overlay, the transparent
	 * title bar anchored to the body's top-right, the minimized bar, and mResizeHandler, a button
	 * without a background that serves as the touch target.
	 */
	private void initOverlayFrameWindow() {
		mOverlayFrameWindow = mLayoutInflater.inflate(R.layout.overlay_frame_layout, null);
		mOverlayFrame = (RelativeLayout) mOverlayFrameWindow.findViewById(R.id.overlay_frame);
		mOverlayFrameWindow.setVisibility(View.GONE);

		mOverlayFrameWindowParam = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		mOverlayFrameWindowParam.windowAnimations = 0;
		mOverlayFrameWindowParam.gravity = Gravity.LEFT | Gravity.TOP;
		mOverlayFrameWindowParam.x = 0;
		mOverlayFrameWindowParam.y = 0;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mOverlayFrameWindowParam.width = dm.widthPixels;
		mOverlayFrameWindowParam.height = dm.heightPixels;

		mOverlayFrame.setBackground(mResources.getDrawable(R.drawable.window_popup_bg_pressed));
		mOverlayResizeHandler = mOverlayFrameWindow.findViewById(R.id.resize_handler);
		mOverlayResizeHandler.setBackground(mResources.getDrawable(R.drawable.window_mode_resize_button));

		mOverlayTitleBar = new RelativeLayout(this);
		mOverlayTitleBar.setBackgroundColor(mResources.getColor(android.R.color.transparent));
		RelativeLayout.LayoutParams overlayTitleBarLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		overlayTitleBarLP.addRule(RelativeLayout.ALIGN_TOP, CALCULATED_BODY_VIEW_ANCHOR_ID);
		overlayTitleBarLP.addRule(RelativeLayout.ALIGN_RIGHT, CALCULATED_BODY_VIEW_ANCHOR_ID);
		mOverlayTitleBar.setLayoutParams(overlayTitleBarLP);
		mOverlayTitleBar.setVisibility(View.GONE);
		mMinimizedBar = new RelativeLayout(this);
		mMinimizedBar.setBackground(mResources.getDrawable(R.drawable.header_bg));
		mResizeHandler = new Button(this);
		mResizeHandler.setContentDescription("resize");
		mResizeHandler.setBackground(null);
		// The hover listener is installed only when the package manager reports this system
		// feature; it picks a pointer icon by mResizeDirection on hover enter and resets it on
		// exit.
		if (mContext.getPackageManager().hasSystemFeature("com.sec.feature.spen_usp")) {
			mResizeHandler.setOnHoverListener(new View.OnHoverListener() {

				@Override
				public boolean onHover(View v, MotionEvent event) {
					try {
						if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
							switch (mResizeDirection) {
								case BOTTOM_ONLY:
									setPointerIcon(MotionEvent.TOOL_TYPE_STYLUS, 7);
									break;
								case RIGHT_ONLY:
									setPointerIcon(MotionEvent.TOOL_TYPE_STYLUS, 6);
									break;
								default:
									setPointerIcon(MotionEvent.TOOL_TYPE_STYLUS, 8);
									break;
							}
						} else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
							setPointerIcon(MotionEvent.TOOL_TYPE_STYLUS, 1);
						}
					} catch (RemoteException e) {
					}
					return false;
				}
			});
		}

		// Resize gesture. DOWN snapshots the window and body sizes and shows the overlay frame
		// over the body. MOVE updates the preview, and UP/CANCEL also applies the size and hides
		// the overlay. The state lives in fields of this anonymous listener.
		mResizeHandler.setOnTouchListener(new View.OnTouchListener() {
			int originWidth = 0;
			int originHeight = 0;
			int originBodyWidth = 0;
			int originBodyHeight = 0;
			float mX = 0;
			float mY = 0;
			int location[] = new int[2];

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						mHandler.removeCallbacks(mHideResizeHandler);
						mHandler.removeCallbacks(mHideOverlayTitleBar);
						mX = event.getRawX();
						mY = event.getRawY();
						originWidth = mMainView.getWidth();
						originHeight = mMainView.getHeight();
						originBodyWidth = mCalculatedBodyView.getWidth();
						originBodyHeight = mCalculatedBodyView.getHeight();
						mCalculatedBodyView.getLocationInWindow(location);
						mOverlayFrameLP = mOverlayFrame.getLayoutParams();
						mOverlayFrameLP.width = mCalculatedBodyView.getWidth();
						mOverlayFrameLP.height = mCalculatedBodyView.getHeight();
						mOverlayFrame.setLayoutParams(mOverlayFrameLP);
						mOverlayFrameWindow.setPadding(mWindowAttributes.x + location[0],
								mWindowAttributes.y + location[1], 0, 0);
						mOverlayFrameWindow.setVisibility(View.VISIBLE);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE: {
						// lp is mWindowAttributes itself, so width and height change in place on
						// each MOVE; they reach the window only through setAttributes on UP or
						// CANCEL.
						WindowManager.LayoutParams lp = getAttributes();
						float curX = event.getRawX();
						float curY = event.getRawY();
						int vectorX = (int) (curX - mX);
						int vectorY = (int) (curY - mY);
						// Direction limits the axis: BOTTOM_ONLY ignores horizontal movement,
						// RIGHT_ONLY ignores vertical movement, and RIGHT_BOTTOM keeps both.
						switch (mResizeDirection) {
							case BOTTOM_ONLY:
								vectorX = 0;
								break;
							case RIGHT_ONLY:
								vectorY = 0;
								break;
							default:
								break;
						}
						int w = originWidth + vectorX;
						int h = originHeight + vectorY;
						int bW = originBodyWidth + vectorX;
						int bH = originBodyHeight + vectorY;
						// A drag that would take the body to zero or below skips the clamp and the
						// preview for that event.
						if (bW > 0 && bH > 0) {
							int minWidth = mMinimumSize.width();
							int minHeight = mMinimumSize.height();
							int maxWidth = mMaximumSize.width();
							int maxHeight = mMaximumSize.height();
							int calibW = 0;
							int calibH = 0;
							// The body is clamped to the limits, and the same correction is
							// applied to the window, so both change by the same amount. Example:
							// minimum width 300, body 320 and a drag of -50 give bW 270 and calibW
							// -30, so bW is 300 and w is the original minus 20.
							if (minWidth != 0 && bW < minWidth)
								calibW = bW - minWidth;
							else if (maxWidth != 0 && bW > maxWidth)
								calibW = bW - maxWidth;
							bW -= calibW;
							w -= calibW;
							if (minHeight != 0 && bH < minHeight)
								calibH = bH - minHeight;
							else if (maxHeight != 0 && bH > maxHeight)
								calibH = bH - maxHeight;
							bH -= calibH;
							h -= calibH;

							MoveParam moveParam = new MoveParam(w, h, bW,
									bH);

							lp.width = w;
							lp.height = h;

							// Older pending previews are removed and the new one goes to the front
							// of the queue, so only the latest size is drawn.
							if (mOverlayFrameWindow != null) {
								mHandler.removeMessages(RESIZE_WINDOW_MSG);
								mHandler
										.sendMessageAtFrontOfQueue(mHandler.obtainMessage(
												RESIZE_WINDOW_MSG, moveParam));
							}
						}
						if (action == MotionEvent.ACTION_UP
								|| action == MotionEvent.ACTION_CANCEL) {
							// The body gets the new size, then setAttributes resets it to
							// MATCH_PARENT so it fills the resized window.
							mCalculatedBodyViewLP = mCalculatedBodyView.getLayoutParams();
							mCalculatedBodyViewLP.width = bW;
							mCalculatedBodyViewLP.height = bH;
							mCalculatedBodyView.setLayoutParams(mCalculatedBodyViewLP);
							if (mMinimizeFunctionRequested && mOverlayTitleBar != null) {
								mOverlayTitleBarLP = mOverlayTitleBar.getLayoutParams();
								mOverlayTitleBarLP.width = bW;
								mOverlayTitleBar.setLayoutParams(mOverlayTitleBarLP);
							}
							mDecorContentView.invalidate();

							setAttributes(lp);
							mX = 0;
							mY = 0;
							originWidth = 0;
							originHeight = 0;
							if (mOverlayFrameWindow != null) {
								mOverlayFrameWindow.setVisibility(View.GONE);
							}

							mHandler.postDelayed(mHideResizeHandler, RESIZE_HANDLER_SHOW_TIMEOUT);
							mHandler.postDelayed(mHideOverlayTitleBar,
									MINIMIZED_TITLE_BAR_SHOW_TIMEOUT);
						}
						break;
					}
					default:
						break;
				}
				return true;
			}
		});
	}

	/**
	 * getDimension converts to pixels and the result is truncated to int. onConfigurationChanged
	 * reloads these values, since resources can differ by orientation.
	 */
	private void loadResizeInfo() {
		int minWidth = (int) getResources().getDimension(R.dimen.minimode_min_width);
		int minHeight = (int) getResources().getDimension(R.dimen.minimode_min_height);
		int maxWidth = (int) getResources().getDimension(R.dimen.minimode_max_width);
		int maxHeight = (int) getResources().getDimension(R.dimen.minimode_max_height);
		mMinimumSize = new Rect(0, 0, minWidth, minHeight);
		mMaximumSize = new Rect(0, 0, maxWidth, maxHeight);
	}

	/**
	 * With a body ID of -1 the lookup finds nothing, so the whole content view becomes the body.
	 */
	public void setContentView(View contentView, int close, int title)
	{
		setContentView(contentView, close, title, -1);
	}

	public void setContentView(View contentView, int close, int title, int body) {
		if (contentView == null) {
			Log.w(TAG, "setContentView() : contentView is null !!!");
		} else {
			// Removing all children of the container also drops the dim view, the overlay title
			// bar and the resize handle; onStartCommand adds the last two back when their parent
			// is null.
			if (mContentView != null) {
				mDecorContentView.removeAllViews();
			}
			mContentView = contentView;
			mDecorContentView.addView(mContentView);
			mBodyView = mContentView.findViewById(body);
			if (mBodyView == null) {
				mCalculatedBodyView = mContentView;
				// The content view's own ID is overwritten with the anchor ID.
				mContentView.setId(CALCULATED_BODY_VIEW_ANCHOR_ID);
				mCalculatedBodyViewID = CALCULATED_BODY_VIEW_ANCHOR_ID;
			} else {
				mCalculatedBodyView = mBodyView;
				mCalculatedBodyViewID = body;
			}
			setContentViewInner(close, title, body);
		}
	}

	/**
	 * Wires the close button to handleClose and makes the title view drag the window. Every
	 * ancestor of the title view takes states from its children, so the title's pressed state
	 * shows up through the chain.
	 */
	protected void setContentViewInner(int close, int title, int body) {
		View closeButton = mContentView.findViewById(close);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClose(MemoService.CLOSE_REASON_CLOSE_BUTTON_CLICKED);
				}
			});
		}
		mTitleView = mContentView.findViewById(title);
		if (mTitleView != null) {
			mTitleView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			mTitleView.setOnTouchListener(mTouchListener);

			ViewParent viewParent = mTitleView.getParent();
			while (viewParent != null)
			{
				if (viewParent instanceof ViewGroup)
				{
					((ViewGroup) viewParent).setAddStatesFromChildren(true);
				}

				viewParent = viewParent.getParent();
			}
		}
		mBodyView = mContentView.findViewById(body);
	}

	public void setContentView(int main, int close, int title, int launchMain) {
		setContentView(main, close, title, launchMain, -1);
	}

	public void setContentView(int main, int close, int title, int launchMain, int body) {
		if (mContentView != null) {
			mDecorContentView.removeAllViews();
		}
		// inflate with a parent attaches the layout and returns the parent, so mContentView
		// becomes mDecorContentView itself, and the inflated root, its first child, becomes the
		// body anchor.
		mContentView = mLayoutInflater.inflate(main, mDecorContentView);
		mBodyView = mContentView.findViewById(body);
		mCalculatedBodyView = mDecorContentView.getChildAt(0);
		mCalculatedBodyView.setId(CALCULATED_BODY_VIEW_ANCHOR_ID);
		mCalculatedBodyViewID = CALCULATED_BODY_VIEW_ANCHOR_ID;
		setContentViewInner(close, title, body);
	}

	/**
	 * Returns the themed wrapper made in onCreate; it is null after onDestroy.
	 */
	public Context getContext() {
		return this.mContext;
	}

	/**
	 * Looks up IDs in the current content view; a content view must have been set first.
	 */
	public View findViewById(int id) {
		return mContentView.findViewById(id);
	}

	/**
	 * Only reacts while the window is attached and the orientation has changed. With resize
	 * enabled, it reloads the limits, resizes the overlay to the new screen and shrinks an
	 * oversized window. It then maps the position proportionally and nudges the window inside.
	 * Example: a 1800 px tall window on a 1080 px tall screen with a 48 px bar becomes 1032 px
	 * tall.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (!mAttached)
			return;

		if (newConfig.orientation != mCurrentOrientation) {
			if (mResizeFunctionRequested && mOverlayFrameWindow != null) {
				boolean bResized = false;
				loadResizeInfo();
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mOverlayFrameWindowParam.width = dm.widthPixels;
				mOverlayFrameWindowParam.height = dm.heightPixels;
				getWindowManager().updateViewLayout(mOverlayFrameWindow, mOverlayFrameWindowParam);
				mOverlayFrameLP = mOverlayFrame.getLayoutParams();
				if (mWindowAttributes.width > dm.widthPixels) {
					mWindowAttributes.width = dm.widthPixels;
					bResized = true;
					mOverlayFrameLP.width = mWindowAttributes.width;
				}
				if (mWindowAttributes.height > dm.heightPixels) {
					mWindowAttributes.height = dm.heightPixels - mStatusBarHeight;
					mOverlayFrameLP.height = mWindowAttributes.height;
					bResized = true;
				}
				if (bResized) {
					mOverlayFrame.setLayoutParams(mOverlayFrameLP);
					mOverlayFrame.invalidate();
				}
			}
			Rect displayRect = getDisplayRect();
			Rect miniAppRect = getMiniAppRect();
			Rect rotatedMiniAppRect = calculateRotatedPosition(displayRect, miniAppRect);
			// mLastDisplayRect is replaced only after calculateRotatedPosition, which must read
			// the old display.
			mLastDisplayRect = displayRect;
			mWindowAttributes.x = rotatedMiniAppRect.left;
			mWindowAttributes.y = rotatedMiniAppRect.top;
			mWindow.setAttributes(mWindowAttributes);

			miniAppRect = getMiniAppRect();
			if (displayRect.contains(miniAppRect) == false) {
				Vec2D max = calculateGoingInsideVector(displayRect, miniAppRect);
				mWindowAttributes.x += (int) max.x;
				mWindowAttributes.y += (int) max.y;
				mWindow.setAttributes(mWindowAttributes);
			}
		}

		// Skipped by the early return while detached, so show() reads the orientation again from
		// resources.
		mCurrentOrientation = newConfig.orientation;
	}

	@Override
	public void onDestroy() {
		// Dismisses first, then detaches the listeners. The alarm receiver must be unregistered
		// before mContext is set to null, since that is the context it was registered on.
		dismiss();
		if (mMainView != null) {
			mMainView.setOnWindowFocusChangedListener(null);
			mMainView.setBackground(null);
			mMainView.removeAllViews();
			mDecorContentView = null;
			mAnimView = null;
			mBackground = null;
		}
		if (mPhone != null && mPhoneStateListener != null)
			try {
				mPhone.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			} catch (SecurityException e) {
				/*
				 * got the security exception. ignore it
				 */
			}
		if (mPhone2 != null && mPhoneStateListener2 != null)
			try {
				mPhone2.listen(mPhoneStateListener2, PhoneStateListener.LISTEN_NONE);
			} catch (SecurityException e) {
				/*
				 * got the security exception. ignore it
				 */
			}
		if (mAlarmStateListner != null) {
			mContext.unregisterReceiver(mAlarmStateListner);
			mAlarmStateListner = null;
		}
		mContext = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Does nothing while the window is attached or when the intent is null, and always returns
		// START_NOT_STICKY, so the system does not restart the service with a null intent.
		if (!mAttached && intent != null)
		{
			if (ACTION_NAME.equals(intent.getAction()))
			{
				// After hide() the window's own last rect is the position and size to restore.
				final Rect lastPosition = mLastDisplayRect == null ? null : getMiniAppRect();
				if (lastPosition != null)
				{
					// The extras override the position; without them, a window shown before keeps
					// its last x/y.
					mWindowAttributes.x = intent.getIntExtra(WINDOW_POS_X, lastPosition.left);
					mWindowAttributes.y = intent.getIntExtra(WINDOW_POS_Y, lastPosition.top);
				}

				if (mWindowAttributes.x != WINDOW_DEFAULT_POS_X || mWindowAttributes.y != WINDOW_DEFAULT_POS_Y)
				{
					mWindowAttributes.gravity = Gravity.LEFT | Gravity.TOP;
				}

				final Rect displayRect = getDisplayRect();
				// This display rect becomes the reference point for the next rotation.
				mLastDisplayRect = displayRect;

				if (mMinimizeFunctionRequested && mOverlayTitleBar != null) {
					RelativeLayout.LayoutParams overlayTitleBarLP = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// The title bar is anchored to the body's top-right each time, because the
					// body ID can change when the content view is replaced.
					overlayTitleBarLP.addRule(RelativeLayout.ALIGN_TOP, mCalculatedBodyViewID);
					overlayTitleBarLP.addRule(RelativeLayout.ALIGN_RIGHT, mCalculatedBodyViewID);
					mOverlayTitleBar.setLayoutParams(overlayTitleBarLP);
					if (mOverlayTitleBar.getParent() == null)
						mDecorContentView.addView(mOverlayTitleBar);
					mOverlayTitleBar.setOnTouchListener(mTouchListener);
				}
				if (mResizeFunctionRequested && mResizeHandler != null)
				{
					if (lastPosition != null
							&& lastPosition.right != 0 && lastPosition.right != 0)
					{
						mWindowAttributes.width = lastPosition.width();
						mWindowAttributes.height = lastPosition.height();
					}

					// A custom handle keeps the layout params set by setCustomResizeHandler;
					// otherwise the handle takes the overlay icon's minimum size at the body's
					// bottom-right.
					if (!mUseCustomResizeHandler) {
						mOverlayResizeHandler = mOverlayFrameWindow.findViewById(R.id.resize_handler);
						RelativeLayout.LayoutParams resizeHandlerLP = new RelativeLayout.LayoutParams(
								mOverlayResizeHandler.getMinimumWidth(),
								mOverlayResizeHandler.getMinimumHeight());
						resizeHandlerLP.addRule(RelativeLayout.ALIGN_BOTTOM, mCalculatedBodyViewID);
						resizeHandlerLP.addRule(RelativeLayout.ALIGN_RIGHT, mCalculatedBodyViewID);
						mResizeHandler.setLayoutParams(resizeHandlerLP);
					}
					if (mResizeHandler.getParent() == null)
						mDecorContentView.addView(mResizeHandler);
				}
				show();
			}
			super.onStartCommand(intent, flags, startId);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Subclass hook; returning true keeps the window open and skips saving, dismissing and
	 * stopping.
	 */
	protected boolean onClose(int reason) {
		return false;
	}

	/**
	 * Must be set before the window is shown. show, hide and dismiss add or remove the overlay
	 * window only when this flag is true at that moment.
	 */
	public void enableResizeFeature(boolean enable) {
		mResizeFunctionRequested = enable;
	}

	/**
	 * Has effect only when resize was requested and the handle exists.
	 */
	public void enableResizeHandler(boolean enable) {
		if (mResizeFunctionRequested && mResizeHandler != null) {
			if (enable) {
				mResizeHandler.setVisibility(View.VISIBLE);
			} else {
				mResizeHandler.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Unless onClose vetoes it, saves state for the reasons isNeededToSave accepts, dismisses the
	 * window and stops the service.
	 */
	private void handleClose(int reason) {
		if (!onClose(reason)) {
			if (isNeededToSave(reason)) {
				mInstanceState = onSaveInstanceState(reason);
			}
			dismiss();
			stopSelf();
		}
	}

	private boolean isNeededToSave(int reason) {
		switch (reason) {
			case CLOSE_REASON_CLOSE_BUTTON_CLICKED:
			case CLOSE_REASON_INCOMING_CALL:
			case CLOSE_REASON_ALARM:
			case CLOSE_REASON_APPLICATION_REQUEST:
			case CLOSE_REASON_FORCE_CLOSED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The window type is read reflectively from TYPE_PHONE, falling back to the compiled constant.
	 * NOT_TOUCH_MODAL with WATCH_OUTSIDE_TOUCH lets touches outside pass to other windows while
	 * the dialog is told about them.
	 */
	private WindowManager.LayoutParams createLayoutParams() {
		int windowType = WindowManager.LayoutParams.TYPE_PHONE;
		try {
			Field field = WindowManager.LayoutParams.class.getField("TYPE_PHONE");
			if (field != null)
				windowType = field.getInt(field);
		} catch (SecurityException | NoSuchFieldException
				| IllegalArgumentException | IllegalAccessException e) {
			/*
			 * could not find static int, use static final value instead
			 */
		}

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				windowType,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);

		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		lp.windowAnimations = R.style.Animation_Close;
		lp.setTitle(getClass().getName());
		// Only the sentinel saved position gives CENTER gravity and x=y=0; the first focus change
		// later converts it to absolute coordinates.
		Rect lastPosition = mLastPosition;
		if (lastPosition != null
				&& lastPosition.left == WINDOW_DEFAULT_POS_X
				&& lastPosition.top == WINDOW_DEFAULT_POS_Y)
		{
			lp.gravity = Gravity.CENTER;
			lp.x = 0;
			lp.y = 0;
		}
		return lp;
	}

	/**
	 * Acts only when not attached. State is restored only before the first show, then the dialog
	 * and, with resize enabled, the overlay window are added, and focus is requested.
	 */
	public void show() {
		if (!mAttached) {
			mAttached = true;
			mDismissed = false;
			mCurrentOrientation = getResources().getConfiguration().orientation;
			final Bundle state = mInstanceState;
			try {
				if (mFirstShow && state != null)
					onRestoreInstanceState(state);
				mDialog.show();
				if (mResizeFunctionRequested && mOverlayFrameWindow != null) {
					getWindowManager().addView(mOverlayFrameWindow, mOverlayFrameWindowParam);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			requestFocus(true);
		}
	}

	/**
	 * Hides the dialog without dismissing it, so mDismissed stays false and show() can bring it
	 * back; the overlay window is removed here.
	 */
	public void hide() {
		if (mAttached) {
			mAttached = false;
			try {
				mDialog.hide();
				if (mResizeFunctionRequested && mOverlayFrameWindow != null) {
					getWindowManager().removeView(mOverlayFrameWindow);
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			requestFocus(false);
		}
	}

	/**
	 * Acts once per show. The overlay window is removed only while still attached, because hide()
	 * has already removed it otherwise.
	 */
	public void dismiss() {
		if (!mDismissed) {
			if (mResizeFunctionRequested && mAttached && mOverlayFrameWindow != null) {
				getWindowManager().removeView(mOverlayFrameWindow);
			}
			mAttached = false;
			mDismissed = true;
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			requestFocus(false);
			stopForeground(true);
		}
	}

	/**
	 * Copies into the live attributes, so the result of getAttributes can be passed back in. With
	 * resize enabled, the body is first reset to MATCH_PARENT and the overlay frame to
	 * WRAP_CONTENT.
	 */
	public void setAttributes(WindowManager.LayoutParams attributes) {
		if (mResizeFunctionRequested) {
			if (mCalculatedBodyView != null) {
				mCalculatedBodyViewLP = mCalculatedBodyView.getLayoutParams();
				mCalculatedBodyViewLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
				mCalculatedBodyViewLP.height = ViewGroup.LayoutParams.MATCH_PARENT;
				mCalculatedBodyView.setLayoutParams(mCalculatedBodyViewLP);
			}
			if (mOverlayFrame != null) {
				mOverlayFrameLP = mOverlayFrame.getLayoutParams();
				mOverlayFrameLP.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				mOverlayFrameLP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mOverlayFrame.setLayoutParams(mOverlayFrameLP);
			}
		}
		mWindowAttributes.copyFrom(attributes);
		mWindow.setAttributes(mWindowAttributes);
		if (mResizeFunctionRequested) {
			// The keyguard window type is only stored in the overlay parameters and takes effect
			// when show() next adds the overlay window.
			if (mOverlayFrameWindowParam != null && attributes.type == WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG) {
				mOverlayFrameWindowParam.type = WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG;
			}
		}
	}

	/**
	 * Returns the live object rather than a copy; changes to it appear in the window at the next
	 * setAttributes or internal push.
	 */
	public final WindowManager.LayoutParams getAttributes() {
		return mWindowAttributes;
	}

	@Deprecated
	public WindowManager getWindowManger() {
		return getWindowManager();
	}

	/**
	 * Created lazily, because initOverlayFrameWindow and other callers may need it without relying
	 * on onCreate's assignment.
	 */
	public WindowManager getWindowManager() {
		if (mWindowManager == null)
			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		return mWindowManager;
	}

	/**
	 * A Dialog that reports touch events no view consumed, including outside touches, to one
	 * listener before the default handling runs.
	 */
	static class ActionMemoDialog extends Dialog {
		public ActionMemoDialog(Context context) {
			super(context);
		}

		public ActionMemoDialog(Context context, int theme) {
			super(context, theme);
		}
		private OnTouchEventListener mOnTouchEventListener = null;

		public interface OnTouchEventListener {
			public void onTouchEvent(MotionEvent event);
		}

		public void setOnTouchEventListener(OnTouchEventListener l) {
			mOnTouchEventListener = l;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (mOnTouchEventListener != null)
				mOnTouchEventListener.onTouchEvent(event);
			return super.onTouchEvent(event);
		}

	}

	protected View getMainView() {
		return mMainView;
	}

	/**
	 * Sets the dim view's alpha; the default set in initWindowEventListeners is 0.3.
	 */
	protected void setDimAmount(float amount) {
		if (mDimView != null)
			mDimView.setAlpha(amount);
	}

	/**
	 * Takes effect only when resize is requested, the overlay window exists and a content view has
	 * set the body ID. Call it before the ACTION_NAME start, because setting
	 * mUseCustomResizeHandler makes onStartCommand keep these layout params. A non-positive
	 * touchArea falls back to the overlay icon's minimum width, and a null icon falls back to a
	 * direction-specific drawable.
	 */
	protected void setCustomResizeHandler(Resizable direction, BitmapDrawable icon, int touchArea) {
		if (mResizeFunctionRequested && mOverlayFrameWindow != null && mCalculatedBodyViewID != -1) {
			mUseCustomResizeHandler = true;
			mResizeDirection = direction;
			if (mOverlayFrame == null || mOverlayResizeHandler == null || mResizeHandler == null)
				return;
			RelativeLayout.LayoutParams lpOverlay = (RelativeLayout.LayoutParams)
					mOverlayResizeHandler.getLayoutParams();
			RelativeLayout.LayoutParams lpHandle = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			if (touchArea <= 0)
				touchArea = mOverlayResizeHandler.getMinimumWidth();
			switch (mResizeDirection) {
				case BOTTOM_ONLY:
					if (icon == null)
						icon = (BitmapDrawable) mResources
								.getDrawable(R.drawable.window_mode_resize_bottom);
					icon.setGravity(Gravity.BOTTOM);
					lpOverlay.removeRule(RelativeLayout.ALIGN_RIGHT);
					lpOverlay.addRule(RelativeLayout.CENTER_HORIZONTAL, mCalculatedBodyViewID);
					lpOverlay.addRule(RelativeLayout.ALIGN_BOTTOM, mCalculatedBodyViewID);
					lpOverlay.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lpOverlay.height = icon.getIntrinsicHeight();

					lpHandle.addRule(RelativeLayout.CENTER_HORIZONTAL, mCalculatedBodyViewID);
					lpHandle.addRule(RelativeLayout.ALIGN_BOTTOM, mCalculatedBodyViewID);
					lpHandle.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lpHandle.height = touchArea;
					break;
				case RIGHT_ONLY:
					if (icon == null)
						icon = (BitmapDrawable) mResources
								.getDrawable(R.drawable.window_mode_resize_right);
					icon.setGravity(Gravity.RIGHT);
					lpOverlay.removeRule(RelativeLayout.ALIGN_BOTTOM);
					lpOverlay.addRule(RelativeLayout.CENTER_VERTICAL, mCalculatedBodyViewID);
					lpOverlay.addRule(RelativeLayout.ALIGN_RIGHT, mCalculatedBodyViewID);
					lpOverlay.width = icon.getIntrinsicWidth();
					lpOverlay.height = ViewGroup.LayoutParams.MATCH_PARENT;

					lpHandle.addRule(RelativeLayout.CENTER_VERTICAL, mCalculatedBodyViewID);
					lpHandle.addRule(RelativeLayout.ALIGN_RIGHT, mCalculatedBodyViewID);
					lpHandle.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lpHandle.width = touchArea;
					break;
				default:
					if (icon == null)
						icon = (BitmapDrawable) mResources
								.getDrawable(R.drawable.window_mode_resize);
					icon.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
					lpOverlay.addRule(RelativeLayout.ALIGN_RIGHT, mCalculatedBodyViewID);
					lpOverlay.addRule(RelativeLayout.ALIGN_BOTTOM, mCalculatedBodyViewID);
					lpOverlay.width = mOverlayResizeHandler.getMinimumWidth();
					lpOverlay.height = mOverlayResizeHandler.getMinimumHeight();

					lpHandle.addRule(RelativeLayout.ALIGN_RIGHT, mCalculatedBodyViewID);
					lpHandle.addRule(RelativeLayout.ALIGN_BOTTOM, mCalculatedBodyViewID);
					lpHandle.width = touchArea;
					lpHandle.height = touchArea;
					break;
			}
			mOverlayResizeHandler.setLayoutParams(lpOverlay);
			mResizeHandler.setLayoutParams(lpHandle);
			mOverlayResizeHandler.setBackground(icon);
		}
	}

	/**
	 * Disabling also clears mMainView's padding; enabling sets only the background back. The flag
	 * is stored even when it did not change.
	 */
	protected void enableBg(boolean enable) {
		if (mBgEnabled != enable) {
			if (enable) {
				mMainView.setBackground(mBackground);
			} else {
				mMainView.setBackground(null);
				mMainView.setPadding(0, 0, 0, 0);
			}
			mMainView.postInvalidate();
		}
		mBgEnabled = enable;
	}
}
