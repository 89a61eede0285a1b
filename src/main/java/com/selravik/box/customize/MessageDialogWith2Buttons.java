/*
 * Shows a message with an optional title and two labelled buttons, built from strings given at
 * construction. The views are filled only in onCreate through init, after the layout has been set.
 * Each button reports the dialog's type to the listener, so one listener can tell several dialogs
 * apart. The dialog never dismisses itself, so the listener has to close it.
 */
package com.selravik.box.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selravik.box.R;

public class MessageDialogWith2Buttons extends Dialog {
    private final String m_title;
    private final String m_content;
    private final String m_button1_title;
    private final String m_button2_title;
    private final OnMessageDialogWith2ButtonClickListener m_listener;
    private final int m_type;

    public MessageDialogWith2Buttons(Context context, int themeResId, String title, String content, String bt1_title, String bt2_title, OnMessageDialogWith2ButtonClickListener listener, int type) {
        super(context, themeResId);

        m_title = title;
        m_content = content;
        m_button1_title = bt1_title;
        m_button2_title = bt2_title;
        m_listener = listener;
        m_type = type;
    }

    /**
     * findViewById returns the layout's views only after setContentView, so init must run after
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_message_dialog_with_2buttons);
        init();
    }

    protected void init() {
        TextView title = findViewById(R.id.tv_title);
        // A null or empty title removes the title view entirely, so no blank row is left.
        if (TextUtils.isEmpty(m_title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(m_title);
        }

        ((TextView) findViewById(R.id.tv_message)).setText(m_content);

        TextView button1 = findViewById(R.id.tv_button1);
        button1.setText(m_button1_title);
        // m_listener is used without a check, so a listener must be given before the buttons can
        // be clicked.
        button1.setOnClickListener(v -> m_listener.onButton1Click(m_type));

        TextView button2 = findViewById(R.id.tv_button2);
        button2.setText(m_button2_title);
        button2.setOnClickListener(v -> m_listener.onButton2Click(m_type));
    }

    /**
     * Both callbacks receive the type passed to the constructor, not a button index.
     */
    public interface OnMessageDialogWith2ButtonClickListener {
        void onButton1Click(int type);

        void onButton2Click(int type);
    }

}
