/*
 * Configures the home-screen widget without asking the user anything: it applies the widget layout
 * at once and reports success. The widget id comes from the launching Intent's extras and is
 * echoed back in the result Intent. The activity then finishes immediately.
 */
package com.soldeto.contact.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.soldeto.R;

public class HotLineWidgetConfigure extends Activity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d("hotline", "HotLineWidgetConfigure onCreate()");
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Without extras no result is set, so the widget host gets the default RESULT_CANCELED.
		if (extras != null)
		{
			int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.hot_line_widget);
			AppWidgetManager wm = AppWidgetManager.getInstance(this);
			wm.updateAppWidget(mAppWidgetId, views);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			
			int nResult = RESULT_OK;
			setResult(nResult, resultValue);
		}
		
		finish();
    }
}
