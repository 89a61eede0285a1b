/*
 * Progress dialog for moving files: the caller sets a total with setFileCount, reports each
 * finished file with setSuccessCount, and the dialog shows a done/total counter, a percent label
 * and a progress bar. Widgets are looked up in init, which runs from onCreate, so the setters only
 * work once the dialog has been created. The cancel label forwards clicks to the listener and can
 * be hidden.
 */
package com.selravik.box.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.customize.progressbar.SaundProgressBar;
import com.selravik.box.listener.OnMovingFilesDialogListener;

public class FileMovingDialog extends Dialog {
	
	// member
	private final boolean m_bIsCancelButtonVisible;
	
	// widgets
	private TextView m_tvFileCount = null;
	private TextView m_tvPercent = null;
	private TextView m_tvFileName = null;
	private SaundProgressBar m_sbProgress = null;
	
	// variables
	private final String m_strTitle;
	/**
	 * Total number of files and the divisor for the percentage, so it must be set above zero
	 * before successes are reported.
	 */
	private int m_nFileCount = 0;
	private int m_nSuccessCount= 0;
	
	// listeners
	private final OnMovingFilesDialogListener _listener;

	public FileMovingDialog(Context context, int theme, String strTitle, boolean bIsCancelButtonVisible,
			OnMovingFilesDialogListener listener) {
		super(context, theme);
		m_strTitle = strTitle;
		_listener = listener;
		m_bIsCancelButtonVisible = bIsCancelButtonVisible;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_moving_files_dialog);
		init();
	}
	
	protected void init() {
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(m_strTitle);
		m_tvPercent = (TextView)findViewById(R.id.tv_percent);
		m_tvFileCount = (TextView)findViewById(R.id.tv_filecount);
		m_tvFileName 	= (TextView)findViewById(R.id.tv_filename);
		m_sbProgress = (SaundProgressBar)findViewById(R.id.sb_progress);
		m_sbProgress.setProgress(0);
		TextView tvCancel = (TextView)this.findViewById(R.id.tv_cancel);
		// The dialog does not dismiss itself here; closing is left to the listener.
		tvCancel.setOnClickListener(v -> _listener.onCancelClick());
		tvCancel.setVisibility(m_bIsCancelButtonVisible ? View.VISIBLE : View.GONE);
	}
	
	public void setFileName(String strName) {
		m_tvFileName.setText(strName);
	}
	
	/**
	 * Resets the percent label and bar to zero but keeps the success count already reached.
	 */
	public void setFileCount(int nFileCount) {
		m_nFileCount = nFileCount;
		m_tvFileCount.setText(String.format("%1$d / %2$d", m_nSuccessCount, m_nFileCount));
		
		this.setPercent("0%");
		this.setProgress(0);
	}
	
	/**
	 * Does the same as setFileName.
	 */
	public void setStartCount(String strFileName) {
		m_tvFileName.setText(strFileName);
	}
	
	public void setSuccessCount( ) {
		
		m_nSuccessCount++;
		m_tvFileCount.setText(String.format("%1$d / %2$d", m_nSuccessCount, m_nFileCount));
		
		// Float division avoids integer truncation to zero; the cast then floors, so 2 of 3 files
		// gives 66.
		int nCurPercent = (int) ((float) m_nSuccessCount / (float) m_nFileCount * 100);
		this.setPercent(nCurPercent + "%");
		this.setProgress(nCurPercent);
	}
	
	private void setPercent(String strPercent) {
		m_tvPercent.setText(strPercent);
	}
	
	public void setProgress(int nProgress) {
		m_sbProgress.setProgress(nProgress);
	}
}
