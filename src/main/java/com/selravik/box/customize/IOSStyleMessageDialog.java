/*
 * Shows a message with an optional title and two controls whose labels can be overridden. Each
 * control calls its listener method and then dismisses the dialog. An empty or null title hides
 * the title view. Empty or null button labels keep the text the layout already provides.
 */
package com.selravik.box.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.listener.OnIOSStyleMessageDialogButtonClickListener;

public class IOSStyleMessageDialog extends Dialog {

    private final String m_strTitle;
    private final String m_strContent;
    private final String m_strCancel;
    private final String m_strOk;
    private final OnIOSStyleMessageDialogButtonClickListener m_listenerOnIOSStyleMessageDialogButtonClick;

    public IOSStyleMessageDialog(Context context, int theme, String title, String message,
                                 String ok, String cancel, OnIOSStyleMessageDialogButtonClickListener listenerOnIOSStyleMessageDialogButtonClick) {
        super(context, theme);
        m_strTitle = title;
        m_strContent = message;
        m_strOk = ok;
        m_strCancel = cancel;
        m_listenerOnIOSStyleMessageDialogButtonClick = listenerOnIOSStyleMessageDialogButtonClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_iosstyle_message_dialog);

        init();
    }

    protected void init() {

        TextView tvTitle = findViewById(R.id.tv_title);

        // TextUtils.isEmpty treats null and "" alike, so either hides the title.
        if (TextUtils.isEmpty(m_strTitle)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(m_strTitle);
        }

        TextView tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(m_strContent);

        TextView tvCancel = findViewById(R.id.tv_cancel);
        // Only a non-empty label replaces the layout's default cancel text; the same rule applies
        // to OK below.
        if (!TextUtils.isEmpty(m_strCancel)) {
            tvCancel.setText(m_strCancel);
        }

        // The listener is called before dismiss and without a null check, so the constructor's
        // listener must be non-null.
        tvCancel.setOnClickListener(v -> {
            m_listenerOnIOSStyleMessageDialogButtonClick.onCancel();
            dismiss();
        });

        TextView tvOk = findViewById(R.id.tv_ok);
        if (!TextUtils.isEmpty(m_strOk)) {
            tvOk.setText(m_strOk);
        }

        tvOk.setOnClickListener(v -> {
            m_listenerOnIOSStyleMessageDialogButtonClick.onOk();
            dismiss();
        });
    }
}
