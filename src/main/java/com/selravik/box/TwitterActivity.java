/*
 * Posts a message to Twitter through the SDK's composer screen once the user has logged in. init
 * reads the message, an optional id suffix and an optional image path from the launching intent,
 * and closes the activity at once when no message is given. The login button's success callback
 * picks one of the two tweet overloads, and each one opens the composer with the active session
 * and then finishes this activity. onActivityResult must forward results to the login button, or
 * the callback never fires.
 */
package com.selravik.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.selravik.box.utils.DateUtils;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.UIUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;

public class TwitterActivity extends Activity{
	private TwitterLoginButton loginButton;
	private String message;
	private String path;
	private Context m_Context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Context=this;
		setContentView(R.layout.activity_twitter);
		init();
	}

	private  void init(){
		TextView tv_title=findViewById(R.id.tv_title);
		if(tv_title!=null){
			tv_title.setText(getString(R.string.label_setting_post_on_twitter));
		}

		Intent intent = getIntent();
		if(intent==null){
			finish();
			return;
		}
		// The message extra is required: if it is missing or empty, the activity closes before the
		// login button gets a callback.
		message=intent.getStringExtra("twitterMessage");
		if(TextUtils.isEmpty(message)){
			finish();
			return;
		}
		String twitterID=intent.getStringExtra("twitterID");
		if(!TextUtils.isEmpty(twitterID)){
			// The id is added to the end of the message through a format string resource, so the
			// suffix wording comes from the resource, not from this code.
			message=message+String.format(getString(R.string.message_tweet_id),twitterID);
		}
		// A null or empty path sends the success callback to the overload that attaches a bundled
		// icon instead.
		path=intent.getStringExtra("twitterImagePath");

		loginButton = findViewById(R.id.login_button);
		loginButton.setCallback(new Callback<TwitterSession>() {
			@Override
			public void success(Result<TwitterSession> result) {
				if(TextUtils.isEmpty(path)){
					tweet(message);
				}else{
					tweet(new File(path),message);
				}
			}
			@Override
			public void failure(TwitterException exception) {
				UIUtils.showToast(getApplicationContext(),exception.getMessage(),Toast.LENGTH_SHORT);
			}
		});
	}

	private void tweet(File imgFile,String message) {
		// The cast assumes the login callback has already run, so the session manager holds an
		// active TwitterSession.
		TwitterSession activeSession =  (TwitterSession)TwitterCore.getInstance().getSessionManager().getActiveSession();
		Intent intent = new ComposerActivity.Builder(TwitterActivity.this)
				.session(activeSession)
				.text(message)
				.createIntent();
		startActivity(intent);
		finishActivity();
	}

	private void tweet(String message) {
		FileUtils fileUtils = FileUtils.getInstance(m_Context);
		// The icon is looked up in the app's "images" data directory that FileUtils creates.
		File imageDir = fileUtils.creatDataDir("images");
		String fileName;
		String currentLanguageDevice = DateUtils.getCurrentLanguageDevice();
		// Any device language string containing "ja" selects the Japanese icon, and every other
		// value selects the English one.
		if(currentLanguageDevice.contains("ja")){
			fileName ="twittericon_jp.png";
		}else{
			fileName ="twittericon_en.png" ;
		}

		File imgFile = new File(imageDir, fileName);
		// When the icon file is absent, nothing is composed and the activity stays open, with no
		// message to the user.
		if(!imgFile.exists()){
			return;
		}
		Uri imageUri=Uri.fromFile(imgFile);
		TwitterSession activeSession =  (TwitterSession)TwitterCore.getInstance().getSessionManager().getActiveSession();
		Intent intent = new ComposerActivity.Builder(TwitterActivity.this)
				.session(activeSession)
				.image(imageUri)
				.text(message)
				.createIntent();


		startActivity(intent);
		finishActivity();
	}

	private void finishActivity(){
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login button needs the result of the Twitter auth screen so that it can call success
		// or failure.
		loginButton.onActivityResult(requestCode, resultCode, data);
	}
}
