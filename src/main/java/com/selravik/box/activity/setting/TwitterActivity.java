/*
 * Posts a tweet through the Twitter SDK using a message, an optional ID and an optional image path
 * taken from the intent. onCreate stores the context, applies the theme and calls setupViews,
 * which reads the extras and attaches a login callback to the login button. When login succeeds,
 * the callback opens the SDK composer with the active session, the message and an image, then
 * finishes this activity. onActivityResult forwards results to the login button, which needs them
 * to finish the login flow.
 */
package com.selravik.box.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.selravik.box.R;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;

import app.theme.ThemeColors;

import app.browser2.StorageHelper;
import app.browser2.AppUtils;

import com.selravik.box.utils.DateUtils;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;

public class TwitterActivity extends Activity {
    private TwitterLoginButton loginButton;
    /**
     * Set in onCreate before setupViews, and used later by composeWithDefaultIcon to reach app
     * storage.
     */
    private Context context;
    private String message;
    private String imagePath;

    private void close() {
        finish();
    }
    /**
     * Setup views
     */
    private void setupViews() {

        // Set Title
        TextView tvTitle = this.findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(this.getString(R.string.label_setting_post_on_twitter));
        }

        Intent intent = getIntent();
        // Without an intent or a message there is nothing to tweet, so the activity closes before
        // the login callback is attached.
        if (intent == null) {
            this.close();
            return;
        }

        // Message to tweet
        message = intent.getStringExtra("twitterMessage");
        if (TextUtils.isEmpty(message)) {
            this.close();
            return;
        }
        String id  = intent.getStringExtra("twitterID");
        if (!TextUtils.isEmpty(id)) {
            // The ID is inserted through the message_tweet_id format string and appended to the
            // message, e.g. an ID of "42" adds that formatted text after the original message.
            message += String.format(this.getString(R.string.message_tweet_id), id);
        }
        imagePath = intent.getStringExtra("twitterImagePath");

        // Twitter login button
        loginButton = (TwitterLoginButton) findViewById(R.id.login_button);
        loginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // With no image path, the stored locale icon is attached. With a path,
                // composeWithImage attaches that image file.
                if (TextUtils.isEmpty(imagePath)) {
                    composeWithDefaultIcon(message);
                } else {
                    composeWithImage(new File(imagePath), message);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // Show the error
                AppUtils.showToast(getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Opens the tweet composer with the message and the given image file attached.
     */
    private void composeWithImage(File imageFile, String message) {
        // The login callback has just succeeded, so the session manager holds the session used for
        // the composer.
        TwitterSession session = (TwitterSession) TwitterCore.getInstance().getSessionManager().getActiveSession();

        Intent intent = new ComposerActivity.Builder(this)
                .session(session)
                .image(Uri.fromFile(imageFile))
                .text(message)
                .createIntent();
        startActivity(intent);
        // Finishing right after starting the composer means back from the composer does not return
        // to this screen.
        this.close();
    }
    /**
     * Opens the tweet composer with the message and the stored Twitter icon, if the icon exists.
     */
    private void composeWithDefaultIcon(String message) {
        // The icon is looked up in the "images" subdirectory of the app's files; a language code
        // containing "ja" picks the Japanese file, any other picks the English one.
        File file = StorageHelper.getInstance(context).getFilesSubDir("images");
        File imageFile = null;

        if (DateUtils.getCurrentLanguageDevice().contains("ja")) {
            imageFile = new File(file, "twittericon_jp.png");
        } else {
            imageFile = new File(file, "twittericon_en.png");
        }

        // If the icon file is missing, the composer opens with the message only.
        Uri imageUri = imageFile.exists() ? Uri.fromFile(imageFile) : null;
        TwitterSession session = (TwitterSession) TwitterCore.getInstance().getSessionManager().getActiveSession();

        Intent intent = new ComposerActivity.Builder(this)
                .session(session)
                .image(imageUri)
                .text(message)
                .createIntent();
        startActivity(intent);
        this.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login button only completes authentication when it receives the result of the login
        // activity it started.
        loginButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        ThemeColors.applyTheme(this, ThemeColors.getTheme(this));
        setContentView(R.layout.activity_twitter);

        setupViews();
    }
}
