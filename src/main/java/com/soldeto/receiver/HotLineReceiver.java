/*
 * Turns two custom broadcast actions into activity launches. The sharing screen is chosen from the
 * action, and the "imagepath" extra is passed through unchanged, even when it is null. Any other
 * action is ignored.
 */
package com.soldeto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldeto.FacebookSendMsg;
import com.soldeto.ShareVia;

public class HotLineReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if("com.soldeto.FACEBOOKSENDMSG".equals(action)){
            final String mImagePath = intent.getStringExtra("imagepath");
            
        	Intent showFBIntent = new Intent(context, FacebookSendMsg.class);
        	showFBIntent.putExtra("imagepath", mImagePath);
        	showFBIntent.addCategory(Intent.CATEGORY_HOME);
        	// A receiver's context is not an Activity, so startActivity needs
        	// FLAG_ACTIVITY_NEW_TASK here.
        	showFBIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(showFBIntent);
        	
        }else if("com.soldeto.SHAREVIASENDMSG".equals(action)){
            final String mImagePath = intent.getStringExtra("imagepath");
            
        	// Same launch as the branch above, but it opens ShareVia instead of FacebookSendMsg.
        	Intent shareViaIntent = new Intent(context, ShareVia.class);
        	shareViaIntent.putExtra("imagepath", mImagePath);
        	shareViaIntent.addCategory(Intent.CATEGORY_HOME);
        	shareViaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(shareViaIntent);        	
        }
    }
    
}
