/*
 * Shows a dialog with an optional title, a message and two labelled buttons. Each button reports
 * the position passed to the constructor, so a caller can tell which list item the dialog was
 * opened for. onCreate sets the layout and then fills and wires the views. Neither button
 * dismisses the dialog; that is left to the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selravik.box.R;

public class MessageDialogWith2Buttons extends Dialog {
    private final Listener listener;
    private final int position;
    private final String button1Text;
    private final String button2Text;
    private final String message;
    private final String title;

    public MessageDialogWith2Buttons(Context context, int theme, String title, String message, String button1Text,
                                     String button2Text, Listener listener, int position) {
        super(context, theme);
        this.title = title;
        this.message = message;
        this.button1Text = button1Text;
        this.button2Text = button2Text;
        this.listener = listener;
        this.position = position;
    }

    /**
     * Only the listener is called; the dialog stays open.
     */
    private void onButton1Click(View v) {
        this.listener.onFirstButtonClick(this.position);
    }

    private void onButton2Click(View v) {
        this.listener.onSecondButtonClick(this.position);
    }

    protected void initViews() {
        TextView titleView = this.findViewById(R.id.tv_title);
        // TextUtils.isEmpty covers both null and "", and either one hides the title view entirely.
        if(TextUtils.isEmpty(this.title)) {
            titleView.setVisibility(View.GONE);
        }
        else {
            titleView.setText(this.title);
        }

        ((TextView)this.findViewById(R.id.tv_message)).setText(this.message);
        TextView button1View = (TextView)this.findViewById(R.id.tv_button1);
        button1View.setText(this.button1Text);
        button1View.setOnClickListener((v) -> { onButton1Click(v);});
        TextView button2View = (TextView)this.findViewById(R.id.tv_button2);
        button2View.setText(this.button2Text);
        button2View.setOnClickListener((v) -> { onButton2Click(v);});
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because initViews finds every view in it.
        this.setContentView(R.layout.layout_message_dialog_with_2buttons);
        this.initViews();
    }

    /**
     * Both methods receive the position given to the constructor, unchanged.
     */
    public interface Listener {
        void onFirstButtonClick(int position);
        void onSecondButtonClick(int position);
    }
}
