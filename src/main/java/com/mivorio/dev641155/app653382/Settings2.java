package com.mivorio.dev641155.app653382;

/**
 * Process-wide settings singleton, created on first use of its holder.
 */
public final class Settings2
{
    public static final class Holder
    {
        public static final Settings2 INSTANCE = new Settings2();
    }

    private Settings2()
    {
    }
}
