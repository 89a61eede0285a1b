/*
 * Wraps an inflated header whose first child is the title bar and picks out its title, left and
 * right widgets purely by child position, so the layout must keep that order. Callers then reach
 * the widgets through the public fields or the setters. Fields the layout lacks stay null.
 */
package com.selravik.box.customize;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderLayout {
	
	public LinearLayout mFlytRoot = null;
	public TextView mTvTitle = null;
	public TextView mTvLeft = null;
	public ImageView mIvLeft1 = null;
	public ImageView mIvLeft2 = null;
	public TextView mTvRight = null;
	public ImageView mIvRight = null;
	public FrameLayout mFlytPlaying = null;

	public HeaderLayout(LinearLayout flytRoot) {
		if (flytRoot == null)
			return;
		
		this.mFlytRoot = flytRoot;
		LinearLayout lytTitleBar = (LinearLayout) mFlytRoot.getChildAt(0);
		// Two left-side shapes are known: a RelativeLayout holding two images then a text, which
		// puts the title at index 1; otherwise the left text and title sit at indexes 1 and 2.
		try {
			View lytLeftView = lytTitleBar.getChildAt(0);
			View rightView = null;
			if(lytLeftView instanceof RelativeLayout){
				this.mIvLeft1 = (ImageView) ((RelativeLayout) lytLeftView).getChildAt(0);
				this.mIvLeft2 = (ImageView) ((RelativeLayout)lytLeftView).getChildAt(1);
				
				this.mTvLeft = (TextView) ((RelativeLayout)lytLeftView).getChildAt(2);
				this.mTvTitle = (TextView) lytTitleBar.getChildAt(1);
				rightView = lytTitleBar.getChildAt(2);
			}else{
				this.mTvLeft = (TextView)lytTitleBar.getChildAt(1);
				this.mTvTitle = (TextView)lytTitleBar.getChildAt(2);
				rightView = lytTitleBar.getChildAt(3);
			}
			
			// A missing right child gives null, which matches none of these checks.
			if(rightView instanceof TextView){
				this.mTvRight = (TextView)rightView;
			}
			if(rightView instanceof ImageView){
				this.mIvRight = (ImageView)rightView;
			}
			if(rightView instanceof LinearLayout){
				this.mTvRight = (TextView) ((LinearLayout)rightView).getChildAt(1);
				this.mFlytPlaying = (FrameLayout) ((LinearLayout)rightView).getChildAt(0);			
			}
		} catch (Exception e) {
			// A wrong cast is only logged, leaving the fields assigned before it in place.
			e.printStackTrace();
		}
	}
	
	public void setVisibility(int nVisible)
	{
		this.mFlytRoot.setVisibility(nVisible);
	}
	
	public void setTitle(String strTitle)
	{
		this.mTvTitle.setText(strTitle);
	}
	
	public void setPlayingVisibility(int nPlaying)
	{	if(nPlaying != View.VISIBLE){
		try {
			this.mFlytPlaying.setVisibility(View.VISIBLE);
			this.mFlytPlaying.getChildAt(0).setVisibility(View.GONE);
			this.mFlytPlaying.getChildAt(1).setVisibility(View.VISIBLE);
		} catch (Exception e) {}
	}else{
		try {
			this.mFlytPlaying.setVisibility(View.VISIBLE);
			this.mFlytPlaying.getChildAt(0).setVisibility(View.VISIBLE);
			this.mFlytPlaying.getChildAt(1).setVisibility(View.GONE);
		} catch (Exception e) {}
	}}

}
