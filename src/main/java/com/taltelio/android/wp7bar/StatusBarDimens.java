/*
 * Supplies the status bar height in pixels. A static initializer reads the platform's
 * status_bar_height and system_bar_height dimensions once, when the class loads.
 * getStatusBarHeight returns the cached status bar value or, when it is missing, a fixed estimate
 * for the default display's density.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class StatusBarDimens
{
    public final static String logTag = StatusBarDimens.class.getSimpleName();
    public final static String packageName = StatusBarDimens.class.getPackage().getName();
    
    private final static int
        statusBarHeightResId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"),
        systemBarHeightResId = Resources.getSystem().getIdentifier("system_bar_height", "dimen", "android");
    
    /**
     * -1 marks a dimension the platform did not provide or that could not be read;
     * getStatusBarHeight treats any value not above 0 as missing.
     */
    private static int
        statusBarHeight = -1,
        systemBarHeight = -1;
    /**
     * getIdentifier returns 0 for an unknown resource name, so the read is skipped then, and a
     * NotFoundException also leaves the value at -1.
     */
    static
    {
        if (statusBarHeightResId != 0)
            try { statusBarHeight = Resources.getSystem().getDimensionPixelSize(statusBarHeightResId); }
            catch (Resources.NotFoundException e) {}
        
        if (systemBarHeightResId != 0)
            try { systemBarHeight = Resources.getSystem().getDimensionPixelSize(systemBarHeightResId); }
            catch (Resources.NotFoundException e) {}
    }

    /**
     * Gets the status bar height.  The system dimension is used
     * if available, otherwise the height is estimated from the
     * screen density.
     * @param context The context.
     * @return The status bar height in pixels.
     */
    public final static int getStatusBarHeight(final Context context)
    {
        if (statusBarHeight > 0)
            return statusBarHeight;
        else
        {
            // Only this path uses the context, so it must be non-null here, while a cached height
            // returns without touching it.
            final DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
            
            display.getMetrics(metrics);
            
            // Fallback pixel heights per density bucket: low 19, medium 25, high 38, extra high
            // 50; any other bucket gets the medium value 25.
            switch (metrics.densityDpi)
            {
                case DisplayMetrics.DENSITY_LOW:
                    return 19;
                case DisplayMetrics.DENSITY_MEDIUM:
                    return 25;
                case DisplayMetrics.DENSITY_HIGH:
                    return 38;
                case DisplayMetrics.DENSITY_XHIGH:
                    return 50;
                default:
                    return 25;
            }
        }
    }
}
