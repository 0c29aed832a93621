/*
 * Shows the terms on first launch and returns RESULT_OK only after both checkboxes are used in
 * order. Checking or unchecking the terms box enables or disables the agree box. A click on the
 * agree box finishes with RESULT_OK only while the terms box is still checked. Back finishes with
 * RESULT_CANCELED, so the caller can tell the two outcomes apart.
 */
package com.soldeto;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * Activity class for first launching
 * 최초 실행 시 약관 보여주는 페이지 .
 * 
 */


public class HotLineMainLaunchPrivacy extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_line_main_launch_privacy);

        mTermsOfServiceLayout = (LinearLayout) findViewById(R.id.terms_of_service_layout);
        mAgreeToContinue = (LinearLayout) findViewById(R.id.agree_to_continue_layout);
        Point size = Common.getScreenSize(getApplicationContext());
        // Each section gets a third of the screen height. size.y * 1/3 multiplies first and then
        // divides in integers, so a 1920 pixel screen gives 640 and a 1000 pixel screen gives 333.
        mTermsOfServiceLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        																	size.y * 1/3));
        mAgreeToContinue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        																size.y * 1/3));
        mTermsOfServiceCheckbox = (CheckBox) findViewById(R.id.checkbox_terms_of_service);
        mAgreeToContinueCheckbox = (CheckBox) findViewById(R.id.checkbox_agree_to_continue);
        mTermsOfServiceCheckbox.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if(mTermsOfServiceCheckbox.isChecked()) {
        			mAgreeToContinueCheckbox.setEnabled(true);
        		} else {
        			mAgreeToContinueCheckbox.setEnabled(false);
        		}
        	}
        });
        
        mAgreeToContinueCheckbox.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The terms box is tested again here, so clicking the agree box alone never
        		// finishes the screen.
        		if(mTermsOfServiceCheckbox.isChecked()) {
        			setResult(RESULT_OK);
                    finish();
        		}
        	}
        });
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
    	setResult(RESULT_CANCELED);
    	finish();
    }
    
    /**
     * Set in onCreate and read later by the click listeners.
     */
    private LinearLayout mTermsOfServiceLayout, mAgreeToContinue; // Layout for dividing
    private CheckBox mTermsOfServiceCheckbox, mAgreeToContinueCheckbox; // Checkbox
}
