package com.mivorio.dev641155.app653382;

/**
 * Process-wide configuration singleton, created on first use of its holder.
 */
public final class ConfigManager
{
    public static final class Holder
    {
        public static final ConfigManager INSTANCE = new ConfigManager();
    }

    private ConfigManager()
    {
    }
}
