/*
 * Holds the preference key names and two intents whose actions signal the enabled and disabled
 * states, with no methods.
 */
package com.taltelio.android.wp7bar;

import android.content.Intent;

public final class WidgetPreferences
{
    public final static String logTag = WidgetPreferences.class.getSimpleName();
    
    /**
     * These are the preference key names, listed as plain strings.
     */
    public final static String[] preferenceKeys = new String[]{
        "clock_visible", "transparent", "background", "restore",
        "theme_dark", "icon_color", "commando", "title"
    };
    
    private final static Intent
        enabledIntent = new Intent("com.example.android.wp7bar.intent.action.ENABLED"),
        disabledIntent = new Intent("com.example.android.wp7bar.intent.action.DISABLED");
}
