package com.soldeto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldeto.FacebookSendMsg;
import com.soldeto.ShareVia;

public class HotLineReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context mContext, Intent intent) {
        String action = intent.getAction();
        
        if("com.soldeto.FACEBOOKSENDMSG".equals(action)){
            final String mImagePath = intent.getStringExtra("imagepath");
            
        	Intent showFBIntent = new Intent(mContext, FacebookSendMsg.class);
        	showFBIntent.putExtra("imagepath", mImagePath);
        	showFBIntent.addCategory(Intent.CATEGORY_HOME);
        	showFBIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	mContext.startActivity(showFBIntent);
        	
        }else if("com.soldeto.SHAREVIASENDMSG".equals(action)){
            final String mImagePath = intent.getStringExtra("imagepath");
            
        	Intent showFBIntent = new Intent(mContext, ShareVia.class);
        	showFBIntent.putExtra("imagepath", mImagePath);
        	showFBIntent.addCategory(Intent.CATEGORY_HOME);
        	showFBIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	mContext.startActivity(showFBIntent);        	
        }
    }
    
}
