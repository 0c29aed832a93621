/*
 * Downloads an image from a URL into a per-sender folder under a fixed app data directory and
 * names it with a timestamp. It then stores the file path and theme number in the "envHotLine"
 * preferences and broadcasts a widget update. Start computes filePath, checks that the folder
 * stays inside the base directory, creates it, and starts a background thread. That thread reads
 * filePath from the same instance, so Start must set it before the thread begins.
 */
package com.soldeto.memo.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadFromServer {
	
	public static final String SAVED_FILE_EXTENSION = "jpeg";
	public static final String saveFolderName = "/data/data/com.soldeto/files/";
	
    private String memoURL = null;
    private String fromNum = null;
    private String filePath = null;
    private String theme = null;
	private SharedPreferences pref;
    
    private Context mContext;
    
	public DownloadFromServer(Context context, String memo, String from, String _theme)
	{
		mContext = context;	
		memoURL = memo;
		fromNum = from;
		theme = _theme;
				
		pref = mContext.getSharedPreferences("envHotLine", Context.MODE_PRIVATE);
	}
	
	
	public void Start()
	{
		String folderName = MakeFolderToDown();
		filePath = MakeImageName(folderName);
		File fileFolder = new File(folderName);
		
		// Canonical paths resolve "..", so a sender value such as "../x" points outside the base
		// directory and the call stops here.
		if(!isInsideFolder(new File(saveFolderName), fileFolder)) return;
		
		// mkdir creates only the last directory level; the base directory must already exist.
		if(!fileFolder.exists()) fileFolder.mkdir();
		 
		File imageFile = new File(filePath);
		
		// Names have one-second resolution, so a file that already exists under this name is not
		// downloaded again.
		if(!imageFile.exists()){		
			new Thread(DownloadThread).start();
		}
	}
	 
    private static boolean isInsideFolder(File base, File target)
    {
    	try {
    		// The appended separator stops a sibling such as "files2" from matching the base
    		// "files". An empty fromNum makes the target equal to the base, which still passes.
    		String basePath = base.getCanonicalPath() + File.separator;
    		String targetPath = target.getCanonicalPath() + File.separator;
    		return targetPath.startsWith(basePath);
    	} catch (IOException e) {
    		return false;
    	}
    }
	 
    private String MakeFolderToDown()
    {
    	String saveFolderPath = saveFolderName;    	
    	saveFolderPath = saveFolderPath + fromNum + "/";
    	    	
    	return saveFolderPath;
    }
        
    private String MakeImageName(String folderName)
    {
    	String saveImgName = folderName;   
        Date date = new Date(System.currentTimeMillis());  
        SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");  
        String dateText = dateFormat.format(date);  
    	saveImgName = saveImgName + "Hotline" + dateText + "." +SAVED_FILE_EXTENSION;

        return saveImgName;
    }

     
    private void updateHotLineWidget(){
    	Intent mIntent = new Intent("com.soldeto.APPWIDGET_UPDATE");
    	mContext.sendBroadcast(mIntent);
    }
    
    /**
     * theme must be numeric text; Integer.parseInt throws for anything else, and run does not
     * catch that exception.
     */
    private void changePrefernce(){
    	/**
    	 * 파일을 받은 후 SharedPreference 변경
    	 */
    	SharedPreferences.Editor editor = pref.edit();
    	
    	// The sender value is the key for the newest image path, and fromNum + "_Theme" is the key
    	// for its theme.
    	editor.putString(fromNum, filePath);
    	editor.putInt(fromNum+"_Theme", Integer.parseInt(theme));
        
        editor.commit();
    }
    
    private Runnable DownloadThread = new Runnable()
	{	     	 
		public void run()
		{			
			// Each Start runs this on a new Thread, so Looper.prepare runs once per thread, as it
			// requires.
			Looper.prepare();
			try{
				URL imgUrl = new URL(memoURL);
				HttpURLConnection con = (HttpURLConnection) imgUrl.openConnection();

				int len_con = con.getContentLength();
				// content length is -1 or 0 when the server does not report it
				byte[] tmpByte = new byte[len_con > 0 ? len_con : 4096];
				InputStream is = con.getInputStream();
				File file = new File(filePath);
				FileOutputStream fos = new FileOutputStream(file);
				int read;

				while(true)
				{
					read = is.read(tmpByte);
					// read returns -1 at the end of the stream.
					if (read<=0)
					{
						break;
					}
					fos.write(tmpByte, 0, read);
				}

				is.close();
				fos.close();
				con.disconnect();
				
				// Preferences and the widget update are reached only after the whole body has been
				// copied without an IOException.
				changePrefernce();
				
				updateHotLineWidget();
			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
				// Removes any partly written file so that a later Start with the same name can try
				// again.
				new File(filePath).delete();
			}
		}
	};

	
}
