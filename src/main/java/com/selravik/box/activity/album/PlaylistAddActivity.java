/*
 * Lets the user type a name for a new playlist, stores an empty playlist under that name, and then
 * moves on to a follow-up screen. The Done menu item is shown only while the name field holds
 * text. Either that item or an editor action from the keyboard leads to savePlaylist. After
 * saving, the screen finishes and opens the content picker if any content is stored, or the
 * playlist detail if none is, and passes the new playlist as the "PlaylistInfo" extra. A synthetic
 * tap on the field, posted 200 ms after setup, brings up the keyboard when the screen opens.
 */
package com.selravik.box.activity.album;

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
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.binding.PlaylistAddBinding;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.data.PlaylistData;
import com.selravik.box.database.DatabaseManager;

import java.util.ArrayList;

public class PlaylistAddActivity extends BaseActivity {
    PlaylistAddBinding binding;

    private EditText nameInput = null;

    /**
     * Static bridge to the private setDoneMenuVisible, called from the anonymous TextWatcher with
     * the activity passed in explicitly.
     */
    static void toggleDoneMenu(PlaylistAddActivity activity, boolean visible) {
        activity.setDoneMenuVisible(visible);
    }

    /**
     * 적용단추 눌렀을때 처리기
     */
    private void savePlaylist() {
        String title = nameInput.getText().toString();
        // An empty title returns before anything is stored, so a playlist is never saved without a
        // name.
        if(TextUtils.isEmpty(title)) return;
        hideSoftKeyboard(nameInput);
        // Only the title comes from input; the other fields are empty strings, zeros and two new
        // empty lists.
        PlaylistData data = new PlaylistData("", 0, 0, title, "", 0, new ArrayList<>(), new ArrayList<>(), 0, 0);
        DatabaseManager.getInstance(appContext).addPlaylist(data);
        finish();
        // Counts all stored content with an empty query and sort 0 to pick the next screen: for
        // example, 3 items opens PlaylistAddContentActivity, and 0 items opens
        // PlaylistDetailActivity.
        int count = DatabaseManager.getInstance(appContext).getAllContentDatas("", 0).size();
        if(count > 0) {
            Intent intent = new Intent(appContext, PlaylistAddContentActivity.class);
            intent.putExtra("PlaylistInfo", data);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(appContext, PlaylistDetailActivity.class);
            intent.putExtra("PlaylistInfo", data);
            startActivity(intent);
        }
    }

    private void init() {
        nameInput = findViewById(R.id.et_playlist);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Done is visible only for a non-empty name, so deleting the last character hides
                // it again.
                toggleDoneMenu(PlaylistAddActivity.this, s.toString().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,  int count) {
                String text = s.toString();
                toggleDoneMenu(PlaylistAddActivity.this, text.length() > 0);
            }
        });
        nameInput.setOnEditorActionListener(this::onEditorAction);

        setupToolbar();
        // The field starts empty, so Done starts hidden; the null check in setDoneMenuVisible
        // makes this do nothing while otherMenuItem is not yet set.
        setDoneMenuVisible(false);

        // 입력창에 터치를 보내서 키보드를 띄운다
        new Handler().postDelayed(this::simulateTap, 200);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any of the five IME actions saves, as does the Enter key on ACTION_DOWN only, so one
        // Enter press saves once rather than on both down and up.
        if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            hideSoftKeyboard(v);
            savePlaylist();
            return true;
        }
        // Other actions return false and fall through to the default handling.
        return false;
    }

    private void simulateTap() {
        // A down and then an up at the view's point (0,0), each with the current uptime and meta
        // state 0, look to the field like a real tap.
        nameInput.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        nameInput.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0f, 0f, 0));
    }

    /**
     * 되돌아가기단추 눌렀을때 처리기
     * @param v : View
     */
    private void onNavigateBack(View v) {
        finish();
    }

    /**
     * 적용단추 보여주기 상태 전환시
     * @param visible : 보여주기플라그
     */
    private void setDoneMenuVisible(boolean visible) {
        // Returns quietly when BaseActivity has not yet provided the menu item.
        if(otherMenuItem == null) return;
        otherMenuItem.setVisible(visible);
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.label_add_playlist));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = PlaylistAddBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The title is applied after super.onCreateOptionsMenu has run BaseActivity's menu setup.
        setOtherMenuTitle(getString(R.string.label_done));
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Only the Done item saves; every item, this one included, is still passed to super.
        if(itemId == R.id.other_action) {
            hideSoftKeyboard(nameInput);
            savePlaylist();
        }
        return super.onOptionsItemSelected(item);
    }
}
