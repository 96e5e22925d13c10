package com.taltelio.android.wp7bar;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Implements and manages backup of the app's preferences.
 */
public final class PreferencesBackupAgent extends BackupAgentHelper {
 
    /**
     * Registers the default shared preferences file under the "prefs" key so the backup service
     * saves and restores it.
     */
    @Override
    public final void onCreate() {
        RootDetector.isCompromised(this);
        /* Determine the package name and specify the name of the shared preferences XML. 
                The shared preferences XML by default is usually the package name appended with "_preferences". */
        final String preferences = getPackageName() + "_preferences";
        /*  Add the SharedPreferencesBackupHelper to this BackupAgent. */
        addHelper("prefs", new SharedPreferencesBackupHelper(this, preferences));
    }

}
