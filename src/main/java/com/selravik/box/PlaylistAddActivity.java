/*
 * Asks for a name for a new playlist, saves an empty playlist with that name, then opens a
 * follow-up screen. The header done button shows only while the name field is non-empty. Done, the
 * listed keyboard actions and Enter all lead to the same save. The number of stored content items
 * chooses the gotoActivity code, and the new playlist travels in the PlaylistInfo extra.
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
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;

import java.util.ArrayList;

public class PlaylistAddActivity extends BaseActivity {
    private EditText m_etPlaylist = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_add);
        init();
    }

    private void init() {
        m_etPlaylist = findViewById(R.id.et_playlist);
        // Both text callbacks update the done button, so it follows the field after every change.
        m_etPlaylist.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String title = s.toString();
                showRightButtonOnHeader(title.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                showRightButtonOnHeader(s.toString().length() > 0);
            }
        });
        m_etPlaylist.setOnEditorActionListener((view, actionId, keyEvent) -> {
            // Any listed IME action, or an Enter key-down, confirms the name. Other actions return
            // false and get default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                            keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                hideSoftKeyboard(view);
                gotoPlaylistAddContent();
                return true;
            }
            return false;
        });

        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.VISIBLE);
        mNavigationBar.mTvTitle.setText(getString(R.string.label_add_playlist));
        mNavigationBar.mTvRight.setText(getString(R.string.label_done));
        mNavigationBar.mTvRight.setOnClickListener(view -> {
            hideSoftKeyboard(m_etPlaylist);
            gotoPlaylistAddContent();
        });
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener(view -> gotoBackActivity(true));

        // Hidden at start because the field starts empty.
        showRightButtonOnHeader(false);

        // Simulate a tap on the input field to focus it and bring up the keyboard
        Handler handler = new Handler();
        // The synthetic down and up events are posted 200 ms later, after init has returned,
        // rather than dispatched during setup.
        handler.postDelayed(() -> {
            MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);
            m_etPlaylist.dispatchTouchEvent(motionEvent);
            motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
            m_etPlaylist.dispatchTouchEvent(motionEvent);
        }, 200);
    }

    /**
     * Does nothing for an empty name. Otherwise it stores a playlist with an empty hid, zero
     * counts and empty lists, then calls gotoBackActivity(false). Code 28722 is used when no
     * content items exist, and 28723 otherwise.
     */
    private void gotoPlaylistAddContent() {
        String title = m_etPlaylist.getText().toString();
        if(TextUtils.isEmpty(title)) {
            return;
        }
        hideSoftKeyboard(m_etPlaylist);
        PlaylistData playlistData = new PlaylistData("", 0, 0,
                title, "", 0,
                new ArrayList<>(), new ArrayList<>(), 0);
        DatabaseManager.getInstance(m_Context).addPlaylist(playlistData);
        gotoBackActivity(false);
        ArrayList<ContentItemData> contentDatas = DatabaseManager.getInstance(m_Context).getAllContentDatas("", 0);
        if (contentDatas.size() <= 0) {
            Intent intent = new Intent();
            intent.putExtra("PlaylistInfo", playlistData);
            gotoActivity(28722, intent, true);
        } else {
            Intent intent = new Intent();
            intent.putExtra("PlaylistInfo", playlistData);
            gotoActivity(28723, intent, true);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden button gives up its space in the header.
     */
    private void showRightButtonOnHeader(boolean isShow) {
        mNavigationBar.mTvRight.setVisibility(isShow?View.VISIBLE:View.GONE);
    }
}
