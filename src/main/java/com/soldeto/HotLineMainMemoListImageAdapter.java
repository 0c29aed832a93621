/*
 * Lists the JPEG files found directly in one number's saved-memo folder and serves each to a grid
 * as a fixed-size ImageView. The folder is scanned once, in the constructor, so files added later
 * appear only in a new adapter. Paths are sorted in reverse string order, which puts the newest
 * first only because the names carry the date. getView reuses a recycled ImageView but reloads its
 * bitmap through Common.loadThumbMemo on every call.
 */
package com.soldeto;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.soldeto.memo.update.DownloadFromServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The memos of one number: the JPEG files in its folder, newest first (their names carry the
 * date), each shown as a width x height thumbnail.
 */
public class HotLineMainMemoListImageAdapter extends BaseAdapter {
	private Context mContext;
	private int mWidth, mHeight;
	private List<String> mFilePaths = new ArrayList<String>();

	public HotLineMainMemoListImageAdapter(Context context, String number, int width, int height) {
		mContext = context;
		mWidth = width;
		mHeight = height;

		// listFiles returns null when the folder does not exist, so a number with no memos gets an
		// empty list instead of an exception.
		File[] files = new File(DownloadFromServer.saveFolderName + number + "/").listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith("." + DownloadFromServer.SAVED_FILE_EXTENSION)) {
					mFilePaths.add(file.getPath());
				}
			}
		}
		Collections.sort(mFilePaths, Collections.reverseOrder());
	}

	public String getFilePath(int position) {
		return mFilePaths.get(position);
	}

	@Override
	public int getCount() {
		return mFilePaths.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilePaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		imageView.setImageBitmap(Common.loadThumbMemo(getFilePath(position)));
		return imageView;
	}
}
