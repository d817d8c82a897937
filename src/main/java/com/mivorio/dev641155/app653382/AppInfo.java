package com.mivorio.dev641155.app653382;

import android.content.Context;

/**
 * The app's name for the screens' share texts. The screens read an int key once in onCreate and
 * hand it back to getAppName; the key is the resource id of the application's label.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The key for getAppName: the application label's resource id (0 for a plain-text label). */
    public static int getAppNameKey(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: the label that the key names, or the application's label itself. */
    public static String getAppName(Context context, int key) {
        if (key != 0) {
            return context.getString(key);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
