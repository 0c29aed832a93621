package com.soldeto;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Class that has Common variables 
 * 개별 함수와 변수들을 모아둔 static class 
 * 
 */


public final class Common {
	/**
	 * Theme ids kept under "currentMemoTheme". Only THEME_ANI and THEME_HERO are ever stored;
	 * THEME_DEFAULT is returned by getCurrentTheme when the theme switch is off.
	 */
	public static final int THEME_ANI = 0;
	public static final int THEME_HERO = 1;
	public static final int THEME_DEFAULT = 2;
	
	private static int currentThemeType;

	/**
	 * Upper bound on decode attempts in loadThumbMemo. The loop checks the bound after its first
	 * pass, so both 0 and 1 mean a single attempt.
	 */
	private static int RETRY_ATTEMPTS = 0;
	
	/**
	 * 메모 리스트 및 풀 뷰에서 표시하기 위한 썸네일 생성 
	 * @param nmemoPath 메모 파일 경로.
	 * @return 비트맵.
	 */	
	public static Bitmap loadThumbMemo(String nmemoPath){
		// Returns null when the path is null, the file is missing or empty, or every attempt
		// fails. OutOfMemoryError is logged here rather than thrown.
		Bitmap thumb = null;
		BitmapFactory.Options option = new BitmapFactory.Options(); // Android Bitmap Option 설정용
		option.inPreferredConfig = Bitmap.Config.ARGB_8888; // BitmapFactory로 디코딩 시 사용할 이미지 설정. ARGB_8888:채널당 8bit (32bit)
		option.inMutable = true; // 수정 가능한 비트맵으로 디코딩 true:on , false:off

		// Android Bitmap File Open
		if (nmemoPath != null) {
			File file = new File(nmemoPath);
			// Zero-length files are skipped, since they hold no image to decode.
			if(file.exists() && file.length() > 0) {
				int numTries = 0;
				// A do-while loop, so at least one decode always runs whatever RETRY_ATTEMPTS
				// holds.
				do {
					try {
						thumb = BitmapFactory.decodeFile(nmemoPath, option);
					} catch (java.lang.OutOfMemoryError e) {
						Log.i("[Popup note]", "Out of Memory");
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Counted in finally, so attempts that throw also count toward the limit.
						numTries++;
					}
				} while (thumb == null && numTries < RETRY_ATTEMPTS );
			} 
		}
		return thumb;
	}
	
	/**
	 * 주어진 높이에 맞게 비트맵 크기 조절 .
	 * @param photo 기존.
	 * @param newHeight 설정.
	 * @param context 화면크기 조절용 센텍스트 값.
	 * @return 비트맵.
	 */	
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight,
			Context context) {
		final float densityMultiplier = context.getResources().getDisplayMetrics().density;
		// newHeight is in dp and is converted to pixels here. Example: 100 dp at density 2.0 gives
		// h 200. A 300x600 photo then gets w = 300*200/600 = 100, which keeps the aspect ratio.
		int h = (int) (newHeight * densityMultiplier);
		int w = (int) ((double)(photo.getWidth() * h) / photo.getHeight());
		photo = Bitmap.createScaledBitmap(photo, w, h, true);
		return photo;
	}
	
	/**
	 * 현재 지정된 테마 값 가져오기 . 
	 * @param context SharedPreferrences 사용위한 액티비티 컨텍스트.
	 * @return 정수.
	 */	
	public static int getCurrentTheme(Context context){
		SharedPreferences pref = context.getSharedPreferences("envHotLine", Activity.MODE_PRIVATE);
		boolean defaultTheme = pref.getBoolean("isThemeSwitchBtnChecked", false);
		
		// With the switch off, the stored theme is ignored but kept, so turning the switch back on
		// restores it.
		if(!defaultTheme){
			/* Default */
			currentThemeType = Common.THEME_DEFAULT;
		}else{
			/* Ani: 0 , Hero: 1 */
			currentThemeType = pref.getInt("currentMemoTheme", Common.THEME_ANI);	
		}
		return currentThemeType;		
	}
	
	private static void setStatusActionBarColor(Activity activity, int color){
		// setStatusBarColor exists only from Lollipop (API 21). On older versions the status bar
		// keeps its color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				activity.getWindow().setStatusBarColor(color);			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 테마 값 변경 .
	 * @param context SharedPreferrences 사용위한 액티비티 컨텍스트.
	 */	
    public static void updateTheme(Context context){
        // context must be an Activity whose window has an action bar; otherwise the cast or
        // mActionBar fails.
        Activity activity = (Activity) context;
        ActionBar mActionBar = activity.getActionBar();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
      
        int currentThemeType = getCurrentTheme(context);
        switch (currentThemeType) {
        case THEME_ANI:
            activity.getWindow().setBackgroundDrawableResource(R.color.color_theme_bg_ani);
            setStatusActionBarColor(activity, context.getResources().getColor(R.color.color_theme_statusbar_ani));
            mActionBar.setBackgroundDrawable(context.getResources().getDrawable(R.color.color_theme_actionbar_ani));
            break;
        case THEME_HERO:
            // Hero reuses the default background and differs only in its status bar and action bar
            // colors.
            activity.getWindow().setBackgroundDrawableResource(R.color.color_theme_bg_default);
            setStatusActionBarColor(activity, context.getResources().getColor(R.color.color_theme_statusbar_hero));
            mActionBar.setBackgroundDrawable(context.getResources().getDrawable(R.color.color_theme_actionbar_hero));
            break;
        case THEME_DEFAULT:
        // Any unrecognised stored value gets the default colors.
        default:
            activity.getWindow().setBackgroundDrawableResource(R.color.color_theme_bg_default);
            setStatusActionBarColor(activity, context.getResources().getColor(R.color.color_theme_statusbar_default));
            mActionBar.setBackgroundDrawable(context.getResources().getDrawable(R.color.color_theme_actionbar_default));
            break;
        }   
        activity.getWindow().setAttributes(lp);
        // A translucent status bar would hide the color set above, so the flag is cleared.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 반투명 상태바 해제
    }
    
    /**
     * 파일 접근 권한.
     * @param path 파일 경로.
     * @param mode 모드.
     */	     
	public static int changePermissons(File path, int mode)
			throws Exception {
		// Class for the reflection
		Class<?> fileUtils = Class.forName("android.os.FileUtils");
		// get the setPermissions method
		Method setPermissions = fileUtils.getMethod("setPermissions",
				String.class, int.class, int.class, int.class);
		// call the chmod
		/*
		 * chmod mode can be added following ex. 0777 = read / write and
		 * executable
		 */
		return (Integer) setPermissions.invoke(null, path.getAbsolutePath(),
				mode, -1, -1);
	}
	
	/**
	 * 핸드폰 화면 정보 가져오기.
	 * @param context 액티비티 컨텍스트.
	 */
	public static Point getScreenSize(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
	}
	
	/**
	 * 국가 코드 받아오기.
	 */
	public static String getCountryCode() {
		// Stays null when the property cannot be read through reflection.
		String countryCode = null;
		try {	
	        Class<?> cl = Class.forName("android.os.SystemProperties");
	        Method method = cl.getDeclaredMethod("get", String.class);
	        countryCode = (String)method.invoke(null, "ro.csc.countryiso_code");
		} catch (Exception e) {
			Log.e("COMMON", "getCountryCode failed" + e);
		}
		
		return countryCode;
	}
	
	private static boolean isCountryModel(String country) {	   
		String countryCode = getCountryCode();
		// Uppercased with Locale.US so the result does not depend on the device locale. Callers
		// must pass an uppercase code.
		if (countryCode != null && countryCode.toUpperCase(Locale.US).equals(country)) {
			return true;
		}
		return false;
	}

	/**
	 * 한국 모델인지 판단.
	 */
	public static boolean IsKoreaModel() {
		return isCountryModel("KR");
	}
	
	/**
	 * 인터넷 연결 판단.
	 * @param context 액티비티 컨텍스트 값.
	 * @return boolean 인터넷 연결 여부.
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Without a SIM this returns false and shows a toast, even when Wi-Fi is connected.
		boolean    network_status = false;
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wimax = connec.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        
        if(!checkSimCard(context)) { // No SIM Card - Mobile version
           Toast.makeText(context, context.getString(R.string.string_insert_simcard), Toast.LENGTH_SHORT).show();
        }else { // Mobile version
           // WiMAX info is only present on devices with that radio. When it is present, a WiMAX
           // connection also counts.
           if(wimax != null) { // Tablet version
        	   if (mobile.isConnectedOrConnecting() || wimax.isConnectedOrConnecting() || wifi.isConnectedOrConnecting()){
	               network_status = true;
	           }else{
	        	   Toast.makeText(context, context.getString(R.string.string_networ_error), Toast.LENGTH_SHORT).show();
	           }
           }else{
        	   if (mobile.isConnectedOrConnecting() || wifi.isConnectedOrConnecting()){
	               network_status = true;
	           }else{
	               Toast.makeText(context, context.getString(R.string.string_networ_error), Toast.LENGTH_SHORT).show();
	           }
           }
        }
        return network_status;
	}
	
	/**
	 * 심카드 유무 판단.
	 * @param context 액티비티 컨텍스트 값.
	 * @return boolean 심카드 존재 유무 여부
	 */
	public static boolean checkSimCard(Context context){		 
        // Every state other than ABSENT or UNKNOWN counts as a SIM present, including locked
        // states such as PIN required.
        boolean simCard = true ;
        TelephonyManager telephonyManger = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE) ;
         
        int simState = telephonyManger.getSimState();
        switch(simState) {
        case TelephonyManager.SIM_STATE_ABSENT:
            simCard = false ;
            break;
        case TelephonyManager.SIM_STATE_UNKNOWN:
            simCard = false ;
            break;
        }
        return simCard;
	}
	
	public static final int LAUNCH_CREATE = 0;
	public static final int LAUNCH_EDIT = 1;
}
