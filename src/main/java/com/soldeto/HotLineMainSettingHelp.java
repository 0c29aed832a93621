package com.soldeto;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help layout and holds no state of its own; it is reached from settings row 1.
 */
public class HotLineMainSettingHelp extends Activity{
    @Override public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_setting_help);
	}
}
