/*
 * Gives each screen shared plumbing. Every setContentView call rebinds the toolbar and hands it to
 * the action bar, and the single options item keeps a title and colour that may be set before the
 * menu exists. The dialog helpers keep at most one confirm, one message and one choice dialog
 * showing at a time, and size and centre each after show. Keyboard helpers hide the soft input on
 * touch, and two result launchers turn returns from the sharing screens into app-local broadcasts.
 */
package com.selravik.box.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selravik.box.R;
import com.selravik.box.activity.setting.PurchaseActivity;
import com.selravik.box.application.PremiumBoxApplication;

import app.browser2.AppUtils;
import app.browser2.ThumbnailLoader;
import app.dialog.ConfirmDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogWith2Buttons;
import app.dialog.ProgressDialogHelper;
import app.listener.ButtonListener;

/**
 * Base of the app's screens: binds the toolbar (with its toolbar_title) of the content view, keeps
 * the options item other_action, and shows the shared dialogs.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Holds the application singleton from onCreate on; it is null before that.
     */
    public PremiumBoxApplication app;
    public Context appContext;
    public Toolbar toolbar;
    public TextView toolbarTitle;
    public MenuItem otherMenuItem;
    public boolean isActive = false;
    public Dialog playerDialog;
    public ThumbnailLoader sessionState;

    /**
     * Held here so a title set before onCreateOptionsMenu is applied once the item exists.
     */
    private CharSequence otherMenuTitle;
    /**
     * Zero means no colour span; the title is set as it is.
     */
    private int otherMenuTitleColor = 0;
    /**
     * Each dialog field lets its show method ignore calls while one is already on screen.
     */
    private Dialog buttonDialog;
    private MessageDialog messageDialog;
    private MessageDialogWith2Buttons choiceDialog;
    private ProgressDialogHelper loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = PremiumBoxApplication.getInstance();
        // The activity itself serves as the context.
        appContext = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Rebinding on every layout swap keeps toolbar pointing at the current layout's view.
        bindToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindToolbar();
    }

    private void bindToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // Layouts without R.id.toolbar leave toolbar null and skip action bar setup; toolbarTitle
        // then keeps whatever it held.
        if (toolbar == null) {
            return;
        }
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The built-in title is hidden so only toolbar_title shows text.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_other_action, menu);
        otherMenuItem = menu.findItem(R.id.other_action);
        // Applies a title that was set before the menu was inflated.
        if (otherMenuTitle != null) {
            applyOtherMenuTitle();
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void applyOtherMenuTitle() {
        if (otherMenuItem == null || otherMenuTitle == null) {
            // Nothing to do until both the menu item and a title exist; the next setter call or
            // menu creation applies it.
            return;
        }
        if (otherMenuTitleColor == 0) {
            otherMenuItem.setTitle(otherMenuTitle);
            return;
        }
        // The colour span covers the whole text, e.g. 0 to 4 for "Edit".
        SpannableString title = new SpannableString(otherMenuTitle.toString());
        title.setSpan(new ForegroundColorSpan(otherMenuTitleColor), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        otherMenuItem.setTitle(title);
    }

    public void setOtherMenuTitle(String title) {
        otherMenuTitle = title;
        applyOtherMenuTitle();
    }

    public void setOtherMenuTitleColor(int color) {
        otherMenuTitleColor = color;
        applyOtherMenuTitle();
    }

    /**
     * Before the menu exists this does nothing, and the state is not remembered for later
     * inflation.
     */
    public void setOtherMenuEnabled(boolean enabled) {
        if (otherMenuItem != null) {
            otherMenuItem.setEnabled(enabled);
        }
    }

    public void setOtherMenuVisible(boolean visible) {
        if (otherMenuItem != null) {
            otherMenuItem.setVisible(visible);
        }
    }

    public void showOtherMenuTitle(String title) {
        setOtherMenuTitle(title);
        setOtherMenuVisible(true);
    }

    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // Also sets the window's soft input mode to always hidden, which stays in effect after
        // this call.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Every view of the tree but an EditText hides the keyboard when touched.
     */
    public void attachTouchListeners(View view) {
        if (view == null) {
            return;
        }
        // EditText is left out so touching a field can still bring up the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(this::onTouchOutsideEditText);
        }
        // Recurses through the whole tree as it is now; views added later get no listener.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachTouchListeners(group.getChildAt(i));
            }
        }
    }

    private boolean onTouchOutsideEditText(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Returning false leaves the touch unconsumed, so the view's own click and scroll handling
        // still run.
        return false;
    }

    private Context dialogContext() {
        // An embedded activity shows dialogs through its parent activity's context.
        return getParent() == null ? this : getParent();
    }

    private void centerDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        // With no window the dialog keeps its default size and position.
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = AppUtils.getDialogWidth(this);
        window.setAttributes(attributes);
        window.setGravity(Gravity.CENTER);
    }

    public void showButtonDialog(String title, String message, String okText, String cancelText, ButtonListener listener) {
        // Passes zero for both colours and enables both buttons.
        showConfirmDialogWithOptions(title, message, okText, cancelText, 0, 0, true, true, listener);
    }

    public void showConfirmDialog(String title, String message, ButtonListener listener) {
        showButtonDialog(title, message, "", "", listener);
    }

    public void showConfirmDialogWithOptions(String title, String message, String okText, String cancelText,
                                             int okColor, int cancelColor, boolean okEnabled, boolean cancelEnabled,
                                             ButtonListener listener) {
        try {
            // A request made while one is showing is dropped, and its listener is never called.
            if (buttonDialog != null && buttonDialog.isShowing()) {
                return;
            }
            buttonDialog = new ConfirmDialog(dialogContext(), R.style.Theme_Dialog, title, message, okText, cancelText,
                    okColor, cancelColor, okEnabled, cancelEnabled, listener);
            // Not cancelable, so only the dialog's buttons close it.
            buttonDialog.setCancelable(false);
            buttonDialog.show();
            centerDialog(buttonDialog);
        } catch (Exception e) {
            // Any exception from building or showing is printed and swallowed; the caller is not
            // told.
            e.printStackTrace();
        }
    }

    public void showMessageDialog(String title, String message, boolean cancelable) {
        try {
            if (messageDialog != null && messageDialog.isShowing()) {
                return;
            }
            messageDialog = new MessageDialog(dialogContext(), R.style.Theme_Dialog, title, message);
            // One flag governs both the back key and taps outside.
            messageDialog.setCancelable(cancelable);
            messageDialog.setCanceledOnTouchOutside(cancelable);
            messageDialog.show();
            centerDialog(messageDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showChoiceDialog(String title, String message, String button1Text, String button2Text,
                                 MessageDialogWith2Buttons.Listener listener, int position) {
        try {
            if (choiceDialog != null && choiceDialog.isShowing()) {
                return;
            }
            // The position is handed through to the dialog unchanged.
            choiceDialog = new MessageDialogWith2Buttons(dialogContext(), R.style.Theme_Dialog, title, message,
                    button1Text, button2Text, listener, position);
            choiceDialog.setCancelable(false);
            choiceDialog.show();
            centerDialog(choiceDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissChoiceDialog() {
        if (choiceDialog != null) {
            choiceDialog.dismiss();
            // Clearing the field lets the next showChoiceDialog create a fresh dialog.
            choiceDialog = null;
        }
    }

    public void dismissPlayerDialog() {
        if (playerDialog != null) {
            playerDialog.dismiss();
            // Cleared so a second call does nothing.
            playerDialog = null;
        }
    }

    public void showPurchaseLoading() {
        if (loadingDialog == null) {
            // Created once and reused; hiding dismisses it but keeps the instance.
            loadingDialog = new ProgressDialogHelper(this);
        }
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /** Opens the store screen for a purchase type: 0 limit release, 1 ad hiding, 2 restore. */
    public void openPurchaseScreen(int purchaseType) {
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("PurchaseType", purchaseType);
        startActivity(intent);
    }

    // Coming back from the Twitter / LINE share is reported as tweet.success / line.posted, which
    // the settings tab turns into its bonus requests.
    private final ActivityResultLauncher<Intent> tweetLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> sendBroadcast(new Intent("com.selravik.box.tweet.success").setPackage(getPackageName())));
    /**
     * The broadcast goes out whatever the result code, cancel included, and setPackage keeps it
     * inside this app. Registering in a field initializer does it before the activity starts, as
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> lineLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> sendBroadcast(new Intent("com.selravik.box.line.posted").setPackage(getPackageName())));

    public void startTweetActivity(Intent intent) {
        // The outcome is reported by the broadcast set up above, not returned here.
        tweetLauncher.launch(intent);
    }

    public void startLineActivity(Intent intent) {
        // Same as startTweetActivity, but the return is reported as line.posted.
        lineLauncher.launch(intent);
    }

    /**
     * Lets the playing indicator of the screen follow the player; the screens here show none.
     */
    public void refreshPlayingIcon() {
    }
}
