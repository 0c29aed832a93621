/*
 * Shares an image file to Messenger and then closes itself. onCreate initializes the Facebook SDK
 * and reads the image path from the "imagepath" extra. When launched with ACTION_PICK, it also
 * records thread parameters and sets mPicking. onStart then calls sendMessage, which chooses
 * between the reply call and the new-share call from mPicking, then finishes the activity.
 */
package com.soldeto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;

public class FacebookSendMsg extends Activity {
	/**
	 * Request code passed to shareToMessenger when the share is a new one rather than a reply.
	 */
	private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 10001;	
	private static final String TAG = "facebook send Msg";
	
	private String mImagePath;
	private boolean mPicking;
	private MessengerThreadParams mThreadParams;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		FacebookSdk.sdkInitialize(this);
		Intent intent = getIntent();
		mImagePath = intent.getStringExtra("imagepath");
		
		if(Intent.ACTION_PICK.equals(intent.getAction())){
			 /* Action to handle pick */
			 mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
			 mPicking = true;
		 }
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		sendMessage();
	}
	
	/*
	 * Shares the image file at mImagePath to Messenger, either as a reply
	 * to a picking thread or as a new share, then closes this activity.
	 */
	public void sendMessage(){
		// The imagepath extra must be present, because new File rejects a null path with a
		// NullPointerException.
		File file_path = new File(mImagePath);
	    ShareToMessengerParams shareToMessengerParams =
	    	    ShareToMessengerParams.newBuilder(Uri.fromFile(file_path), "image/jpeg")
	    	    .setMetaData("{ \"image\" : \"penguins\" }")
	    	    .build();
	    // mPicking is set only for ACTION_PICK launches, so this branch answers the thread that
	    // opened the activity.
	    if(mPicking){
	        MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
	    }else{
	    	MessengerUtils.shareToMessenger(
	            this,
	            REQUEST_CODE_SHARE_TO_MESSENGER,
	            shareToMessengerParams);
	    }
	    finish();
	}
}
