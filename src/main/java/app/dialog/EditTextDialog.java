/*
 * Shows a text field under a title and hands the typed text to an EditDialogListener on OK, or
 * signals cancel. Neither button dismisses the dialog here, so closing it is left to the listener.
 * populate, run from onCreate, fills the field and wires both buttons.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selravik.box.R;

import app.listener.EditDialogListener;

public class EditTextDialog extends Dialog {

    private final Context context;
    private final EditDialogListener listener;

    private final String titleText;
    private final String initialText;
    /**
     * Empty by default, which leaves the layout's hint untouched.
     */
    private String hint = "";

    /**
     * Assigned in populate, so onConfirmClicked relies on onCreate having run.
     */
    private EditText input = null;

    public EditTextDialog(final Context context, int theme, final String titleText, final String initialText, final EditDialogListener listener) {
        super(context, theme);

        this.context = context;
        this.titleText = titleText;
        this.initialText = initialText;
        this.listener = listener;
    }

    public EditTextDialog(final Context context, int theme, final String titleText, final String initialText, final String hint, final EditDialogListener listener) {
        super(context, theme);

        this.context = context;
        this.titleText = titleText;
        this.initialText = initialText;
        this.hint = hint;
        this.listener = listener;
    }

    private void onCancelClicked(final View v) {
        listener.onCancel();
    }

    private void onConfirmClicked(final View v) {
        listener.onConfirm(input.getText().toString());
    }

    protected void populate() {
        ((TextView) findViewById(R.id.tv_title)).setText(titleText);
        input = (EditText) findViewById(R.id.et_name);
        input.setText(initialText);

        // The hint and its lighter grey color are applied only for a non-empty hint.
        if (!TextUtils.isEmpty(hint)) {
            input.setHintTextColor(ContextCompat.getColor(context, R.color.lighter_gray));
            input.setHint(hint);
        }
        // Selects the whole initial text so that typing replaces it. initialText must not be null,
        // because calling length() on null throws NullPointerException.
        input.setSelection(0, initialText.length());
        input.setFocusable(true);

        ((TextView) findViewById(R.id.tv_cancel)).setOnClickListener(v -> onCancelClicked(v));
        ((TextView) findViewById(R.id.tv_ok)).setOnClickListener(v -> onConfirmClicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_iosstyle_editable_dialog);
        populate();
    }
}
