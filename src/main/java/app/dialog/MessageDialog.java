/*
 * Shows a titled message with a single OK button. OK closes the dialog and then calls the
 * AdCallback's onConfirm when a callback was given.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selravik.box.R;

import app.listener.AdCallback;

public class MessageDialog extends Dialog {

    private final String title;
    private final String message;
    /**
     * Stays null with the four-argument constructor, in which case OK only dismisses.
     */
    private AdCallback listener = null;

    public MessageDialog(final Context context, int theme, final String title, final String message) {
        super(context, theme);

        this.title = title;
        this.message = message;
    }

    public MessageDialog(final Context context, int theme, final String title, final String message, AdCallback listener) {
        super(context, theme);

        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    /**
     * dismiss runs first, so the callback is called after the dialog has been told to close.
     */
    private void onOkClicked(final View v) {
        dismiss();

        if (listener != null) {
            listener.onConfirm();
        }
    }

    protected void populate() {
        TextView dialogTitle = ((TextView) findViewById(R.id.tv_title));
        dialogTitle.setText(title);

        final TextView messageText = ((TextView) findViewById(R.id.tv_message));
        messageText.setText(message);

        ((TextView) findViewById(R.id.tv_ok)).setOnClickListener(v -> onOkClicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_iosstyle_information_message_dialog_with_title);

        populate();
    }
}
