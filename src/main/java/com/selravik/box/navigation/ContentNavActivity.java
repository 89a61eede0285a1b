package com.selravik.box.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.selravik.box.ContentActivity;
import com.selravik.box.ContentToPlaylistActivity;
import com.selravik.box.ImageViewerActivity;
import com.selravik.box.SortActivity;

/**
 * Content tab stack: the content list is the root, and tags open the playlist picker, sort page or
 * image viewer with the data they need copied from the caller's intent.
 */
public class ContentNavActivity extends BaseNavActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Intent intent = new Intent(this, ContentActivity.class);
		startChildActivity("ContentActivity", intent, false);
		
	}

	@Override
	public void showNextActivity(int nextActivityTag, 
			Intent data, boolean bAnimation) {	

		switch (nextActivityTag) {
		case 28707: { // ContentToPlaylistActivity
			
			Intent intent = new Intent(this, ContentToPlaylistActivity.class);
			if (data != null) {
				// Passes the caller's "SelectedContents" list through unchanged.
				intent.putParcelableArrayListExtra("SelectedContents", data.getParcelableArrayListExtra("SelectedContents"));
			}
			
			startChildActivity("ContentToPlaylistActivity", intent, bAnimation);
		}
		break;
		
		case 28705: {
 
			Intent intent = new Intent(this, SortActivity.class);
			startChildActivity("SortActivity", intent, bAnimation);
		}
		break;
		
		case 28708: {
 
			Intent intent = new Intent(this, ImageViewerActivity.class);
			if (data != null) {
				intent.putParcelableArrayListExtra("PlayData", data.getParcelableArrayListExtra("PlayData"));
				// The start index defaults to 0 when the caller gives none.
				int index = data.getIntExtra("PlayIdx", 0);
				intent.putExtra("PlayIdx", index);
			}
			
			// The image viewer always opens without a slide, whatever bAnimation says, and its id
			// prefix differs from the playlist tab's viewer.
			startChildActivity("ContentImageViewerActivity", intent, false);
			
	
		}
		break;
			
		default:
			break;

		}

	}

}
