/*
 * Provides a LinearLayout panel that reads an animation duration from its XML attributes, loads a
 * fade animation, and keeps its own visibility across saved instance state. The listener sets the
 * panel to GONE when an animation it is attached to ends. onSaveInstanceState stores the
 * visibility in SavedState after the parent state, and onRestoreInstanceState unpacks the parent
 * state first and then reapplies the visibility.
 */
package com.mivorio.dev641155.app653382;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private int animationDuration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	
	// Constructors
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// 300 ms is kept when the attribute is absent, matching the field default.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// The TypedArray must be recycled only after every attribute has been read from it.
		a.recycle();
		
		// Loaded once for each instance from the fade animation resource.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	// Listen for the end of animation so we can hide the view
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(android.view.animation.Animation animation) {
			// GONE, unlike INVISIBLE, removes the panel from layout, so its siblings take up the
			// freed space.
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(android.view.animation.Animation animation) {

		}

		@Override
		public void onAnimationStart(android.view.animation.Animation animation) {

		}
	};
	
	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		// Holds one of VISIBLE, INVISIBLE or GONE, as returned by getVisibility.
		ss.visibility = getVisibility();
		return ss;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast requires a state produced by onSaveInstanceState above; any other Parcelable
		// throws ClassCastException.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setVisibility(ss.visibility);
	}
	
	// Saved state holding a single int value for the panel
	static class SavedState extends BaseSavedState {
		int visibility;
		
		SavedState(Parcelable superState) {
			super(superState);
		}
		
		private SavedState(Parcel in) {
			super(in);
			// Reads must follow the same order as writeToParcel: parent fields first, then the
			// visibility int.
			visibility = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
		
		/**
		 * Parcelable needs this static CREATOR so the framework can rebuild SavedState from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
