package com.mivorio.dev641155.app653382;

/**
 * Process-wide settings singleton, created on first use of its holder.
 */
public final class AppSettings
{
    public static final class Holder
    {
        public static final AppSettings INSTANCE = new AppSettings();
    }

    private AppSettings()
    {
    }
}
