/*
 * Shows progress for moving a batch of files: a title, a "done / total" count, a percentage, the
 * current file name and a progress bar. The views exist only after onCreate runs initViews, so
 * setTotal, setFileName and incrementProgress must be called after the dialog is shown. The done
 * count starts at 0 and only incrementProgress changes it.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.customize.progressbar.SaundProgressBar;

import app.listener.Cancellable;

public class MovingFilesDialog extends Dialog {
    private final boolean showCancel;
    private final Cancellable listener;
    private final String title;
    private TextView fileCountView = null;
    private TextView percentView = null;
    private TextView fileNameView = null;
    private SaundProgressBar progressBar = null;
    private int total = 0;
    private int done = 0;

    public MovingFilesDialog(Context context, int theme, String title, boolean showCancel, Cancellable callback) {
        super(context, theme);
        this.title = title;
        this.listener = callback;
        this.showCancel = showCancel;
    }

    /**
     * Cancel only notifies the callback; the dialog isn't dismissed here.
     */
    private void onCancelClicked(View view) {
        this.listener.cancel();
    }

    private void setPercentText(String text) {
        this.percentView.setText(text);
    }

    protected void initViews() {
        TextView titleView = this.findViewById(R.id.tv_title);
        titleView.setText(this.title);
        this.percentView = this.findViewById(R.id.tv_percent);
        this.fileCountView = this.findViewById(R.id.tv_filecount);
        this.fileNameView = this.findViewById(R.id.tv_filename);
        this.progressBar = this.findViewById(R.id.sb_progress);
        this.progressBar.setProgress(0);
        TextView cancelView = this.findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener((v) -> onCancelClicked(v));
        // The cancel view is still wired when hidden, but it can't be tapped while GONE.
        cancelView.setVisibility(this.showCancel ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("DefaultLocale")
    public void setTotal(int total) {
        // Resets the percent text and bar to 0 but keeps the current done count, which is shown
        // against the new total.
        this.total = total;
        this.fileCountView.setText(String.format("%1$d / %2$d", this.done, this.total));
        this.setPercentText("0%");
        this.setProgress2(0);
    }

    public void setProgress2(int progress) {
        this.progressBar.setProgress(progress);
    }

    public void setFileName(String fileName) {
        this.fileNameView.setText(fileName);
    }

    @SuppressLint("DefaultLocale")
    public void incrementProgress() {
        // done is increased before formatting, so the first call shows "1 / total".
        ++this.done;
        this.fileCountView.setText(String.format("%1$d / %2$d", this.done, this.total));
        // Example: 3 of 8 gives 0.375 × 100 = 37.5, which truncates to 37. With total 0 the
        // division gives Infinity and the cast yields Integer.MAX_VALUE.
        int ratio = ((int)((((float)this.done)) / ((float)this.total) * 100f));

        this.setPercentText(ratio + "%");
        this.setProgress2(ratio);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_moving_files_dialog);
        this.initViews();
    }
}
