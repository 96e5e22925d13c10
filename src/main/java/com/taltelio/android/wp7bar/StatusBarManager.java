/*
 * Builds and manages a replacement status bar and an optional battery bar as floating system
 * windows, keeping their colors, visibility and window type in step with settings, screen state
 * and outside broadcasts. The constructor reads settings and prepares helpers, attach() inflates,
 * configures and adds the windows, and destroy() removes them and cancels scheduled status
 * provider work. Visual changes from callbacks and broadcasts go as commands in Message.arg1
 * through one handler, which also records the current background and icon color in barState.
 * Another process can restyle the bar for a while through an integration broadcast. While that
 * integration is active, other tinting broadcasts are ignored until the foreground process changes
 * or a restore request arrives.
 */
package com.taltelio.android.wp7bar;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.statusbar.BatteryMonitor;
import com.taltelio.android.wp7ui.statusbar.BatteryPercent;
import com.taltelio.android.wp7ui.statusbar.BatteryView;
import com.taltelio.android.wp7ui.statusbar.BluetoothMonitor;
import com.taltelio.android.wp7ui.statusbar.BluetoothView;
import com.taltelio.android.wp7ui.statusbar.CarrierView;
import com.taltelio.android.wp7ui.statusbar.ColorableView;
import com.taltelio.android.wp7ui.statusbar.DataView;
import com.taltelio.android.wp7ui.statusbar.LanguageMonitor;
import com.taltelio.android.wp7ui.statusbar.LanguageView;
import com.taltelio.android.wp7ui.statusbar.LocationMonitor;
import com.taltelio.android.wp7ui.statusbar.PhoneSignalMonitor;
import com.taltelio.android.wp7ui.statusbar.RingerModeMonitor;
import com.taltelio.android.wp7ui.statusbar.RingerView;
import com.taltelio.android.wp7ui.statusbar.RoamingView;
import com.taltelio.android.wp7ui.statusbar.SignalView;
import com.taltelio.android.wp7ui.statusbar.StatusBarView;
import com.taltelio.android.wp7ui.statusbar.StatusProvider;
import com.taltelio.android.wp7ui.statusbar.TimeProvider;
import com.taltelio.android.wp7ui.statusbar.WifiProvider;
import com.taltelio.android.wp7ui.statusbar.WifiView;
import com.taltelio.android.wp7ui.widget.WPDigitalClock;
import com.taltelio.android.wp7ui.widget.WPToast;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Receives StatusBarMonitor callbacks once the constructor registers it, and WPToast callbacks
 * through WPToast.setListener. The windows it adds are tracked only in this instance's fields, so
 * only destroy() or detach() on the same instance removes them.
 */
public final class StatusBarManager
    implements NotificationCache.NotificationListener, StatusBarMonitor.StateListener, WPToast.Listener
{
    public static final String LOG_TAG = StatusBarManager.class.getSimpleName();
    public static final String PACKAGE_NAME = StatusBarManager.class.getPackage().getName();

    /**
     * Actions handled by WPReceiver. The static block below adds the rest, so the one registration
     * in attach() covers accent, dialog, toast, banner and integration broadcasts.
     */
    private static final IntentFilter ACCENT_FILTER = new IntentFilter("com.taltelio.android.wp7ui.action.ACTIVITY");
    /**
     * Used only to register the SMS receiver; the static block adds the phone state action, so
     * that receiver gets both.
     */
    private static IntentFilter SMS_FILTER = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");

    static {
        ACCENT_FILTER.addAction("com.taltelio.android.wp7ui.action.DIALOG");
        ACCENT_FILTER.addAction("com.taltelio.android.wp7ui.action.TOAST");
        ACCENT_FILTER.addAction("com.exampledev.commons.action.BANNER_STATUS_UPDATE");
        ACCENT_FILTER.addAction("com.example.android.wp7bar.intent.INTEGRATE");

        SMS_FILTER.addAction("android.intent.action.PHONE_STATE");
    }

    /**
     * Resource id of the platform's status bar window animation style, or -1 when the lookup
     * throws. getIdentifier itself returns 0 for a missing name, so 0 is also possible, and both
     * param builders apply it as it is.
     */
    private static final int STATUS_BAR_STYLE;

    static {
        int animId = -1;
        try {
            animId = Resources.getSystem().getIdentifier("Animation_StatusBar", "style", "android");
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "Animation_StatusBar unavailable.", throwable);
        }
        STATUS_BAR_STYLE = animId;
    }

    /**
     * Base flags for the status bar window: not focusable and not touch modal, so key input and
     * touches outside the bar still reach the apps beneath. The window is also shown over the lock
     * screen and laid out from the screen's top edge.
     */
    private static int WINDOW_FLAGS =
            WindowManager.LayoutParams.FLAG_SPLIT_TOUCH |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
            WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    static {
        // The flag is looked up by name because the platform's LayoutParams may not declare it.
        // getWindowFlag returns Integer.MAX_VALUE as the not-found marker, and only a real value
        // is OR-ed in.
        int keepSurfaceAnimFlag = getWindowFlag("FLAG_KEEP_SURFACE_WHILE_ANIMATING");
        if(keepSurfaceAnimFlag != Integer.MAX_VALUE)
            WINDOW_FLAGS |= keepSurfaceAnimFlag;
    }

    private final Context context;
    private final StatusHandler handler;
    private final SettingsStore settings;
    /**
     * Created once by attach() and set back to null only by destroy(), and only when the window
     * was added at that time, so detach() keeps the view for reattach().
     */
    private StatusBarView statusBarView;
    private CmBatteryBar batteryBar;
    /**
     * Created only when the platform reports that the status bar can be hidden and root hiding is
     * off. Several paths skip visibility work when this is null, and postNotification treats null
     * as permission to show the popup.
     */
    private StatusBarMonitor screenMonitor;
    /**
     * Held softly so the overlay can be collected under memory pressure; each use here calls get()
     * and tolerates a null result.
     */
    private SoftReference<NotificationOverlay> notificationBridge;
    private SoftReference<SmsMessageReceiver> smsReceiver;
    /**
     * Styling requested by another process through the INTEGRATE broadcast, or null when no
     * integration is active. While it is set, WPReceiver ignores accent and banner broadcasts;
     * resetIntegration() clears it.
     */
    private IntegrationInfo integrationInfo;
    private final WPReceiver wpReceiver;
    private boolean screenOn = true;
    /**
     * Cached by createBatteryParams, so battery bar height, position, type and title are read from
     * settings only on the first call.
     */
    private WindowManager.LayoutParams batteryLayoutParams;
    /**
     * True while statusBarView is believed to be in the window manager. It decides whether
     * detach(), destroy() and applyWindowType remove the view and whether reattach() adds it.
     */
    private boolean statusBarAdded = false;
    /**
     * Holds the background and icon color the handler last applied; its pid, uid and version are
     * set to -1 and not read here. refreshIconColors uses it to restore the bar after an
     * integration ends.
     */
    private final IntegrationInfo barState;
    /**
     * One color per icon color key, in the key list's order, each falling back to the global icon
     * color when its preference is unset.
     */
    private final int[] iconColors;

    private TouchBlockerView touchBlocker;
    /**
     * Tracks whether touchBlocker is currently in the window manager, so that add and remove stay
     * paired.
     */
    private boolean touchBlockerAdded = false;
    /**
     * Set when the status bar window was removed by detach(), or during applyWindowType. While it
     * is true, applyWindowType returns at once, so only reattach() or a successful re-add in
     * applyWindowType clears it.
     */
    private boolean hidden = false;

    /**
     * Reads settings and prepares helpers but adds no windows; attach() must follow. The screen
     * state is sampled from PowerManager, so a first setScreenOn call with the same value does
     * nothing.
     */
    public StatusBarManager(Context context) {
        barState = new IntegrationInfo(-1, -1, -1);
        wpReceiver = new WPReceiver();
        handler = new StatusHandler();

        this.context = context;
        settings = SettingsStore.getInstance(context.getApplicationContext());

        ArrayList<String> iconColorPrefs = SettingsStore.getIconColorKeys();
        int color = settings.getIconColor();
        iconColors = new int[iconColorPrefs.size()];
        // Starts at -1 because the loop pre-increments; for example, three keys fill indexes 0, 1
        // and 2.
        int colorIndex = -1;
        for(String prefColor : iconColorPrefs)
            iconColors[++colorIndex] = settings.getIntPref(prefColor, color);

        screenOn = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();

        // Applies the saved theme choice to ThemeColors before attach() inflates any view.
        ThemeColors.setDarkTheme(settings.isThemeDark());

        WPToast.init();
        WPToast.setListener(this);

        final boolean isAccessibilityEnabled = settings.isAccessibilityServiceEnabled();
        final boolean handleSms = settings.isHandleSms();

        // Without a hideable system bar, or when root hiding is enabled, no monitor is created, so
        // onVisibilityChanged and onForegroundChanged never get calls from one.
        if(canHideStatusBar() && !settings.isRootHideSystem())
        {
            screenMonitor = new StatusBarMonitor(context.getApplicationContext());
            screenMonitor.setCallback(this);
        }

        // The overlay serves accessibility and SMS popups. The SMS receiver is handed the same
        // soft reference rather than an overlay of its own.
        if(isAccessibilityEnabled || handleSms)
            notificationBridge = new SoftReference<NotificationOverlay>(new NotificationOverlay(this));
        if(handleSms) {
            smsReceiver = new SoftReference<SmsMessageReceiver>(new SmsMessageReceiver(notificationBridge));
        }
    }

    /**
     * Integration colors are re-applied whenever an integration is active, whatever the value. The
     * posted command is inverted: true posts BAR_INVISIBLE and false posts BAR_VISIBLE. An
     * integration with commando set skips the visibility change, so the bar stays as
     * applyIntegrationColors left it.
     */
    @Override
    public final void onVisibilityChanged(boolean isVisible) {
        if(statusBarView != null) {
            if(integrationInfo != null && !isVisible)
                applyIntegrationColors();
            else if(integrationInfo != null && isVisible)
                applyIntegrationColors();
            if(integrationInfo == null || !Boolean.TRUE.equals(integrationInfo.getCommando())) {
                final Message m = Message.obtain();
                    m.arg1 = isVisible ? BAR_INVISIBLE : BAR_VISIBLE;
                handler.sendMessageDelayed(m, 10);
            }
        }
    }

    /**
     * A dark background posts SET_BACKGROUND with the current theme color. Otherwise it posts
     * ACCENT_OFF, whose handler ignores arg2 and restores the configured background color.
     */
    @Override
    public final void onBackgroundChanged(boolean isDark) {
        final Message m = Message.obtain();
            m.arg1 = isDark ? SET_BACKGROUND : ACCENT_OFF;
            m.arg2 = ThemeColors.getCurrentThemeColor();
        handler.sendMessage(m);
    }

    /**
     * Asks the window manager service through reflection. A missing method surfaces as an
     * exception, and every failure, including a null result failing to unbox, falls back to true.
     * Only an explicit false from the service returns false.
     */
    private static boolean canHideStatusBar() {
        try {
            final IInterface windowManagerService = StatusBarMonitor.getWindowService();
            final Method canStatusBarHideMethod =
                    windowManagerService.getClass().getMethod("canStatusBarHide");
            if(canStatusBarHideMethod != null) {
                canStatusBarHideMethod.setAccessible(true);
                return (Boolean)canStatusBarHideMethod.invoke(windowManagerService);
            }
            return true;
        }
        catch(NoSuchMethodError noSuchMethod) {
            return true;
        }
        catch(NoSuchMethodException noSuchMethod) {
            return true;
        }
        catch(Throwable ex) {
            return true;
        }
    }

    public final Context getContext() {
        return context;
    }

    public final SettingsStore getSettings() {
        return settings;
    }

    public final Handler getHandler() {
        return handler;
    }

    public final void ensureNotificationBridge() {
        if(notificationBridge == null)
            notificationBridge = new SoftReference<NotificationOverlay>(new NotificationOverlay(this));
    }

    public final boolean isStatusBarMissing() {
        return statusBarView == null;
    }

    public static final int getStatusBarStyle() {
        return STATUS_BAR_STYLE;
    }

    /**
     * Builds fresh params on each call, so callers may change type or flags without touching other
     * windows. A positive height override wins over the computed height. For example, an override
     * of 50 gives a 50 pixel window, while 0 falls back to StatusBarView.getStatusBarHeight.
     */
    private final WindowManager.LayoutParams createStatusBarParams() {
        Color.alpha(settings.getBackgroundColor());

        final int heightOverride = settings.getStatusbarHeightOverride();
        final int statusBarHeight = heightOverride > 0 ? heightOverride :
                StatusBarView.getStatusBarHeight(context);
        // With drop enabled the window is TYPE_SYSTEM_ERROR and receives touches for the
        // pull-down. Otherwise it is TYPE_SYSTEM_OVERLAY with FLAG_NOT_TOUCHABLE, so touches pass
        // through to what lies beneath.
        final WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    statusBarHeight,
                    settings.isDropEnabled() ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR :
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    settings.isDropEnabled() ? WINDOW_FLAGS :
                            WINDOW_FLAGS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

        //Set flags for lock screen notifications.
        if(settings.isPopupDismissLock() && NotificationOverlay.hasDisableKeyguardPermission(context))
            params.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

        // The brightness fields are set inside a catch-all, so a platform that rejects them still
        // gets usable params.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                //Automatic brightness.
                params.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            }
        } catch(Throwable ignored) { }

        // Anchors the window to the top edge across the full width.
        params.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;

        //Set the window title and corresponding package name.
        final String windowTitle = String.valueOf(
                context.getResources().getString(
                        R.string.window_title));
        params.setTitle(windowTitle);
        // Uses this class's package name, whereas the battery params use context.getPackageName().
        params.packageName = PACKAGE_NAME;

        // Skipped only when the style lookup threw.
        if(STATUS_BAR_STYLE != -1)
            params.windowAnimations = STATUS_BAR_STYLE;
        return params;
    }

    /**
     * Returns the cached params after the first call. The window type is TYPE_SYSTEM_OVERLAY
     * before Ice Cream Sandwich and TYPE_SYSTEM_ERROR from then on. The flags always include
     * FLAG_NOT_TOUCHABLE, so the battery bar never takes touches.
     */
    private final WindowManager.LayoutParams createBatteryParams() {
        if(batteryLayoutParams != null)
            return batteryLayoutParams;

        batteryLayoutParams =
                new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    settings.getBatteryBarHeight(),
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY :
                            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_SPLIT_TOUCH |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                //Automatic brightness.
                batteryLayoutParams.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                batteryLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            }
        } catch(Throwable ignored) { }

        // Position setting: 1 puts the bar at the bottom, 2 over the status bar's lower edge, 3
        // directly below it, and any other value at the top edge.
        switch(settings.getBatteryBarPosition()) {
            case 1: // Bottom of the screen.
                batteryLayoutParams.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
                break;
            case 2: // Over the lower edge of the status bar.
                batteryLayoutParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
                // Example: a 38 pixel status bar and a 4 pixel battery bar give y = 34, so the
                // battery bar covers the last 4 rows of the status bar. A battery bar taller than
                // the status bar clamps to 0.
                batteryLayoutParams.y = Math.max(0, StatusBarDimens.getStatusBarHeight(context.getApplicationContext()) -
                        settings.getBatteryBarHeight());
                batteryLayoutParams.x = 0;
                break;
            case 3: // Just under the status bar.
                batteryLayoutParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
                batteryLayoutParams.y = StatusBarDimens.getStatusBarHeight(context.getApplicationContext());
                break;
            default:
                batteryLayoutParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
                break;
        }

        //Set the window title and corresponding package name.
        final String windowTitle = String.valueOf(
                context.getResources().getString(
                        R.string.battery_window_title));
        batteryLayoutParams.setTitle(windowTitle);
        batteryLayoutParams.packageName = context.getPackageName();

        if(STATUS_BAR_STYLE != -1)
            batteryLayoutParams.windowAnimations = STATUS_BAR_STYLE;

        return batteryLayoutParams;
    }

    /**
     * Adds or removes a full-width window at the status bar's position that swallows every touch.
     * It copies the status bar params but forces TYPE_SYSTEM_ERROR and clears FLAG_NOT_TOUCHABLE,
     * since an untouchable window would let touches through. The flag makes repeated calls with
     * the same value do nothing. Any exception is swallowed, and the flag stays unchanged when an
     * add or remove fails.
     */
    public final void setTouchBlockerVisible(boolean visible) {
        try {
            if(context == null) return;
            final WindowManager windowManager = (WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE);
            if(windowManager == null) return;

            if(touchBlocker == null)
                touchBlocker = new TouchBlockerView(context.getApplicationContext());
            if(touchBlocker == null) return;

            if(visible && !touchBlockerAdded) {
                final WindowManager.LayoutParams statusBarParams = createStatusBarParams();
                    statusBarParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    statusBarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                windowManager.addView(touchBlocker, statusBarParams);
                touchBlockerAdded = true;
            } else if(!visible && touchBlockerAdded) {
                windowManager.removeView(touchBlocker);
                touchBlockerAdded = false;
            }
        } catch(Throwable ignored) { }
    }

    /**
     * Registers the broadcast receivers, then builds the status bar and battery bar, each only if
     * it doesn't exist yet. Every view is configured before addView. If destroy() removed an added
     * bar, that cleared statusBarView, so a later call builds a new one.
     */
    public final void attach() {
        final WindowManager windowManager = (WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE);
        final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        // Catch accent color changes.
        context.registerReceiver(wpReceiver, ACCENT_FILTER);
        // Registered only if the soft reference still resolves; once the receiver has been
        // collected, SMS handling stays off.
        final SmsMessageReceiver smsReceiver =
                this.smsReceiver != null ? this.smsReceiver.get() : null;
        if(this.smsReceiver != null && smsReceiver != null) {
            context.registerReceiver(smsReceiver, SMS_FILTER);
        }

        if(statusBarView == null && windowManager != null && layoutInflater != null) {
            // Inflated without a parent because the view becomes the root of its own window.
            statusBarView = (StatusBarView)layoutInflater.inflate(R.layout.statusbar, null);

            // Touches are consumed unless smooth pull-down is enabled.
            statusBarView.setTouchConsumed(!settings.isPulldownSmooth());

            statusBarView.setBackgroundColor(settings.getBackgroundColor());
            // barState mirrors each background and icon color the bar is given, so
            // refreshIconColors can restore them after an integration ends.
            barState.setBackground(settings.getBackgroundColor());
            statusBarView.setChildTextColor(settings.getIconColor());
            barState.setIconColor(settings.getIconColor());

            // Without drop, the pull-down is disabled. With drop on and the pull clock setting
            // set, the clock is hidden in the bar instead.
            if(!settings.isDropEnabled())
                statusBarView.disableDrop();
            else if(settings.isStatusbarPullClock())
                statusBarView.hideClock();

            if(!settings.isSwipeEnabled())
                statusBarView.setExpandAllowed(false);

            // Zero or a negative value keeps the view's own hide delay.
            final int dropDelay = settings.getDropDuration();
            if(dropDelay > 0)
                statusBarView.setHideDelaySeconds(dropDelay);

            // Counting battery level by tens is set on the shared BatteryMonitor even when no
            // battery bar is shown.
            BatteryMonitor.getInstance(context).setByTen(settings.isBatteryBarByten());

            // With a centered clock, the side clock is hidden and collapsed and the centered one
            // shown. Otherwise only the centered clock is collapsed.
            if(settings.isCenterClock()) {
                final WPDigitalClock clock = (WPDigitalClock)
                        statusBarView.findViewById(R.id.statusbar_clock);
                final WPDigitalClock centeredClock = (WPDigitalClock)
                        statusBarView.findViewById(R.id.statusbar_clock_centered);

                clock.setVisibility(View.GONE);
                clock.collapse();
                centeredClock.setVisibility(View.VISIBLE);
            } else {
                final WPDigitalClock centeredClock = (WPDigitalClock)
                        statusBarView.findViewById(R.id.statusbar_clock_centered);
                centeredClock.collapse();
            }

            // Apply icon colors.
            final ArrayList<String> iconPrefs = SettingsStore.getIconKeys();
            final ArrayList<String> iconColorPrefs = SettingsStore.getIconColorKeys();
            final int defaultIconColor = settings.getIconColor();
            // Only direct children of the bar are examined, so icons nested inside another layout
            // are not overridden, colored or hidden here.
            final int childCount = statusBarView.getChildCount();
            for(int i = 0; i < childCount; i++) {
                final View childView = statusBarView.getChildAt(i);

                // Apply carrier override.
                if(childView instanceof CarrierView) {
                    // A null or empty override leaves the carrier text unchanged.
                    final String carrierOverride = settings.getCarrierContent();
                    if(carrierOverride != null && carrierOverride.length() > 0)
                        ((CarrierView)childView).setOverrideText(carrierOverride);
                }

                // Hide wifi icon if need be.
                else if(childView instanceof DataView && settings.isDataWifi())
                    ((DataView)childView).setHideWifi(true);

                // A per-icon color is applied only where it differs from the global icon color
                // already set through setChildTextColor. applyIconColor also checks that the key
                // matches the child's type.
                for(String iconColorPref : iconColorPrefs) {
                    final int iconColor = settings.getIntPref(iconColorPref, defaultIconColor);
                    if(iconColor != defaultIconColor)
                        applyIconColor(iconColorPref, childView);
                }

                // Icon visibility keys default to true, so an icon is hidden only when its key is
                // explicitly false. Each key affects only a child of the matching type, and the
                // clock is collapsed rather than hidden.
                for(String iconPref : iconPrefs) {
                    if(!settings.getBooleanPref(iconPref, true) && iconPref != null && childView != null) {
                        //Hide child view.
                        if("icon_signal".equals(iconPref) &&
                                childView instanceof SignalView)
                            ((SignalView)childView).hide();
                        else if("icon_data".equals(iconPref) &&
                                childView instanceof DataView)
                            ((DataView)childView).hide();
                        else if("icon_carrier".equals(iconPref) &&
                                childView instanceof CarrierView)
                            ((CarrierView)childView).hide();
                        else if("icon_roaming".equals(iconPref) &&
                                childView instanceof RoamingView)
                            ((RoamingView)childView).hide();
                        else if("icon_wifi".equals(iconPref) &&
                                childView instanceof WifiView)
                            ((WifiView)childView).hide();
                        else if("icon_bluetooth".equals(iconPref) &&
                                childView instanceof BluetoothView)
                            ((BluetoothView)childView).hide();
                        else if("icon_ringer".equals(iconPref) &&
                                childView instanceof RingerView)
                            ((RingerView)childView).hide();
                        else if("icon_language".equals(iconPref) &&
                                childView instanceof LanguageView)
                            ((LanguageView)childView).hide();
                        else if("icon_battery_percent".equals(iconPref) &&
                                childView instanceof BatteryPercent)
                            ((BatteryPercent)childView).hide();
                        else if("icon_battery".equals(iconPref) &&
                                childView instanceof BatteryView)
                            ((BatteryView)childView).hide();
                        else if("icon_time".equals(iconPref) &&
                                childView instanceof WPDigitalClock)
                            ((WPDigitalClock)childView).collapse();
                    }
                }
            }

            // addView is not guarded here. If it throws, the exception leaves attach(),
            // statusBarAdded stays false and the battery bar is not built.
            windowManager.addView(statusBarView, createStatusBarParams());
            statusBarAdded = true;

            // Force a signal update when signal sense is enabled; the icons made the monitor on attach.
            if(PhoneSignalMonitor.isInitialized() && settings.isSignalSense())
                PhoneSignalMonitor.getInstance(context).forceUpdate();
        }

        // Built only when the battery bar setting is on. Style 1 rotates it, style 2 translates
        // it, and any other value keeps the default look.
        if(batteryBar == null && windowManager != null && settings.isBatteryBarPresent()) {
            batteryBar = new CmBatteryBar(context.getApplicationContext());
            switch(settings.getBatteryBarStyle()) {
                case 1:
                    batteryBar.setRotated();
                    break;
                case 2:
                    batteryBar.setTranslated();
                    break;
                default:
                    break;
            }
            batteryBar.setVisibility(View.VISIBLE);
            batteryBar.setAnimate(settings.isBatteryBarAnimate());

            // No flag records this add; later code treats a non-null batteryBar as present in the
            // window manager.
            windowManager.addView(batteryBar, createBatteryParams());
        }
    }

    /**
     * Applies a per-icon color to one child, but only when the key names that child's type and the
     * stored color differs from the global icon color. For example, a differing 'icon_wifi_color'
     * recolors a WifiView and leaves a SignalView untouched. ColorableView is tried before
     * TextView, so a view that is both gets setColor.
     */
    private final void applyIconColor(final String colorPrefKey, final View childView) {
        if(colorPrefKey == null || childView == null) return;

        // Each key pairs with exactly one view type; on a mismatch the method returns before
        // reading the preference.
        if(!(
            "icon_signal_color".equals(colorPrefKey) &&
                childView instanceof SignalView ||
            "icon_data_color".equals(colorPrefKey) &&
                childView instanceof DataView ||
            "icon_carrier_color".equals(colorPrefKey) &&
                childView instanceof CarrierView ||
            "icon_roaming_color".equals(colorPrefKey) &&
                childView instanceof RoamingView ||
            "icon_wifi_color".equals(colorPrefKey) &&
                childView instanceof WifiView ||
            "icon_bluetooth_color".equals(colorPrefKey) &&
                childView instanceof BluetoothView ||
            "icon_ringer_color".equals(colorPrefKey) &&
                childView instanceof RingerView ||
            "icon_language_color".equals(colorPrefKey) &&
                childView instanceof LanguageView ||
            "icon_battery_percent_color".equals(colorPrefKey) &&
                childView instanceof BatteryPercent ||
            "icon_battery_color".equals(colorPrefKey) &&
                childView instanceof BatteryView ||
            "icon_time_color".equals(colorPrefKey) &&
                childView instanceof WPDigitalClock
        )) return;

        final int defaultIconColor = settings.getIconColor();
        final int iconColor = settings.getIntPref(colorPrefKey, defaultIconColor);
        if(iconColor == defaultIconColor)
            return;

        if(childView instanceof ColorableView)
            ((ColorableView)childView).setColor(iconColor);
        else if(childView instanceof TextView)
            ((TextView)childView).setTextColor(iconColor);
    }

    /**
     * Passes a real change of screen state to the bar, the notification overlay and the battery
     * bar. It then re-posts the monitor's visibility with the same inverted mapping as
     * onVisibilityChanged. An unchanged value does nothing.
     */
    public final void setScreenOn(boolean on) {
        if(screenOn != on) {
            screenOn = on;
            if(statusBarView != null)
                statusBarView.onStateChanged(screenOn);
            NotificationOverlay outOverlay = null;
            if(notificationBridge != null)
                outOverlay = notificationBridge.get();

            if(outOverlay != null) outOverlay.setScreenOn(screenOn);

            if(batteryBar != null)
                batteryBar.onStateChanged(screenOn);

            if(handler != null && screenMonitor != null) {
                final Message m = Message.obtain();
                    m.arg1 = screenMonitor.isVisible() ? BAR_INVISIBLE : BAR_VISIBLE;
                handler.sendMessageDelayed(m, 10);
            }
        }
    }

    /**
     * Queues a SET_VISIBILITY command. The handler accepts only GONE, VISIBLE or INVISIBLE, and
     * acts only while a monitor exists and reports not visible. Before attach() has created the
     * bar this does nothing.
     */
    public final void applyVisibility(int visibility) {
        if(statusBarView == null || handler == null) return;
        final Message m = Message.obtain();
            m.arg1 = SET_VISIBILITY;
            m.arg2 = visibility;
        handler.sendMessage(m);
    }

    public final StatusBarView getStatusBarView() {
        return statusBarView;
    }

    /**
     * Tears down in order: the monitor, the receivers, the notification overlay, the windows, then
     * scheduled provider work. Each window removal swallows errors, so a window that was never
     * added or is already gone doesn't stop the rest.
     */
    public final void destroy() {
        if(screenMonitor != null) {
            screenMonitor.reset();
            screenMonitor = null;
        }

        // unregisterReceiver throws for a receiver that isn't registered; the catch lets destroy()
        // run even when attach() never ran.
        try { context.unregisterReceiver(wpReceiver); }
        catch(Throwable ignored) { }
        try {
            final SmsMessageReceiver smsReceiver =
                    this.smsReceiver != null ? this.smsReceiver.get() : null;
            if(smsReceiver != null) context.unregisterReceiver(smsReceiver);
        } catch(Throwable ignored) { }

        NotificationOverlay outOverlay = null;
        if(notificationBridge != null)
            outOverlay = notificationBridge.get();
        if(outOverlay != null) outOverlay.dismiss();
        // With the reference dropped, postNotification does nothing until
        // ensureNotificationBridge() creates a new overlay.
        notificationBridge = null;

        final WindowManager windowManager = (WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE);

        if(windowManager == null) return;
        // statusBarView is cleared only when the view was added; a bar removed by detach() keeps
        // its view reference.
        if(statusBarView != null && statusBarAdded) {
            try { windowManager.removeView(statusBarView); }
            catch(Throwable illegalArgument) { }
            statusBarAdded = false;
            statusBarView = null;
        }
        if(batteryBar != null) {
            try { windowManager.removeView(batteryBar); }
            catch(Throwable illegalArgument) { }
            batteryBar = null;
        }
        // Removal is tried whenever the view exists. If it wasn't added, the call throws and
        // touchBlockerAdded keeps its value.
        if(touchBlocker != null) {
            try {
                windowManager.removeView(touchBlocker);
                touchBlockerAdded = false;
            } catch(Throwable ignored) { }
        }

        // Only providers that already exist are gathered, so shutdown never creates a monitor just
        // to cancel it.
        ArrayList<StatusProvider> providers = new ArrayList<StatusProvider>();
        if(BatteryMonitor.isInstantiated())
            providers.add(BatteryMonitor.getInstance(context));
        if(BluetoothMonitor.isInstantiated())
            providers.add(BluetoothMonitor.getInstance(context));
        if(PhoneSignalMonitor.isInitialized())
            providers.add(PhoneSignalMonitor.getInstance(context));
        if(RingerModeMonitor.isInitialized())
            providers.add(RingerModeMonitor.getInstance(context));
        if(TimeProvider.isInitialized())
            providers.add(TimeProvider.getInstance(context));
        if(WifiProvider.isInitialized())
            providers.add(WifiProvider.getInstance(context));
        if(LanguageMonitor.isInstantiated())
            providers.add(LanguageMonitor.getInstance(context));
        if(LocationMonitor.isInstantiated())
            providers.add(LocationMonitor.getInstance(context));

        for(StatusProvider provider : providers) {
            if(provider != null) provider.cancelScheduled();
        }
    }

    /**
     * Turns the bar back into an untouchable TYPE_SYSTEM_OVERLAY window through applyWindowType.
     */
    public final void restoreOverlay() {
        applyWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
    }

    /**
     * Removes the status bar window but keeps the view and leaves the battery bar in place; hidden
     * makes applyWindowType ignore requests until reattach(). A removal error is swallowed, and
     * the flags are still updated.
     */
    public final void detach() {
        if(statusBarAdded) {
            final WindowManager windowManager = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE);
                try { windowManager.removeView(statusBarView);  }
                catch(Throwable illegalArgument) { }
            hidden = true;
            statusBarAdded = false;
        }
    }

    /**
     * Adds the kept view back with fresh params if it isn't attached, then removes the battery bar
     * and adds it again with its cached params. If addView throws, hidden and statusBarAdded keep
     * their previous values.
     */
    public final void reattach() {
        if(context == null) return;
        final WindowManager windowManager = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE);
        if(windowManager == null) return;
        try {
            if(!statusBarAdded)
                windowManager.addView(statusBarView, createStatusBarParams());
            hidden = false;
            statusBarAdded = true;
        } catch(Throwable windowAlreadyAdded) { }
        // Each step has its own catch, so a failed removal still allows the re-add; postInvalidate
        // then redraws the bar.
        if(batteryBar != null) {
            try { windowManager.removeView(batteryBar); }
            catch(Throwable ignored) { }
            try { windowManager.addView(batteryBar, createBatteryParams()); }
            catch(Throwable ignored) { }
            batteryBar.postInvalidate();
        }
    }

    /**
     * Adds the status bar again with the given window type, making an overlay untouchable. The
     * view is removed first because a view can't be added twice. If the add then fails, the bar
     * stays detached with hidden true, and later calls return early until reattach() succeeds.
     */
    public final void applyWindowType(int windowType) {
        if(statusBarView == null || context == null || hidden) return;
        final WindowManager windowManager = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams params = createStatusBarParams();
        if(params == null || windowManager == null) return;

        // Example: TYPE_SYSTEM_OVERLAY gets FLAG_NOT_TOUCHABLE, while TYPE_SYSTEM_ERROR keeps the
        // touchability createStatusBarParams derived from the drop setting.
        if(windowType == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY)
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.type = windowType;

        try {
            if(statusBarAdded)
                windowManager.removeView(statusBarView);
            hidden = true;
            statusBarAdded = false;
        } catch(Throwable illegalArgument) { }

        try {
            windowManager.addView(statusBarView, params);
            hidden = false;
            statusBarAdded = true;
        } catch(Throwable windowAlreadyAdded) { }

        if(batteryBar != null) {
            try { windowManager.removeView(batteryBar); }
            catch(Throwable ignored) { }
            try { windowManager.addView(batteryBar, createBatteryParams()); }
            catch(Throwable ignored) { }
            batteryBar.postInvalidate();
        }
    }

    /**
     * Forwards a notification only when the overlay still exists and the caller isn't this app,
     * comparing package names case-insensitively. The monitor must also be absent or report not
     * visible, or full-screen popups must be allowed. Otherwise the notification is dropped
     * without notice.
     */
    public final void postNotification(Notification internalNotification, String callerPackage) {
        final NotificationOverlay outOverlay =
                notificationBridge != null ? notificationBridge.get() : null;

        if(internalNotification != null && callerPackage != null &&
                context != null && notificationBridge != null && outOverlay != null &&
                !context.getPackageName().equalsIgnoreCase(callerPackage) &&
                (screenMonitor == null || !screenMonitor.isVisible() ||
                        settings.isPopupFullscreen()))
            outOverlay.enqueueNotification(internalNotification, callerPackage);
    }

    /**
     * Reads a public static int from LayoutParams by name. Any failure, including a missing field,
     * returns Integer.MAX_VALUE as the not-found marker.
     */
    private static int getWindowFlag(String flagName) {
        int flag = Integer.MAX_VALUE;
        try {
            flag = (Integer)WindowManager.LayoutParams.class.getDeclaredField(flagName).get(null);
        } catch(Throwable ex) {
            flag = Integer.MAX_VALUE;
        }
        return flag;
    }

    /**
     * Ends an active integration as soon as a process with a different pid or uid comes to the
     * foreground; a matching process keeps it.
     */
    @Override
    public final void onForegroundChanged(int pid, int uid) {
        if(integrationInfo != null &&
            (integrationInfo.getPid() != pid || integrationInfo.getUid() != uid)) {
            resetIntegration();
        }
    }

    /**
     * Clearing integrationInfo lets WPReceiver handle accent and banner broadcasts again; the
     * colors are then restored from settings and barState.
     */
    private final void resetIntegration() {
        integrationInfo = null;
        refreshIconColors();
    }

    /**
     * Restores the non-integration look. ACCENT_OFF resets the background from settings (the
     * handler doesn't read its arg2), and SET_ICON_COLOR reapplies barState's icon color to the
     * children. The runnable posted on the bar then reapplies each per-icon color that differs
     * from the global one. statusBarView must exist, since post is called on it directly.
     */
    private final void refreshIconColors() {
        {
            final Message m = Message.obtain();
                m.arg1 = ACCENT_OFF;
                m.arg2 = barState.getBackground();
            handler.sendMessage(m);
        }
        {
            final Message m = Message.obtain();
                m.arg1 = SET_ICON_COLOR;
                m.arg2 = barState.getIconColor();
            handler.sendMessage(m);
        }
        // Re-posted only when a monitor exists, using the same inverted visibility mapping.
        if(screenMonitor != null) {
            final Message m = Message.obtain();
                m.arg1 = screenMonitor.isVisible() ? BAR_INVISIBLE : BAR_VISIBLE;
            handler.sendMessageDelayed(m, 10);
        }

        statusBarView.post(new Runnable() {
            @Override
            public final void run() {
                final int defaultIconColor = settings.getIconColor();
                final ArrayList<String> iconColorPrefs = SettingsStore.getIconColorKeys();
                final int childCount = statusBarView.getChildCount();
                for(int i = 0; i < childCount; i++) {
                    final View childView = statusBarView.getChildAt(i);
                    for(String iconColorPref : iconColorPrefs) {
                        final int iconColor = settings.getIntPref(iconColorPref, defaultIconColor);
                        if(iconColor != defaultIconColor)
                            applyIconColor(iconColorPref, childView);
                    }
                }
            }
        });
    }

    /**
     * Applies the requested fields in override order: theme_dark sets text and background, a
     * present transparent field clears the background, an explicit background replaces that, and
     * an icon color replaces the text color. Example: theme_dark true with a red background gives
     * red behind white text. barState is not updated, so ending the integration restores the
     * earlier colors.
     */
    private final void applyIntegrationColors() {
        if(integrationInfo == null) return;
        final IntegrationInfo info = integrationInfo;

        if(info.getThemeDark() != null) {
            if(statusBarView != null)
                statusBarView.setChildTextColor(info.getThemeDark() ?
                    Color.WHITE : Color.BLACK);
            if(statusBarView != null)
                statusBarView.setBackgroundColor(info.getThemeDark() ?
                    Color.BLACK : Color.WHITE);
        }

        if(info.getTransparent() != null && statusBarView != null)
            statusBarView.setBackgroundColor(Color.TRANSPARENT);
        if(info.getBackground() != null && statusBarView != null)
            statusBarView.setBackgroundColor(info.getBackground());
        if(info.getIconColor() != null && statusBarView != null)
            statusBarView.setChildTextColor(info.getIconColor());

        if(statusBarView != null) statusBarView.postInvalidate();

        // The identity comparison holds because autoboxing in setCommando yields the shared
        // Boolean.TRUE instance. Commando forces the bar visible, and onVisibilityChanged stops
        // posting visibility changes while it stays set.
        if(info.getCommando() == Boolean.TRUE) {
            final Message m = Message.obtain();
                m.arg1 = BAR_VISIBLE;
            handler.sendMessageDelayed(m, 10);
        }
    }

    /**
     * Handles the broadcasts in ACCENT_FILTER. INTEGRATE requests are always processed; every
     * other action is ignored while an integration is active.
     */
    public final class WPReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if(intent == null) return;

            final String action = intent.getAction();
            if(action == null) return;

            else if("com.example.android.wp7bar.intent.INTEGRATE".equals(action)) {
                // Replies go into the result extras only for ordered broadcasts. error_code 0
                // means success, 5 a missing or invalid request, 3 a process mismatch, and 2 a
                // title sent while drop is disabled. The reply's api_version is always 1.0.
                final Bundle requestData = intent.getExtras();
                if(requestData == null) {
                    if(isOrderedBroadcast()) {
                        final Bundle responseData = new Bundle();
                            responseData.putFloat("api_version", 1.0F);
                            responseData.putInt("error_code", 5);
                        setResultExtras(responseData);
                    }
                } else {
                    // Validate request.
                    final int pid = requestData.getInt("pid");
                    final int uid = requestData.getInt("uid");
                    // Missing keys read as 0, so a request without pid or uid fails here with code
                    // 5.
                    if(pid == 0 || uid == 0) {
                        if(isOrderedBroadcast()) {
                            final Bundle responseData = new Bundle();
                                responseData.putFloat("api_version", 1.0F);
                                responseData.putInt("error_code", 5);
                            setResultExtras(responseData);
                        }
                        return;
                    }

                    // Only listen to integration requests from the integrated process.
                    if(integrationInfo != null &&
                            (integrationInfo.getPid() != pid || integrationInfo.getUid() != uid)) {
                        if(isOrderedBroadcast()) {
                            final Bundle responseData = new Bundle();
                                responseData.putFloat("api_version", 1.0F);
                                responseData.putInt("error_code", 3);
                            setResultExtras(responseData);
                        }
                        return;
                    }

                    // Ensure that at least one of the preference keys is used.
                    boolean containsPrefs = false;
                    // One matching key is enough; a request carrying only pid and uid is refused
                    // with code 5.
                    for(String prefKey : WidgetPreferences.preferenceKeys)
                        if(requestData.containsKey(prefKey))
                            containsPrefs = true;

                    if(!containsPrefs) {
                        if(isOrderedBroadcast()) {
                            final Bundle responseData = new Bundle();
                                responseData.putFloat("api_version", 1.0F);
                                responseData.putInt("error_code", 5);
                            setResultExtras(responseData);
                        }
                        return;
                    }

                    // Without a monitor the foreground process can't be verified.
                    if(screenMonitor == null) return;

                    // Verify that the corresponding pid/uid is still
                    // in the foreground, and then integrate.
                    final int[] foregroundPidUid = screenMonitor.getForegroundPidUid();
                    // A null result skips this check and the request goes on. Otherwise index 0
                    // must equal pid and index 1 must equal uid.
                    if(foregroundPidUid != null && (
                            foregroundPidUid[0] != pid || foregroundPidUid[1] != uid)) {
                        if(isOrderedBroadcast()) {
                            final Bundle responseData = new Bundle();
                                responseData.putFloat("api_version", 1.0F);
                                responseData.putInt("error_code", 3);
                            setResultExtras(responseData);
                        }
                        return;
                    }

                    // Integrate and return success.
                    final float apiVersion = requestData.getFloat("api_version", 1.0F);
                    // Only keys present in the bundle become non-null fields, so
                    // applyIntegrationColors leaves the bar's current value alone for any option
                    // that wasn't sent.
                    final IntegrationInfo info = new IntegrationInfo(pid, uid, apiVersion);
                    if(requestData.containsKey("title"))
                        info.setTitle(requestData.getString("title"));
                    if(requestData.containsKey("icon_color"))
                        info.setIconColor(requestData.getInt("icon_color"));
                    if(requestData.containsKey("background"))
                        info.setBackground(requestData.getInt("background"));
                    if(requestData.containsKey("theme_dark"))
                        info.setThemeDark(requestData.getBoolean("theme_dark"));
                    if(requestData.containsKey("commando"))
                        info.setCommando(requestData.getBoolean("commando"));
                    if(requestData.containsKey("transparent"))
                        info.setTransparent(requestData.getBoolean("transparent"));
                    if(requestData.containsKey("clock_visible"))
                        info.setClockVisible(requestData.getBoolean("clock_visible"));

                    // Only allow setting custom titles when drop is enabled.
                    if(settings != null && !settings.isDropEnabled() && info.getTitle() != null) {
                        if(isOrderedBroadcast()) {
                            final Bundle responseData = new Bundle();
                                responseData.putFloat("api_version", 1.0F);
                                responseData.putInt("error_code", 2);
                            setResultExtras(responseData);
                        }
                        return;
                    }

                    // Clear the integration on request.
                    else if(requestData.containsKey("restore") &&
                            requestData.getBoolean("restore")) {
                        // Restore is checked after the title rule, so a restore that also carries
                        // a title while drop is disabled is refused with code 2. A successful
                        // restore clears any integration and replies 0 without storing the new
                        // info.
                        resetIntegration();
                        if(isOrderedBroadcast()) {
                            final Bundle responseData = new Bundle();
                                responseData.putFloat("api_version", 1.0F);
                                responseData.putInt("error_code", 0);
                            setResultExtras(responseData);
                        }
                        return;
                    }

                    // Apply integration.
                    integrationInfo = info;
                    // Replaces any earlier integration from the same process; fields left out of
                    // this request are not kept from the previous one.
                    applyIntegrationColors();

                    if(isOrderedBroadcast()) {
                        final Bundle responseData = new Bundle();
                            responseData.putFloat("api_version", 1.0F);
                            responseData.putInt("error_code", 0);
                        setResultExtras(responseData);
                    }
                }
            }

            //If we have an instance of integration info,
            //don't listen to any situationally based events.
            else if(integrationInfo != null) return;

            // Hide the bar while a banner is displayed.
            else if(action.equals("com.exampledev.commons.action.BANNER_STATUS_UPDATE") &&
                        settings.isHideWithNotifierz()) {
                // The bar hides while a banner shows and reappears when it goes away; a missing
                // extra counts as no banner.
                final boolean bannerDisplayed = intent.getBooleanExtra(
                        "bannerDisplayed", false);
                final Message statusMessage = Message.obtain();
                    statusMessage.arg1 = bannerDisplayed ? BAR_INVISIBLE : BAR_VISIBLE;
                handler.sendMessageDelayed(statusMessage, 10);
            }

            // Accent, toast and dialog broadcasts tint the background.
            else if(action.equals("com.taltelio.android.wp7ui.action.ACTIVITY") ||
                action.equals("com.taltelio.android.wp7ui.action.TOAST") ||
                action.equals("com.taltelio.android.wp7ui.action.DIALOG")) {
                // A missing active extra counts as active. A missing background extra makes the
                // broadcast a no-op, with Integer.MAX_VALUE as the marker, so that exact color
                // value can't be sent.
                final boolean isAccent = intent.getBooleanExtra("active", true);

                final int accentColor = intent.getIntExtra("background", Integer.MAX_VALUE);
                if(accentColor == Integer.MAX_VALUE) return;

                // Inactive posts ACCENT_OFF, which ignores the sent color and restores the
                // configured background.
                final Message m = Message.obtain();
                    m.arg1 = isAccent ? SET_BACKGROUND : ACCENT_OFF;
                    m.arg2 = accentColor;
                handler.sendMessage(m);
            }
        }
    }

    /**
     * Commands travel in Message.arg1, while Message.what stays 0 from Message.obtain();
     * StatusHandler switches on arg1.
     */
    private static final int BAR_INVISIBLE = 0x00000001;
    private static final int BAR_VISIBLE = 0x00000002;
    /**
     * ACCENT_ON and ACCENT_OFF are package-visible, so other classes in the package can use them.
     */
    static final int ACCENT_ON = 0x00000003;
    static final int ACCENT_OFF = 0x00000004;
    private static final int THEME_BACKGROUND = 0x00000005;
    private static final int THEME_ACCENT = 0x00000006;
    private static final int SET_BACKGROUND = 0x00000007;
    private static final int BAR_LOCK_DISABLE = 0x00000008;
    private static final int SET_ICON_COLOR = 0x0000000A;
    private static final int SET_VISIBILITY = 0x0000000B;

    /**
     * Handles commands on the thread whose Looper was current when the manager was constructed,
     * because the no-argument Handler constructor binds to it. Every command is dropped while
     * statusBarView is null.
     */
    private final class StatusHandler extends Handler {
        @Override
        public final void handleMessage(Message message) {
            if(message == null || statusBarView == null) return;
            switch(message.arg1) {
                // The battery bar hides with the status bar only when the shy setting is off,
                // whereas BAR_VISIBLE shows both regardless.
                case BAR_INVISIBLE:
                    statusBarView.setVisibility(View.GONE);
                    // Hide battery bar?
                    if(!settings.isBatteryBarShy() && batteryBar != null)
                        batteryBar.setVisibility(View.GONE);
                    break;
                case BAR_VISIBLE:
                    statusBarView.setVisibility(View.VISIBLE);
                    if(batteryBar != null)
                        batteryBar.setVisibility(View.VISIBLE);
                    break;
                case ACCENT_ON:
                    statusBarView.setBackgroundColor(settings.getAccentColor());
                    barState.setBackground(settings.getAccentColor());
                    statusBarView.postInvalidate();
                    break;
                // arg2 is not read; the configured background always applies.
                case ACCENT_OFF:
                    statusBarView.setBackgroundColor(settings.getBackgroundColor());
                    barState.setBackground(settings.getBackgroundColor());
                    statusBarView.postInvalidate();
                    break;
                // A dark theme uses ThemeColors.DARK_BACKGROUND and a light one white.
                case THEME_BACKGROUND: {
                    final int themeBackground = ThemeColors.isDarkTheme() ?
                            ThemeColors.DARK_BACKGROUND : Color.WHITE;
                    statusBarView.setBackgroundColor(themeBackground);
                    barState.setBackground(themeBackground);
                    statusBarView.postInvalidate();
                    break;
                }
                case THEME_ACCENT:
                    statusBarView.setBackgroundColor(ThemeColors.ACCENT_COLOR);
                    barState.setBackground(ThemeColors.ACCENT_COLOR);
                    statusBarView.postInvalidate();
                    break;
                case SET_BACKGROUND:
                    statusBarView.setBackgroundColor(message.arg2);
                    barState.setBackground(message.arg2);
                    statusBarView.postInvalidate();
                    break;
                case BAR_LOCK_DISABLE:
                    statusBarView.setLocked(false);
                    break;
                // The color is recorded in barState so that refreshIconColors can reapply it
                // later.
                case SET_ICON_COLOR:
                    statusBarView.setChildTextColor(message.arg2);
                    barState.setIconColor(message.arg2);
                    statusBarView.postInvalidate();
                    break;
                case SET_VISIBILITY:
                    // Check visibility value.
                    final int visibility = message.arg2;
                    // Any other int, 5 for example, is ignored.
                    if(visibility != View.GONE &&
                        visibility != View.VISIBLE &&
                        visibility != View.INVISIBLE)
                        break;

                    // Only applies while a StatusBarMonitor exists and reports not visible.
                    if(screenMonitor == null || screenMonitor.isVisible())
                        break;

                    // The battery bar follows only when the shy setting is off, as in
                    // BAR_INVISIBLE.
                    statusBarView.setVisibility(visibility);
                    if(batteryBar != null && !settings.isBatteryBarShy())
                        batteryBar.setVisibility(visibility);
                    break;
            }
        }
    }

    /**
     * Boxed fields stay null until a request sets them, so null means not requested, and
     * applyIntegrationColors leaves that aspect alone. pid, uid and apiVersion are fixed at
     * construction.
     */
    public static final class IntegrationInfo {
        private final int pid, uid;
        private final float apiVersion;
        private Integer iconColor, background;
        private String title;
        private Boolean themeDark, commando, transparent, clockVisible;

        public IntegrationInfo(int pid, int uid, float apiVersion) {
            this.pid = pid;
            this.uid = uid;
            this.apiVersion = apiVersion;
        }

        public final int getPid() {
            return pid;
        }
        public final int getUid() {
            return uid;
        }
        public final Integer getIconColor() {
            return iconColor;
        }
        public final void setIconColor(int iconColor) {
            this.iconColor = iconColor;
        }
        public final Integer getBackground() {
            return background;
        }
        public final void setBackground(int background) {
            this.background = background;
        }
        public final String getTitle() {
            return title;
        }
        /**
         * String.valueOf turns a null title into the text "null", so once setTitle has been called
         * getTitle never returns null and the drop rule still applies.
         */
        public final void setTitle(String title) {
            this.title = String.valueOf(title);
        }
        public final Boolean getThemeDark() {
            return themeDark;
        }
        public final void setThemeDark(boolean themeDark) {
            this.themeDark = themeDark;
        }
        public final Boolean getCommando() {
            return commando;
        }
        public final void setCommando(boolean commando) {
            this.commando = commando;
        }
        public final Boolean getTransparent() {
            return transparent;
        }
        public final void setTransparent(boolean transparent) {
            this.transparent = transparent;
        }
        public final void setClockVisible(boolean clockVisible) {
            this.clockVisible = clockVisible;
        }
    }

    /**
     * Claims every touch both when intercepting and when handling it, so nothing under the
     * window's area receives touches while it is shown.
     */
    public final class TouchBlockerView extends FrameLayout {
        public TouchBlockerView(Context context) {
            super(context);
        }

        @Override
        public final boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }

        @Override
        public final boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }
}
