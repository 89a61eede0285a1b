package com.selravik.box.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.selravik.box.SettingActivity;
import com.selravik.box.SettingBetweenTimeActivity;
import com.selravik.box.SettingConcurrentDownloadActivity;
import com.selravik.box.SettingGestureActivity;
import com.selravik.box.SettingGestureLeftRightActivity;
import com.selravik.box.SettingGestureUpDownActivity;
import com.selravik.box.SettingInfoActivity;
import com.selravik.box.SettingStorageLocationActivity;
import com.selravik.box.SettingUserAgentActivity;
import com.selravik.box.SettingUserAgentEditActivity;
import com.selravik.box.SettingWebViewActivity;

/**
 * Settings tab stack: the main settings page is the root, and each tag opens one settings
 * sub-page, with some tags sharing a page that is set up from extras.
 */
public class SettingNavActivity extends BaseNavActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, SettingActivity.class);
		startChildActivity("SettingActivity", intent, false);				
	}

	@Override
	public void showNextActivity(int nextActivityTag, 
			Intent data, boolean bAnimation) {
		
		switch (nextActivityTag) {
		case 28737: {
			
			Intent intent = new Intent(this, SettingInfoActivity.class);
			startChildActivity("SettingInfoActivity", intent, bAnimation);
		}
		break;
		
		case 28738: {
			
			Intent intent = new Intent(this, SettingConcurrentDownloadActivity.class);
			startChildActivity("SettingConcurrentDownloadActivity", intent, bAnimation);
		}
		break;
		
		// Both tags open the same between-time page; "BetweenTimeType", defaulting to 0, tells it
		// which setting is shown.
		case 28739:
		case 28740: {
			
			Intent intent = new Intent(this, SettingBetweenTimeActivity.class);
			if (data != null) {
				int times = data.getIntExtra("BetweenTimeType", 0);						
				intent.putExtra("BetweenTimeType", times);
			}
			startChildActivity("SettingBetweenTimeActivity", intent, bAnimation);
			
		}
		break;
		
		// These four tags share one web-view page, configured by type, URL and title extras.
		case 28741:
		case 28742:		
		case 28744:
		case 28751: {
			
			Intent intent = new Intent(this, SettingWebViewActivity.class);
			if (data != null) {				
				int type = data.getIntExtra("WebViewType", 0);
				String url = data.getStringExtra("WebViewUrl");
				String title = data.getStringExtra("WebViewTitle");
				
				// replace a web view page that is already on top
				if(type == 1 && !TextUtils.isEmpty(strClassName)
						&& strClassName.contains("SettingWebViewActivity")) {
					finishChildActivity(null, false);
				}
				intent.putExtra("WebViewType", type);
				intent.putExtra("WebViewUrl", url);
				intent.putExtra("WebViewTitle", title);
			}
			
			startChildActivity("SettingWebViewActivity", intent, bAnimation);
			
		}
		break;

		case 28745: {
			
			Intent intent = new Intent(this, SettingStorageLocationActivity.class);
			startChildActivity("SettingStorageLocationActivity", intent, bAnimation);
		}
		break;
		
		case 28746: {
			
			Intent intent = new Intent(this, SettingUserAgentActivity.class);
			startChildActivity("SettingUserAgentActivity", intent, bAnimation);
		}
		break;
		
		case 28747: {
			
			Intent intent = new Intent(this, SettingUserAgentEditActivity.class);
			startChildActivity("SettingUserAgentEditActivity", intent, bAnimation);
		}
		break;
		
		case 28748: {
			
			Intent intent = new Intent(this, SettingGestureActivity.class);
			startChildActivity("SettingGestureActivity", intent, bAnimation);
		}
		break;
		
		case 28749: { 
			
			Intent intent = new Intent(this, SettingGestureUpDownActivity.class);
			startChildActivity("SettingGestureUpDownActivity", intent, bAnimation);
		}
		break;
		
		case 28750: {
			
			Intent intent = new Intent(this, SettingGestureLeftRightActivity.class);
			startChildActivity("SettingGestureLeftRightActivity", intent, bAnimation);
		}
		break;
			
		default:
			break;

		}

	}

}
