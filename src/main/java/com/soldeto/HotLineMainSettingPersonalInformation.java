/*
 * Displays a single static layout; the settings list opens it from its privacy policy row.
 */
package com.soldeto;

import android.app.Activity;
import android.os.Bundle;

public class HotLineMainSettingPersonalInformation extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_personal_information);
    }
}
