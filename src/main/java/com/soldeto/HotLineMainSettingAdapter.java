/*
 * Supplies the settings rows and binds the theme controls to shared preferences. The constructor
 * builds the row list: a theme row first, then help, version info and customer support. Terms of
 * service and privacy policy rows are added when a boolean resource flag is set, so there are 4 or
 * 6 rows. The theme row shows a switch stored as isThemeSwitchBtnChecked and, only while it is on,
 * a radio group stored as currentMemoTheme. Each change commits the preference, broadcasts a
 * widget update and reapplies the activity theme.
 */
package com.soldeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

class HotLineMainSettingAdapter extends BaseAdapter{
	Context mContext;
	LayoutInflater mInflater;
	int mLayout;
	private SharedPreferences mPref;
	/**
	 * Reassigned on every getView call, so it holds the group of the row bound last.
	 */
	private RadioGroup themeSettingGroup;
	ArrayList<SettingList> mArrayList;

	class SettingList{
		String Name;
		Boolean isThemeMode;
		SettingList(String name, Boolean themeMode){
			Name = name;
			isThemeMode = themeMode;
		}
	}

	public HotLineMainSettingAdapter(Context context, int layout, SharedPreferences preference) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayout = layout;
		mPref = preference;
		initListSettingMenu();
	}
	
	private void initListSettingMenu(){
		mArrayList = new ArrayList<SettingList>();
		SettingList item1 = new SettingList(mContext.getString(R.string.string_theme_settings), true);
		mArrayList.add(item1);
		
		SettingList item2 = new SettingList(mContext.getString(R.string.string_help), false);
		mArrayList.add(item2);
		
		SettingList item3 = new SettingList(mContext.getString(R.string.string_version_info), false);
		mArrayList.add(item3);
		
		SettingList item4 = new SettingList(mContext.getString(R.string.string_custom_support), false);
		mArrayList.add(item4);
		
		if(mContext.getResources().getBoolean(R.bool.release_for_naver)){
			SettingList item5 = new SettingList(mContext.getString(R.string.string_terms_of_service), false);
			mArrayList.add(item5);
			
			SettingList item6 = new SettingList(mContext.getString(R.string.string_privacy_policy), false);
			mArrayList.add(item6);
		}
	}
	
	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's label string rather than the SettingList object.
		return mArrayList.get(position).Name;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled, so both branches set the visibility of the switch, the radio group and
		// the text every time.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
		}
		final Switch themeSwitch = (Switch) convertView.findViewById(R.id.themeSwitch);
		TextView mText = (TextView) convertView.findViewById(R.id.settingItem);
		themeSettingGroup = (RadioGroup) convertView.findViewById(R.id.themeSettingGroup);
		
		if(mArrayList.get(position).isThemeMode){
			themeSwitch.setVisibility(View.VISIBLE);
			mText.setVisibility(View.GONE);
			
			// Uses the same keys and defaults as Common.getCurrentTheme, so the controls match the
			// theme in use: switch off means the default theme, and switch on means the stored
			// index.
			boolean defaultTheme = mPref.getBoolean("isThemeSwitchBtnChecked", false);
			int currentThemeIndex = mPref.getInt("currentMemoTheme", Common.THEME_ANI);
			// Stays 0 when the stored index is neither THEME_ANI nor THEME_HERO.
			int currentTheme = 0;
			if(defaultTheme){
				themeSwitch.setChecked(true);
				themeSettingGroup.setVisibility(View.VISIBLE);
			}else{
				themeSwitch.setChecked(false);
				themeSettingGroup.setVisibility(View.GONE);				
			}
	        themeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            // boolean isChecked : true (Not Default) -> False (Default)
	        	@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        		SharedPreferences.Editor editor = mPref.edit();
	        		if(isChecked){
	        			editor.putBoolean("isThemeSwitchBtnChecked", true);	      
	        		}else{
	        			editor.putBoolean("isThemeSwitchBtnChecked", false);
	        		}
	        		editor.commit();	  
	        		// Rebinding the rows reruns getView, which shows or hides the radio group for
	        		// the new switch value.
	        		notifyDataSetChanged();
	                updateHotLineWidget();	        		
				}
			});  	
	        
			switch (currentThemeIndex) {
			case Common.THEME_ANI:
				currentTheme = R.id.aniBtn;
				break;
			case Common.THEME_HERO:
				currentTheme = R.id.heroBtn;
				break;
			default:
				break;
			}
			
			themeSettingGroup.check(currentTheme);
			themeSettingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
	        		SharedPreferences.Editor editor = mPref.edit();
	        		Log.d("TestMemo", "Settings__checkedId : " + checkedId);
					// Any other id commits the editor with no change, so the stored theme index
					// stays as it was.
					switch (checkedId) {
					case R.id.aniBtn:  // Ani    				
						editor.putInt("currentMemoTheme", Common.THEME_ANI);
						break;
					case R.id.heroBtn: // Hero
						editor.putInt("currentMemoTheme", Common.THEME_HERO);
						break;
					default:
						break;
					}
	        		editor.commit();
	                updateHotLineWidget();	
				}
			});
		}else{
			// Non-theme rows hide both theme controls, since a recycled view may come from the
			// theme row.
			mText.setText(mArrayList.get(position).Name);	
			mText.setVisibility(View.VISIBLE);
			themeSwitch.setVisibility(View.GONE);
			themeSettingGroup.setVisibility(View.GONE);
		}
		return convertView;
	}
	
    /**
     * Common.updateTheme casts mContext to Activity, so the adapter must be built with an activity
     * context. This also makes a theme change show at once on the settings screen.
     */
    private void updateHotLineWidget(){
        Intent intent= new Intent("com.soldeto.APPWIDGET_UPDATE");
        mContext.sendBroadcast(intent);	        		
    	Common.updateTheme(mContext);    	
    }
}
