/*
 * A LinearLayout panel that slides in from the bottom and slides out along its own height. slide()
 * flips the expanded flag and, when showing, pins the panel to the bottom of its parent with
 * RelativeLayout parameters. Animations combine a translate with, on hide only, a fade loaded from
 * resources. A listener sets the panel GONE once the hide animation ends, so the panel stays
 * visible while it animates out.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Starts false, so a first call to slide(false, …) returns without doing anything.
	 */
	boolean expanded = false;
	int duration = 300;

	Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Duration comes from styleable index 0, defaulting to 300 ms when the attribute is
		// absent.
		duration = a.getInt(0, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * Runs on the hide animation's end; a view hidden at once would cut the slide short.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override 
		public final void onAnimationStart(Animation animation) {}
		@Override 
		public final void onAnimationRepeat(Animation animation) {}
		@Override 
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
        }
	};
	
	public final void slide(boolean visible, boolean animate) {
		// Repeated calls with the same state do nothing and start no second animation.
		if (visible == expanded) return;
		
		final Rect bounds = new Rect();
		// True when some part of the panel is on screen; hiding is animated only then, and
		// otherwise it happens at once.
		boolean visibleLocal = this.getLocalVisibleRect(bounds);
		
		Animation slideAnimation = null;
		AnimationSet set = new AnimationSet(true);

		expanded = visible;
		if (expanded) {
			// Width fills the parent, height wraps content, and the panel is aligned to the
			// parent's bottom edge.
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			this.setLayoutParams(params);
			this.setVisibility(View.VISIBLE);

			if (animate) {
				// Starts one panel-height below and moves to rest. If the height is still 0
				// because the panel has not been measured, there is no visible motion.
				slideAnimation = new TranslateAnimation(0, 0, this.getHeight(), 0);
			}
		} else if (animate && visibleLocal) {
			slideAnimation = new TranslateAnimation(0, 0, 0, this.getHeight());
			((TranslateAnimation)slideAnimation).setAnimationListener(hideListener);
	        set.addAnimation(fadeAnimation);
		} else {
			setVisibility(View.GONE);
		}
		
		if (animate && slideAnimation != null) {
	        set.addAnimation(slideAnimation);

	        // The set's duration and its shared interpolator (AnimationSet(true)) override those
	        // of the child animations. Accelerate with factor 1.0 is a quadratic ease-in.
	        set.setDuration(duration);
	        set.setInterpolator(new AccelerateInterpolator(1.0f));
	        startAnimation(set);
	    }
	}
	
	static class SavedState extends BaseSavedState {
		int visibility;

		/**
		 * Fields are read in the same order writeToParcel writes them, with the superclass state
		 * first.
		 */
		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
		= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
