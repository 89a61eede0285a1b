/*
 * Lets the user type a custom user agent string, prefilled from the stored CustomUserAgent
 * preference. The header's right button is visible only while the field holds text. Either that
 * button or a keyboard submit action ends editing through gotoMainSetting. With non-empty text it
 * stores the text, writes 4 under UserAgent, broadcasts the change and pops the navigation stack
 * to its root; with empty text it does nothing and the screen stays open.
 */
package com.selravik.box;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.utils.PreferenceUtils;

public class SettingUserAgentEditActivity extends BaseActivity {

	private EditText m_etUserAgent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_edit_user_agent);
		init();
	}
	
	private void init(){

		m_etUserAgent = findViewById(R.id.et_useragent);

		m_etUserAgent.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			// Both this and afterTextChanged set visibility from the current length, so deleting
			// the last character (length 0) hides the button and typing one character shows it.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String charsequence = s.toString();
				showRightButtonOnHeader(charsequence.length()>0);
			}

			public void afterTextChanged(Editable s) {
				showRightButtonOnHeader(s.toString().length()>0);
			}
		});
		
		m_etUserAgent.setOnEditorActionListener((view, actionId, event) -> {

            // Any of these five IME actions, or a hardware Enter key-down (event is non-null only
            // then), counts as submit; returning true consumes it, and any other action returns
            // false so default handling still runs.
            if ((actionId == EditorInfo.IME_ACTION_GO)
                    || (actionId == EditorInfo.IME_ACTION_DONE)
                    || (actionId == EditorInfo.IME_ACTION_SEND)
                    || (actionId == EditorInfo.IME_ACTION_SEARCH)
                    || (actionId == EditorInfo.IME_ACTION_NEXT)
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                hideSoftKeyboard(view);
                gotoMainSetting();
                return true;
            }
            return false;
        });

		// INVISIBLE keeps the text button's space in the header while the back icon below handles
		// navigation.
		mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
		mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
		mNavigationBar.mTvTitle.setText(getString(R.string.label_setting_edit_user_agent));
		mNavigationBar.mTvRight.setText(getString(R.string.label_done));
		mNavigationBar.mTvRight.setOnClickListener(v -> {
            hideSoftKeyboard(m_etUserAgent);
			gotoMainSetting();
        });
		mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
		mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(
				ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
		// Leaving by the back icon stores nothing, so the typed text is discarded.
		mNavigationBar.mIvLeft1.setOnClickListener(v -> gotoBackActivity(true));
		
		// Starts hidden; the setText at the end of init re-shows it through the watcher when a
		// stored value is non-empty.
		showRightButtonOnHeader(false);

		// Simulate a tap so the field gains focus and the keyboard opens
		new Handler().postDelayed(() -> {
            // Down and up at view coordinates (0,0) with the current uptime, run 200 ms after
            // init.
            m_etUserAgent.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            m_etUserAgent.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        }, 200);
		
		// Defaults to "" when nothing was saved, leaving the field empty and the button hidden.
		String strUserAgent = PreferenceUtils.getStringPref(m_Context, "PremiumBox", "CustomUserAgent", "");
		
		m_etUserAgent.setText(strUserAgent);

	}

	/**
	 * The intent carries no extras, so receivers must read the new value from preferences.
	 */
	private void sendBroadcastUserAgent(){
	    Intent intent = new Intent("com.selravik.box.setting.user.agent");
		m_Context.sendBroadcast(intent);
	}
	
	/**
	 * Preferences are written before the broadcast, so a receiver that reads them on receipt sees
	 * the new value.
	 */
	private void gotoMainSetting(){
		String strUserAgent = m_etUserAgent.getText().toString();
		if(!TextUtils.isEmpty(strUserAgent)){
			hideSoftKeyboard(m_etUserAgent);
			PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "UserAgent", 4);
			PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "CustomUserAgent", strUserAgent);
			sendBroadcastUserAgent();
			m_baseNavActivity.popToRootActivityAnimated();
		}
		
	}
	
	/**
	 * GONE rather than INVISIBLE, so the header does not reserve space for the hidden button.
	 */
	private void showRightButtonOnHeader(boolean isShowing) {
	    if (isShowing) {
	    	mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
	    } else {
	    	mNavigationBar.mTvRight.setVisibility(View.GONE);
	    } 
	}
}
