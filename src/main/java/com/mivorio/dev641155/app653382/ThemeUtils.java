package com.mivorio.dev641155.app653382;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the playlist screens' controls: the toolbar theme named by an attribute, a
 * context themed with it, and the colours the controls take from it.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute references, or 0 when the theme leaves it unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** A context that applies the given theme over the given context's own. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The active colour of a themed context: its primary text colour. */
    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The inactive colour of a themed context: its secondary text colour, else the fallback. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour that a theme attribute (such as colorPrimary) gives, or 0 when it is unset. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
