/*
 * Shows one memo image at full width. The tile is sized as the screen width less the list margin.
 * The image adapter is built only to find the file path for the "id" position and "number" extra,
 * and Common.loadThumbMemo decodes that file. The up button finishes the activity.
 */
package com.soldeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

public class HotLineMainMemoListFullImageActivity extends Activity {
	private Context mContext;
    private static int mMemoWidth = 0, mMemoHeight = 0;
    
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_hotline_main_memo_full_image );
		
		mContext = this;
        Point size = Common.getScreenSize(mContext);
        mMemoWidth = size.x - mContext.getResources().getInteger(R.integer.main_memo_list_width_margin);
        mMemoHeight = (int) (mMemoWidth * 1.3); // refer to "92x120."
        
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent i = getIntent();
		// getExtras returns null when the intent carries no extras, so both extras are required
		// here.
		int position = i.getExtras().getInt( "id" );
		String mContactNumber = i.getExtras().getString( "number" );
		HotLineMainMemoListImageAdapter imageAdapter = new HotLineMainMemoListImageAdapter( this, mContactNumber, mMemoWidth, mMemoHeight );

		ImageView imageView = (ImageView) findViewById( R.id.full_image_view );
		// loadThumbMemo returns null for a missing or empty file, which leaves the image view
		// empty.
		imageView.setImageBitmap( Common.loadThumbMemo( imageAdapter.getFilePath( position ) ) );
		
        Common.updateTheme(HotLineMainMemoListFullImageActivity.this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eReturn = true;
		
        switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            eReturn = super.onOptionsItemSelected(item);
        }
        
        return eReturn;
	}
}
