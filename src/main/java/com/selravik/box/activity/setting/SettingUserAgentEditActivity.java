/*
 * Edit screen for the custom user-agent string, prefilled from "CustomUserAgent". A text watcher
 * shows the toolbar's extra menu item only while the field is non-empty. That item, or a keyboard
 * action, calls saveUserAgent. It stores index 4 and the text, broadcasts the change, returns
 * RESULT_OK to the list screen and finishes. Empty text is ignored and the screen stays open.
 */
package com.selravik.box.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;

import app.browser2.PrefsUtils;

public class SettingUserAgentEditActivity extends BaseActivity {

    private EditText editText = null;


    private void init() {

        this.editText = findViewById(R.id.et_useragent);
        // Both callbacks set visibility from the current text, so clearing the field hides the
        // item.
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String userAgent = s.toString();
                setMenuItemVisible(userAgent.length()>0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String userAgent = s.toString();
                setMenuItemVisible(userAgent.length()>0);
            }
        });
        // Accepts several IME actions or a hardware Enter key-down, and returns true so the event
        // is consumed.
        this.editText.setOnEditorActionListener((textView, i, keyEvent) -> {
            if((i== EditorInfo.IME_ACTION_NEXT || i==EditorInfo.IME_ACTION_DONE || i== EditorInfo.IME_ACTION_GO || i== EditorInfo.IME_ACTION_SEARCH ||
                    i== EditorInfo.IME_ACTION_SEND || (keyEvent != null && keyEvent.getKeyCode()== KeyEvent.KEYCODE_ENTER
                    && keyEvent.getAction()== KeyEvent.ACTION_DOWN))) {
                hideSoftKeyboard(textView);
                saveUserAgent();
                return true;
            }
            return false;
        });
        setupToolbar();
        // Does nothing while otherMenuItem is still null.
        setMenuItemVisible(false);

        // Tap the field shortly after start so it takes focus
        new Handler().postDelayed(() -> {
            simulateTouch();
        }, 200);
        // Set after the watcher is attached, so the watcher fires for the prefilled text.
        this.editText.setText(PrefsUtils.getString2(appContext, "PremiumBox", "CustomUserAgent",""));
    }

    /**
     * Sends a down event (action 0) followed by an up event (action 1) at coordinates 0,0, which
     * acts as a tap on the field.
     */
    private void simulateTouch() {
        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 0, 0,0,0));
        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 1, 0,0,0));
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    /**
     * Empty text returns without saving or closing. The order is preferences, then broadcast, then
     * result and finish.
     */
    private void saveUserAgent() {
        String userAgent = this.editText.getText().toString();
        if(!TextUtils.isEmpty(userAgent)) {
            hideSoftKeyboard(this.editText);
            // 4 is the custom entry's position in the user-agent list.
            PrefsUtils.setInt(appContext, "PremiumBox", "UserAgent", 4);
            PrefsUtils.setString(appContext, "PremiumBox", "CustomUserAgent", userAgent);
            sendUserAgentBroadcast();
            setResult(RESULT_OK);
            this.finish();
        }
    }

    private void sendUserAgentBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.setting.user.agent");
        intent.setPackage("com.selravik.box");
        this.appContext.sendBroadcast(intent);
    }

    private void setMenuItemVisible(boolean visible) {
        if(otherMenuItem==null) {
            return;
        }
        if(visible) {
            otherMenuItem.setVisible(true);
        } else {
            otherMenuItem.setVisible(false);
        }
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.label_setting_edit_user_agent));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_edit_user_agent);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean ret = super.onCreateOptionsMenu(menu);

        // Runs after super, and only the item's title is changed to the done label.
        setOtherMenuTitle(getString(R.string.label_done));
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int menuId = item.getItemId();
        // super is still called after saving, whichever item was tapped.
        if(menuId == R.id.other_action) {
            hideSoftKeyboard(this.editText);
            saveUserAgent();
        }
        return super.onOptionsItemSelected(item);
    }


}
