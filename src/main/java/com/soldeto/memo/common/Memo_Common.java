/*
 * Holds app-wide constants and device queries. Storage paths are fixed when the class loads. The
 * display size is read into a shared Point and mapped to the requested orientation. Pen selection
 * and Knox state come from vendor-specific framework methods called by reflection, and each falls
 * back to a neutral value when that method is missing.
 */
package com.soldeto.memo.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 프로젝트 전체적으로 사용하는 변수들을 모아놓은 클래스
 * 
 */
public final class Memo_Common {
	/**
	 * Ends with "/" so that PATH_ROOT_NAME can append its folder name directly; the value is
	 * computed once, when the class initialises.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	public static final String PATH_ROOT_NAME = SDCARD_PATH + ".HotLine";
	
	public static final String HOTLINE_APPNAME = "Hot Line";

	public static final int RESOLUTION_TYPE_NOTE = 0;
	public static final int RESOLUTION_TYPE_TABLET = 1;
	
	/**
	 * Overwritten on every isPenSelectionEnabled call, so it holds only the most recent result.
	 */
	private static Boolean sIsPenSelectionEnabled = false;
	/**
	 * Reused by every getNoteFileRect call; the result is copied into a new Point, so callers
	 * never receive this instance.
	 */
	private static final Point sSize = new Point();
	
	public static String getHandwritingLanguage(Context context) {
		return Settings.System.getString(context.getContentResolver(), "handwriting_language");
	}
	
	/**
	 * True only when the context is non-null and the feature level is exactly 3; a null context, a
	 * missing method or any other level gives false.
	 */
	public static boolean isPenSelectionEnabled(Context context) {
		if (context != null && getSystemFeatureLevel(context, "com.sec.feature.spen_usp") == 3)
			sIsPenSelectionEnabled = true;
		else
			sIsPenSelectionEnabled = false;
		
		return sIsPenSelectionEnabled;
	}
	/**
	 * Display.getSize reports the size for the current rotation, so the axes are swapped to match
	 * the orientation asked for: a 1080x1920 report at ROTATION_0 gives (1080,1920) for portrait,
	 * and a 1920x1080 report at ROTATION_90 gives (1080,1920) for portrait as well.
	 */
	public static Point getNoteFileRect(Context context, boolean isPortrait) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getSize(sSize);
		int x, y, orientation = display.getRotation();
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			x = isPortrait ? sSize.x : sSize.y;
			y = isPortrait ? sSize.y : sSize.x;
		} else {
			x = isPortrait ? sSize.y : sSize.x;
			y = isPortrait ? sSize.x : sSize.y;
		}
		
		return new Point(x, y);
	}
	
	/**
	 * A Bundle reporting version "2.0" is judged by its isKnoxMode flag; any other Bundle,
	 * including the empty one returned when reflection fails, falls back to the package-name
	 * prefix test.
	 */
	public static boolean isKnoxEnabled(Context context) {
		Bundle info = getKnoxInfoForApp(context);
		
		if ("2.0".equals(info.getString("version")))
			return "true".equals(info.getString("isKnoxMode"));
		else
			return context.getPackageName().startsWith("sec_container_");
	}

	/**
	 * Samsung's PackageManager.getSystemFeatureLevel, reached by reflection; 0 where it is absent.
	 */
	private static int getSystemFeatureLevel(Context context, String feature) {
		try {
			Method method = PackageManager.class.getMethod("getSystemFeatureLevel", String.class);
			// Any failure, including a missing method or a null return that cannot be unboxed,
			// ends in the catch and yields 0.
			return (Integer) method.invoke(context.getPackageManager(), feature);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Samsung's PersonaManager.getKnoxInfoForApp, reached by reflection; an empty Bundle where it
	 * is absent.
	 */
	private static Bundle getKnoxInfoForApp(Context context) {
		try {
			Method method = Class.forName("android.os.PersonaManager").getMethod("getKnoxInfoForApp", Context.class);
			return (Bundle) method.invoke(null, context);
		} catch (Exception e) {
			return new Bundle();
		}
	}
}
