/*
 * Feeds a list of contact rows to a ListView, building or recycling one row view per position and
 * wiring that row's buttons. Check-box states live in a static array that every adapter instance
 * shares and static helpers read, so other screens can set or query selection by position. getView
 * shows the boxes only while the main activity reports select mode. The memo and Yap buttons each
 * look up the stored row whose idx equals the list position through the DBManager singleton, which
 * must already exist, and then start the memo service or send a message.
 */
package com.soldeto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.soldeto.contact.DBManager;

import java.util.ArrayList;
import java.util.List;

public class IconTextListAdapter extends BaseAdapter
{
	// List of items
	private List<IconTextItem> mItems = new ArrayList<IconTextItem>();
	private Context mContext;
	/**
	 * Static, so the checked flags outlive any one adapter; indices are list positions, and only
	 * five are held.
	 */
	private static boolean[] mIsItemChecked = new boolean[5];

	public IconTextListAdapter(Context context)
	{
		mContext = context;
	}

	// Add an item to the list
	public void addItem(IconTextItem it)
	{
		mItems.add(it);
	}

	// Sets the list items
	public void setListItems(List<IconTextItem> lit)
	{
		// Replaces the backing list by reference, so later changes to the caller's list show
		// through; the ListView redraws only after notifyDataSetChanged.
		mItems = lit;
	}	
	
	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	public boolean areAllItemsSelectable()
	{
		return false;
	}

	public boolean isSelectable(int position)
	{
		// Positions past the end of the list count as not selectable instead of throwing.
		try
		{
			return mItems.get(position).isSelectable();
		}
		catch(IndexOutOfBoundsException ex)
		{
			return false;
		}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		IconTextView itemView;

		// reuse the recycled view if there is one
		if (convertView == null)
		{
			itemView = new IconTextView(mContext, mItems.get(position));
		}
		else
		{
			// A recycled view still shows its previous row, so the name, icon and all three text
			// slots are overwritten from the item at this position.
			itemView = (IconTextView) convertView;

			itemView.setFirstName(mItems.get(position).getFirstName());
			itemView.setIcon(mItems.get(position).getIcon());
			itemView.setText(0, mItems.get(position).getData(0));
			itemView.setText(1, mItems.get(position).getData(1));
			itemView.setText(2, mItems.get(position).getData(2));
		}
		
		if(HotLineMainActivity.getSelectMode())
		{
			itemView.checkBox.setVisibility(View.VISIBLE);
			// The listener is replaced before setChecked below, so restoring this row's state
			// writes back to this position's slot and not to the row the recycled view showed
			// before.
			itemView.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					mIsItemChecked[position]=isChecked;
				}
			});
			
			if (mIsItemChecked[position])
			{
				itemView.checkBox.setChecked(true);
			}
			else
			{
				itemView.checkBox.setChecked(false);
			}
		}
		else
		{
			itemView.checkBox.setChecked(false);
			
			itemView.checkBox.setVisibility(View.GONE); 
		}
		
		itemView.mBtnCreateMemo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				DBManager dbManager = DBManager.GetInstance();
				
				if (dbManager != null)
				{
					ComponentName com = new ComponentName("com.soldeto", "com.soldeto.memo.HotLineMemo");
					Intent mhotline = new Intent("com.action.MINI_MODE_SERVICE").setComponent(com);
					
					// The list position is used as the stored idx, e.g. the third row (position 2)
					// looks up the row with idx "2"; no matching row means the contact was never
					// added.
					Cursor cursor = dbManager.Select("where idx=?", new String[] { ""+position });

					if (cursor.moveToFirst())
					{
						String number = cursor.getString(cursor.getColumnIndex("number"));
						
						if (number != null)
						{
							mhotline.putExtra("number",number);
							mhotline.putExtra("launchtype",Common.LAUNCH_CREATE);
							mContext.startService(mhotline);
						}
						else
						{
							Toast.makeText(mContext, R.string.string_number_not_stored_tap_add_to_contacts, Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(mContext, R.string.string_tap_add_to_contacts, Toast.LENGTH_SHORT).show();
					}
					
					cursor.close();
				}
			}
		});
		
		itemView.mBtnYAP.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				DBManager dbManager = DBManager.GetInstance();
				
				// Unlike the memo button, sending a Yap also needs a network connection; without
				// one the tap does nothing.
				if (dbManager != null && Common.isNetworkAvailable(mContext))
				{
					ComponentName com = new ComponentName("com.soldeto", "com.soldeto.memo.HotLineMemo");
					Intent mhotline = new Intent("com.action.MINI_MODE_SERVICE").setComponent(com);
					
					Cursor cursor = dbManager.Select("where idx=?", new String[] { ""+position });

					if (cursor.moveToFirst())
					{
						String number = cursor.getString(cursor.getColumnIndex("number"));
						
						if (number != null)
						{
							TelephonyManager tMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
							String myNumber = tMgr.getLine1Number();
							
							// Passes the target number and this phone's own line number, and
							// leaves the last two slots null.
							new HotLineMainActivity.SendMsg().execute(new String[] { number, myNumber, null, null });
							Toast.makeText(mContext, "Sending Yap!", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(mContext, R.string.string_number_not_stored_tap_add_to_contacts, Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(mContext, R.string.string_tap_add_to_contacts, Toast.LENGTH_SHORT).show();
					}
					
					cursor.close();
				}
			}
		});
		
		return itemView;
	}
	
	public static void setCheckbox(int position , boolean isCheck)
	{
		// Positions beyond the array's length are ignored.
		if(position<mIsItemChecked.length)
		{
			mIsItemChecked[position]=isCheck;
		}
	}

	public static boolean getCheckBoxStatus(int position)
	{
		// Out-of-range positions read as unchecked.
		return (position<mIsItemChecked.length)?mIsItemChecked[position]:false;
	}	

	public void clearChoice()
	{
		if(mIsItemChecked!=null)
		{
			int size = mIsItemChecked.length;
			
			for (int i = 0; i < size; i++)
			{
				mIsItemChecked[i] = false;
			}
		}
	}
}
