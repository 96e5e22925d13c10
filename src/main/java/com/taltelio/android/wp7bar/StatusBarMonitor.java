/*
 * Tracks whether the status bar takes screen space and which process is in the foreground,
 * reporting both to a StateListener. It adds a transparent, one-pixel-wide, full-height system
 * overlay window. Each layout pass or size change posts layoutRunnable, which subtracts the
 * overlay's height from the display height and passes the difference to updateVisibility. Through
 * reflection it registers a rotation watcher with the window manager service, keeping the rotation
 * used for display measurements, and a process observer with the activity manager, which reports
 * foreground changes. The constructor measures the display, registers the watcher, adds the
 * overlay and registers the observer, in that order.
 */
package com.taltelio.android.wp7bar;

import android.app.ActivityManager;
import android.app.IProcessObserver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.IRotationWatcher;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Utility class for keeping track of current foreground state info
 */
public final class StatusBarMonitor
{
    public final static String logTag = StatusBarMonitor.class.getSimpleName();
    public final static String packageName = StatusBarMonitor.class.getPackage().getName();

    /**
     * Static, so once any instance registers a rotation watcher, later instances skip registration
     * and report success without a watcher of their own.
     */
    private static boolean rotationWatchRegistered = false;

    private IProcessObserver.Stub processObserver;
    private IRotationWatcher.Stub rotationWatcher;
    private SystemUiListener systemUiListener;

    private StateListener callback;
    private WindowManager.LayoutParams layoutParams;
    private OverlayView overlayView;

    private final Handler handler = new Handler();
    private final ActivityManager activityManager;

    /**
     * visible starts false and changes only in updateVisibility; initialPending makes the first
     * measurement change nothing but itself.
     */
    private boolean
        visible = false,
        initialPending = true,
        watchersRegistered = false;

    /**
     * Integer.MAX_VALUE marks an unknown rotation. updateDisplaySize replaces it with the
     * display's rotation on its first run, and RotationWatcher keeps it current afterward.
     */
    private int rotation = Integer.MAX_VALUE, systemUiVisibility = 0;

    private boolean sizeValid = false, rotationWatchFailed = false;
    /**
     * With an accurate rotation, width holds the display's long side and height its short side.
     * processLimit stays 0 until getProcessLimit answers.
     */
    private int width = 0, height = 0, foregroundPid, foregroundUid, processLimit;

    private Context context;

    /**
     * Posting instead of running inline runs the measurement after the current layout pass ends,
     * on the looper of the thread that built the monitor.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public final void onGlobalLayout()
        {
            handler.post(layoutRunnable);
        }
    };

    /**
     * Turns the display height minus the overlay's height into a visibility reading. Example: a
     * display 800 pixels tall and an overlay 762 tall give 38, while an overlay as tall as the
     * display gives 0. Readings with no display height or no overlay are dropped, as are any
     * exceptions.
     */
    private final Runnable layoutRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            synchronized (this)
            {
                final int currentHeight = getHeight();
                final View view = overlayView;
                if (currentHeight > 0 && view != null)
                {
                    try
                    {
                        final int clientHeight = currentHeight - view.getHeight();
                        updateVisibility(clientHeight);
                    }
                    catch (Throwable t) {}
                }
            }
        }
    };

    /**
     * onVisibilityChanged is called from the handler's thread via layoutRunnable,
     * onForegroundChanged from the process observer's binder callback.
     */
    public interface StateListener
    {
        void onVisibilityChanged(final boolean newVisible);
        void onForegroundChanged(final int processId, final int uid);
    }

    private final class OverlayView extends View
    {
        public OverlayView(Context context)
        {
            super(context);
        }

        @Override
        protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * A new overlay size changes the result of layoutRunnable, so a measurement is queued.
         */
        @Override
        protected final void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            handler.post(layoutRunnable);
        }
    }

    /**
     * Stores the latest system UI visibility flags, only when they differ from the stored value.
     */
    private final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener
    {
        @Override
        public final void onSystemUiVisibilityChange(int visibility)
        {
            if (systemUiVisibility != visibility)
            {
                systemUiVisibility = visibility;
                if (callback != null)
                {
                    final StateListener listener = callback;
                    final int currentVisibility = systemUiVisibility;
                }
            }
        }
    }

    /**
     * Called by the window manager service once registered. It keeps rotation current, which
     * decides how getHeight and updateDisplaySize read the display metrics.
     */
    public final class RotationWatcher extends IRotationWatcher.Stub
    {
        @Override
        public final void onRotationChanged(final int newRotation) throws RemoteException
        {
            if (newRotation != rotation)
            {
                rotation = newRotation;
                if (callback != null)
                {
                    final StateListener listener = callback;
                    final int currentRotation = rotation;
                }
            }
        }
    }

    /**
     * Registered with the activity manager by registerActivityWatchers. Only foreground-activity
     * changes are handled; the other methods are required by IProcessObserver and ignore their
     * calls.
     */
    public final class ProcessObserver extends IProcessObserver.Stub
    {
        @Override
        public final void onForegroundActivitiesChanged(
            int pid,
            int uid,
            boolean foregroundActivities
            ) throws RemoteException
        {
            // Only a process that gains foreground activities is stored, and only when its pid or
            // uid differs from the last one; the listener is told of each change.
            if (foregroundActivities && (foregroundPid != pid || foregroundUid != uid))
            {
                foregroundPid = pid;
                foregroundUid = uid;
                if (callback != null)
                    callback.onForegroundChanged(foregroundPid, foregroundUid);
            }
        }

        @Override
        public final void onProcessDied(int pid, int uid) {}

        @Override
        public final void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {}

        @Override
        public final void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {}
    }

    /**
     * Query IWindowManager service.
     * @return The IWindowManager instance or null.
     */
    public final static IInterface getWindowService()
    {
        return ServiceHelper.getService(Context.WINDOW_SERVICE, "android.view.IWindowManager$Stub");
    }
    
    /**
     * Get the top Activity's pid/uid pair.
     * @return A int[2] with pid@0 and uid@1 or null.
     */
    public final int[] getForegroundPidUid()
    {
        // Looks only at the single top task. The first running process named after that package,
        // or listing it among its packages, wins. Returns null when nothing matches or no task
        // runs.
        final List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        if (taskList.isEmpty()) return null;
        final ActivityManager.RunningTaskInfo runningTaskInfo = taskList.get(0);
        final String foregroundPkg = runningTaskInfo.topActivity.getPackageName();
        int[] pidUid = null;

        List<ActivityManager.RunningAppProcessInfo> processes =
            activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : processes)
        {
            if (info.processName.equals(foregroundPkg))
                return new int[]{ info.pid, info.uid };
            else for (String pkg : info.pkgList)
            {
                if (pkg.equals(foregroundPkg))
                    return new int[]{ info.pid, info.uid };
            }
        }

        return pidUid;
    }

    /**
     * The unknown-rotation sentinel and rotations 0 and 180 all count as portrait.
     */
    private boolean isLandscape()
        { return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270; }

    /**
     * Calls the hidden watchRotation method on the window manager service by reflection. Returns
     * false when the service is missing or anything throws, such as a missing method. The
     * constructor stores that as rotationWatchFailed, which makes updateDisplaySize measure on
     * every call.
     */
    private final boolean registerRotationWatcher()
    {
        if (!rotationWatchRegistered)
        {
            final Object service = getWindowService();
            if (service == null) return false;
            
            try
            {
                Method m = service.getClass().getDeclaredMethod("watchRotation", IRotationWatcher.class);
                if (m == null) return false;
                
                m.setAccessible(true);
                // An existing watcher is reused, so a retry after a failed invoke registers the
                // same object.
                if (rotationWatcher == null) { rotationWatcher = new RotationWatcher(); }
                m.invoke(service, rotationWatcher);
                rotationWatchRegistered = true;
                
                return true;
            }
            catch (Throwable e) { return false; }
        }
        
        return true;
    }

    /**
     * A null watcher field selects registration and a non-null field selects unregistration. The
     * return value and watchersRegistered reflect the ProcessObserver block.
     */
    private final boolean registerActivityWatchers()
    {
        boolean success = false;
        final Object service = ServiceHelper.getService(
            Context.ACTIVITY_SERVICE, "android.app.ActivityManagerNative"
        );
        
        if (service == null) return success;

        //Query current process limit once.
        try
        {
            // 0 means not yet read, so each call retries the hidden getProcessLimit until one
            // succeeds; failures are ignored and leave it 0.
            if (processLimit == 0)
            {
                Method m = service.getClass().getDeclaredMethod("getProcessLimit");
                if (m != null)
                {
                    m.setAccessible(true);
                    processLimit = ((Integer) m.invoke(service)).intValue();
                }
            }
        }
        catch (Throwable e) {}
        
        //(Un)Register ProcessObserver
        try {
            Method m;
            if (processObserver == null)
            {
                // Assigned before the lookup, so if the lookup or invoke throws, the field stays
                // set and the next call takes the unregister branch.
                processObserver = new ProcessObserver();
                m = service.getClass().getDeclaredMethod("registerProcessObserver", IProcessObserver.class);
                if (m != null)
                {
                    m.setAccessible(true);
                    m.invoke(service, processObserver);
                }
            }
            else
            {
                m = service.getClass().getDeclaredMethod("unregisterProcessObserver", IProcessObserver.class);
                if (m != null)
                {
                    m.setAccessible(true);
                    m.invoke(service, processObserver);
                }
                // Cleared after unregistering so the following call registers a fresh observer.
                processObserver = null;
            }
            watchersRegistered = true;
            success = true;
        }
        catch (Throwable e) { watchersRegistered = false; }
        
        return success;
    }

    /**
     * Keeps the application context, so the monitor holds no reference to the given activity or
     * service context. Must run on a thread with a Looper, since the handler field binds to the
     * constructing thread's looper.
     */
    public StatusBarMonitor(Context context)
    {
        this.context = context.getApplicationContext();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        
        updateDisplaySize();

        rotationWatchFailed = !registerRotationWatcher();
        addOverlay();

        registerActivityWatchers();
    }

    /**
     * Get the display height in pixels for the current rotation.
     * @return The display height.
     */
    public final int getHeight()
    {
        updateDisplaySize();
        // Portrait metrics of 480x800 give width 800 and height 480, so width 800 is returned.
        // Landscape metrics of 800x480 give height 480, which is returned. Either way the result
        // is the metrics' heightPixels.
        return isLandscape() ? height : width;
    }

    @SuppressWarnings("deprecation")
    private final void updateDisplaySize()
    {
        //Update display size measurements
        if (!(width <= 0 || height <= 0 || sizeValid || rotationWatchFailed)) return;

        // The guard above returns early only when both sizes are positive, sizeValid is false and
        // the rotation watcher registered. After a measurement with positive sizes sizeValid is
        // true, so later calls measure again.
        final DisplayMetrics dm = new DisplayMetrics();

        Display display = getWindowManager().getDefaultDisplay();

        // First run only: the sentinel is replaced by the display's rotation, read with
        // getOrientation before Froyo, where getRotation does not exist.
        if (rotation == Integer.MAX_VALUE) { rotation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            ? display.getRotation()
            : display.getOrientation();
        }

        display.getMetrics(dm);

        try
        {
            final boolean land = isLandscape();
            width = land
                ? dm.widthPixels
                : dm.heightPixels;
            height = land
                ? dm.heightPixels
                : dm.widthPixels;
            sizeValid = width > 0 && height > 0;
        }
        catch (Throwable t) {}
    }

    // Overlay.
    private final void removeOverlay()
    {
        final OverlayView view = overlayView;
        if (view != null)
        {
            try
            {
                final ViewTreeObserver observer = view.getViewTreeObserver();
                // Removing a listener from a dead observer throws, so removal is attempted only
                // while the observer is alive.
                if (observer.isAlive())
                    observer.removeGlobalOnLayoutListener(layoutListener);
            }
            catch (Throwable t) {}

            try { getWindowManager().removeView(view); }
            catch (Throwable t) {}
        }
        // Cleared even when removal failed, so layoutRunnable drops any readings still queued.
        overlayView = null;
    }

    private final WindowManager.LayoutParams createLayoutParams()
    {
        // One pixel wide and as tall as the parent, with gravity LEFT and FILL_VERTICAL, so the
        // window spans the left edge from top to bottom. The not-focusable and not-touchable flags
        // leave input to the windows beneath, and the transparent format keeps it unseen.
        layoutParams = new WindowManager.LayoutParams(
            1,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
            PixelFormat.TRANSPARENT
        );

        layoutParams.gravity = Gravity.LEFT | Gravity.FILL_VERTICAL;
        layoutParams.setTitle(context.getResources().getString(R.string.fullscreen_window));
        layoutParams.packageName = packageName;

        //Flag the window as having system UI listeners via reflection.
        if (layoutParams != null)
        {
            try
            {
                final Field field = layoutParams.getClass().
                    getDeclaredField("hasSystemUiListeners");

                if (field != null)
                {
                    field.setAccessible(true);
                    field.setBoolean(layoutParams, true);
                }
            }
            catch (NoSuchFieldError e) {}
            catch (NoSuchFieldException e) {}
            catch (Throwable t)
            {
                Log.w(logTag, "Could not set `hasSystemUiListeners` Field.", t);
            }
        }

        return layoutParams;
    }

    /**
     * Calls removeOverlay first, so each monitor keeps at most one overlay window.
     */
    private synchronized final void addOverlay()
    {
        final WindowManager manager = getWindowManager();
//        Remove old overlay (if any).
        removeOverlay();
        overlayView = new OverlayView(context);
        overlayView.setBackgroundColor(Color.TRANSPARENT);

//      Monitor visibility changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            try
            {
                // setOnSystemUiVisibilityChangeListener exists only from Honeycomb on, hence the
                // version check above.
                systemUiListener = new SystemUiListener();
                overlayView.setOnSystemUiVisibilityChangeListener(systemUiListener);
            }
            catch (Throwable t)
            {
                Log.w(logTag, "Error monitoring SystemUi state.", t);
            }

        manager.addView(overlayView, createLayoutParams());
        // removeOverlay detaches this listener before removing the view.
        overlayView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public synchronized final boolean isVisible() { return visible; }

    private synchronized final WindowManager getWindowManager()
    {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Example: with visible false, a first reading of 0 only clears initialPending. A second
     * reading of 0 sets visible to true and calls onVisibilityChanged(true), and further equal
     * readings call nothing.
     */
    private synchronized final void updateVisibility(final int decorHeight)
    {
        final boolean nowVisible = (decorHeight == 0);
        //Ignore the very first update for the visibility callback.
        if (!initialPending && visible != nowVisible)
        {
            visible = nowVisible;
            if (callback != null) callback.onVisibilityChanged(visible);
        }
        initialPending = false;
    }

    public synchronized final void setCallback(StateListener callback)
    {
        this.callback = callback;
    }

    /**
     * Leaves no overlay behind, so no more visibility readings arrive from this monitor; the
     * rotation watcher stays registered.
     */
    public synchronized final void reset()
    {
        removeOverlay();
        registerActivityWatchers(); //Unregisters the watchers if registered, registers them otherwise.
    }
}
