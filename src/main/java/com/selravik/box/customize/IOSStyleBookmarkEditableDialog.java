/*
 * Bookmark editor dialog: it shows the bookmark URL and its site icon and lets the user edit the
 * preselected title. Cancel and OK both dismiss the dialog before calling the listener, and OK
 * hands over the edited title text.
 */
package com.selravik.box.customize;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.R;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.listener.OnIOSStyleEditableDialogButtonClickListener;
import com.selravik.box.utils.ThumbnailLoader;

public class IOSStyleBookmarkEditableDialog extends Dialog {
	
	// widgets
	private EditText m_etTitle = null;
	
	// contexts
	private final Context m_Context;
	private final ThumbnailLoader m_loader;
	
	// variables
	private final String m_strTitle;
	private final String m_strContent;
	
	// listeners
	private final OnIOSStyleEditableDialogButtonClickListener m_listenerOnIOSStyleEditableDialogButtonClick;

	public IOSStyleBookmarkEditableDialog(Context context, int theme, String strTitle, String strContent,
			OnIOSStyleEditableDialogButtonClickListener listenerOnIOSStyleEditableDialogButtonClick,
			ThumbnailLoader loader) {
		super(context, theme);
		// Kept to reach resources for the fallback icon.
		m_Context = context;
		m_strTitle = strTitle;
		m_strContent = strContent;
		m_listenerOnIOSStyleEditableDialogButtonClick = listenerOnIOSStyleEditableDialogButtonClick;
		m_loader = loader;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_iosstyle_bookmark_editable_dialog);
		init();
	}

	protected void init() {
		TextView tvBookmarkUrl =  (TextView)findViewById(R.id.tv_bookmark_url);
		tvBookmarkUrl.setText(m_strContent);
		m_etTitle =(EditText)findViewById(R.id.et_bookmark_title);
		m_etTitle.setText(m_strTitle);
		// Selecting the whole title lets typing replace it; the title must not be null here.
		m_etTitle.setSelection(0, m_strTitle.length());
		m_etTitle.setFocusable(true);
		ImageView ivBookmarkThumb = (ImageView)findViewById(R.id.iv_bookmark_thumb);
		
		try {
			// The icon address is the page's domain name with /favicon.ico appended, wrapped in
			// the loader's HTTP scheme; any exception while building or loading it falls back to
			// the bundled bookmark icon.
			String strThumb = ImageDownloader.Scheme.HTTP.wrap(BrowserUtils.getDomainName(m_strContent) + "/favicon.ico");
			m_loader.displayThumbnail(strThumb, ivBookmarkThumb, false);
		} catch (Exception e) {
			ivBookmarkThumb.setImageBitmap(BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.ic_browser_bookmark));
		}
		
		TextView tvCancel = (TextView)this.findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(v -> {
			// Dismissing before the callback means the listener runs with the dialog already
			// closed.
			dismiss();
			m_listenerOnIOSStyleEditableDialogButtonClick.onCancel();
		});
		
		TextView tvOk = (TextView)this.findViewById(R.id.tv_ok);
		tvOk.setOnClickListener(v -> {
			dismiss();
			// The title is read at click time, so it carries the user's edits.
			m_listenerOnIOSStyleEditableDialogButtonClick.onOk(m_etTitle.getText().toString());
		});
	}
}
