/*
 * Runs a floating drawing-memo window as a service. The first start command reads screen metrics,
 * builds the toolbar, pen-colour and theme pickers around a PaintBoard canvas, registers a
 * broadcast receiver and sizes the window. Click listeners, touch listeners and mMessageHandler
 * all share the pen colour, theme index and the mini, closing and saving flags. A save posts
 * MSG_DO_NOT_SAVE_LINK_INFO, whose handler starts saveThread; the thread writes a .jpeg-named file
 * under a per-contact folder, records it in preferences, may upload it, and reports back through
 * MSG_SAVE_COMPLETE or MSG_SAVE_FAILED. MSG_CLOSE_SERVICE tears the window down and stops the
 * service.
 */
package com.soldeto.memo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldeto.Common;
import com.soldeto.R;
import com.soldeto.memo.service.MemoService;
import com.soldeto.memo.widget.PaintBoard;
import com.soldeto.memo.widget.PenColorBtn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HotLineMemo extends MemoService{

	/**
	 * Broadcast actions matched in mReceiver. A car-mode change saves the memo; the other action
	 * minimises the window to its handle.
	 */
	static final String CAR_MODE_CHANGED = "com.sec.android.automotive.drivelink.carmodechanged";
	static final String INFO_GAC_SELECTED = "com.android.server.smartclip.GAC_SELECTED";
	/**
	 * Endpoint that NetworkThread posts the saved memo to as a multipart request.
	 */
	static final String SERVER_URL = "http://sync-server.example:8080/HotServer/MemoSync";
	
	/**
	 * Appended after a dot to every file name built in saveThread.
	 */
	public static final String SAVED_FILE_EXTENSION = "jpeg";
	
	/**
	 * Filled from a string resource on the first start command.
	 */
	public String SAVED_NOTE_FILE_TITLE;

	private static final String TAG = "HotLineMemo";
	
	private File mFolder = null;
	/**
	 * Base directory for saved memos. saveThread appends the contact key and a slash to this
	 * field, and restores the base value on each failure path.
	 */
	String saveFolderName = "/data/data/com.soldeto/files/";
	/**
	 * Ends up as the full path of the last saved image. MSG_SAVE_COMPLETE broadcasts it as
	 * "imagepath", and NetworkThread uploads the file at this path.
	 */
	String saveImageName = saveFolderName;

	private PaintBoard mCanvasView;
	private RelativeLayout mCanvasLayout;
	private FrameLayout mLayoutContainer;

	private Dialog discardDlg;
	private ProgressDialog mProgressDialog;
	
	private ImageButton mFacebookBtn;
	private ImageButton mShareViaBtn;
	private ImageButton mSaveBtn;
	private ImageButton mMiniMizeBtn;
	private PenColorBtn mPenBtn;
	private ImageButton mEraserBtn;
	private ImageButton mThemeBtn;	
	private ImageButton mChangeSizeBtnMini;
	private ImageView mChangeSizeMini;

	private ImageButton mPenColor1Btn;
	private ImageButton mPenColor2Btn;
	private ImageButton mPenColor3Btn;
	private ImageButton mPenColor4Btn;
	private ImageButton mPenColor5Btn;
	private ImageButton mPenColor6Btn;
	private ImageButton mPenColor7Btn;

	private ImageButton mTheme1Btn;
	private ImageButton mTheme2Btn;
	private ImageButton mTheme3Btn;
	private ImageButton mTheme4Btn;
	private ImageButton mTheme5Btn;
	private ImageButton mTheme6Btn;
	private ImageButton mTheme7Btn;
	private ImageButton mTheme8Btn;
	private ImageButton mTheme9Btn;
	private ImageButton mTheme10Btn;
			
	private SharedPreferences pref;
	/**
	 * Stamped with the wall-clock time in saveThread, just before the image is written.
	 */
	long createTime = 0;

	/**
	 * Index into penSize, read from an integer resource in init. It must stay between 0 and 5, the
	 * indices of the six penSize entries.
	 */
	int stroke_width_type = 0;
	
	private LinearLayout mLayoutTitle;
	private LinearLayout mLayoutColorSelectView;
	private RelativeLayout mLayoutChangeThemeView;

	private Button mThemeCancelBtn;
	private Button mClearallBtn;
	private TextView mThemeTitle;
	
	private LinearLayout mFloatingLayout;
	private ImageView mBottemHandler;

	/**
	 * Stroke width used while erasing; eraser mode paints with the theme background colour at this
	 * width.
	 */
	private Float eraseSize = 100f;
	private static final Float[] penSize = { 2.4f, 3.4f, 6.4f, 6.0f, 9.0f, 12.0f };

	private int animCnt = 0;
	private boolean isCanvasResizeAnimating = false;
	private KeyguardManager keyguardManager;

	/**
	 * Codes understood by mMessageHandler.dispatchMessage. Any other code falls through to the
	 * default Handler dispatch.
	 */
	private static final int MSG_SAVE_COMPLETE = 1001;
	private static final int MSG_SAVE_FAILED = 1002;
	private static final int MSG_CLOSE_SERVICE = 1003;
	private static final int MSG_DO_NOT_SAVE_LINK_INFO = 1004;

	/**
	 * The value 2 matches neither THEME_ANI nor THEME_HERO, so setTitleTheme takes its default
	 * branch and uses the plain colour resources.
	 */
	private static final int THEME_DEFAULT = 2;
	
	/**
	 * User-activity timeout in milliseconds (8 s), applied only when the window is shown over a
	 * locked keyguard.
	 */
	private static final int SVIEW_COVER_DISPLAY_TIMEOUT_DEFAULT = 8000;

	private static final int THEME_ANI = 0;
	private static final int THEME_HERO = 1;

	/**
	 * Theme indices 0 to 9 that index the four ten-entry resource arrays below. An index outside
	 * this range would throw in setTitleTheme and in every background lookup.
	 */
	private static final int THEME_1 = 0;
	private static final int THEME_2 = 1;
	private static final int THEME_3 = 2;
	private static final int THEME_4 = 3;
	private static final int THEME_5 = 4;
	private static final int THEME_6 = 5;
	private static final int THEME_7 = 6;
	private static final int THEME_8 = 7;
	private static final int THEME_9 = 8;
	private static final int THEME_10 = 9;

	/**
	 * Pen colours are compared by value. A stored "pencolor" matching none of these leaves every
	 * colour button unselected in initPenColor, but that colour is still used for drawing.
	 */
	private final int PEN_Color1 = Color.rgb(3, 56, 208);
	private final int PEN_Color2 = Color.rgb(40, 16, 103);
	private final int PEN_Color3 = Color.rgb(10, 9, 15);
	private final int PEN_Color4 = Color.rgb(0, 76, 113);
	private final int PEN_Color5 = Color.rgb(98, 54, 23);
	private final int PEN_Color6 = Color.rgb(229, 138, 23);
	private final int PEN_Color7 = Color.rgb(126, 14, 65);

	private int nPenColor;

	/**
	 * Sizing values, static and shared by all instances, filled by init from the screen size and
	 * integer resources.
	 */
	static int mScreenWidth;
	static int mScreenHeight;
	private static int SCREEN_WIDTH = 0;
	private static int SCREEN_HEIGHT = 0;
	private static int MINI_NORMAL_MODE_WIDTH = 0;
	private static int MINI_NORMAL_MODE_HEIGHT = 0;
	private static int MINI_NORMAL_MODE_HEIGHT_LAND = 0;
	private static int MEMO_TITLE_HEIGHT = 0;
	private static int STATUS_BAR_HEIGHT = 0;
	private static int RETRY_ATTEMPTS = 0;
	private static int MOVE_PERMISSIBLE_RANGE = 0;
	private static int RESOLUTION_TYPE = 0;

	Context mContext = null;

	private static final int freeSizeThreshold = 100;
	/**
	 * Each array is indexed by nThemeID, so all four theme arrays must keep the same ten-entry
	 * order.
	 */
	private static final int[] ThemeBG_ResourceIdx = { R.color.color_bg_01,
			R.color.color_bg_02, R.color.color_bg_03, R.color.color_bg_04,
			R.color.color_bg_05, R.color.color_bg_06, R.color.color_bg_07,
			R.color.color_bg_08, R.color.color_bg_09, R.color.color_bg_10, };

	private static final int[] ThemeTitle_ResourceIdx = { R.color.color_title_01,
			R.color.color_title_02, R.color.color_title_03, R.color.color_title_04,
			R.color.color_title_05, R.color.color_title_06, R.color.color_title_07,
			R.color.color_title_08, R.color.color_title_09, R.color.color_title_10, };

	private static final int[] PenEraseType_ResourceIdx = {
			R.drawable.hotmemo_theme_pen_bg1, R.drawable.hotmemo_theme_pen_bg2,
			R.drawable.hotmemo_theme_pen_bg3, R.drawable.hotmemo_theme_pen_bg4,
			R.drawable.hotmemo_theme_pen_bg5, R.drawable.hotmemo_theme_pen_bg6,
			R.drawable.hotmemo_theme_pen_bg7, R.drawable.hotmemo_theme_pen_bg8,
			R.drawable.hotmemo_theme_pen_bg9, R.drawable.hotmemo_theme_pen_bg10, };

	private static final int[] ThemeType_ResourceIdx = {
			R.drawable.memo_theme_type_01, R.drawable.memo_theme_type_02,
			R.drawable.memo_theme_type_03, R.drawable.memo_theme_type_04,
			R.drawable.memo_theme_type_05, R.drawable.memo_theme_type_06,
			R.drawable.memo_theme_type_07, R.drawable.memo_theme_type_08,
			R.drawable.memo_theme_type_09, R.drawable.memo_theme_type_10, };

	private static final int[] ThemeType_Ani_ResourceIdx = {
			R.drawable.memo_theme_type_ani_01, R.drawable.memo_theme_type_ani_02,
			R.drawable.memo_theme_type_ani_03, R.drawable.memo_theme_type_ani_04,
			R.drawable.memo_theme_type_ani_05, R.drawable.memo_theme_type_ani_06,
			R.drawable.memo_theme_type_ani_07, R.drawable.memo_theme_type_ani_08,
			R.drawable.memo_theme_type_ani_09, R.drawable.memo_theme_type_ani_10, };

	private static final int[] ThemeType_Hero_ResourceIdx = {
			R.drawable.memo_theme_type_hero_01, R.drawable.memo_theme_type_hero_02,
			R.drawable.memo_theme_type_hero_03, R.drawable.memo_theme_type_hero_04,
			R.drawable.memo_theme_type_hero_05, R.drawable.memo_theme_type_hero_06,
			R.drawable.memo_theme_type_hero_07, R.drawable.memo_theme_type_hero_08,
			R.drawable.memo_theme_type_hero_09, R.drawable.memo_theme_type_hero_10, };

	/**
	 * Request types passed to changeSizeLayout and startValueAnimator. They select the initial
	 * placement, the restore from mini mode, or the direction clamp.
	 */
	public static final int REQUEST_BY_START = 100001;
	public static final int REQUEST_BY_CHANGE_SIZE = 100002;
	public static final int REQUEST_BY_CHANGE_DIRECTION = 100003;

	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Set by doSave and onClose. MSG_SAVE_COMPLETE reads it to choose between a share broadcast
	 * and a plain toast before closing.
	 */
	private int mCloseReason;
	private String mContactNumber;
	private int mLaunchType;

	/**
	 * The back-key, close-button, incoming-call and alarm reasons used below are inherited from
	 * MemoService.
	 */
	public final static int CLOSE_REASON_NONE = 0;
	public final static int CLOSE_REASON_DONE_BUTTON_CLICKED = 8;
	public final static int CLOSE_REASON_FACEBOOK_BUTTON_CLICKED = 9;
	public final static int CLOSE_REASON_SHAREVIA_BUTTON_CLICKED = 10;

	/**
	 * mSavingFinish is set at the start of saveThread and cleared only on MSG_SAVE_FAILED. While
	 * it is set, the buttons do nothing and the canvas touch listener consumes strokes. mClosing
	 * blocks repeated closes and is cleared only by cancelling the discard dialog.
	 */
	private boolean mSavingFinish = false;
	private boolean mClosing = false;
	private boolean misClosingService = false;
	private boolean mIsMiniMode = false;
	private boolean mIsNetworkAvailable = false;

	/**
	 * Drag state for the mini handle. temp_x and temp_y hold the finger's offset from the window
	 * origin at ACTION_DOWN.
	 */
	private boolean mMoving = false;
	private int temp_x = 0;
	private int temp_y = 0;

	/**
	 * prev_position_x and prev_position_y track the last applied drag position. prev_width and
	 * prev_height keep the full-size window dimensions captured on entering mini mode, so a
	 * restore can reapply them.
	 */
	private int prev_position_x = 0;
	private int prev_position_y = 0;
	private int prev_width = 0;
	private int prev_height = 0;

	private boolean isHideMode = false;

	private int nThemeID = 0;
	private int currentThemeType = THEME_DEFAULT;
	private boolean isThemeSettingView = false;
	private boolean isColorSettingView = false;
	private boolean isEraserSettingView = false;

	/**
	 * The most recently started resize animator; a touch-down on the canvas cancels it while it
	 * runs.
	 */
	private ValueAnimator anim = null;

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onCreate() {
		super.onCreate();
		
		// The base resize feature is switched off here, but a bottom-only custom resize handler is
		// installed and enabled further down.
		enableResizeFeature(false);

		WindowManager.LayoutParams lp = getAttributes();
		
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		
		// When the device is locked, the window is typed as a keyguard dialog so it shows over the
		// lock screen with an 8 s activity timeout. On ACTION_USER_PRESENT, mReceiver checks this
		// type and auto-saves.
		if(keyguardManager != null) {
			if(keyguardManager.isKeyguardLocked()){
				lp.type = WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG;
				lp.userActivityTimeout = SVIEW_COVER_DISPLAY_TIMEOUT_DEFAULT;
			}
		}
		
		// Hardware acceleration is cleared and FLAG_ALT_FOCUSABLE_IM is added before the
		// attributes are applied. The private flag bits are set as given.
		lp.flags &= ~WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		lp.privateFlags |= 0x10;
		lp.privateFlags |= 0x40;
		setAttributes(lp);
		
		setContentView(R.layout.popupnote_main, R.id.close_btn,
				R.id.title_layout, -1, R.id.layout_container);
		setCustomResizeHandler(Resizable.BOTTOM_ONLY, (BitmapDrawable) getResources().getDrawable(R.drawable.window_mode_resize_bottom), getResources().getInteger(R.integer.actionmemo_window_resize_bottom));
		enableResizeHandler(true);
		// Private preferences hold the pen colour, the theme index and type, and, per contact key,
		// the last saved image path and its theme.
		pref = getSharedPreferences("envHotLine", MODE_PRIVATE);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// mContext is assigned only further down on the first start, so a non-null value marks an
		// instance that is already built and only needs the new extras.
		if (mContext != null) { // Reuse case
			// A new start during a save or close is ignored entirely, so the current contact
			// number is not replaced mid-save.
			if ( mSavingFinish || mClosing ) {		
				return START_STICKY_COMPATIBILITY;
			}
			
			if (intent != null) {
				mContactNumber = intent.getStringExtra("number");
				mLaunchType = intent.getIntExtra("launchtype", Common.LAUNCH_CREATE);
				
				// If minimised, a down/up touch pair is fed to the mini size button so its own
				// click handling restores the full window. Both events sit at (0,0) with the same
				// time.
				if (mIsMiniMode) {
					long downTime = SystemClock.uptimeMillis();
			        long eventTime = SystemClock.uptimeMillis();
			        MotionEvent down_event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
			        MotionEvent up_event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0);
					mChangeSizeBtnMini.dispatchTouchEvent(down_event);
					mChangeSizeBtnMini.dispatchTouchEvent(up_event);
				}
				
			}
			
			return START_STICKY_COMPATIBILITY;			
		}		

		
		// First start: the extras must be read before initView, which uses mLaunchType and
		// mContactNumber to load a previous memo.
		if (intent != null) {
			mContactNumber = intent.getStringExtra("number");
			mLaunchType = intent.getIntExtra("launchtype", Common.LAUNCH_CREATE);
		}

		// Asks the system to dismiss open system dialogs such as the notification shade before the
		// memo window appears.
		sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		mContext = getApplicationContext();
		SAVED_NOTE_FILE_TITLE = getResources().getString(R.string.string_hotline_memo);

		// init must run before initView because loadThumbMemo, called from initView, scales with
		// the MINI_NORMAL_MODE_* sizes and retries RETRY_ATTEMPTS times.
		init(mContext);
		makeToastForNotHavingEnoughSpace();
		initView();
		
		// A single receiver handles every action below; MSG_CLOSE_SERVICE, dispose and onDestroy
		// each unregister it and null the field.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INFO_GAC_SELECTED);
		intentFilter.addAction(CAR_MODE_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		intentFilter.addAction(Intent.ACTION_USER_SWITCHED);
		intentFilter.addAction("com.sec.knox.container.INTENT_KNOX_USER_CHANGED");
		registerReceiver(mReceiver, intentFilter);

		int result = super.onStartCommand(intent, flags, startId);

		// Places the window at its start position and starts the 500 ms start animator, whose end
		// handler can stop the service on low storage.
		changeSizeLayout(REQUEST_BY_START);
		
		return result;
	}
	
	@Override
	public void onLowMemory () {
		Log.d(TAG, "onLowMemory");
	}
	
	/**
	 * Example: a 1080x1920 screen gives a mini-normal width of 972, a portrait height of
	 * int(972*1.3)=1263 and a landscape height of int(1920*0.9)=1728. The landscape height comes
	 * from SCREEN_HEIGHT, the longer side in this example.
	 */
	private void init(Context context) {
		Point size = Common.getScreenSize(context);
		stroke_width_type = getResources().getInteger(R.integer.strokewidth_type);

		SCREEN_HEIGHT = size.y; 
		SCREEN_WIDTH = size.x;
		MINI_NORMAL_MODE_WIDTH = (int) (SCREEN_WIDTH * 0.9);
		MINI_NORMAL_MODE_HEIGHT = (int) (MINI_NORMAL_MODE_WIDTH * 1.3);
		MINI_NORMAL_MODE_HEIGHT_LAND = (int) (SCREEN_HEIGHT * 0.9);

		MEMO_TITLE_HEIGHT = (int) getResources().getDimension(R.dimen.hotline_memo_title_height);
		STATUS_BAR_HEIGHT = getResources().getInteger(R.integer.status_bar_height);
		RETRY_ATTEMPTS = getResources().getInteger(R.integer.retry_attempts);
		MOVE_PERMISSIBLE_RANGE = getResources().getInteger(R.integer.move_permissible_range);
		RESOLUTION_TYPE = getResources().getInteger(R.integer.resolution_type);
	}

	/**
	 * Wires all toolbar buttons and then builds the canvas. initPenColor and initTheme must run
	 * first because the canvas constructor and setTitleTheme read nPenColor and nThemeID.
	 */
	private void initView() {
		mFacebookBtn = (ImageButton)findViewById(R.id.facebook_btn);
		mFacebookBtn.setOnClickListener(facebookBtnListener);

		mShareViaBtn = (ImageButton)findViewById(R.id.sharevia_btn);
		mShareViaBtn.setOnClickListener(shareviaBtnListener);

		mSaveBtn = (ImageButton)findViewById(R.id.save_btn);
		mSaveBtn.setOnClickListener(saveBtnListener);
		
		mMiniMizeBtn = (ImageButton)findViewById(R.id.minimize_btn);
		mMiniMizeBtn.setOnClickListener(mBtnClickListener);
		
		mPenBtn = (PenColorBtn)findViewById(R.id.penBtn);
		mPenBtn.setOnClickListener(mBtnClickListener);
		mPenBtn.setSelected(true);

		mEraserBtn = (ImageButton)findViewById(R.id.eraseBtn);
		mEraserBtn.setOnClickListener(mBtnClickListener);

		mChangeSizeBtnMini = (ImageButton)findViewById(R.id.change_size_btn_mini);
		mChangeSizeBtnMini.setOnClickListener(mBtnClickListener);
		
		mChangeSizeMini = (ImageView) findViewById(R.id.change_size_mini);
		mChangeSizeMini.setOnTouchListener(changesizeTouchListener);
		mChangeSizeMini.setHapticFeedbackEnabled(true);

		initPenColor();
		initTheme();
		
		mCanvasLayout = (RelativeLayout)findViewById(R.id.canvas_container);
		mLayoutContainer = (FrameLayout)findViewById(R.id.layout_container);
		LinearLayout.LayoutParams params = null;
		
		Display display = getWindowManager().getDefaultDisplay();
		Rect rect = new Rect();
		display.getRectSize(rect);
		
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// In edit mode the saved path is looked up under the contact's last seven characters. For
		// example, "+15551234567" gives "1234567", and shorter numbers are used whole because of
		// Math.max(0, …).
		String filepath = null;
		if(mLaunchType == Common.LAUNCH_EDIT && mContactNumber != null){
			filepath = pref.getString(mContactNumber.substring(Math.max(0, mContactNumber.length() - 7), mContactNumber.length()), null);
			// Overrides the "bgcolor" theme that initTheme just loaded, so an edited memo reopens
			// with its own stored theme, falling back to THEME_1.
			nThemeID = pref.getInt(mContactNumber + "_Theme", THEME_1);
		}
		
		// The canvas gets the theme background colour, the current pen colour and the previous
		// memo bitmap. The bitmap is null for a new memo or when loading fails.
		mCanvasView = new PaintBoard(this, getResources().getColor(ThemeBG_ResourceIdx[nThemeID]), nPenColor, loadThumbMemo(filepath));
		mCanvasView.setLayoutParams(params);
		mCanvasView.setPadding(2, 2, 2, 2);
		mCanvasView.setOnTouchListener(penTouchListener);  
		mCanvasLayout.addView(mCanvasView);


		mLayoutTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayoutColorSelectView = (LinearLayout)findViewById(R.id.color_select_layout);
		mLayoutChangeThemeView = (RelativeLayout)findViewById(R.id.layout_changethemeview);
 
		mFloatingLayout = (LinearLayout)findViewById(R.id.floating_layout);
		
		setTitleTheme(nThemeID);
		
		setDimAmount(0.2f);

		// Stored so onConfigurationChanged reacts only to a real orientation change.
		mOrientation = this.getApplicationContext().getResources().getConfiguration().orientation;

		// The progress dialog is built on a light device theme and cannot be cancelled by back or
		// outside touches; MSG_CLOSE_SERVICE and onDestroy dismiss it.
		Context contextTheme = new ContextThemeWrapper(this.getApplicationContext(), android.R.style.Theme_DeviceDefault_Light);
		mProgressDialog = new ProgressDialog(contextTheme);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);	
	}

	private void initPenColor() {

		mPenColor1Btn = (ImageButton)findViewById(R.id.pen1_btn);
		mPenColor1Btn.setOnClickListener(mColorBtnClickListener);
		mPenColor2Btn = (ImageButton)findViewById(R.id.pen2_btn);
		mPenColor2Btn.setOnClickListener(mColorBtnClickListener);
		mPenColor3Btn = (ImageButton)findViewById(R.id.pen3_btn);
		mPenColor3Btn.setOnClickListener(mColorBtnClickListener);
		mPenColor4Btn = (ImageButton)findViewById(R.id.pen4_btn);
		mPenColor4Btn.setOnClickListener(mColorBtnClickListener);
		mPenColor5Btn = (ImageButton)findViewById(R.id.pen5_btn);
		mPenColor5Btn.setOnClickListener(mColorBtnClickListener);
		mPenColor6Btn = (ImageButton)findViewById(R.id.pen6_btn);
		mPenColor6Btn.setOnClickListener(mColorBtnClickListener);
		mPenColor7Btn = (ImageButton)findViewById(R.id.pen7_btn);
		mPenColor7Btn.setOnClickListener(mColorBtnClickListener);

		mClearallBtn = (Button)findViewById(R.id.clearallBtn);
		mClearallBtn.setOnClickListener(mClearAllBtnClickListener);

		mBottemHandler = (ImageView)findViewById(R.id.bottom_handler);

		// The default is PEN_Color6 when nothing is stored. The chain below selects only the
		// button whose colour equals the stored value.
		nPenColor = pref.getInt("pencolor", PEN_Color6);

		if (nPenColor == PEN_Color1) {
			mPenColor1Btn.setSelected(true);
		} else if (nPenColor == PEN_Color2) {
			mPenColor2Btn.setSelected(true);
		} else if (nPenColor == PEN_Color3) {
			mPenColor3Btn.setSelected(true);
		} else if (nPenColor == PEN_Color4) {
			mPenColor4Btn.setSelected(true);
		} else if (nPenColor == PEN_Color5) {
			mPenColor5Btn.setSelected(true);
		} else if (nPenColor == PEN_Color6) {
			mPenColor6Btn.setSelected(true);
		} else if (nPenColor == PEN_Color7) {
			mPenColor7Btn.setSelected(true);
		}

		mPenBtn.setColor(nPenColor);
	}

	private void initTheme() {
		
		mThemeBtn = (ImageButton)findViewById(R.id.themeBtn);
		mThemeBtn.setOnClickListener(mBtnClickListener);

		mThemeTitle = (TextView)findViewById(R.id.theme_title);

		mThemeCancelBtn = (Button)findViewById(R.id.theme_cancel_btn);
		mThemeCancelBtn.setOnClickListener(mThemeBtnClickListener);

		mTheme1Btn = (ImageButton)findViewById(R.id.theme1_btn);
		mTheme1Btn.setOnClickListener(mThemeBtnClickListener);
		mTheme2Btn = (ImageButton)findViewById(R.id.theme2_btn);
		mTheme2Btn.setOnClickListener(mThemeBtnClickListener);
		mTheme3Btn = (ImageButton)findViewById(R.id.theme3_btn);
		mTheme3Btn.setOnClickListener(mThemeBtnClickListener);
		mTheme4Btn = (ImageButton)findViewById(R.id.theme4_btn);
		mTheme4Btn.setOnClickListener(mThemeBtnClickListener);
		mTheme5Btn = (ImageButton)findViewById(R.id.theme5_btn);
		mTheme5Btn.setOnClickListener(mThemeBtnClickListener);
		mTheme6Btn = (ImageButton)findViewById(R.id.theme6_btn);
		mTheme6Btn.setOnClickListener(mThemeBtnClickListener);
		mTheme7Btn = (ImageButton)findViewById(R.id.theme7_btn);
		mTheme7Btn.setOnClickListener(mThemeBtnClickListener);
		mTheme8Btn = (ImageButton)findViewById(R.id.theme8_btn);
		mTheme8Btn.setOnClickListener(mThemeBtnClickListener);
		mTheme9Btn = (ImageButton)findViewById(R.id.theme9_btn);
		mTheme9Btn.setOnClickListener(mThemeBtnClickListener);
		mTheme10Btn = (ImageButton)findViewById(R.id.theme10_btn);
		mTheme10Btn.setOnClickListener(mThemeBtnClickListener);

		// The stored theme index defaults to THEME_10 (index 9), the last entry of every theme
		// array.
		nThemeID = pref.getInt("bgcolor", THEME_10);

		if (nThemeID == THEME_1) {
			mTheme1Btn.setSelected(true);
		} else if (nThemeID == THEME_2) {
			mTheme2Btn.setSelected(true);
		} else if (nThemeID == THEME_3) {
			mTheme3Btn.setSelected(true);
		} else if (nThemeID == THEME_4) {
			mTheme4Btn.setSelected(true);
		} else if (nThemeID == THEME_5) {
			mTheme5Btn.setSelected(true);
		} else if (nThemeID == THEME_6) {
			mTheme6Btn.setSelected(true);
		} else if (nThemeID == THEME_7) {
			mTheme7Btn.setSelected(true);
		} else if (nThemeID == THEME_8) {
			mTheme8Btn.setSelected(true);
		} else if (nThemeID == THEME_9) {
			mTheme9Btn.setSelected(true);
		} else if (nThemeID == THEME_10) {
			mTheme10Btn.setSelected(true);
		}

		// With the theme switch off, the type is forced to THEME_DEFAULT. With it on, the stored
		// type is used, defaulting to THEME_ANI.
		boolean defaultTheme = pref.getBoolean("isThemeSwitchBtnChecked", false);
		if (!defaultTheme) {
			currentThemeType = THEME_DEFAULT;
		} else {
			currentThemeType = pref.getInt("currentMemoTheme",THEME_ANI);
		}

		// Only the ANI and HERO types swap the button images; the default type keeps the images
		// from the layout.
		if (currentThemeType == THEME_ANI) {
			mTheme1Btn.setImageResource(R.drawable.drawable_ani_theme1_btn_bg);
			mTheme2Btn.setImageResource(R.drawable.drawable_ani_theme2_btn_bg);
			mTheme3Btn.setImageResource(R.drawable.drawable_ani_theme3_btn_bg);
			mTheme4Btn.setImageResource(R.drawable.drawable_ani_theme4_btn_bg);
			mTheme5Btn.setImageResource(R.drawable.drawable_ani_theme5_btn_bg);
			mTheme6Btn.setImageResource(R.drawable.drawable_ani_theme6_btn_bg);
			mTheme7Btn.setImageResource(R.drawable.drawable_ani_theme7_btn_bg);
			mTheme8Btn.setImageResource(R.drawable.drawable_ani_theme8_btn_bg);
			mTheme9Btn.setImageResource(R.drawable.drawable_ani_theme9_btn_bg);
			mTheme10Btn.setImageResource(R.drawable.drawable_ani_theme10_btn_bg);
		} else if (currentThemeType == THEME_HERO) {
			mTheme1Btn.setImageResource(R.drawable.drawable_hero_theme1_btn_bg);
			mTheme2Btn.setImageResource(R.drawable.drawable_hero_theme2_btn_bg);
			mTheme3Btn.setImageResource(R.drawable.drawable_hero_theme3_btn_bg);
			mTheme4Btn.setImageResource(R.drawable.drawable_hero_theme4_btn_bg);
			mTheme5Btn.setImageResource(R.drawable.drawable_hero_theme5_btn_bg);
			mTheme6Btn.setImageResource(R.drawable.drawable_hero_theme6_btn_bg);
			mTheme7Btn.setImageResource(R.drawable.drawable_hero_theme7_btn_bg);
			mTheme8Btn.setImageResource(R.drawable.drawable_hero_theme8_btn_bg);
			mTheme9Btn.setImageResource(R.drawable.drawable_hero_theme9_btn_bg);
			mTheme10Btn.setImageResource(R.drawable.drawable_hero_theme10_btn_bg);
		}
	}
 
	/**
	 * Drags the mini handle around the screen and turns a tap without movement into a restore
	 * click.
	 */
	MemoService.TouchListener changesizeTouchListener = new MemoService.TouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			boolean state = true;
			
			WindowManager.LayoutParams wl = getAttributes();
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mMoving = false;
				// Keeping the finger-to-origin offset makes the window move by the finger's delta
				// instead of jumping its corner to the touch point.
				temp_x = (int) event.getRawX() - wl.x;
				temp_y = (int) event.getRawY() - wl.y;
				prev_position_x = wl.x;
				prev_position_y = wl.y;
				
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				wl.x = (int) event.getRawX() - temp_x;
				wl.y = (int) event.getRawY() - temp_y;

				// Movement is ignored until the first move passes MOVE_PERMISSIBLE_RANGE on either
				// axis. For example, with a range of 10, a 6-pixel wobble is dropped, while a
				// 12-pixel move sets mMoving. After that, every move is applied.
				if (!mMoving && (Math.abs(wl.x - prev_position_x) < MOVE_PERMISSIBLE_RANGE && Math.abs(wl.y - prev_position_y) < MOVE_PERMISSIBLE_RANGE))
					return true;
				else{
					mMoving = true;
					prev_position_x = wl.x;
					prev_position_y = wl.y;
				}					
				setAttributes(wl);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// No drag happened, so the touch counts as a tap, and synthetic down/up events
				// click mChangeSizeBtnMini to restore the full window.
				if (!mMoving) {
					long downTime = SystemClock.uptimeMillis();
			        long eventTime = SystemClock.uptimeMillis();
			        MotionEvent down_event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
			        MotionEvent up_event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0);
					mChangeSizeBtnMini.dispatchTouchEvent(down_event);
					mChangeSizeBtnMini.dispatchTouchEvent(up_event);
					return state;
				}
				
				// After a real drag, the handle is pulled back within the screen bounds.
				moveMinimiseBackOnScreen();
				
				state = false;
			} else {
				state = false;
			}

			return state;
		}
	};

	/**
	 * Returns false while no save is running so PaintBoard still receives the strokes. Once a save
	 * starts, it returns true and consumes every touch, so nothing more is drawn.
	 */
	MemoService.TouchListener penTouchListener = new MemoService.TouchListener(){
		
		public boolean onTouch(View v, MotionEvent event) {
			boolean state = true;

			if (!mSavingFinish) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					// Cancelling a ValueAnimator still runs onAnimationEnd, so the pending size
					// change and attribute reset in startValueAnimator are applied at once.
					if(anim != null && anim.isRunning()) {
						anim.cancel();
					}
					
					showColorSettingView(false);
					showEraserSettingView(false);
					showThemeSettingView(false);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

				}

				state = false;
			}

			return state;
		} 
	};

	/**
	 * The share, share-via and done buttons differ only in the close reason they pass to doSave.
	 * All three are ignored during a save or close.
	 */
	private OnClickListener facebookBtnListener = new OnClickListener() {
		
		public void onClick(View arg0) {
			if(!mSavingFinish && !mClosing) {
				doSave(CLOSE_REASON_FACEBOOK_BUTTON_CLICKED);
			}
		}
	};
	
	private OnClickListener shareviaBtnListener = new OnClickListener() {
		
		public void onClick(View arg0) {
			if(!mSavingFinish && !mClosing) {
				doSave(CLOSE_REASON_SHAREVIA_BUTTON_CLICKED);
			}
		}
	};

	private OnClickListener saveBtnListener = new OnClickListener() {
		
		public void onClick(View arg0) {
			if(!mSavingFinish && !mClosing) {
				doSave(CLOSE_REASON_DONE_BUTTON_CLICKED);
			}
		}
	};
	
	OnClickListener mBtnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			
			if(!mSavingFinish && !mClosing) {

				int nBtnID = v.getId();

				// The colour panel opens only when the pen is already the selected tool. The first
				// tap after erasing just switches back to the pen.
				if (nBtnID == mPenBtn.getId()) {
					if (!isColorSettingView() && mPenBtn.isSelected()) {
						showColorSettingView(true);
					} else {
						showColorSettingView(false);
					}
					
					showThemeSettingView(false);
					showEraserSettingView(false);
					
					mPenBtn.setColor(nPenColor);
					mCanvasView.updatePaintProperty(nPenColor, penSize[stroke_width_type]);
					updateModeState(v);
				} else if (nBtnID == mEraserBtn.getId()) {
					showEraserSettingView(true);
					showThemeSettingView(false);
					showColorSettingView(false);			
					// Erasing draws with the current theme's background colour at eraseSize width.
					// After a theme change, eraser strokes made earlier keep the old colour.
					mCanvasView.updatePaintProperty(getResources().getColor(ThemeBG_ResourceIdx[nThemeID]), eraseSize);
					updateModeState(v);
				} else if (nBtnID == mThemeBtn.getId()) {
					if (isThemeSettingView()) {
						showThemeSettingView(false);
					} else {
						showThemeSettingView(true);
					}
					
					showColorSettingView(false);
					showEraserSettingView(false);
					updateModeState(v);
				} else if (nBtnID == mChangeSizeBtnMini.getId()) {
					// Restore from mini: focus is allowed again, and the handle fades out over 200
					// ms. The resize runs in the fade's end callback, after mIsMiniMode is already
					// false.
					if (mIsMiniMode) {
						mIsMiniMode = false;

						if (mChangeSizeMini != null) {
							mChangeSizeMini.setAlpha(1f);
							
							WindowManager.LayoutParams wl = getAttributes();							
							wl.flags = wl.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;							
							setAttributes(wl);

							mChangeSizeMini.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									if (mChangeSizeMini != null) {
										mChangeSizeMini.setVisibility(View.GONE);
									}

									changeSizeLayout(REQUEST_BY_CHANGE_SIZE);
								}
							});
						}
					} else {
						return;
					}
				} else if (nBtnID == mMiniMizeBtn.getId()) {
					// Minimise: the window turns fully transparent, is hidden after 100 ms, and a
					// 200 ms animator then lays it out in mini mode and shows it. mIsMiniMode must
					// be set first because changeSizeLayout branches on it.
					if (!mIsMiniMode) {
						mIsMiniMode = true;

						WindowManager.LayoutParams wl = getAttributes();
						wl.alpha = 0.0f;
						setAttributes(wl);
						
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								hide();
							}
						}, 100);

						startValueAnimator(0, 200f, 200, REQUEST_BY_CHANGE_SIZE);

					} else {
						return;
					}
				}
			}
		}
	};
	
	/**
	 * Cancel only closes the panel. Any theme button sets nThemeID, makes that button the only
	 * selected one, and posts the change so it is applied after this click returns.
	 */
	OnClickListener mThemeBtnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			int nBtnID = v.getId();
			
			if (nBtnID == mThemeCancelBtn.getId()) {
				showThemeSettingView(false);
			}else {
				
				mLayoutChangeThemeView.setVisibility(View.VISIBLE);
				
				if(nBtnID == mTheme1Btn.getId()){
					nThemeID = HotLineMemo.THEME_1;
				}else if(nBtnID == mTheme2Btn.getId()){
					nThemeID = HotLineMemo.THEME_2;
				}else if(nBtnID == mTheme3Btn.getId()){
					nThemeID = HotLineMemo.THEME_3;
				}else if(nBtnID == mTheme4Btn.getId()){
					nThemeID = HotLineMemo.THEME_4;
				}else if(nBtnID == mTheme5Btn.getId()){
					nThemeID = HotLineMemo.THEME_5;
				}else if(nBtnID == mTheme6Btn.getId()){
					nThemeID = HotLineMemo.THEME_6;
				}else if(nBtnID == mTheme7Btn.getId()){
					nThemeID = HotLineMemo.THEME_7;
				}else if(nBtnID == mTheme8Btn.getId()){
					nThemeID = HotLineMemo.THEME_8;
				}else if(nBtnID == mTheme9Btn.getId()){
					nThemeID = HotLineMemo.THEME_9;
				}else if(nBtnID == mTheme10Btn.getId()){
					nThemeID = HotLineMemo.THEME_10;
				}
				
				mTheme1Btn.setSelected(nBtnID == mTheme1Btn.getId());
				mTheme2Btn.setSelected(nBtnID == mTheme2Btn.getId());
				mTheme3Btn.setSelected(nBtnID == mTheme3Btn.getId());
				mTheme4Btn.setSelected(nBtnID == mTheme4Btn.getId());
				mTheme5Btn.setSelected(nBtnID == mTheme5Btn.getId());
				mTheme6Btn.setSelected(nBtnID == mTheme6Btn.getId());
				mTheme7Btn.setSelected(nBtnID == mTheme7Btn.getId());
				mTheme8Btn.setSelected(nBtnID == mTheme8Btn.getId());
				mTheme9Btn.setSelected(nBtnID == mTheme9Btn.getId());
				mTheme10Btn.setSelected(nBtnID == mTheme10Btn.getId());
				
				mThemeChangeHandler.sendEmptyMessageDelayed(1, 0);
			}
		}
	};

	/**
	 * Applies a chosen theme: it persists "bgcolor", repaints the title and buttons, returns to
	 * pen mode, and calls clearUndo and changeBackground with the new colour, as clear-all does.
	 */
	Handler mThemeChangeHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == 1) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("bgcolor", nThemeID);
				editor.commit();
				
				showThemeSettingView(false);
				setTitleTheme(nThemeID);
				mPenBtn.setColor(nPenColor);
				updateModeState(mPenBtn);
				mCanvasView.clearUndo();
				mCanvasView.updatePaintProperty(nPenColor, penSize[stroke_width_type]);
				mCanvasView.changeBackground(getResources().getColor(ThemeBG_ResourceIdx[nThemeID]));
				mLayoutContainer.setBackgroundResource(ThemeBG_ResourceIdx[nThemeID]);
			}
		}
	};
	
	/**
	 * Sets the pen colour from the tapped button, applies it to the canvas at the configured
	 * width, persists it as "pencolor" and closes the panel. The drawing mode is not changed.
	 */
	OnClickListener mColorBtnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			int nBtnID = v.getId();

			if (nBtnID == mPenColor1Btn.getId()) {
				nPenColor = PEN_Color1;
			} else if (nBtnID == mPenColor2Btn.getId()) {
				nPenColor = PEN_Color2;
			} else if (nBtnID == mPenColor3Btn.getId()) {
				nPenColor = PEN_Color3;
			} else if (nBtnID == mPenColor4Btn.getId()) {
				nPenColor = PEN_Color4;
			} else if (nBtnID == mPenColor5Btn.getId()) {
				nPenColor = PEN_Color5;
			} else if (nBtnID == mPenColor6Btn.getId()) {
				nPenColor = PEN_Color6;
			} else if (nBtnID == mPenColor7Btn.getId()) {
				nPenColor = PEN_Color7;
			}

			mPenBtn.setColor(nPenColor);
			mCanvasView.updatePaintProperty(nPenColor, penSize[stroke_width_type]);

			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("pencolor", nPenColor);
			editor.commit();

			mPenColor1Btn.setSelected(nBtnID == mPenColor1Btn.getId());
			mPenColor2Btn.setSelected(nBtnID == mPenColor2Btn.getId());
			mPenColor3Btn.setSelected(nBtnID == mPenColor3Btn.getId());
			mPenColor4Btn.setSelected(nBtnID == mPenColor4Btn.getId());
			mPenColor5Btn.setSelected(nBtnID == mPenColor5Btn.getId());
			mPenColor6Btn.setSelected(nBtnID == mPenColor6Btn.getId());
			mPenColor7Btn.setSelected(nBtnID == mPenColor7Btn.getId());
			
			showColorSettingView(false);
		}
	};

	/**
	 * Returns to pen mode and calls clearUndo and changeBackground with the current theme colour.
	 */
	OnClickListener mClearAllBtnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			 
			showEraserSettingView(false);
			updateModeState(mPenBtn);

			mCanvasView.clearUndo();
			mPenBtn.setColor(nPenColor);
			mCanvasView.updatePaintProperty(nPenColor, penSize[stroke_width_type]);
			mCanvasView.changeBackground(getResources().getColor(ThemeBG_ResourceIdx[nThemeID]));
		}
	};

	/**
	 * Created in a field initialiser on the thread that builds the service, so messages sent from
	 * saveThread are handled there, where toasts and views can be used.
	 */
	private Handler mMessageHandler = new Handler() {
		
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_SAVE_COMPLETE: {
				
				// Share reasons: a saved toast is shown, then an app broadcast carrying the image
				// path goes out, then the close is queued. The done, back and close reasons only
				// toast and close.
				if(CLOSE_REASON_FACEBOOK_BUTTON_CLICKED == mCloseReason || CLOSE_REASON_SHAREVIA_BUTTON_CLICKED == mCloseReason) {
					Toast mToast = Toast.makeText(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light), R.string.hotmemo_memo_saved, Toast.LENGTH_LONG);
					mToast.show();
					
					Intent intent = null;
					if(CLOSE_REASON_FACEBOOK_BUTTON_CLICKED == mCloseReason) {
						intent = new Intent("com.soldeto.FACEBOOKSENDMSG");						
					}else{
						intent = new Intent("com.soldeto.SHAREVIASENDMSG");
					}
					
					intent.putExtra("imagepath", saveImageName);
					mContext.sendBroadcast(intent);
					mMessageHandler.sendEmptyMessage(MSG_CLOSE_SERVICE);
				}else if (CLOSE_REASON_DONE_BUTTON_CLICKED == mCloseReason || CLOSE_REASON_BACK_KEY_PRESSED == mCloseReason || CLOSE_REASON_CLOSE_BUTTON_CLICKED == mCloseReason) {
					Toast mToast = Toast.makeText(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light), R.string.hotmemo_memo_saved, Toast.LENGTH_LONG);
					mToast.show();
					mMessageHandler.sendEmptyMessage(MSG_CLOSE_SERVICE);
				}				
				break;
			}
			// Network availability is sampled here, before the save thread starts;
			// sendMemoToServer later reads this flag to decide whether to upload.
			case MSG_DO_NOT_SAVE_LINK_INFO: {
				mIsNetworkAvailable = Common.isNetworkAvailable(mContext);
				new Thread(saveThread).start();
				break;
			}
			// The toast reports low storage or a generic failure. Clearing mSavingFinish
			// re-enables the buttons and drawing so the user can retry.
			case MSG_SAVE_FAILED: {
				boolean isDeviceStorageFreeSizeEnough = checkStorageFreeSize(mContext);

				if (!isDeviceStorageFreeSizeEnough) {
					Context contextTheme = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
					Toast toast = Toast.makeText(contextTheme, mContext.getResources().getString(R.string.string_not_enough_space_in_device_storage_desc), Toast.LENGTH_LONG);
					toast.show();
				} else {
					Toast mToast = Toast.makeText(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light), R.string.failed, Toast.LENGTH_LONG);
					mToast.show();
				}
				
				mSavingFinish = false;
				break;
			}
			// misClosingService stops onClose from opening a discard dialog during teardown. The
			// receiver is nulled after unregistering so onDestroy and dispose do not unregister it
			// again.
			case MSG_CLOSE_SERVICE: {
				misClosingService = true;
				
				if (mCanvasLayout != null) {
					mCanvasLayout.setVisibility(View.GONE);
				}

				if (mReceiver != null) {
					try {
						unregisterReceiver(mReceiver);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					mReceiver = null;
				}

				if (discardDlg != null) {
					try {
						discardDlg.dismiss();
					} catch (Exception e) {

					}
				}

				if (mProgressDialog != null) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {

					}
				}

				stopHotLineMemoService();
				break;
			}
			default:
				super.dispatchMessage(msg);
				break;
			}
		}
	};

	/**
	 * An incoming call or alarm minimises the window instead of closing it. Every path that keeps
	 * the window returns true, and only the final path disposes and returns false.
	 */
	@Override
	protected boolean onClose(int reason) {

		if (reason == CLOSE_REASON_INCOMING_CALL || reason == CLOSE_REASON_ALARM) {
			if (mIsMiniMode == false) {
				mIsMiniMode = true;
				hide();
				startValueAnimator(0, 200f, 200, REQUEST_BY_CHANGE_SIZE);
			}
			return true;
		} else {
			// A second close during a save or an open close request is swallowed.
			if (mSavingFinish || mClosing)
				return true;

			mCloseReason = reason;
			mClosing = true;

			switch (reason) {
			case CLOSE_REASON_BACK_KEY_PRESSED:
			case CLOSE_REASON_CLOSE_BUTTON_CLICKED:

				// An empty memo closes at once. Otherwise a discard dialog asks first: its
				// positive button closes without saving, and the neutral button or a cancel clears
				// mClosing so the memo stays open.
				if (isEmptyMemo()) {
					mMessageHandler.sendEmptyMessage(HotLineMemo.MSG_CLOSE_SERVICE);
				} else {
					if (!misClosingService) {
						if (discardDlg == null || !discardDlg.isShowing()) {
							String msg = getString(R.string.string_all_changes_will_be_discarded);
							
							Context contextTheme = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);

							discardDlg = new AlertDialog.Builder(contextTheme)
									.setTitle(R.string.string_discard_for_close_query_only)
									.setIcon(0)
									.setMessage(msg)
									.setPositiveButton(
											R.string.string_discard_for_close_query_only,
											new DialogInterface.OnClickListener() {
												
												public void onClick(DialogInterface dialog, int which) {
													mMessageHandler.sendEmptyMessage(HotLineMemo.MSG_CLOSE_SERVICE);
												}
											})
									.setNeutralButton(R.string.string_cancel,
											new DialogInterface.OnClickListener() {					
												public void onClick(DialogInterface dialog, int which) {
													mClosing = false;
												}
											})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										public void onCancel(DialogInterface arg0) {
											mClosing = false;
										}
									}).create();
							
							// The dialog is attached to the memo's main view through its window
							// token. It is not shown when the token is missing or its binder is
							// dead.
							WindowManager.LayoutParams lp = discardDlg.getWindow().getAttributes();

							lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
							lp.token = getMainView().getWindowToken();

							if (lp.token == null || !lp.token.isBinderAlive())
								return true;

							discardDlg.show();
						}
					}

					return true;
				}
				// Other reasons skip the dialog and fall through to dispose, which unregisters the
				// receiver and stops the service.
				break;
			default:
				break;
			}
		}

		dispose();
		super.onClose(reason);
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Skipped when MSG_CLOSE_SERVICE or dispose has already unregistered and nulled the
		// receiver.
		if(mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		if (discardDlg != null) {
			try {
				discardDlg.dismiss();
			} catch (Exception e) {

			}
		}

		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {

			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		if (mOrientation != config.orientation) {
			mOrientation = config.orientation;

			// Only the full-size window is adjusted; the mini handle keeps its position.
			if (!mIsMiniMode) {
				Context context = this.getApplicationContext();
				int orientation = context.getResources().getConfiguration().orientation;
				boolean isLand = orientation == Configuration.ORIENTATION_LANDSCAPE;

				WindowManager.LayoutParams wl = getAttributes();
				
				// In landscape, the height is capped when the window's bottom passes SCREEN_WIDTH
				// minus 25 dp. Example: density 3 gives 75 px, and with SCREEN_WIDTH 1080 the
				// height becomes 1005.
				if (isLand) {
					float d = getResources().getDisplayMetrics().density;
					int indicatorH = (int) (d * 25);
					if (wl.y + wl.height > SCREEN_WIDTH - indicatorH) {
						wl.height = SCREEN_WIDTH - indicatorH;
					}
				}
				
				setAttributes(wl);
			}
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void onReceive(Context context, Intent intent) {

			// On unlock while shown over the keyguard, the memo is saved with the done reason. An
			// empty memo is still saved, since doSave's empty shortcut excludes that reason; it
			// only gets an extra toast.
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				WindowManager.LayoutParams lp = getAttributes();

				if(lp.type == WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG) {
					if(!mClosing) {
						if (isEmptyMemo()) {
							Context contextTheme = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
							
							Toast toast = Toast.makeText(contextTheme, R.string.string_empty_memo, Toast.LENGTH_LONG);
							toast.show();
						}
						
						doSave(CLOSE_REASON_DONE_BUTTON_CLICKED);
					}
				}
				
				if (isHideMode()) {
					setShowMode();
				}
			}
			
			else if (intent.getAction().equals(INFO_GAC_SELECTED)) {
				// Minimises exactly as the minimise button does, unless the window is already in
				// mini mode.
				if (mIsMiniMode == false) {
					mIsMiniMode = true;

					hide();
					startValueAnimator(0, 200f, 200, HotLineMemo.REQUEST_BY_CHANGE_SIZE);
				}

				return;
			} else if (intent.getAction().equals(CAR_MODE_CHANGED)) {
				Log.d(TAG, "CAR_MODE_CHANGED do save");
				
				// Car-mode and user-switch broadcasts save the memo with the done reason unless a
				// close is already in progress.
				if (!mClosing) {
					if (isEmptyMemo()) {
						Context contextTheme = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
						
						Toast toast = Toast.makeText(contextTheme, R.string.string_empty_memo, Toast.LENGTH_LONG);
						toast.show();
					}
					
					doSave(CLOSE_REASON_DONE_BUTTON_CLICKED);
				}
			} else if (intent.getAction().equals(Intent.ACTION_USER_SWITCHED)
					|| intent.getAction().equals("com.sec.knox.container.INTENT_KNOX_USER_CHANGED")) {
				if (!mClosing) {
					if (isEmptyMemo()) {
						Context contextTheme = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
						
						Toast toast = Toast.makeText(contextTheme, R.string.string_empty_memo, Toast.LENGTH_LONG);
						toast.show();
					}
					
					doSave(CLOSE_REASON_DONE_BUTTON_CLICKED);
				}
			}
		}
	};

	/**
	 * The animator's values are never read because the update listener is empty, so it acts only
	 * as a timer. Its end handler does the work for the given request type.
	 */
	private void startValueAnimator(float startValue, float endValue, int duration, final int requestType) {
		
		anim = ValueAnimator.ofFloat(startValue, endValue);
		anim.setDuration(duration);

		anim.addListener(new Animator.AnimatorListener() {			
			public void onAnimationStart(Animator arg0) {
				isCanvasResizeAnimating = true;
			}			
			public void onAnimationRepeat(Animator arg0) {

			}
			// Change-size end: lays the window out for the current mini state, makes it
			// non-focusable, restores full opacity and shows it. Start end: reapplies the
			// attributes and stops the service when storage is reported insufficient.
			public void onAnimationEnd(Animator arg0) {
				if (requestType == REQUEST_BY_CHANGE_SIZE) {
					changeSizeLayout(REQUEST_BY_CHANGE_SIZE);
					
					WindowManager.LayoutParams wl = getAttributes();
					wl.flags = wl.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					wl.alpha = 1.0f;
					setAttributes(wl);
					
					show();

					if (mChangeSizeMini != null)
						mChangeSizeMini.setAlpha(1f);
					
				} else if (requestType == REQUEST_BY_START) {
					WindowManager.LayoutParams wl = getAttributes();
					setAttributes(wl);					
					
					boolean isDeviceStorageFreeSizeEnough = checkStorageFreeSize(mContext);

					if(!isDeviceStorageFreeSizeEnough) {
						stopHotLineMemoService();
					}					
				}
				
				isCanvasResizeAnimating = false;
			}			
			public void onAnimationCancel(Animator arg0) {
				
			}
		});

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			public void onAnimationUpdate(ValueAnimator animationSet) {
			}
		});

		anim.start();
	}

	/**
	 * Unregisters the receiver if still registered, requests a garbage collection, then stops this
	 * service by its explicit component.
	 */
	public void dispose() {
		
		if(mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		System.gc();		
		stopHotLineMemoService();
	}
	
	/**
	 * nThemeID must be 0 to 9. The title, pen and eraser backgrounds follow it, and
	 * currentThemeType picks which icon array the theme button uses.
	 */
	public void setTitleTheme(int nThemeID) {
		mLayoutTitle.setBackgroundResource(ThemeTitle_ResourceIdx[nThemeID]);		
		mPenBtn.setBackgroundResource(PenEraseType_ResourceIdx[nThemeID]);
		mEraserBtn.setBackgroundResource(PenEraseType_ResourceIdx[nThemeID]);
		
		switch (currentThemeType) {
		case THEME_ANI:
			mThemeTitle.setText(R.string.ani_themes);	
			mThemeBtn.setImageResource(ThemeType_Ani_ResourceIdx[nThemeID]);
			break;
		case THEME_HERO:
			mThemeTitle.setText(R.string.hero_themes);
			mThemeBtn.setImageResource(ThemeType_Hero_ResourceIdx[nThemeID]);
			break;
		default:
			mThemeTitle.setText(R.string.color_themes);
			mThemeBtn.setImageResource(ThemeType_ResourceIdx[nThemeID]);
			break;
		}
		
		setBackgroundMiniBtnTheme(R.drawable.drawable_tool_btn_ic_size_mini1);
	}

	public void setBackgroundMiniBtnTheme(int nresId) {
		if (mChangeSizeMini != null) {
			mChangeSizeMini.setBackgroundResource(nresId);
		}
	}

	/**
	 * Returns null for a null, missing or empty file. Otherwise it decodes a mutable ARGB_8888
	 * bitmap and scales it to the mini-normal width by the mini-normal height minus the title
	 * height.
	 */
	public Bitmap loadThumbMemo(String nmemoPath) {

		if (nmemoPath == null)
			return null;

		Bitmap resizeBitmap = null;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;	
		option.inMutable = true;
		
		if(nmemoPath != null) {
			File file = new File(nmemoPath);
			if(file.exists()) {
				if(file.length() > 0)
				{
					// Every attempt increments the counter, and the do-while runs at least once.
					// For example, with RETRY_ATTEMPTS 3 and an OutOfMemoryError each time, three
					// decodes run and null is returned. A null decode makes createScaledBitmap
					// throw, which also counts as an attempt.
					int attempt_loop = 0;
					do {
						try {
							Bitmap bitmap = BitmapFactory.decodeFile(nmemoPath, option);
							resizeBitmap = Bitmap.createScaledBitmap(bitmap, MINI_NORMAL_MODE_WIDTH, MINI_NORMAL_MODE_HEIGHT - MEMO_TITLE_HEIGHT, false);
							attempt_loop++;
						} catch (OutOfMemoryError e) {
							Log.i("[Popup note]", "Out of Memory");
							attempt_loop++;
						} catch (Exception e) {
							e.printStackTrace();
							attempt_loop++;
						}
					} while (resizeBitmap == null && attempt_loop < RETRY_ATTEMPTS);
				}
			}
		}

		return resizeBitmap;
	}

	/**
	 * Clamps the mini handle inside the screen. Example in portrait with 1080x1920: x is limited
	 * to 0..944 and y to 0..1764. In landscape the screen dimensions swap roles.
	 */
	public void moveMinimiseBackOnScreen() {
		
		WindowManager.LayoutParams wl_move = getAttributes();

		if (wl_move.x < 0) {
			wl_move.x = 0;
		}

		if (wl_move.y < 0) {
			wl_move.y = 0;
		}

		if (this.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (wl_move.x > SCREEN_HEIGHT - 136) {
				wl_move.x = SCREEN_HEIGHT - 136;
			}

			if (wl_move.y > SCREEN_WIDTH - 156) {
				wl_move.y = SCREEN_WIDTH - 156;
			}
		} else {
			if (wl_move.x > SCREEN_WIDTH - 136) {
				wl_move.x = SCREEN_WIDTH - 136;
			}

			if (wl_move.y > SCREEN_HEIGHT - 156) {
				wl_move.y = SCREEN_HEIGHT - 156;
			}
		}

		setAttributes(wl_move);
	}

	private Runnable saveThread = new Runnable() {
		
		// The synchronized run plus the mSavingFinish check-and-set make a second queued run
		// return at once. The flag stays set after success, so no further save starts.
		public synchronized void run() {
			if (!mSavingFinish) {
				mSavingFinish = true;

				// Without a contact number there is no folder key, so the save fails.
				if (mContactNumber == null) {
					mMessageHandler.sendEmptyMessage(MSG_SAVE_FAILED);
					return;
				}
				// The key is the contact's last seven characters, the same key initView and
				// NetworkThread use. For example, "5551234567" gives the folder "<base>1234567/".
				String prefKey = mContactNumber.substring(Math.max(0, mContactNumber.length() - 7), mContactNumber.length());
				String baseFolderName = saveFolderName;
				saveFolderName = saveFolderName + prefKey + "/";
				
				mFolder = new File(saveFolderName);
				// Canonical paths resolve ".." segments, so a key that would escape the base
				// directory is rejected and the base path is restored before failing.
				if (!isInsideFolder(new File(baseFolderName), mFolder)) {
					saveFolderName = baseFolderName;
					mMessageHandler.sendEmptyMessage(MSG_SAVE_FAILED);
					return;
				}
				if (!mFolder.exists()) {
					if (!mFolder.mkdirs()) { 
						saveFolderName = baseFolderName;
						mMessageHandler.sendEmptyMessage(MSG_SAVE_FAILED);
						return;
					}
				}
				
				// A failure to change permissions is ignored; the save continues.
				try {
					Common.changePermissons(mFolder, 0755);
				} catch(Exception e) {
					
				}
				
				saveImageName = saveFolderName;

				Date date = new Date(System.currentTimeMillis());
				// The file name becomes "Hotline", then the yyyyMMdd_HHmmss timestamp, then
				// ".jpeg", inside the contact folder.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String dateText = dateFormat.format(date);
				saveImageName = saveImageName + "Hotline" + dateText;
				saveImageName = saveImageName + "." + SAVED_FILE_EXTENSION;

				// The path and theme are stored under the contact key before the image is written,
				// so edit mode can find the memo on the next launch.
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(prefKey, saveImageName);
				editor.putInt(prefKey + "_" + "Theme", nThemeID);
				editor.commit();

				createTime = Calendar.getInstance().getTimeInMillis();

				if (!createImg(saveImageName)) {
					saveFolderName = baseFolderName;
					mMessageHandler.sendEmptyMessage(MSG_SAVE_FAILED);
					return;
				}
				// Runs after createImg because the upload reads the file just written; the upload
				// itself runs on its own thread.
				sendMemoToServer();

				mMessageHandler.sendEmptyMessage(MSG_SAVE_COMPLETE);
				updateHotLineWidget();
			}

			return;
		}
	};

	/**
	 * Matches the base itself or anything under base plus a separator. The separator stops
	 * "/x/files2" from matching the base "/x/files". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns false when the file cannot be opened; otherwise the result is whatever the canvas
	 * Save reports for the stream.
	 */
	private boolean createImg(String filePath) {
		File saveImg = new File(filePath);
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(saveImg);
		} catch (FileNotFoundException e) { 
			e.printStackTrace();
			return false;
		}
		
		try {
			Common.changePermissons(saveImg, 0755);
		} catch(Exception e) {
			
		}
		
		return mCanvasView.Save(fos);
	}

	/**
	 * Keeps exactly one of the pen, eraser and theme buttons selected: all three are cleared, then
	 * the given view is selected.
	 */
	private void updateModeState(View v) {
		mEraserBtn.setSelected(false);
		mPenBtn.setSelected(false);
		mThemeBtn.setSelected(false);
		v.setSelected(true);
	}

	/**
	 * The flag mirrors the panel's visibility so listeners can toggle the panel without querying
	 * the view.
	 */
	private void showThemeSettingView(boolean show) {
		if (show) {
			isThemeSettingView = true;
			mLayoutChangeThemeView.setVisibility(View.VISIBLE);
		} else {
			isThemeSettingView = false;
			mLayoutChangeThemeView.setVisibility(View.GONE);
		}
	}

	private boolean isThemeSettingView() {
		return isThemeSettingView;
	}

	private void showColorSettingView(boolean show) {
		if (show) {
			isColorSettingView = true;

			// Reapplying the panel's own layout params requests a fresh layout before it is made
			// visible.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutColorSelectView.getLayoutParams();
			mLayoutColorSelectView.setLayoutParams(params);
			mLayoutColorSelectView.setVisibility(View.VISIBLE);
			
		} else {
			isColorSettingView = false;
			mLayoutColorSelectView.setVisibility(View.GONE);
		}
	}

	private boolean isColorSettingView() {
		return isColorSettingView;
	}

	private void showEraserSettingView(boolean show) {
		if (show) {
			isEraserSettingView = true;
			mClearallBtn.setVisibility(View.VISIBLE);
		} else {
			isEraserSettingView = false;
			mClearallBtn.setVisibility(View.GONE);
		}
	}

	private boolean isEraserSettingView() {
		return isEraserSettingView;
	}

	/**
	 * An empty memo closed by back, the close button or no reason closes without saving. Every
	 * other case, including an empty memo with the done or share reasons, goes through the save
	 * path.
	 */
	private void doSave(int closeReason) {
		mCloseReason = closeReason;
		boolean isEmptyMemo = isEmptyMemo();
		
		if (isEmptyMemo && (closeReason == CLOSE_REASON_BACK_KEY_PRESSED || closeReason == CLOSE_REASON_CLOSE_BUTTON_CLICKED || closeReason == CLOSE_REASON_NONE)) {
			mMessageHandler.sendEmptyMessage(MSG_CLOSE_SERVICE);
		} else {
			mMessageHandler.sendEmptyMessage(MSG_DO_NOT_SAVE_LINK_INFO);
		}		
	}
	
	/**
	 * Applies the window size and position for the current mode. mIsMiniMode must already hold the
	 * target state before the call.
	 */
	private void changeSizeLayout(int requestType) {
		Context context = this.getApplicationContext();
		int orientation = context.getResources().getConfiguration().orientation;
		boolean isLand = orientation == Configuration.ORIENTATION_LANDSCAPE;	

		WindowManager.LayoutParams wl = getAttributes();
				
		int default_x = getResources().getInteger(R.integer.minimize_default_x);
		
		enableBg(true);
		
		// Entering mini mode saves the full-size width and height in prev_width and prev_height,
		// shrinks to the fixed minimised size, and hides the title, panels and canvas container.
		if (mIsMiniMode) {
			enableBg(false);
			enableResizeHandler(false);
			setDimAmount(0.0f);
			mBottemHandler.setVisibility(View.GONE);
			prev_width = wl.width;
			prev_height = wl.height;
			wl.width = this.getResources().getInteger(R.integer.minimize_default_width);
			wl.height = this.getResources().getInteger(R.integer.minimize_default_height);			
			mLayoutTitle.setVisibility(View.GONE);
			mChangeSizeMini.setVisibility(View.VISIBLE);
			mLayoutChangeThemeView.setVisibility(View.GONE);			
			mFloatingLayout.setVisibility(View.GONE);
			mLayoutContainer.setVisibility(View.GONE);
			mLayoutContainer.setBackground(null);
			
			if(isColorSettingView()) {
				mLayoutColorSelectView.setVisibility(View.GONE);
			}
		} else {
			
			enableResizeHandler(true);
			
			mBottemHandler.setVisibility(View.VISIBLE);
			mFloatingLayout.setVisibility(View.VISIBLE);
			mLayoutContainer.setVisibility(View.VISIBLE);
			
			// A colour panel that was open before minimising is shown again on restore.
			if(isColorSettingView()) {
				mLayoutColorSelectView.setVisibility(View.VISIBLE);
			}

			if (requestType == REQUEST_BY_CHANGE_DIRECTION) {
				if (wl.width < MINI_NORMAL_MODE_WIDTH) {
					wl.width = MINI_NORMAL_MODE_WIDTH;
				}

				if (wl.x < this.getResources().getInteger(R.integer.start_default_x)) {
					wl.x = this.getResources().getInteger(R.integer.start_default_x);
				}
			} else if (requestType == REQUEST_BY_CHANGE_SIZE) {
				DisplayMetrics dm = this.getResources().getDisplayMetrics();
				
				if (isLand) {
					// In landscape, x moves left by default_x but stays between 0 and
					// SCREEN_HEIGHT minus prev_width. Example: default_x 50, x 30 gives 0. With x
					// 800, prev_width 972 and SCREEN_HEIGHT 1920, x becomes 750, since 750+972
					// fits.
					wl.x = wl.x - default_x < 0 ? 0 : wl.x - default_x + prev_width > SCREEN_HEIGHT ? SCREEN_HEIGHT - prev_width : wl.x - default_x;

					// The window is moved up so its bottom fits within SCREEN_WIDTH. If that puts
					// it at or above the top, y is set to 25 dp instead, and the following check
					// shrinks prev_height to fit.
					if (wl.y + prev_height > SCREEN_WIDTH) {
						wl.y = SCREEN_WIDTH - prev_height;

						if (wl.y <= 0) {
							float d = getResources().getDisplayMetrics().density;
							wl.y = (int) (d * 25);
						}
					}

					if (wl.y + prev_height > SCREEN_WIDTH) {
						prev_height = dm.heightPixels - wl.y;
						wl.y = SCREEN_WIDTH - prev_height;
					}
				} else {
					// In portrait, x goes back to the start position and y is raised so the
					// restored height fits within SCREEN_HEIGHT.
					wl.x = this.getResources().getInteger(R.integer.start_default_x);

					if (wl.y + prev_height > SCREEN_HEIGHT) {
						wl.y = SCREEN_HEIGHT - prev_height;
					}
				}

				wl.width = prev_width;
				wl.height = prev_height;

				mLayoutTitle.setVisibility(View.VISIBLE);
				mChangeSizeMini.setVisibility(View.GONE);
			} else {
				
				// Start request: the window takes the mini-normal size, using the landscape height
				// when the device is in landscape.
				if (isLand) {	
					wl.width = MINI_NORMAL_MODE_WIDTH;
					wl.height = MINI_NORMAL_MODE_HEIGHT_LAND;
				} else {
					wl.width = MINI_NORMAL_MODE_WIDTH;
					wl.height = MINI_NORMAL_MODE_HEIGHT;
				}
			}

			// Keeps the full-size window below the status-bar height resource.
			if (wl.y < STATUS_BAR_HEIGHT) {
				wl.y = STATUS_BAR_HEIGHT;
			}

			mLayoutContainer.setBackgroundResource(ThemeBG_ResourceIdx[nThemeID]);
		}
		
		// On start, the position comes from the portrait or landscape resources regardless of the
		// branch above, and the 500 ms start animator begins.
		if (requestType == REQUEST_BY_START) {
			if (isLand) {
				wl.x = getResources().getInteger(R.integer.start_default_x_land);
				wl.y = getResources().getInteger(R.integer.start_default_y_land);
			} else {
				wl.x = getResources().getInteger(R.integer.start_default_x);
				wl.y = getResources().getInteger(R.integer.start_default_y);
			}

			startValueAnimator(0, 100f, 500, HotLineMemo.REQUEST_BY_START);
		}

		setAttributes(wl);
	}
	
	/**
	 * Passes through the canvas's getUndoSize result. With no canvas yet it returns false, so the
	 * memo counts as non-empty.
	 */
	private boolean isEmptyMemo() {
		boolean isEmptyMemo = false;
		
		if (mCanvasView != null) {
			isEmptyMemo = mCanvasView.getUndoSize();
		}

		return isEmptyMemo;
	}
	
	public boolean isHideMode() {
		return isHideMode;
	}

	public void setShowMode() {
		show();
		isHideMode = false;
	}
	
	/**
	 * Uses mContext, so it can only run after onStartCommand assigns it.
	 */
	private void makeToastForNotHavingEnoughSpace() {		
		boolean isDeviceStorageFreeSizeEnough = checkStorageFreeSize(mContext);

		if(isDeviceStorageFreeSizeEnough == false) {
			Context contextTheme = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
			Toast toast = Toast.makeText(contextTheme, mContext.getResources().getString(R.string.string_not_enough_space_in_device_storage_desc), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Returns true for any context, so the low-storage branches in the callers depend on this
	 * returning false.
	 */
	public static boolean checkStorageFreeSize(Context context) {
		return true;
	}
	
	/**
	 * Stops the service through an explicit component naming this class in the app's package.
	 */
	private void stopHotLineMemoService(){
		Log.d(TAG,"stopHotLineMemoService");
		
		ComponentName component = new ComponentName("com.soldeto", 
				"com.soldeto.memo.HotLineMemo");
		Intent bi = new Intent("com.action.MINI_MODE_SERVICE")
				.setComponent(component);
		stopService(bi);
	}
	
	/**
	 * Broadcast after the save-complete message is queued, so other receivers can refresh their
	 * view of the saved memos.
	 */
	private void updateHotLineWidget(){
		Intent intent = new Intent("com.soldeto.APPWIDGET_UPDATE");
		mContext.sendBroadcast(intent);
	}
	
	private void sendMemoToServer(){
		// Skips the upload when the network check in MSG_DO_NOT_SAVE_LINK_INFO found no
		// connection.
		if(mContext != null && mIsNetworkAvailable == false) {
			Log.d(TAG,"[Hotline] sendMemoToServer Network Fail");
			return;
		}
		
		if(mContactNumber == null){
			Log.d(TAG,"[Hotline] sendMemoToServer FilePath toNum Null");
			return;
		}
		
		new Thread(NetworkThread).start();
	}

	/**
	 * Reads the device's own line number and gives up silently when it is missing or shorter than
	 * seven characters. It then sends the last seven characters of both numbers and the theme
	 * index as headers, with the saved file as the multipart part "memo".
	 */
	private Runnable NetworkThread = new Runnable() {
		
		public void run() {
			
			try{				
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(SERVER_URL);		
				
				TelephonyManager telephonyManager = (TelephonyManager)HotLineMemo.this.getSystemService(Context.TELEPHONY_SERVICE);
				String phoneNumber = telephonyManager.getLine1Number();
				if (phoneNumber == null || phoneNumber.length() < 7)
					return;
				phoneNumber = phoneNumber.substring(phoneNumber.length() - 7, phoneNumber.length());
				
				post.setHeader("FromNum", phoneNumber);				
				post.setHeader("ToNum", mContactNumber.substring(Math.max(0, mContactNumber.length() - 7), mContactNumber.length()));				
				post.setHeader("Theme", String.valueOf(nThemeID));

				File memoFile = new File(saveImageName);
				FileBody bin = new FileBody(memoFile);
				
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addPart("memo", bin);
				post.setEntity(multipartEntity);
				
				client.execute(post);
				// Releases the client's connections once the request has been executed.
				client.getConnectionManager().shutdown();
			}
			catch(ClientProtocolException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
}
