/*
 * An ImageView that sizes itself so its drawable keeps its intrinsic aspect ratio, fitting the
 * width, the height or both, as chosen by a bit-flag XML attribute. The constructor reads the
 * flags, an optional ancestor view id and two ratios from styled attributes. onMeasure takes the
 * space inside the padding, may shrink it to a fraction of that ancestor's size, and then hands
 * exact specs built from the drawable's intrinsic size to ImageView. With no drawable, no usable
 * intrinsic size or no flag set, it measures like a plain ImageView.
 */
package com.mivorio.dev641155.app653382;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;

    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Bitmask of ADJUST_WIDTH and ADJUST_HEIGHT, so a value of 3 enables both; the default
        // NONE keeps plain ImageView measuring.
        int adjustFlags = a.getInt(R.styleable.AspectRatioImageView_adjust, NONE);
        adjustWidth = (adjustFlags & ADJUST_WIDTH) == ADJUST_WIDTH;
        adjustHeight = (adjustFlags & ADJUST_HEIGHT) == ADJUST_HEIGHT;

        // View.NO_ID disables the ancestor cap. The cap also applies only when a ratio differs
        // from 1.0.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray goes back to the pool here, so every attribute must be read before this
        // call.
        a.recycle();
    }

    private static final int NONE 			= 0x00;
    private static final int ADJUST_WIDTH	= 0x01;
    private static final int ADJUST_HEIGHT	= 0x02;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int pLeft  = this.getPaddingLeft();
        int pRight = this.getPaddingRight();
        int pTop   = this.getPaddingTop();
        int pBot   = this.getPaddingBottom();

        int dW = pLeft + pRight;
        int dH = pTop  + pBot;

        // Content space inside the padding; it is the upper bound for the scaled drawable and may
        // be shrunk by the ancestor cap below.
        double widthMax  = wSpecSize - dW;
        double heightMax = hSpecSize - dH;

        // See if we have a ratio quota.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Find the ancestor view with the given id
            View view = (View)this.getParent();
            // Walks up the parent chain and stops at the first view whose id matches; if none
            // matches, the bounds stay as they are.
            while (view != null) {
                if (view.getId() == parentId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        double parentWidth;
                        // A fixed layout size (> 0) is used directly, while MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's last measured size.
                        // Example: width 400, widthRatio 0.5 and 20 px of horizontal padding give
                        // 180.
                        if (params.width > 0) {
                            parentWidth = (params.width * widthRatio) - dW;
                        } else {
                            parentWidth = (view.getMeasuredWidth() * widthRatio) - dW;
                        }
                        double parentHeight;
                        if (params.height > 0) {
                            parentHeight = (params.height * heightRatio) - dH;
                        } else {
                            parentHeight = (view.getMeasuredHeight() * heightRatio) - dH;
                        }

                        // Need to apply non-zero measurements
                        if (parentHeight > 0 && heightMax > parentHeight) {
                            heightMax = parentHeight;
                        }
                        if (parentWidth > 0 && widthMax > parentWidth) {
                            widthMax = parentWidth;
                        }
                    }
                    // The search ends at the matching ancestor even when it has no layout params.
                    break;
                }
                view = (View)view.getParent();
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Scale within the given constrained space without crossing borders
                double origW = d.getIntrinsicWidth();
                double origH = d.getIntrinsicHeight();

                // Can't do anything until we have intrinsic sizes
                if (origW <= 0 || origH <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The smaller factor keeps both sides inside the bounds. Example: 300x500 of space
                // and a 100x200 drawable give factors 3 and 2.5, and 2.5 yields 250x500.
                double scaleByW = Math.abs(widthMax / origW);
                double scaleByH = Math.abs(heightMax / origH);
                double scale    = Math.min(scaleByW, scaleByH);

                // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding is
                // added back because EXACTLY specs cover the whole view.
                int dwidth  = (int)((origW * scale) + 0.5) + dW;
                int dheight = (int)((origH * scale) + 0.5) + dH;
                super.onMeasure(MeasureSpec.makeMeasureSpec(dwidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(dheight, MeasureSpec.EXACTLY));
            } else if (adjustWidth) {
                // Can't do anything until we have intrinsic sizes
                double origW = d.getIntrinsicWidth();
                if (origW <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double origH = d.getIntrinsicHeight();

                // Width stays as the parent asked and height follows the ratio. Example: widthMax
                // 300 and a 100x50 drawable give 150 plus the vertical padding.
                int dheight = (int)((widthMax * origH / origW) + 0.5) + dH;
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(dheight, MeasureSpec.EXACTLY));
            } else if (adjustHeight) {
                double origH = d.getIntrinsicHeight();
                if (origH <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double origW = d.getIntrinsicWidth();

                // Height stays as the parent asked and width follows the ratio. Example: heightMax
                // 200 and a 100x50 drawable give 400 plus the horizontal padding.
                int dwidth = (int)((origW * heightMax / origH) + 0.5) + dW;
                super.onMeasure(MeasureSpec.makeMeasureSpec(dwidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
