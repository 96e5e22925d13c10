package com.taltelio.android.wp7bar;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

/**
 * Application class that sets up error reporting.
 */
@ReportsCrashes(
    formKey = "", 
    formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
    mailTo = "")
public final class SBApplication extends Application {

    @Override public final void onCreate() {
        RootDetector.isCompromised(this);
        // Init SettingsStore for later use.
        final SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        // Init error reporting if enabled.
        if(settings.isAcraEnabled()) {
            // Error reporting is set up only when the user has enabled it, and the exported
            // settings JSON is attached to reports under "settings".
            ACRA.init(this);
            ErrorReporter.getInstance().putCustomData("settings", settings.exportSettingsJson());
        }
        super.onCreate();
    }

}
