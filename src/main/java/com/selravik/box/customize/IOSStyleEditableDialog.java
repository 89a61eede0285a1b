/*
 * Shows a title and a text field prefilled with the given content, which starts fully selected,
 * plus cancel and OK controls. Cancel calls the listener's onCancel, and OK passes the field's
 * current text to onOk. Neither control dismisses the dialog here, so closing it is left to the
 * listener.
 */
package com.selravik.box.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selravik.box.R;
import com.selravik.box.listener.OnIOSStyleEditableDialogButtonClickListener;

public class IOSStyleEditableDialog extends Dialog {

    private final Context m_Context;
    private final String m_strTitle;
    private final String m_strContent;
    private final OnIOSStyleEditableDialogButtonClickListener m_listenerOnIOSStyleEditableDialogButtonClick;

    private EditText m_etEditable = null;
    /**
     * Stays empty unless the six-argument constructor is used. An empty or null hint keeps the
     * layout's own hint.
     */
    private String m_strHint = "";
    public IOSStyleEditableDialog(Context context, int theme, String title, String content, OnIOSStyleEditableDialogButtonClickListener listenerOnIOSStyleEditableDialogButtonClick) {

        super(context, theme);
        m_Context = context;
        m_strTitle = title;
        m_strContent = content;
        m_listenerOnIOSStyleEditableDialogButtonClick = listenerOnIOSStyleEditableDialogButtonClick;
    }

    public IOSStyleEditableDialog(Context context, int theme, String title, String content, String hint, OnIOSStyleEditableDialogButtonClickListener listenerOnIOSStyleEditableDialogButtonClick) {

        super(context, theme);
        m_Context = context;
        m_strTitle = title;
        m_strContent = content;
        m_strHint = hint;
        m_listenerOnIOSStyleEditableDialogButtonClick = listenerOnIOSStyleEditableDialogButtonClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_iosstyle_editable_dialog);

        init();
    }

    protected void init() {

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(m_strTitle);

        m_etEditable = findViewById(R.id.et_name);
        m_etEditable.setText(m_strContent);

        // The hint colour is changed only when a custom hint is applied.
        if (!TextUtils.isEmpty(m_strHint)) {
            m_etEditable.setHintTextColor(ContextCompat.getColor(m_Context, R.color.lighter_gray));
            m_etEditable.setHint(m_strHint);
        }

        // Selects the whole prefilled text so typing replaces it. m_strContent must be non-null,
        // or length() throws NullPointerException.
        m_etEditable.setSelection(0, m_strContent.length());
        m_etEditable.setFocusable(true);

        TextView tvCancel = findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(v -> m_listenerOnIOSStyleEditableDialogButtonClick.onCancel());

        TextView tvOk = findViewById(R.id.tv_ok);
        tvOk.setOnClickListener(v -> m_listenerOnIOSStyleEditableDialogButtonClick.onOk(m_etEditable.getText().toString()));
    }
}
