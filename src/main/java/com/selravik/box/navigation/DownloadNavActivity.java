package com.selravik.box.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.selravik.box.DownloadActivity;
import com.selravik.box.DownloadFileSaveActivity;
import com.selravik.box.DownloadViaUrlActivity;

/**
 * Download tab stack: the download list is the root, and tags open URL entry or a file-save page
 * seeded with the caller's download details.
 */
public class DownloadNavActivity extends BaseNavActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Intent intent = new Intent(this, DownloadActivity.class);
		startChildActivity("DownloadActivity", intent, false);		
	}

	@Override
	public void showNextActivity(int nextActivityTag, 
			Intent data, boolean bAnimation) {

		switch (nextActivityTag) {
		case 28689: {
			
			Intent intent = new Intent(this, DownloadViaUrlActivity.class);
			startChildActivity("DownloadViaUrlActivity", intent, bAnimation);
		}
		break;
		
		case 28690: { // File Save Activity
			
			Intent intent = new Intent(this, DownloadFileSaveActivity.class);
			if (data != null) {
				String surl = data.getStringExtra("url");
				String title = data.getStringExtra("title");
				String mimetype = data.getStringExtra("mime-type");
				// A missing size becomes 0; missing strings become null extras on the new intent.
				long fileSize = data.getLongExtra("file_size", 0);
				intent.putExtra("url", surl);
				intent.putExtra("title", title);
				intent.putExtra("mime-type", mimetype);
				intent.putExtra("file_size", fileSize);
			}			
			
			// Without a data intent the save page starts with none of these four extras.
			startChildActivity("DownloadFileSaveActivity", intent, bAnimation);			
		}
		break;
		
		default:
			break;

		}

	}

}
