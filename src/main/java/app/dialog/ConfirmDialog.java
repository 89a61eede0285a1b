/*
 * Shows a two-button confirmation with a title, a message and OK and cancel labels, and reports
 * the choice to a ButtonListener before dismissing itself. The longer constructor also sets custom
 * button colors and enabled states. onCreate inflates the layout, and populate applies all of
 * these settings.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;

import app.listener.ButtonListener;

public class ConfirmDialog extends Dialog {

    private final String title;
    private final String message;

    private final String okText;
    private final String cancelText;

    /**
     * Zero means keep the layout's color for that button.
     */
    private int okColor = 0;
    private int cancelColor = 0;

    /**
     * Both stay true with the short constructor; a false value greys out that button and disables
     * it.
     */
    private boolean okEnabled = true;
    private boolean cancelEnabled = true;

    private final ButtonListener listener;

    public ConfirmDialog(final Context context, int theme, final String title, final String message, final String okText, final String cancelText, final ButtonListener listener) {
        super(context, theme);

        this.title = title;
        this.message = message;
        this.okText = okText;
        this.cancelText = cancelText;
        this.listener = listener;
    }

    public ConfirmDialog(final Context context, int theme,
                         final String title, final String message,
                         final String okText, final String cancelText,
                         int okColor, int cancelColor, boolean okEnabled, boolean cancelEnabled,
                         final ButtonListener listener) {
        super(context, theme);

        this.title = title;
        this.message = message;
        this.okText = okText;
        this.cancelText = cancelText;
        this.okColor = okColor;
        this.cancelColor = cancelColor;
        this.okEnabled = okEnabled;
        this.cancelEnabled = cancelEnabled;
        this.listener = listener;
    }

    /**
     * The listener runs before dismiss, so it is called while the dialog is still showing.
     */
    private void onCancelClicked(final View v) {
        listener.onCancel();
        dismiss();
    }

    private void onOkClicked(final View v) {
        listener.onConfirm();
        dismiss();
    }

    /**
     * An empty title hides the title view, and an empty button text keeps the layout's own label.
     */
    protected void populate() {
        final TextView dialogTitle = ((TextView) findViewById(R.id.tv_title));
        if (TextUtils.isEmpty(title)) {
            dialogTitle.setVisibility(View.GONE);
        } else {
            dialogTitle.setText(title);
        }

        final TextView messageText = ((TextView) findViewById(R.id.tv_message));
        messageText.setText(message);

        final TextView cancelButtonText = ((TextView) findViewById(R.id.tv_cancel));
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButtonText.setText(cancelText);
        }
        cancelButtonText.setEnabled(cancelEnabled);
        // The custom color is applied first, so for a disabled button the grey set below wins even
        // when a color was given.
        if (cancelColor != 0) {
            cancelButtonText.setTextColor(cancelColor);
        }
        if (!cancelEnabled) {
            // The grey is resolved from the application instance's resources and theme rather than
            // from this dialog's context.
            cancelButtonText.setTextColor(ResourcesCompat.getColor(PremiumBoxApplication.getInstance().getResources(), R.color.darker_gray, PremiumBoxApplication.getInstance().getTheme()));
        }
        cancelButtonText.setOnClickListener(v -> onCancelClicked(v));

        final TextView okButtonText = ((TextView) findViewById(R.id.tv_ok));
        if (!TextUtils.isEmpty(okText)) {
            okButtonText.setText(okText);
        }
        okButtonText.setEnabled(okEnabled);
        if (okColor != 0) {
            okButtonText.setTextColor(okColor);
        }
        if (!okEnabled) {
            okButtonText.setTextColor(ResourcesCompat.getColor(PremiumBoxApplication.getInstance().getResources(), R.color.darker_gray, PremiumBoxApplication.getInstance().getTheme()));
        }
        okButtonText.setOnClickListener(v -> onOkClicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_iosstyle_message_dialog);

        populate();
    }
}
