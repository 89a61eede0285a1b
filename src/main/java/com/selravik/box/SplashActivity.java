/*
 * Shows a splash layout, marks the first run as over, and at once opens MainActivity before
 * finishing itself. When the launching or re-delivered intent has the PB_OPEN_NOTIFICATION_INTENT
 * action, it reads the push extras once. One second later, on the main looper, it sends them in a
 * package-scoped broadcast through the application instance. The intentHandled flag is shared by
 * onCreate, onNewIntent and onSaveInstanceState, so a recreated activity does not show the same
 * push twice, while a new intent resets it.
 */
package com.selravik.box;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.selravik.box.activity.MainActivity;
import com.selravik.box.application.PremiumBoxApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import app.browser2.PrefsUtils;

public class SplashActivity extends AppCompatActivity
{
  private final String consumedIntentKey = "SAVED_INSTANCE_STATE_CONSUMED_INTENT";
  private final AtomicBoolean launched = new AtomicBoolean(false);
  private boolean intentHandled;

  /**
   * The broadcast is sent from the application context, so it still goes out after this activity
   * has finished.
   */
  private static void showPushBroadcast(String pushType, String pushMessage, String purchaseFlg, String pushUrl)
  {
    Intent showIntent = new Intent("com.selravik.box.base.push.show").setPackage("com.selravik.box");
    showIntent.putExtra("push_type", pushType);
    showIntent.putExtra("push_message", pushMessage);
    showIntent.putExtra("purchase_flg", purchaseFlg);
    showIntent.putExtra("push_url", pushUrl);
    PremiumBoxApplication.getInstance().sendBroadcast(showIntent);
  }

  private void handleNotificationIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }

    if (intent.getAction() == null || !intent.getAction().equals("PB_OPEN_NOTIFICATION_INTENT"))
    {
      return;
    }

    // Intents replayed from the recent-apps list must not show the push again
    boolean launchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

    if (launchedFromHistory || intentHandled)
    {
      return;
    }

    // The intent is marked handled before the extras are checked, so an intent without a type also
    // counts as consumed.
    intentHandled = true;

    BaseBundle bundle = intent.getExtras();

    if (bundle == null || !bundle.containsKey("type"))
    {
      return;
    }

    String url = "", type = "", message = "";
    String purchaseFlg = "";
    int external = 0;

    // Only the five known keys are read; any absent key keeps its empty-string or zero default.
    for (String key : bundle.keySet())
    {
      switch (key)
      {
        case "url":
          url = bundle.getString(key);
          break;
        case "type":
          type = bundle.getString(key);
          break;
        case "message":
          message = bundle.getString(key);
          break;
        case "external":
          external = bundle.getInt(key);
          break;
        case "purchase_flg":
          purchaseFlg = bundle.getString(key);
          break;
      }
    }

    // For example, external 1 with url "p?id=7" yields "p?id=7&target=_external"; any other value
    // leaves the url unchanged.
    String pushUrl = (external == 1) ? url + "&target=_external" : url;
    String pushType = type;
    String pushMessage = message;
    String purchaseFlgCopy = purchaseFlg;
    String pushUrlCopy = pushUrl;

    // This delayed post runs after the activity has already called finish, so the broadcast does
    // not depend on this activity still being alive.
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.postDelayed(
        () -> showPushBroadcast(pushType, pushMessage, purchaseFlgCopy, pushUrlCopy),
        1000);
  }

  private void startMainActivity()
  {
    Log.d("SplashActivity", "startMainActivity start");
    PrefsUtils.setBoolean(this, "PremiumBox", "first_run", false);
    final Intent intent = new Intent();
    intent.setClass(this, MainActivity.class);
    startActivity(intent);
    // This is called after startActivity but before finish, while getIntent still returns the
    // launching intent.
    handleNotificationIntent(getIntent());
    finish();
    Log.d("SplashActivity", "startMainActivity end");
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null)
    {
      // Restores the consumed flag so that recreation with the same intent does not repeat the
      // push.
      intentHandled = savedInstanceState.getBoolean(consumedIntentKey, false);
    }
    setContentView(R.layout.activity_splash);
    startMainActivity();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    System.gc();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key is ignored on the splash screen
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    setIntent(intent);
    // A newly delivered intent is a fresh notification, so the flag is cleared before it is
    // handled.
    intentHandled = false;
    handleNotificationIntent(intent);
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putBoolean(consumedIntentKey, intentHandled);
  }
}
