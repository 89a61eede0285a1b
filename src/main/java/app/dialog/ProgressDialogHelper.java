/*
 * Wraps a non-cancelable, untitled Dialog that shows a spinner layout for an Activity. show() and
 * dismiss() check the Activity's and the dialog's state first and catch any exception they throw,
 * so repeated or late calls do nothing instead of crashing.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;

import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;

public class ProgressDialogHelper {

	private final Activity activity;
	// Dialog showing a spinner
	private final Dialog dialog;

	public ProgressDialogHelper(final Activity activity) {

		this.activity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity);
		// If the Activity gives no inflater, the application instance is used to get one.
		if (inflater == null) {
			inflater = LayoutInflater.from(PremiumBoxApplication.getInstance());
		}
		// When the Activity is embedded in a parent, the dialog is attached to the parent instead.
		Context displayContext = activity.getParent() != null ? activity.getParent() : activity;

		dialog = new Dialog(displayContext, R.style.Theme_ProgressDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so back presses and outside touches leave it open; only dismiss() closes
		// it.
		dialog.setCancelable(false);

		try {
			dialog.setContentView(inflater.inflate(R.layout.layout_spinner, null));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismiss() {
		try {
			// Dismissing when it isn't showing does nothing.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show() {
		// Skips a finishing Activity and a dialog that is already showing, so calling twice shows
		// it once.
		if (activity != null && !activity.isFinishing() && dialog != null && !dialog.isShowing()) {
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
