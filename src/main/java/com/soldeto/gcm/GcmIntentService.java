/*
 * Handles incoming cloud messages in a background IntentService and drops any message sent from
 * this phone. Other messages may play a sound, look up the sender's contact name, open a share
 * sheet with an invitation, post a notification or start a memo download. The sender check
 * compares the last seven digits of this phone's line number with the fromNum extra. getPersonName
 * and the notification helpers work on fields set while handling the current intent. Every path
 * ends with completeWakefulIntent, which releases the wake lock the receiver took.
 */
package com.soldeto.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.soldeto.HotLineMainActivity;
import com.soldeto.R;
import com.soldeto.memo.update.DownloadFromServer;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmIntentService extends IntentService 
{
	NotificationCompat.Builder builder;

	public static final String SERVER_DB_URL = "http://server.example:8080/HotServer/memoDb/";
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	public static final String TAG = "[HotLine] GCM Demo";
	private String mFromNum;
	private String mFromName;
	private SoundPool mSound_pool;
	private int mSoundID=0;

	public GcmIntentService() 
	{
		super("GcmIntentService");
	}
	
	private void releaseSound()
	{	
		if(mSound_pool!=null)
		{
			// Frees the previous pool so that repeated messages do not pile up loaded sounds.
			mSound_pool.release();
		}	 
	}
	
	private void startVibrator()
	{
		Vibrator vibrator;
		try
		{
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for one second; any failure to get or use the vibrator is swallowed.
			vibrator.vibrate(1000);
		}
		catch(Exception ex)
		{	
		}
	}

	private void initSound()
	{
		releaseSound();
		
		mSound_pool = new SoundPool(1,AudioManager.STREAM_SYSTEM,0); //max streams, stream type, quality
		
		if(mSound_pool!=null)
		{
			// load() is asynchronous: the sound is played once it has loaded.
			mSound_pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					playPopupNoteSound();
				}
			});
			// The returned id is the one playPopupNoteSound plays once the load listener fires.
			mSoundID = mSound_pool.load(getApplicationContext(), R.raw.yap, 1);
			Log.d(TAG,"Yap  mSound_pool.load()");
		}
	} 
	
	private void playPopupNoteSound()
	{
		if(mSound_pool!=null){
			mSound_pool.play(mSoundID, 1.0f, 1.0f, 0, 0, 1.0f);
		}
	}
	
	private Cursor getContacts()
	{
		 // Run query
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {
		 ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
		 ContactsContract.CommonDataKinds.Phone.NUMBER,
		 ContactsContract.Contacts.DISPLAY_NAME
		};
		
		String[] selectionArgs = null;
		// Sorted by display name, so when several contacts match, getPersonName takes the first in
		// name order.
		String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		
		Cursor contactCursor = getContentResolver().query(uri,projection,null,selectionArgs,sortOrder);
		return contactCursor;
	}
	
	private String getPersonName()
	{
		String name = null;	
		
  		if(mFromNum==null)
		{
  			return name;
		}
		
	    Cursor contactC = getContacts();
		
		// An empty contacts result leaves the name null.
		if(contactC.moveToFirst())
		{
			for(int i=0;i<contactC.getCount();i++)
			{
	    		String number;
	    		
	    		number = contactC.getString(1);

	    		// Hyphens are removed before matching, and a stored number matches if it contains
	    		// the seven-digit sender number anywhere, e.g. 010-345-6789 becomes 0103456789,
	    		// which contains 3456789.
	    		number = number.replace("-", "");
	    		
	    		if(number.contains(mFromNum))
	    		{
	    			name = contactC.getString(2);

	    			// The cursor is closed on both the early-return and the fall-through paths.
	    			contactC.close();
	    			return name;
	    		} 

	    		contactC.moveToNext();
			}
		}
		
		contactC.close();
		return name;
	}
	
	@Override 
	protected void onHandleIntent(Intent intent) 
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String myNumber = tMgr.getLine1Number();
		
		// Messages are handled only when extras exist and the line number has at least seven
		// digits, because only its last seven digits are compared.
		if (!extras.isEmpty() && myNumber != null && myNumber.length() >= 7)
		{  
			// Keeps the last seven digits, e.g. 0123456789 becomes 3456789, the form fromNum is
			// compared in.
			myNumber = myNumber.substring(myNumber.length()-7,myNumber.length());
			mFromNum = extras.getString("fromNum");
			
			// ignore messages sent from this phone
			if((mFromNum!=null)&&myNumber.equals(mFromNum))
			{
				GcmBroadcastReceiver.completeWakefulIntent(intent);
			}
			else
			{
				// Only regular GCM messages are handled; other message types are ignored.
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
				{
					initSound();
					
					// Waits about half a second in five 100 ms steps before acting on the message,
					// logging each step; interrupts are ignored.
					for (int i=0; i<5; i++) 
					{
						Log.i(TAG, "Working... " + (i+1) + "/5 @ " + SystemClock.elapsedRealtime());
						
						try 
						{
							Thread.sleep(100);
						} 
						catch (InterruptedException e) 
						{
						}
					}

					Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
					
					mFromNum = extras.getString("fromNum");
					mFromName = getPersonName();//name of Sender
				    
				    if( extras.getString("invite") != null && extras.getString("invite").equals("true") )
				    {
				    	inviteFriendShareVia();
				    }
					
					Log.i(TAG, "Received: " + extras.toString());
					Log.i(TAG, "mFromNum : " +mFromNum);
					
					// Any non-null invite other than "true" posts a notification, so memoSync is
					// checked only when invite is absent or "true".
					if( extras.getString("invite") != null && !extras.getString("invite").equals("true") )//show popup notification 
					{
						Log.d(TAG,"invite");
						
						// Prefers the contact name over the raw number; with neither, no
						// notification is posted.
						if(mFromName != null)
						{
				    		sendNotification("Yap From "+mFromName);
						}
						else if(mFromNum != null)
						{
				    		sendNotification("Yap From "+mFromNum);
						}
					}
					else if(extras.getString("memoSync") !=null && extras.getString("memoSync").equals("true"))
					{
						Log.d(TAG,"memo Sync");
						
						String imageUrl=SERVER_DB_URL;
						String theme = null;
						
						// The memo extra is appended to the base URL, and isInMemoDb must accept
						// the result before anything is downloaded.
						imageUrl +=extras.getString("memo");
						theme = extras.getString("Theme");
						
						if (isInMemoDb(imageUrl))
						{
							DownloadFromServer download = new DownloadFromServer(this, imageUrl, mFromNum, theme);
							download.Start();
							startVibrator();
						}
						else
						{
							Log.w(TAG, "memo Sync ignored: " + imageUrl);
						}
					}
				}
				
				GcmBroadcastReceiver.completeWakefulIntent(intent);
			}
		}
		else
		{// no extras or no own phone number of at least 7 digits
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * Accepts a URL only if, after normalizing away "." and resolvable ".." segments, it keeps the
	 * base URL's scheme and authority (case-insensitively) and its path starts with the base path.
	 * For example, the base plus "a/../../x" normalizes to a path outside the base and is
	 * rejected. Any ".." that normalize cannot resolve is rejected by the loop, and unparseable
	 * URLs return false.
	 */
	private static boolean isInMemoDb(String url)
	{
		try
		{
			URI base = new URI(SERVER_DB_URL);
			URI target = new URI(url).normalize();
			String path = target.getPath();
			
			// String.valueOf turns a missing target authority into the text "null", so the
			// comparison fails instead of throwing.
			if (path == null
					|| !base.getScheme().equalsIgnoreCase(target.getScheme())
					|| !base.getRawAuthority().equalsIgnoreCase(String.valueOf(target.getRawAuthority()))
					|| !path.startsWith(base.getPath()))
			{
				return false;
			}
			
			for (String segment : path.split("/"))
			{
				if (segment.equals(".."))
				{
					return false;
				}
			}
			return true;
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}

	/**
     * Shares an invitation to join HotLine through an ACTION_SEND intent.
     */
    private void inviteFriendShareVia() 
    {      
    	String MIME_TYPE_TXT_ONLY 	= "text/plain";
          
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);   /* Send Action*/
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A new task is needed because the activity is started from a service, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, 
        		"[HotLine] \nJoin HotLine : Google Play Store \n https://play.google.com/store/apps/details?id=com.soldeto" );
        intent.setType(MIME_TYPE_TXT_ONLY);
          
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
          
        try
        {
            pi.send();
        }
        catch (PendingIntent.CanceledException e) 
        {
            e.printStackTrace();
        }
     } 
	
	// Put the message into a notification and post it.
	private void sendNotification(String msg) 
	{
		Intent push = new Intent();
		PendingIntent pi;
		
		push.setClass(this, HotLineMainActivity.class);
		// FLAG_ONE_SHOT lets the pending intent be used only once.
		pi = PendingIntent.getActivity(this,0,push,PendingIntent.FLAG_ONE_SHOT);

		// The vibration pattern is in milliseconds: no delay, vibrate 500, pause 250, vibrate 500.
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setVibrate(new long[] { 0, 500, 250, 500 })
		.setFullScreenIntent(pi, true)
		.setContentIntent(pi)
		.setSmallIcon(R.drawable.ic_launcher_g)
		.setContentTitle("Yap!!")
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(msg))
		.setContentText(msg);

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed NOTIFICATION_ID means each new Yap replaces the notification already shown.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
