package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Locale;

/**
 * Monitors information about the current language,
 * as reported by the default Locale.
 */
public class LanguageMonitor extends StatusProvider<LanguageState> {
    
    /** Holds the context of the application so we can acquire things such as the SystemService. */
    private final Context appContext;
    protected static String tag = LanguageMonitor.class.getSimpleName();
    
    /** Hold a singleton reference to self */
    private static LanguageMonitor instance;
    
    /** Set to true when the singleton is instantiated. */
    private static boolean instantiated = false;
    
    /** Stores the current language for caching. */
    private String language;
    
    /** Holds the actions that the class wants to listen for. */
    private static final IntentFilter filter;
    static {
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction("com.lge.ims.action.CONFIG_UPDATE");
        filter.addAction("com.htc.content.Intent.ACTION_HW_META_UPDATE"); //HTC-specific Intent for HW META keylayout changes such as FN key.
    }
    
    /** Holds the last Intent received from the BroadcastReceiver. */
    private Intent lastIntent;
    
    // Special booleans for determining when to auto-refresh.
    /** Determines whether or not to refresh when the language changes. */
    private boolean refreshOnChange = true;
    
    // Special flags for HTC FN and CAPS keys.
    /** Determines whether or not the fn key was last pressed. */
    private boolean fnEnabled = false;
    
    /** Determines whether or not the caps lock key was last pressed. */
    private boolean capsEnabled = false;
    
    /** Listens for notifications from the system related to language intents. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            
            if(intent != null) {
                // Every non-null broadcast is kept, not only the HTC one, so lastIntent always
                // holds the latest action.
                LanguageMonitor.this.lastIntent = intent;
                
               // Try determining the FN and CAPS keys' pressed state on HTC devices.
               if ("com.htc.content.Intent.ACTION_HW_META_UPDATE".equals(lastIntent.getAction())) {
                   
                   final int fnKeyStatus = lastIntent.getIntExtra("meta_status_fn", 0);
                   final int capsKeyStatus = lastIntent.getIntExtra("meta_status_caps", 0);
                   
                   // Only an extra value of exactly 1 counts as pressed; a missing extra defaults
                   // to 0 and reads as released.
                   LanguageMonitor.this.fnEnabled = (fnKeyStatus == 1);
                   LanguageMonitor.this.capsEnabled = (capsKeyStatus == 1);
               }
                
                // Make sure the listener actually wants any results in the first place.
                // If so, call scheduleNotify().
                if(enabled || !enabled && refreshOnChange) {
                    scheduleNotify();
                }
            }
        }
    };
    
    /** Private singleton constructor; registers the receiver. */
    private LanguageMonitor(Context context) {
        // The application context is kept so the singleton never holds the shorter-lived context
        // the caller passed in.
        this.appContext = context.getApplicationContext();
        
        register();
    }
    
    /** Provides a singleton instance to use. */
    public static final synchronized LanguageMonitor getInstance(Context context) {
        if(instance == null) {
            instance = new LanguageMonitor(context);
        }
        
        // Set on every call, including when the instance already existed.
        instantiated = true;
        return instance;
    }
    
    /** Returns whether or not the class was instantiated. */
    public static final boolean isInstantiated() { return instantiated; }
    
    /** Sets whether the next change is delivered even while updates are not live. */
    public final void setRefreshOnChange(final boolean refresh) { refreshOnChange = refresh; }
    
    @Override
    protected final synchronized void register() {
        // Guarded by scheduled so repeated register() calls never add the same receiver twice.
        if(!scheduled) {
            appContext.registerReceiver(receiver, filter);
        }
        scheduled = true;
    }
    
    /**
     * Notifies the listeners only when the language
     * of the default Locale differs from the cached one.
    */
    @Override
    protected final synchronized void notifyListeners() {
        
        // Upper-cased so the cached value and each new reading compare in one form, e.g. a default
        // Locale of en_US gives "EN".
        final String currentLanguage = Locale.getDefault().getLanguage().toUpperCase();
        // language starts null, so the first call always notifies; after that, only a real
        // language change does.
        if(!currentLanguage.equals(language)) {
            language = currentLanguage;
            state = new LanguageState(language);
        
            super.notifyListeners();
            
            // Stop auto-refreshing after the first notification.
            // refreshOnChange is cleared only after a change has actually been delivered.
            refreshOnChange = false;
        }
    }
    
    @Override
    public final void unregister(Listener<LanguageState> l) {
        // The receiver stays while other listeners remain; the last one to leave removes it.
        removeListener(l);
        if (!listeners.isEmpty()) return;
        
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // ignored so repeated unregister calls are harmless.
        try { appContext.unregisterReceiver(receiver); }
        catch(IllegalArgumentException e) { }
        
        super.unregister(l);
    }
}
