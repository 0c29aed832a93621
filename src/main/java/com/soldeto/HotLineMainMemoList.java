/*
 * Shows the memos for one contact number as a grid of tiles. onCreate sizes each tile from the
 * screen width and passes the number from the "number" extra to the image adapter. It shows the
 * empty-memo text when the grid has no items. Tapping a tile opens the full-image screen with the
 * number and the tile position.
 */
package com.soldeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

public class HotLineMainMemoList extends Activity {
	private Context mContext;
	private String mContactNumber;
	private static int mMemoWidth = 0, mMemoHeight = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotline_main_memo_list);
        
        mContext = this;
        Point size = Common.getScreenSize(mContext);
        // Tile width is the screen width divided by the column count, minus a margin. With 1080
        // pixels, 3 columns and a margin of 10 this gives 350, and the height below becomes 455.
        mMemoWidth = (size.x / mContext.getResources().getInteger(R.integer.main_memo_list_columns)) - 
													mContext.getResources().getInteger(R.integer.main_memo_list_width_margin);
        mMemoHeight = (int) (mMemoWidth * 1.3); // refer to "92x120."
        
        Intent intent = getIntent();
		if (intent != null) {
			mContactNumber = intent.getStringExtra("number");
		}
		
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new HotLineMainMemoListImageAdapter(this, mContactNumber, mMemoWidth, mMemoHeight));
        
        TextView etempty = (TextView) findViewById(R.id.empty_memo);
        if(gridview.getCount() <= 0){
        	etempty.setVisibility(View.VISIBLE);
        }else{
        	etempty.setVisibility(View.GONE);
        }

        
        gridview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Toast.makeText(getApplicationContext(), "" + position,
                        Toast.LENGTH_SHORT).show();
                
        		Intent i = new Intent( getApplicationContext(), HotLineMainMemoListFullImageActivity.class );
        		i.putExtra( "number", mContactNumber );
        		// The full-image screen builds its own adapter for the same number and looks up
        		// the file at this position.
        		i.putExtra( "id", position );
        		startActivity( i );
            }
        });
        // updateTheme casts its argument to Activity and uses its action bar, so it is given this
        // activity rather than the application context.
        Common.updateTheme(HotLineMainMemoList.this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
