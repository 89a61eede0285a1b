/*
 * Runs the passcode steps on one screen: it starts at the current-passcode step for types 1 to 3,
 * or at new entry for type 0. Each OK press with non-empty text moves it on. A correct current
 * passcode finishes for unlock (3), clears the stored value for turn-off (1), or goes on to new
 * entry (2). A new entry is held in newPasscode until the confirm step matches it, and only then
 * saved. A wrong current passcode keeps the step, and a mismatch returns to new entry; both show
 * an error dialog.
 */
package com.selravik.box.passcode;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;

import app.browser2.PrefsUtils;

/**
 * Sets, removes or changes the passcode kept under "passcode" in the "PremiumBox" preferences.
 * The "type" extra is 0 to set a new one, 1 to turn the lock off, 2 to change it and 3 to unlock
 * the app; types 1 to 3 first ask for the current passcode, whose prompt may come in the "message"
 * extra.
 */
public class PasscodeManagePasswordActivity extends BaseActivity {
    /**
     * Steps of the flow: check the stored passcode, take a new one, repeat it.
     */
    private static final int STEP_CURRENT = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    private int type;
    private int step;
    private String newPasscode = "";
    private TextView messageView;
    private EditText passcodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_manage);

        // A missing extra means type 0, setting a new passcode.
        type = getIntent().getIntExtra("type", 0);
        // The change title is used only for type 2; every other type shows the lock title.
        toolbarTitle.setText(getString(type == 2 ? R.string.label_setting_passcode_change : R.string.label_setting_passcode_lock));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        messageView = findViewById(R.id.tv_passcode_message);
        passcodeEdit = findViewById(R.id.et_passcode);
        findViewById(R.id.btn_passcode_ok).setOnClickListener(v -> onEntered(passcodeEdit.getText().toString()));

        // Type 0 skips checking the current passcode; every other type starts there.
        showStep(type == 0 ? STEP_NEW : STEP_CURRENT);
    }

    @Override
    public void onBackPressed() {
        // Back from the unlock screen leaves the app instead of showing it.
        if (type == 3)
            finishAffinity();
        else
            super.onBackPressed();
    }

    private void showStep(int newStep) {
        step = newStep;
        // Each step starts with an empty field, so no text carries over between steps.
        passcodeEdit.setText("");
        if (step == STEP_CURRENT) {
            // The message extra is used only at this step; null or empty falls back to the default
            // prompt.
            String message = getIntent().getStringExtra("message");
            messageView.setText(TextUtils.isEmpty(message) ? getString(R.string.passcode_enter_passcode) : message);
        } else if (step == STEP_NEW) {
            messageView.setText(getString(R.string.passcode_enter_new_passcode));
        } else {
            messageView.setText(getString(R.string.passcode_confirm_new_passcode));
        }
    }

    private void onEntered(String input) {
        // Empty input is ignored with no message.
        if (TextUtils.isEmpty(input))
            return;

        switch (step) {
            case STEP_CURRENT:
                // The input is compared with the stored value, which is empty when none is set.
                // After a wrong entry the field is cleared but the step stays, so the user can try
                // again.
                if (!input.equals(PrefsUtils.getString2(appContext, "PremiumBox", "passcode", ""))) {
                    showMessageDialog(getString(R.string.title_error), getString(R.string.passcode_wrong), true);
                    passcodeEdit.setText("");
                    return;
                }
                if (type == 1) {
                    // Turning the lock off stores an empty string, which PasscodeHelper reads as
                    // no passcode set.
                    PrefsUtils.setString(appContext, "PremiumBox", "passcode", "");
                    finish();
                } else if (type == 3) {
                    finish();
                } else {
                    showStep(STEP_NEW);
                }
                break;
            case STEP_NEW:
                newPasscode = input;
                showStep(STEP_CONFIRM);
                break;
            default:
                // A mismatch returns to STEP_NEW, where the next entry replaces newPasscode.
                if (!input.equals(newPasscode)) {
                    showMessageDialog(getString(R.string.title_error), getString(R.string.passcode_mismatch), true);
                    showStep(STEP_NEW);
                    return;
                }
                // The stored passcode changes only here, so leaving at any earlier step keeps the
                // old one.
                PrefsUtils.setString(appContext, "PremiumBox", "passcode", input);
                finish();
                break;
        }
    }
}
