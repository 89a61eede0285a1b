/*
 * Runs a stack of child activities inside one activity group: each child's decor view becomes a
 * page in a ViewAnimator and slides horizontally in or out. Pushes go through startChildActivity
 * or startActivity, which give the child a unique id, record its intent, and show the newest page.
 * Pops go through finishChildActivity, onKeyDown or popToRootActivityAnimated, which destroy the
 * child and remove its view. mIdList, mIntents and the animator's child list must stay in step,
 * since the top page is shown at index mIdList.size() - 1. Subclasses seed a root page in onCreate
 * and map screen tags to targets in showNextActivity.
 */
package com.selravik.box.navigation;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import com.selravik.box.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class BaseNavActivity extends ActivityGroup {	

	protected LocalActivityManager mActivityManager;
	public ViewAnimator mAnimator;
	/**
	 * Ids of live children in push order; the bottom entry is the root page, which the pop methods
	 * never remove.
	 */
	public Stack<String> mIdList;	
	/**
	 * Intent each id was started with, kept until that child is destroyed so its class name can be
	 * read later.
	 */
	public Map<String, Intent> mIntents;
	
	/**
	 * Starts at 0 and is shared by both start methods, so every id gets a distinct numeric suffix.
	 */
	private int mSerial;
	private int mLongAnimTime;

	public boolean mIsAnimation;
	/**
	 * Class name of the child most recently started by startChildActivity, or of the child just
	 * removed by finishChildActivity or by the end-of-animation listener; subclasses read it to
	 * see what was last on the stack.
	 */
	public String strClassName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIdList = new Stack<String>();
		mIntents = new HashMap<String, Intent>();
		// The animator is the whole content view, so the group shows only the page the animator is
		// displaying.
		setContentView(mAnimator = new ViewAnimator(this));
		mActivityManager = getLocalActivityManager();
		// Duration in milliseconds for every slide built by getAnimation.
		mLongAnimTime = 150;
	}

	/**
	 * Forwards results to the child on top; that child must be a BaseActivity or the cast throws.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BaseActivity activity = (BaseActivity) mActivityManager.getCurrentActivity();
		if (activity != null) {
			activity.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		try {
			// Ids here look like "id0", "id1", and so on.
			String id = "id" + mSerial++;
			mIdList.push(id);
			mIntents.put(id, intent);			
			View view = mActivityManager.startActivity(id, intent).getDecorView();
			int nWidgetIndex = mIdList.size();
			// No slide for the first page; only pages pushed on top of another page animate.
			Animation inAnimation = nWidgetIndex > 1 ? getAnimation(intent, true, true) : null;
			Animation outAnimation = nWidgetIndex > 1 ? getAnimation(intent, true, false) : null;			
			mAnimator.setInAnimation(inAnimation);
			mAnimator.setOutAnimation(outAnimation);			
			mAnimator.addView(view);			
			mAnimator.setDisplayedChild(mIdList.size() - 1);			
		} catch (Exception e) {			
			e.printStackTrace();			
		}
	}

	/**
	 * Pushes a child whose id is parentId plus the serial, e.g. "BookmarkActivity3", then shows
	 * its view as the new top page.
	 */
	public void startChildActivity(String parentId, Intent intent, boolean animation) {
		String id = parentId + mSerial++;
		mIdList.push(id);
		mIntents.put(id, intent);
		// Throws if the intent has no component, so callers must build explicit intents.
		strClassName = intent.getComponent().getClassName();
		View view = mActivityManager.startActivity(id, intent).getDecorView();
		view.setClickable(true);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		mIsAnimation = animation;
		if(animation) {
			int nWidgetIndex = mIdList.size();
			Animation inAnimation = nWidgetIndex > 0 ? getAnimation(intent, true, true) : null;
			Animation outAnimation = nWidgetIndex > 0 ? getAnimation(intent, true, false) : null;
			mAnimator.setInAnimation(inAnimation);
			mAnimator.setOutAnimation(outAnimation);
			mAnimator.addView(view);			
			// The new view was appended last, so index size - 1 is the page just added.
			mAnimator.setDisplayedChild(mIdList.size() - 1);
		} else {
			mAnimator.setInAnimation(null);
			mAnimator.setOutAnimation(null);
			mAnimator.addView(view);			
			mAnimator.setDisplayedChild(mIdList.size() - 1);
		}

	}

	/**
	 * Pops the top child; with one entry or fewer nothing happens, so the root stays.
	 */
	public void finishChildActivity(Intent data, boolean animation) {
		String removedId;
		try {
			if (mIdList.size() > 1) {
				removedId = mIdList.pop();
				Intent intent = mIntents.get(removedId);				
				mIsAnimation = animation;
				// Animated pop: the page below slides in now and the popped child is destroyed
				// later, when the out animation ends.
				if(animation) {
					Animation inAnimation = getAnimation(intent, false, true);
					mAnimator.setInAnimation(inAnimation);
					Animation outAnimation = getAnimation(intent, false, false);
					// the removed activity is destroyed once the out animation ends
					outAnimation.setAnimationListener(new BackAnimationListener(removedId));
					mAnimator.setOutAnimation(outAnimation);					
					// mIdList is already popped, so size - 1 points at the page that becomes
					// visible.
					mAnimator.setDisplayedChild(mIdList.size() - 1);			
					mAnimator.invalidate();

				} else {					
					// Non-animated pop destroys the child straight away and brings back the page
					// below.
					strClassName = mIntents.get(removedId).getComponent().getClassName();
					mIntents.remove(removedId);
					View view = mActivityManager.destroyActivity(removedId, true).getDecorView();					
					mAnimator.setInAnimation(null);
					mAnimator.setOutAnimation(null);
					mAnimator.removeView(view);
					refreshTopContentView(mIdList.lastElement());	

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public void showNextActivity(int nextActivityTag, Intent data, boolean withAnim) {
		
	}

	/**
	 * Destroys every child above the root in one pass, newest first, and removes their views.
	 */
	public void popToRootActivityAnimated() {
		try {
			int count = mIdList.size();
			String removedId;
			View view;
			// count - 1 pops leave exactly the root; an empty stack gives zero pops.
			for (int i = 0; i < count-1; i++) {
				removedId = mIdList.pop();				
            	mIntents.remove(removedId);
            	view = mActivityManager.destroyActivity(removedId, true).getDecorView();
            	mAnimator.removeView(view);	

			}
			// Size is checked first because lastElement throws on an empty stack.
			if(mIdList.size()>0) refreshTopContentView(mIdList.lastElement());				
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-starts the class of the entry with this id under the same id, with CLEAR_TOP and
	 * SINGLE_TOP, so the LocalActivityManager targets the activity already held there rather than
	 * making a new id; null or empty ids are skipped.
	 */
	void refreshTopContentView(String id){

		if(id!=null && !"".equals(id)) {
			String className = mIntents.get(id).getComponent().getClassName();
	
			Intent topContentView;
			try {
				// Class.forName resolves the stored class name; a name that does not load is only
				// printed.
				topContentView = new Intent(this, Class.forName(className));
				topContentView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				mActivityManager.startActivity(id, topContentView);	
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
	
		}
	}

	/**
	 * Finishes an animated pop once the slide-out ends by destroying the child, removing its view
	 * and refreshing the page now on top.
	 */
	class BackAnimationListener implements Animation.AnimationListener {

		String mId;

		BackAnimationListener(String id) {
			this.mId = id;
		}

		public void onAnimationEnd(Animation animation) {
			if(mId!=null && !"".equals(mId)) {				
				// If the id has already been removed from mIntents, a later call for it does
				// nothing.
				if(mIntents!=null && mIntents.get(mId)!=null) {
					String className = mIntents.get(mId).getComponent().getClassName();
				
					strClassName = mIntents.get(mId).getComponent().getClassName();
					mIntents.remove(mId);
					View view = mActivityManager.destroyActivity(mId, true).getDecorView();
					mAnimator.removeView(view);	
					refreshTopContentView(mIdList.lastElement());	
				}
			}

		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}
	
	/**
	 * Back pops the top page with a slide while more than one page is stacked; at the root it
	 * sends the "com.selravik.box.app.exit" broadcast instead; other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;		
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			if (mIdList.size() > 1) {
				finishChildActivity(null, true);

			} else {
				Intent intent = new Intent("com.selravik.box.app.exit");
				sendBroadcast(intent);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Builds a horizontal slide measured in multiples of the view's own width: forward pages enter
	 * from the right and the old page leaves to the left, and backward moves are mirrored.
	 */
	protected Animation getAnimation(Intent intent, boolean bForward,
			boolean bIn) {
		Animation animation = null;
		if (bForward) {
			if (bIn) {
				// Forward in: starts one width to the right (1.0) and ends in place (0.0).
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
						1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.ABSOLUTE, 0.0f,
						Animation.ABSOLUTE, 0.0f);
			} else {
				// Forward out: moves from in place to one width to the left (-1.0).
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
						0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.ABSOLUTE, 0.0f,
						Animation.ABSOLUTE, 0.0f);
			}
		} else {
			if (bIn) {
				// Backward in: starts one width to the left and ends in place.
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
						-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.ABSOLUTE, 0.0f,
						Animation.ABSOLUTE, 0.0f);
			} else {
				// Backward out: moves from in place to one width to the right.
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
						0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.ABSOLUTE, 0.0f,
						Animation.ABSOLUTE, 0.0f);
			}
		}
		animation.setDuration(mLongAnimTime);
		return animation;
	}

}
