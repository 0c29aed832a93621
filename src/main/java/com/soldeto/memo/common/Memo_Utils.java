/*
 * Builds file names that are legal and not yet taken, and writes bitmaps to files. Names are first
 * stripped of reserved characters, then shortened, then given a two-digit counter until no file in
 * the folder has that name. saveImage reports its outcome as one of three result codes instead of
 * throwing.
 */
package com.soldeto.memo.common;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Memo_Utils {

	/**
	 * Result codes returned by saveImage.
	 */
	public static final int SAVE_SUCESS = 101;
	public static final int SAVE_FAIL_MEMORY_FULL = 102;
	public static final int SAVE_FAIL = 103;
	
    /**
     * Returns null when folder or fileName is null. A name longer than 20 characters keeps its
     * first 19. For "memo" and "png", with memo_01.png already present, the loop returns
     * "memo_02.png"; after 99 the counter simply grows to three digits.
     */
    public static String getUniqueFilename(File folder, String fileName, String extension) {
    	if (folder != null && fileName != null) {
    		fileName = getValidFileName(fileName);
    		
    		if (fileName.length() > 20)
    			fileName = fileName.substring(0, 19);
	    	
	    	String checkedName = stringCheck(fileName);
	    	String filename;
	    	for (int count = 1;;) {
	    		if (extension != null && extension.length() != 0) {
		    		filename = String.format("%s_%02d.%s", checkedName, count++, extension);
	    		} else {
	    			filename = String.format("%s_%02d", checkedName, count++);
	    		}
	    		File file = new File(folder, filename);
	    		if (!file.exists())
	    			break;
	    	}
	    	
	    	return filename;
    	}
    	
    	return null;
    }

    /**
     * Removes, rather than replaces, the nine characters that are reserved in file names, so
     * "a:b?c" becomes "abc".
     */
    public static String getValidFileName(String fileName) {
    	String newFileName = fileName.replace("/", "");
    	newFileName = newFileName.replace("\\", "");
    	newFileName = newFileName.replace(":", "");
    	newFileName = newFileName.replace("*", "");
    	newFileName = newFileName.replace("?", "");
    	newFileName = newFileName.replace("\"", "");
    	newFileName = newFileName.replace("<", "");
    	newFileName = newFileName.replace(">", "");
    	newFileName = newFileName.replace("|", "");

    	return newFileName;
    }

    /**
     * Handles the same nine characters as getValidFileName but replaces each one with '_' instead
     * of removing it, so "a:b" becomes "a_b".
     */
    public static String stringCheck(String fileName) { // test.jpg
        StringBuilder strbuilder = new StringBuilder();
        int strLength = fileName.length();
        for (int cCount = 0; strLength > cCount; cCount++) {
            char curChar = fileName.charAt(cCount);
            if (curChar == '\\' || curChar == '/' || curChar == ':' || curChar == '*' || curChar == '?' || curChar == '\"'
                    || curChar == '<' || curChar == '>' || curChar == '|') {
                strbuilder.append('_');
            } else {
                strbuilder.append(curChar);
            }
        }
        return strbuilder.toString();
    }
	  /**
	   * Instance method, so a Memo_Utils object is needed; Bitmap.createBitmap throws
	   * IllegalArgumentException when the rectangle extends past the source bitmap.
	   */
	  public Bitmap cropBitmapImage(Bitmap bitmap,int x, int y,int width,int height) { 
	        return Bitmap.createBitmap(bitmap, x, y, width, height);  
	    }  

	  /**
	   * The true flag asks for filtered scaling, which gives smoother results than
	   * nearest-neighbour scaling.
	   */
	  public Bitmap scaleBitmap(Bitmap bitmap,int width,int height) {
	        return Bitmap.createScaledBitmap(bitmap, width, height, true);
	    }

	/**
	 * A null bitmap returns SAVE_FAIL without opening the file. Quality is 100; PNG ignores this
	 * value. The stream is closed in finally whatever the outcome, and errors from close are
	 * ignored.
	 */
	public static int saveImage(Bitmap bitmap, File file, Bitmap.CompressFormat format){
		int result = SAVE_SUCESS;
		
		if (bitmap == null){
			result = SAVE_FAIL;
		}else{
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				if (!bitmap.compress(format, 100, fos)) {
					result = SAVE_FAIL;
				}
			} catch (Exception e) {
				// Only an exception whose message contains this text is reported as a full disk;
				// every other exception maps to SAVE_FAIL.
				if(e.getMessage() != null && e.getMessage().contains("No space left on device")){
					result = SAVE_FAIL_MEMORY_FULL;
				}else{
					result = SAVE_FAIL;
				}
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ioe) {
						
					}
				}
			}
		}
		
		return result;
	}
}
