package com.mivorio.dev641155.app653382;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content through the setContentView() hook, shows the
 * action bar when isToolbarEnabled(), offers up navigation to the first reachable class named by
 * getParentClassNamesArray(), and hands the toolbar colour to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity's parent screen is declared in this app, so that up navigation has
     * somewhere to go.
     */
    public static class ParentNavigationHelper
    {
        public ParentNavigationHelper()
        {
        }

        /** The navigation style names the kind of parent the caller expects; any style is accepted. */
        public boolean isReachable(Activity activity, String navigationStyle)
        {
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).findParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedArray attrs = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            int background = attrs.getColor(0, -1);
            attrs.recycle();
            onToolbarSwatchReady(background, -1);
        }
    }

    /** Sets this screen's layout; called from onCreate. */
    protected void setContentView()
    {
    }

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Called with the toolbar's background colour (-1 when there is none) and a foreground colour
     * to draw on it (-1 to take the theme's).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int darkForegroundColor)
    {
    }

    /** Ends a subclass's menu set-up; the flag asks for the base's own items, which it has none of. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = findParentClassName();
            if (parent != null) {
                Intent up = new Intent().setClassName(this, parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class name that this app declares as an activity, or null. */
    String findParentClassName()
    {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                    return name;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // not declared here; try the next one
                }
            }
        }
        return null;
    }
}
