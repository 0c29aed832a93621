/*
 * Activity that only shows the terms-of-service layout and has no state or logic of its own.
 */
package com.soldeto;

import android.app.Activity;
import android.os.Bundle;

public class HotLineMainSettingTermsOfService extends Activity{
    @Override public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_setting_terms_of_service);
	}
}
