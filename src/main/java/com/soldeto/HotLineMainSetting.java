/*
 * Settings screen whose list rows come from HotLineMainSettingAdapter. The adapter reads and
 * writes the shared preferences file "envHotLine", which Common.getCurrentTheme also reads. Row 0,
 * the theme row, is handled inside the adapter, so onItemClick has no case for it. Rows 1 to 5
 * open help, a web page, a support email, the terms of service and the privacy screen.
 */
package com.soldeto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

public class HotLineMainSetting extends Activity implements OnItemClickListener {
	private HotLineMainSettingAdapter mSettingAdapter;
	private SharedPreferences pref;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotline_main_setting);
        
        pref = getSharedPreferences("envHotLine", Activity.MODE_PRIVATE);
        
        mSettingAdapter = new HotLineMainSettingAdapter(this, R.layout.settings_item, pref);  
        
        initListSettingMenu();
        Common.updateTheme(HotLineMainSetting.this);
    }
    
    private void initListSettingMenu(){
		ListView list = (ListView) findViewById(R.id.settingsListView);
		list.setAdapter(mSettingAdapter);
		list.setOnItemClickListener(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android Version : " + sdkVersion + "(" + release + ")";
    }
    
    private String getDeviceModel(){
        String model = Build.MODEL;
        return "Model Number : "+model;
    }
    
    private String getHotLineVersion(){
    	// Fallback value shown when the package lookup throws NameNotFoundException, which is
    	// caught and ignored.
    	String version = "1.1";
    	try {
    	   PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0 );
    	   version = i.versionName;

    	  } catch(NameNotFoundException e) { }
    	 
		return "HotLine Version : " + version;
	}
	
    private String getInformation(){
        // Builds the email body as the model, the Android version and the app version on separate
        // lines, followed by a blank line. For example, "Model Number : " plus the model, then
        // "Android Version : " with the SDK level and the release in parentheses.
        String infor = getDeviceModel()+"\n"+getAndroidVersion()+"\n"+getHotLineVersion()+"\n\n";        
        return infor;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(position){
			case 1: //Help
				Intent intent1= new Intent(getApplicationContext(), HotLineMainSettingHelp.class);
				startActivity(intent1);
				break;
			case 2: //Version Info
				Intent intent2= new Intent(Intent.ACTION_VIEW);
				Uri u;
				// Both release resource flags must be true to open the first page; otherwise the
				// store listing opens.
				if(getResources().getBoolean(R.bool.release_for_naver) && getResources().getBoolean(R.bool.release_for_tstore)){
		            u = Uri.parse("https://m.facebook.com/profile.php?id=100000000000000");
				}else{
					u = Uri.parse("https://play.google.com/store/apps/details?id=com.soldeto");
				}	
	            intent2.setData(u);
				startActivity(intent2);				
				break;
			case 3: //Customer support mailing
				Intent intent3= new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@mail.example", null));
				// The device details are prefilled as the message body, and the chooser lets the
				// user pick the mail app.
				intent3.putExtra(android.content.Intent.EXTRA_TEXT,  this.getInformation());  
				startActivity(Intent.createChooser(intent3, "1:1 Custom Support"));
				break;
				
			// Positions 4 and 5 are reachable only when the adapter adds its two optional rows.
			case 4: // Terms of service
				Intent intent4= new Intent(getApplicationContext(), HotLineMainSettingTermsOfService.class);
				startActivity(intent4);
				break;
				
			case 5: // Privacy policy
				Intent intent5= new Intent(getApplicationContext(), HotLineMainSettingPersonalInformation.class);
				startActivity(intent5);
				break;
		}
	}
}
