/*
 * Relays the Twitter tweet composer's upload results: a success becomes a broadcast limited to
 * this app's package, and a failure shows a toast with the failure string. Any other action is
 * ignored.
 */
package com.selravik.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.browser2.AppUtils;

public class TweetComposerFinishedReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction()))
    {
      context.sendBroadcast(new Intent("com.selravik.box.tweet.success").setPackage("com.selravik.box"));
    }
    else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction()))
    {
      AppUtils.showToast(context, context.getString(R.string.string_post_twitter_failed), 0);
    }
  }
}
