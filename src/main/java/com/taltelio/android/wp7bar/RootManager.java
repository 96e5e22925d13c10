/*
 * Hides and restores the system status bar through root shell commands, and checks for root.
 * setStatusBarEnabled picks the SystemUI service component for the running API level and gets an
 * su binary from findSuBinary. It then runs either an am startservice command or a service call
 * through su, blocking until the shell exits. hasSu and findBinary look for su first in the
 * mounted paths held by RootToolsState, calling ShellUtils.init when that set is null, and then in
 * a fixed directory list. Each hit is recorded in the shared foundPaths list. checkRootAccess runs
 * id through ShellUtils and returns the flag RootToolsState holds afterward.
 */
package com.taltelio.android.wp7bar;

import android.content.ComponentName;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RootManager
{
    public static final String logTag = RootManager.class.getSimpleName();
    
    /**
     * Holds the directories where the last findBinary call found its binary. Each call clears it
     * first, so it is shared by every caller and reflects only the latest search.
     */
    public static List<String> foundPaths = new ArrayList<String>();
    
    public final static ComponentName systemUiService = new ComponentName("com.android.systemui", "com.android.systemui.SystemUIService");
    public final static ComponentName statusBarService = new ComponentName("com.android.systemui", "com.android.systemui.statusbar.StatusBarService");
    
    /**
     * Checked in this order by findSuBinary; the first entry that exists as a regular file wins.
     */
    public final static String[] suPaths = {
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/sd/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su"
    };

    /**
     * Returns the first suPaths entry that exists and is a file, or the empty string when none
     * does. setStatusBarEnabled passes the result straight to exec as the program to run.
     */
    private static String findSuBinary()
    {
        String suPath = "";
        for (String path : suPaths) {
            File suBin = new File(path);
            if (suBin.exists() && suBin.isFile()) {
                suPath = path;
                break;
            }
        }

        return suPath;
    }

    /**
     * flattenToString gives the full package/class form, e.g.
     * com.android.systemui/com.android.systemui.SystemUIService, which the am startservice -n
     * argument takes as is.
     */
    private final static String getStatusBarComponent()
    {
//        SystemUIService from Honeycomb on, StatusBarService before.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            ? systemUiService.flattenToString()
            : statusBarService.flattenToString();
    }

    /**
     * Whether or not the device runs an API level from 9 up to 13.
     */
    public final static boolean isLegacyVersion()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Runs one su -c command and waits for it. Enabling starts the status bar service by component
     * name; disabling sends a fixed service call to the activity service naming
     * com.android.systemui. Any exception, including a failed exec or an interrupted wait, is
     * logged and swallowed, so callers get no signal of failure.
     */
    public final static void setStatusBarEnabled(final boolean enabled)
    {
        Log.d(logTag,
            "System status is being " +
            (enabled ? "restored" : "removed") + " (" +
            getStatusBarComponent() + ")."
        );
       try
        {
            final Process runner = 
                (enabled)
                    ? Runtime.getRuntime().exec(new String[]{
                        findSuBinary(), "-c", "am startservice -n " + getStatusBarComponent()
                    })
                  : Runtime.getRuntime().exec(new String[]{
                        findSuBinary(), "-c", "service call activity 79 s16 com.android.systemui"
                    });
            
            // waitFor blocks the calling thread until the su shell exits, so the command has
            // finished before this method returns.
            if (runner != null)
                runner.waitFor();
        }
        catch (Exception e)
        {
            Log.e(logTag, "Could not turn the status bar " + 
                (enabled ? "on" : "off") + ".", e);
        }
    }

    /**
     * Whether or not the device has an `su` binary available to the system.
     */
    public final static boolean hasSu()
    {
        return findBinary("su");
    }

    /**
     * Looks for binaryName in two passes and returns true if either finds it. The first pass uses
     * RootToolsState.mountedPaths, calling ShellUtils.init when that set is null. An unavailable
     * shell throws to reach the catch, which logs and falls through. The second pass runs only
     * when the first found nothing.
     */
    private static boolean findBinary(final String binaryName)
    {
        boolean found = false;
        foundPaths.clear();
        
        Log.d(RootToolsState.version, "Checking for " + binaryName);
        
        try
        {
            Set<String> mountedPaths = null;
            if (RootToolsState.mountedPaths != null)
                mountedPaths = RootToolsState.mountedPaths;
            else
            {
                ShellUtils.init();
                if (!ShellUtils.isAvailable())
                    throw new Exception();
                else
                     mountedPaths = RootToolsState.mountedPaths;
            }
            
            // These entries lack a trailing slash, so the separator is added. A hit such as
            // /system/xbin is stored in foundPaths without one, and the loop does not stop at the
            // first hit.
            for (final String path : mountedPaths)
            {
                if (new File(path + "/" + binaryName).exists())
                {
                    Log.d(logTag, binaryName + " was found here: " + path);
                    foundPaths.add(path);
                    found = true;
                }
                else Log.d(logTag, binaryName + " was NOT found here: " + path);
            }
        }
        catch (Exception e)
        {
            Log.d(RootToolsState.version, binaryName + " was not found, more information MAY be available with Debugging on.");
            e.printStackTrace();
        }

        if (!found)
        {
            Log.d(logTag, "Trying second method.");
            Log.d(logTag, "Checking for " + binaryName);
            
            // Fallback directories end in a slash, so hits are stored as e.g. /system/xbin/,
            // unlike first-pass entries. Every directory is checked, so foundPaths can hold
            // several.
            final String paths[] = new String[]{
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/"
            };
            for (String path : paths)
            {
                if (new File(path + binaryName).exists())
                {
                    Log.d(logTag, binaryName + " was found here: " + path);
                    foundPaths.add(path);
                    found = true;
                }
                else Log.d(logTag, binaryName + " was NOT found here: " + path);
            }
        }
        
        return found;
    }

    /**
     * Runs `id` through the shell to determine whether or not
     * we have superuser access to this system.
     */
    public final static boolean checkRootAccess()
    {
        Log.d(logTag, "Checking for Root access");
        // Cleared before running id so the returned flag reflects only what happens during this
        // call, not an earlier check.
        RootToolsState.checkedRoot = false;
        
        ShellUtils.init();
        ShellUtils.execute(new String[]{"id"});
        return RootToolsState.checkedRoot;
    }
}
