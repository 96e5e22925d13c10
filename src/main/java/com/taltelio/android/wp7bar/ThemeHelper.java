/*
 * Captures the screen-size class and whether the TV feature is present when the helper is built,
 * and derives a theme action name from the application's package name. It can also relaunch the
 * application's launch activity.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public final class ThemeHelper
{
    public final static String logTag = ThemeHelper.class.getSimpleName();
    public final static String packageName = ThemeHelper.class.getPackage().getName();
    
    /**
     * This is built from the Java package of this class, whereas `themeAction` uses the installed
     * package name, and the two can differ.
     */
    public final static String packageThemeAction = packageName + ".THEME";
    
    private final Context context;
    private final String ownPackageName, themeAction;
    private final boolean isXLarge, isLarge, isTv;

    private boolean initialized = false;

    /**
     * The public constructor passes the package name from the caller's context, and the helper
     * keeps the application context.
     */
    private ThemeHelper(final Context context, final String ownPackageName)
    {
        this.context = context.getApplicationContext();
        this.ownPackageName = ownPackageName;
        themeAction = this.ownPackageName + ".THEME";
        isXLarge   = isScreenSize(Configuration.SCREENLAYOUT_SIZE_XLARGE);
        isLarge    = isScreenSize(Configuration.SCREENLAYOUT_SIZE_LARGE);
        isTv = this.context.getPackageManager().hasSystemFeature("com.google.android.tv");
    }
    
    public ThemeHelper(final Context context)
    {
        this(context.getApplicationContext(), context.getPackageName());
    }

    private boolean isScreenSize(final int screenSize)
    {
        boolean result = false;
        final Configuration configuration = context.getResources().getConfiguration();
        try
        {
            // The check is an exact match on the masked size bits, so an XLARGE screen sets
            // `isXLarge` but leaves `isLarge` false.
            result = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == screenSize;
        }
        catch (Throwable e)
        {
            Log.w(logTag, "Could not determine screen largeness.", e);
        }
        return result;
    }
    
    public final void restartApp()
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // `NEW_TASK` is needed because the start comes from the application context rather than an
        // Activity. `CLEAR_TOP` drops any activities above an existing instance of the launch
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
