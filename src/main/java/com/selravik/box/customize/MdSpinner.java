/*
 * Wraps a modal, untitled loading dialog that is bound to an activity. The constructor builds the
 * dialog once, and show and hide then display or dismiss that same instance. Both calls do nothing
 * when they are not needed, and they swallow exceptions so a bad window state cannot crash the
 * caller.
 */
package com.selravik.box.customize;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.Window;

import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;

public class MdSpinner {
    private Dialog m_dialog;
    private Activity m_context;

    public MdSpinner(Activity context) {
        m_context = context;

        LayoutInflater from_inflater = LayoutInflater.from(context);
        // The application context's inflater is used when the activity gives none.
        if (from_inflater == null) {
            from_inflater = LayoutInflater.from(PremiumBoxApplication.getContext());
        }

        // An embedded activity has a parent, and the dialog is attached to that parent's window
        // instead.
        m_dialog = new Dialog((m_context.getParent() == null) ? m_context : m_context.getParent(), R.style.Theme_ProgressDialog);
        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so the back key does not close it and only hide()
        // removes it.
        m_dialog.setCancelable(false);
        try {
            m_dialog.setContentView(from_inflater.inflate(R.layout.layout_spinner, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        // A finishing activity is skipped because its window may already be going away.
        if (m_context == null || m_context.isFinishing()) {
            return;
        }

        if (m_dialog == null || m_dialog.isShowing()) {
            return;
        }

        try {
            m_dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide() {
        try {
            if (m_dialog != null && m_dialog.isShowing()) {
                m_dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
