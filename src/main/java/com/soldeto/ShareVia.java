package com.soldeto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Offers the JPEG named by the "imagepath" extra to other apps, then closes without showing its
 * own screen.
 */
public class ShareVia extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String imagePath = getIntent().getStringExtra("imagepath");

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		startActivity(Intent.createChooser(intent, "Share via"));
		finish();
	}
}
