package com.selravik.box.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.selravik.box.BookmarkActivity;
import com.selravik.box.BrowserActivity;
import com.selravik.box.BrowserFileSaveActivity;
import com.selravik.box.HistoryActivity;
import com.selravik.box.data.DownloadingGroupEntity;

/**
 * Browser tab stack: the browser page is the root, and tags open the bookmark, history or
 * file-save pages on top of it.
 */
public class BrowserNavActivity extends BaseNavActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Intent intent = new Intent(this, BrowserActivity.class);
		// The root page is shown without a slide because nothing sits below it.
		startChildActivity("BrowserActivity", intent, false);
	}

	@Override
	public void showNextActivity(int nextActivityTag, 
			Intent data, boolean bAnimation) {
	
		// Tags with no case reach default and open nothing.
		switch (nextActivityTag) {
		case 28673: { // BookmarkActivity

			Intent intent = new Intent(this, BookmarkActivity.class);
			startChildActivity("BookmarkActivity", intent, bAnimation);
		} 
		break;
		
		case 28674: { // HistoryActivity
			
			Intent intent = new Intent(this, HistoryActivity.class);
			startChildActivity("HistoryActivity", intent, bAnimation);
		}
		break;	

		case 28675: { // File Save Activity
			
			Intent intent = new Intent(this, BrowserFileSaveActivity.class);
			if(data !=null) {
				// Carries the "download_info" parcelable over only when a data intent was given;
				// otherwise the save page starts without it.
				intent.putExtra("download_info", (DownloadingGroupEntity)data.getParcelableExtra("download_info"));
				
			}
			startChildActivity("BrowserFileSaveActivity", intent, bAnimation);
			
		} 
		break;
			
		default:
			break;

		}
	}
	
	
}
