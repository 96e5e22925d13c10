package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

/** Monitors the state of the GPS. */
public class LocationMonitor extends StatusProvider<LocationState> {
    
    /** Holds the context of the application so we can acquire things such as the SystemService. */
    private final Context appContext;
    
    protected static String tag = LocationMonitor.class.getSimpleName();
    
    /** Hold a singleton reference to self */
    private static LocationMonitor instance;
    
    /** Set to true when the singleton is instantiated. */
    private static boolean instantiated = false;
    
    /** Holds the actions that the class wants to listen for. */
    private final static IntentFilter filter;
    static {
        filter = new IntentFilter();
        filter.addAction("android.location.GPS_ENABLED_CHANGE"); //Hidden action, not exposed by LocationManager in the public SDK.
        filter.addAction("android.location.GPS_FIX_CHANGE"); //Hidden action, not exposed by LocationManager in the public SDK.
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    }
    
    /** Holds a reference to the LocationManager. */
    private LocationManager locationManager;
    
    // Special booleans for determining when to auto-refresh.
    /** Determines whether or not to refresh when the GPS state changes. */
    private boolean refreshOnChange = true;
    
    // Status flags and variables.
    /** Holds the GPS enabled state to cache for the next monitor run. */
    private boolean gpsEnabled;

    /** Determines whether or not the GPS status listener is registered. */
    private boolean gpsListenerRegistered = false;
    
    /** Set when the last location fix is recent enough on a satellite status update. */
    private boolean recentFix = false;
    
    /** Holds the time of the last successful lock */
    private long lastFixTime;  
    private Location lastLocation;
    
    /** Listens for GPS and location provider changes and refreshes. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public final void onReceive(Context context, Intent intent) {
            
            if (intent != null) {
                
                final String action = intent.getAction();
                
                // The "enabled" extra is not always included, so fall back to querying the provider.
                if("android.location.GPS_ENABLED_CHANGE".equals(action)
                   || "android.location.GPS_FIX_CHANGE".equals(action)
                   || LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    
                    // Because hasExtra is checked first, the default of true is never what gets
                    // stored.
                    if (intent.hasExtra("enabled")) {
                        gpsEnabled = intent.getBooleanExtra("enabled", true);
                    }
                    else {
                        readGpsProviderState();
                    }
                    
                    if(enabled || !enabled && refreshOnChange) {
                        scheduleNotify();
                    }
                }
            }
        }
    };
    
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // elapsedRealtime is used because it keeps counting through sleep and ignores
            // wall-clock changes, which keeps the fix age comparison valid.
            lastFixTime = SystemClock.elapsedRealtime();
            lastLocation = location;
        }
     
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // For good measure, also check the status of the Provider via this callback.
            final LocationProvider gpsProvider = locationManager.getProvider(provider);
            // A provider reporting fine accuracy is treated as the GPS; only then is the
            // providerEnabled extra copied into gpsEnabled.
            final boolean isGps = gpsProvider.getAccuracy() == Criteria.ACCURACY_FINE;
            if (isGps) {
                gpsEnabled = extras.getBoolean("providerEnabled");
            }
            
            // Runs after the extras check, so OUT_OF_SERVICE or AVAILABLE overrides the extra; any
            // other status keeps the value read above.
            switch(status) {
            case LocationProvider.OUT_OF_SERVICE:
                gpsEnabled = false;
                break;
            case LocationProvider.AVAILABLE:
                gpsEnabled = true;
                break;
            }
            
            if(enabled || !enabled && refreshOnChange) {
                scheduleNotify();
            }
        }
    };
    
    
    /** Provides information about the satellite fix status. */
    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            switch(event) {
            case GpsStatus.GPS_EVENT_STARTED:
                gpsEnabled = true;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                gpsEnabled = false;
                recentFix = false;
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsEnabled = true;
                recentFix = false;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                gpsEnabled = true;
                // The flag is set while the last fix is younger than the maximum age (in milliseconds).
                final int maxFixAge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 10000 : 3000;
                // True while the last fix is younger than the limit: a fix 4000 ms old counts on
                // API 14+ (limit 10000) but not below (limit 3000). lastFixTime starts at 0, so
                // with no fix yet the age equals the time since boot.
                recentFix = (SystemClock.elapsedRealtime() - lastFixTime) < maxFixAge;
                break;
            }
            
            if(enabled || !enabled && refreshOnChange) {
                scheduleNotify();
            }
        }
    };
    
    
    /** Private singleton constructor; registers the receiver and GPS listener. */
    private LocationMonitor(Context context) {
        
        appContext = context.getApplicationContext();
        
        register();
    }
    
    /** Provides a singleton instance to use. */
    public static final synchronized LocationMonitor getInstance(Context context) {
        
        if (instance == null) instance = new LocationMonitor(context);
        instantiated = true;
        return instance;
    }
    public static final boolean isInstantiated() { return instantiated; }
    
    /** Sets whether the next change is delivered even while updates are not live. */
    public final void setRefreshOnChange(final boolean refresh) { refreshOnChange = refresh; }
    
    
    @Override
    protected final synchronized void register() {
        
        if(!scheduled) {
            appContext.registerReceiver(receiver, filter);
            // locationManager is assigned only here, so readGpsProviderState and the listeners
            // depend on register() having run, which the constructor does.
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            
            if (!gpsListenerRegistered) {
                
                try { locationManager.addGpsStatusListener(gpsStatusListener); }
                catch (IllegalArgumentException e) {}
                catch (Throwable t) { Log.e(tag, "An error occurred monitoring the GPS.", t); }
                
                // Marked as registered even if adding the listener failed.
                gpsListenerRegistered = true;
            }
        }
        scheduled = true;
    }
        
    @Override
    protected final synchronized void notifyListeners() {
        
        // Populate the LocationState based on relevant monitor values.
        final LocationState newState = new LocationState(gpsEnabled);
        
        // Nothing is delivered until addListener has set a first state, and a state equal to the
        // current one is dropped.
        if (state == null || newState.equals(state)) { return; }
        
        state = newState;
        super.notifyListeners();
        
        refreshOnChange = false;
    }
    
    @Override
    public final synchronized void addListener(Listener<LocationState> l) {

        super.addListener(l);
        
        // Populate the initial state from the GPS provider.
        readGpsProviderState();

        // addListener always pushes the current state to listeners, even when unchanged, and seeds
        // state for later comparisons.
        state = new LocationState(gpsEnabled);
        super.notifyListeners();
    }
    

    /** Checks whether or not the GPS is enabled. */
    private final void readGpsProviderState() {

        try {
            // IllegalArgumentException is taken as no GPS provider and reads as disabled; any
            // other failure keeps the previous value.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(IllegalArgumentException e) { gpsEnabled = false; }
        catch(Throwable t) { Log.e(tag, "An error occurred checking GPS.", t); }
    }
    
    @Override
    public final void unregister(Listener<LocationState> l) {
        
        // The receiver and GPS listener stay while other listeners remain; the last one to leave
        // removes them.
        removeListener(l);
        if (!listeners.isEmpty()) return;
        
        try {
            // locationManager is null if register() never ran, and removal is skipped unless the
            // listener was marked registered.
            if (locationManager != null && gpsListenerRegistered) {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
        }
        catch(Throwable t) {}
        
        try { appContext.unregisterReceiver(receiver); }
        catch(IllegalArgumentException e) { }
        
        // Cleared whether or not removal succeeded.
        gpsListenerRegistered = false;
        super.unregister(l);
    }
}
