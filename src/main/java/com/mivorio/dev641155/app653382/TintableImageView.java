/*
 * Extends ImageView with a color state list tint, read from XML or set in code, and applies it as
 * a color filter. The constructors read the tint attribute and apply it right away.
 * drawableStateChanged reapplies the tint when the list is stateful, so states such as pressed or
 * focused change the color. The filter uses the color for the current drawable state, with SRC_IN
 * as the default mode.
 */
package com.mivorio.dev641155.app653382;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadTintAttributes(context, attrs, defStyleAttr);
	}
	
	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		try {
			// With a null context no attributes are read and no tint is applied.
			if (context != null) {
				TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

				// A resource reference is resolved through AppCompatResources. A value of 0 means
				// the attribute is absent or holds a literal color, which is then read directly.
				int resourceId = ta.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (resourceId != 0) {
					tintList = AppCompatResources.getColorStateList(context, resourceId);
				} else {
					// Returns null when the attribute is absent, which makes applyTint do nothing.
					tintList = ta.getColorStateList(R.styleable.TintableImageView_tint);
				}
				
				ta.recycle();
				
				applyTint();
			}
		} catch (Resources.NotFoundException e) { }
	}
	
	private void applyTint() {
		if (tintList != null) {
			// Falls back to transparent when no state in the list matches.
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}
	
	/**
	 * The mode is stored even when the tint is null, but applyTint uses it only once a non-null
	 * list is set.
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tintList = tint;
		this.tintMode = tintMode;
		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
			invalidate();
		} else {
			// A null tint removes the color filter
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A list that is not stateful has a single color, which is already applied, so it is
		// skipped here.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
	
}
