/*
 * Shows a dialog for editing a bookmark's title. The dialog shows the URL read-only, pre-fills the
 * title with all of it selected, and tries to load the site's favicon through the given
 * ThumbnailLoader. onCreate sets the layout and then runs initViews, which finds the views and
 * wires the two buttons. Each button dismisses the dialog and then reports to the listener: cancel
 * with no data, OK with the edited title text.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.R;

import app.browser2.ThumbnailLoader;
import com.selravik.box.browser.BrowserUtils;

import app.listener.EditDialogListener;

public class BookmarkEditDialog extends Dialog {
    private final EditDialogListener listener;
    private final String url;
    private final String title;
    private final ThumbnailLoader imageLoader;
    private EditText titleEdit;
    private final Context context;

    public BookmarkEditDialog(Context context, int styleInt, String title, String url, EditDialogListener callback, ThumbnailLoader imageLoader) {
        super(context, styleInt);
        this.titleEdit = null;
        this.context = context;
        this.title = title;
        this.url = url;
        this.listener = callback;
        this.imageLoader = imageLoader;
    }

    private void onCancelClick(View v) {
        this.dismiss();
        this.listener.onCancel();
    }

    /**
     * The dialog is dismissed before the callback, and the text is read from the still-existing
     * EditText.
     */
    private void onOkClick(View v) {
        this.dismiss();
        this.listener.onConfirm(this.titleEdit.getText().toString());
    }

    protected void initViews() {
        ((TextView)this.findViewById(R.id.tv_bookmark_url)).setText(this.url);
        this.titleEdit = (EditText)this.findViewById(R.id.et_bookmark_title);
        this.titleEdit.setText(this.title);
        // Selecting from 0 to the title length selects the whole title, so typing replaces it. A
        // null title would throw here.
        this.titleEdit.setSelection(0, this.title.length());
        this.titleEdit.setFocusable(true);
        ImageView thumbView = this.findViewById(R.id.iv_bookmark_thumb);

        try {
            // The favicon URL is the bookmark's domain plus "/favicon.ico", wrapped in the HTTP
            // scheme of the image loader.
            String faviconUrl = ImageDownloader.Scheme.HTTP.wrap(BrowserUtils.getDomainName(this.url) + "/favicon.ico");
            this.imageLoader.displayThumbnail(faviconUrl, thumbView, false);
        }
        catch(Exception e) {
            // If building the URL or starting the load throws, the bundled bookmark icon is shown
            // instead. A load that fails later is not caught here.
            thumbView.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_browser_bookmark));
        }

        ((TextView)this.findViewById(R.id.tv_cancel)).setOnClickListener((v) -> { onCancelClick(v);});
        ((TextView)this.findViewById(R.id.tv_ok)).setOnClickListener((v)-> { onOkClick(v);});
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        this.setContentView(R.layout.layout_iosstyle_bookmark_editable_dialog);
        this.initViews();
    }
}
