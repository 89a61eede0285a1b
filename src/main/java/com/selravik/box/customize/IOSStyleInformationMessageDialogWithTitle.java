/*
 * Shows a title and message with a single OK control. Tapping OK always dismisses the dialog and
 * then calls onOk if a listener was supplied through the second constructor. With the first
 * constructor the listener stays null, so OK only closes the dialog.
 */
package com.selravik.box.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.listener.OnIOSStyleNotiMessageButtonClickListener;

public class IOSStyleInformationMessageDialogWithTitle extends Dialog {

    private final String m_strTitle;
    private final String m_strContent;
    private OnIOSStyleNotiMessageButtonClickListener m_Listener = null;

    public IOSStyleInformationMessageDialogWithTitle(Context context, int theme, String title, String message) {
        super(context, theme);
        m_strTitle = title;
        m_strContent = message;
    }

    public IOSStyleInformationMessageDialogWithTitle(Context context, int theme, String title, String message, OnIOSStyleNotiMessageButtonClickListener listener) {
        super(context, theme);
        m_strTitle = title;
        m_strContent = message;
        m_Listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_iosstyle_information_message_dialog_with_title);

        init();
    }

    protected void init() {

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(m_strTitle);

        TextView tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(m_strContent);

        TextView tvOk = findViewById(R.id.tv_ok);
        // Dismissal happens before the callback, and the null check lets the listener-free
        // constructor work.
        tvOk.setOnClickListener(v -> {
            dismiss();
            if (m_Listener != null)
                m_Listener.onOk();
        });
    }
}
