package com.mivorio.dev641155.app653382;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication
{
    private static Context appContext;
    private static Resources appResources;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex.install must follow super.attachBaseContext, so classes in secondary dex files
        // load before onCreate runs.
        MultiDex.install(this);
    }

    private a sdkInstance;

    /** The application context, for code without a Context; null until onCreate has run. */
    static Context getAppContext()
    {
        return appContext;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        sdkInstance = a.a;

        // Kept in statics for code without a Context; they stay null until onCreate has run.
        appResources = getResources();
        appContext = getApplicationContext();

        // Do these first to initialize them
        ConfigManager configManager = ConfigManager.Holder.INSTANCE;
        // Runs after ConfigManager's holder is loaded and before AppSettings's.
        Initializer.initialize();
        AppSettings settings = AppSettings.Holder.INSTANCE;

    }

}
