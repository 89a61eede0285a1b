package com.selravik.box.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.selravik.box.ImageViewerActivity;
import com.selravik.box.PlaylistActivity;
import com.selravik.box.PlaylistAddActivity;
import com.selravik.box.PlaylistAddContentActivity;
import com.selravik.box.PlaylistDetailActivity;
import com.selravik.box.data.PlaylistData;

/**
 * Playlist tab stack: the playlist list is the root, and tags open the add page, the detail page,
 * the add-content page or the image viewer, copying the caller's playlist info or play list when
 * given.
 */
public class PlaylistNavActivity extends BaseNavActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, PlaylistActivity.class);
		startChildActivity("PlaylistActivity", intent, false);		
	}

	@Override
	public void showNextActivity(int nextActivityTag, 
			Intent data, boolean bAnimation) {
				
		switch (nextActivityTag) {
		case 28721: { // PlaylistAddActivity
			
			Intent intent = new Intent(this, PlaylistAddActivity.class);
			startChildActivity("PlaylistAddActivity", intent, bAnimation);
		}
		break;
		
		case 28722: { // PlaylistDetailActivity
			
			Intent intent = new Intent(this, PlaylistDetailActivity.class);
			if(data !=null) {
				// The detail and add-content pages both receive the caller's "PlaylistInfo"
				// parcelable under the same key.
				intent.putExtra("PlaylistInfo", (PlaylistData)data.getParcelableExtra("PlaylistInfo"));
				
			}
			startChildActivity("PlaylistDetailActivity", intent, bAnimation);
			
		} 
		break;
		
		case 28723: { // PlaylistAddContentActivity
			
			Intent intent = new Intent(this, PlaylistAddContentActivity.class);
			if(data !=null) {
				intent.putExtra("PlaylistInfo", (PlaylistData)data.getParcelableExtra("PlaylistInfo"));
				
			}
			startChildActivity("PlaylistAddContentActivity", intent, bAnimation);
			
		} 
		break;		
			
		// Uses the same tag and extras as the content tab's image viewer, under its own id prefix.
		case 28708: {
 
			Intent intent = new Intent(this, ImageViewerActivity.class);
			if (data != null) {
				intent.putParcelableArrayListExtra("PlayData", data.getParcelableArrayListExtra("PlayData"));
				int index = data.getIntExtra("PlayIdx", 0);
				intent.putExtra("PlayIdx", index);
			}
			
			// Always opens without a slide, ignoring bAnimation.
			startChildActivity("PlaylistImageViewerActivity", intent, false);
			
	
		}
		break;
			
		default:
			break;

		}

	}

}
