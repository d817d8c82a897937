package com.mivorio.dev641155.app653382;

/**
 * Base of the top-level dashboard screens: they are the parents that the other screens navigate
 * up to, so they have no parent of their own.
 */
public abstract class DashboardActivity extends MivorioActivity
{
    @Override
    protected boolean isParentReachable()
    {
        return false;
    }
}
