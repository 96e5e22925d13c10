package com.taltelio.android.wp7bar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.app.WPDialog;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.widget.ScrollView;
import com.taltelio.android.wp7ui.widget.WPPivotControl;
import com.taltelio.android.wp7ui.widget.WPTextView;

/**
 * 'Advanced Configuration' activity with a pivot for advanced settings
 * and a pivot for the theme (dark/light and accent color).
 */
public final class AdvancedActivity extends WPActivity {

    /**
     * Simple names.
     */
    public static final String simpleClassName = AdvancedActivity.class.getSimpleName();
    public static final String packageName = AdvancedActivity.class.getPackage().getName();

    /**
     * Unique values representing each dialog to show.
     */
    private static final int[] dialogIds = new int[] {
        1984, 3968, 7936, 15872, 31744, 63488
    };

   /**
    * Content view; first the root layout, then the battery content layout.
    */
    private View batteryContent;

    /**
     * Broadcast manager used to announce setting changes.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Colors.
     */
    private View backgroundColorPreference;

    /**
     * Settings Views.
     */
    private View notificationToggle;
    private View pullClockToggle;
    private EditText heightInput;
    private View appAnimsToggle;
    private View lockHackToggle;
    private View dataWifiHideToggle;
    private View signalSenseToggle;
    private View reportingToggle;
    private View notifierToggle;

    /**
     * Theme settings.
     */
    private TextView themeSelectedText;
    private TextView darkThemeText;
    private TextView lightThemeText;
    private TextView accentSelectedText;
    private View themeBackgroundLayout;
    private View themeBackgroundSelectedLayout;
    private View accentSelectedView;
    private View lightBatteryWarning;

    private WPPivotControl pivotControl;

    /**
     * Application settings.
     */
    private SettingsStore settings;
    
    private final OnClickListener finishListener = 
        new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                finish();
            }
        };

    /**
     * Listener for toggling between light and dark theme.
     * Also resets the images so they are switched as necessary.
     */
    private final OnClickListener themeToggleListener = new OnClickListener() {
        @Override
        public final void onClick(final View v) {
            // Is it currently dark theme? 
            // If so now we'll be on light, vice-versa.
            final boolean darkTheme = !settings.isThemeDark();

            // Save the dark theme setting.
            settings.setThemeDark(darkTheme);

            // Set the colors to light/dark.
            ThemeColors.setDarkTheme(darkTheme);

            // Dialogs take the theme when they are created,
            // so remove them to have them rebuilt the next time they're shown.
            removeAllDialogs();

            // Update all the views so the colors are fixed.
            setupViews();
            updateThemeViews();
            updateThemeTexts();

            // Show the theme background layout and hide the selection layout.
            themeBackgroundLayout.setVisibility(View.VISIBLE);
            // After a toggle, the collapsed theme row is shown again in place of the expanded
            // choice list.
            themeBackgroundSelectedLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Listeners for all toggles.
     */
    private final OnCheckedChangeListener notificationToggleListener = 
        new OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton view, final boolean checked) {
                settings.setNotificationEnabled(checked);
                notifyIndicatorsChanged();
            }
        };

    private final OnCheckedChangeListener pullClockListener = 
        new OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton view, final boolean checked) {
                settings.setStatusbarPullClock(checked);
                notifyIndicatorsChanged();
            }
        };

    private final OnCheckedChangeListener reportingListener = 
        new OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton view, final boolean checked) {
                settings.setAcraEnabled(checked);
            }
        };

    private final OnCheckedChangeListener appAnimsListener = 
        new OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton view, final boolean checked) {
                settings.setAppAnimations(checked);
            }
        };

    private final OnCheckedChangeListener dataWifiHideListener = 
        new OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton view, final boolean checked) {
                // Set the Data Wi-Fi setting.
                settings.setDataWifi(checked);

                // Notify that the indicators have changed.
                notifyIndicatorsChanged();
            }
        };

    private final OnCheckedChangeListener signalSenseListener = 
        new OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton view, final boolean checked) {
                // Set the Signal Sense setting.
                settings.setSignalSense(checked);

                // Notify that the indicators have changed.
                notifyIndicatorsChanged();
            }
        };

    private final OnCheckedChangeListener lockHackListener = 
        new OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton view, final boolean checked) {
                // Set the Lockscreen hack setting.
                settings.setLockscreenDisplayHack(checked);
            }
        };

    private final OnCheckedChangeListener notifierListener =
        new OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton view, final boolean checked) {
                settings.setHideWithNotifierz(checked);
            }
        };

    // Boolean flags to help detect when this activity will be finished.
    private boolean animateOnFinish = true;
    private boolean finishing = false;
    private boolean finishRequested = false;

    private final OnClickListener accentClickListener = new OnClickListener() {
        @Override
        public final void onClick(final View view) {
            showDialogSafely(1984);
        }
    };

    /**
     * Listener to be notified when a color is selected.
     */
    private final de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener colorSelectedListener = new de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener() {
        // The color is saved, and the preview repainted, only when it differs from the stored
        // notification text color, so picking the current color writes nothing.
        @Override
        public final void colorChanged(final int color) {
            // Only update if color has really changed.
            if (color != settings.getNotificationTextColor()) {
                // Update background so user instantly sees result of selection.
                if (backgroundColorPreference != null) {
                    backgroundColorPreference.setBackgroundColor(color);
                }
                
                // Save the selected notification text (/background) color.
                settings.setNotificationTextColor(color);
            }
        }
    };
    
    private DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every dialog is removed as well as dismissed, so the next show builds a fresh one
            // with the current theme colors.
            dialog.dismiss();
            removeAllDialogs();
        }
    };

    private final TextWatcher heightTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Empty or non-numeric text makes parseInt throw, and the catch below ignores it, so a
            // half-typed value never reaches the settings.
            try {
                // Parse the number inside the input.
                final int heightParsed = Integer.parseInt(heightInput.getText().toString(), 10);

                // If it has changed and is within an appropriate range...
                if (heightParsed != settings.getStatusbarHeightOverride() && heightParsed < 100) {
                    // Set the new value as the height override.
                    settings.setStatusbarHeightOverride(heightParsed);

                    // Notify that indicators have changed,
                    // so the specified new height will be applied.
                    notifyIndicatorsChanged();
                }
            } catch (final Throwable t) {
                // Fail silently -- do nothing.
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Removes all the WPDialogs inside this.
     */
    private void removeAllDialogs() {
        // Each id is removed in its own try, so a failure on one id still lets the rest be
        // removed. This array must list every id that onCreateDialog handles, or that dialog keeps
        // its old theme after a toggle.
        for (final int dialogId : dialogIds) {
            try {
                removeDialog(dialogId);
            } catch (final Throwable t) {
                // Safely fail-- do nothing if exception.
            }
        }
    }

    /**
     * Broadcasts that the status bar indicators need to be updated.
     */
    private void notifyIndicatorsChanged() {
        // The manager is created on first use and reused after that.
        if (localBroadcastManager == null) {
            localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }
        localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.ACTION_INDICATORS_CHANGED));
    }

    /**
     * Main onCreate method called when the Activity is created, 
     * but before it is shown to the user.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        RootDetector.isCompromised(this);

        disableStatusBarUpdates();

        // Retrieve singleton instance of the SettingsStore
        // to have access to global application settings.
        settings = SettingsStore.getInstance(getApplicationContext());

        // Keep the status bar visible and request no title.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);

        ThemeColors.setDarkTheme(settings.isThemeDark());

        // Load the View with constructed Views.
        setContentView(R.layout.advanced_config);

        pivotControl = (WPPivotControl)findViewById(R.id.homePivot);
        pivotControl.updateHeader();
        pivotControl.resetHeader();

        // Tab 0 holds the advanced settings and tab 1 the theme.
        pivotControl.addTab(0, R.string.advanced).addTab(1, R.string.theme);

        // Root layout, used to color the theme.
        batteryContent = findViewById(R.id.root);

        updateThemeViews();
        
        HomeActivity.setLongClickListener(batteryContent);

        // Battery content layout.
        batteryContent = findViewById(R.id.battery_content);
        
        // The pivot starts turned 90 degrees about its top edge, which is the starting pose that
        // onAttachedToWindow animates from.
        if (settings.isAppAnimations()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pivotControl.setRotationY(90f);
                pivotControl.setPivotY(0);
            } else {
                // Before Honeycomb, View has no rotation properties, so AnimatorProxy stands in.
                // If wrapping fails, the pivot is left unrotated.
                try {
                    AnimatorProxy animProxy = AnimatorProxy.wrap(pivotControl);
                    if (animProxy != null) {
                        animProxy.setPivotY(0);
                        animProxy.setRotationY(90f);
                    }
                } catch (Throwable t) { }
            }
        }

        // Assists in making Canvas smoother.
        try {
            ((ViewGroup) batteryContent).setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        } catch(final Throwable t) {
            // Absorb it because setPersistentDrawingCache is non-essential stuff.
        }

        // Get a reference to all Settings views.
        notificationToggle = findViewById(R.id.notification_toggle);
        pullClockToggle = findViewById(R.id.pull_clock);
        heightInput = (EditText)findViewById(R.id.height);
        backgroundColorPreference = findViewById(R.id.background_color_preference);
        appAnimsToggle = findViewById(R.id.app_anims);
        lockHackToggle = findViewById(R.id.lock_hack);
        dataWifiHideToggle = findViewById(R.id.data_wifi_hide);
        signalSenseToggle = findViewById(R.id.signalsense);
        reportingToggle = findViewById(R.id.reporting);
        notifierToggle = findViewById(R.id.notifier);

        // Set finish listener.
        findViewById(R.id.icon).setOnClickListener(
            new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                finish();
            }
        });

        // Help dialog for Notification Swipe option.
        View helpView = findViewById(R.id.notification_swipe_help);
        if (helpView != null) {
            helpView.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Include ID for proper results.
                            showDialogSafely(3968);
                        }
                    }
            );
        }

        helpView = findViewById(R.id.pull_clock_more);
        if (helpView != null) {
            helpView.setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Include ID for proper results.
                            showDialogSafely(7936);
                        }
                    }
            );
        }

        helpView = findViewById(R.id.signalsense_more);
        if (helpView != null) {
            helpView.setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Include ID for proper results.
                            showDialogSafely(15872);
                        }
                    }
            );
        }

        helpView = findViewById(R.id.reporting_more);
        if (helpView != null) {
            helpView.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Include ID for proper results.
                            showDialogSafely(31744);
                        }
                    }
            );
        }

        helpView = findViewById(R.id.notifier_more);
        if (helpView != null) {
            helpView.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Include ID for proper results.
                            showDialogSafely(63488);
                        }
                    }
            );
        }

        // Set finish listener.
        helpView = findViewById(R.id.icon);
        if (helpView != null) {
            helpView.setOnClickListener(finishListener);
        }

        // Assists in making Canvas smoother.
        try {
            ((ViewGroup) batteryContent).setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        } catch(final Throwable t) {
            // Absorb it because setPersistentDrawingCache is non-essential stuff.
        }

        // Set the EditText to the current height.
        heightInput.setTextColor(Color.BLACK);
        // The text is set before the watcher is attached, so loading the stored value neither
        // writes it back nor sends a broadcast.
        heightInput.setText(Integer.toString(settings.getStatusbarHeightOverride()));
        heightInput.addTextChangedListener(heightTextWatcher);

        setupViews();

        // Each toggle is set from settings before its listener is attached below, so restoring the
        // saved state does not fire the listeners or send indicator broadcasts. Views that are not
        // Checkable or CompoundButton are left unbound.
        if (notificationToggle instanceof Checkable) {
            ((Checkable)notificationToggle).setChecked(settings.isNotificationEnabled());
        }
        if (pullClockToggle instanceof Checkable) {
            ((Checkable)pullClockToggle).setChecked(settings.isStatusbarPullClock());
        }
        if (dataWifiHideToggle instanceof Checkable) {
            ((Checkable)dataWifiHideToggle).setChecked(settings.isDataWifi());
        }
        if (appAnimsToggle instanceof Checkable) {
            ((Checkable)appAnimsToggle).setChecked(settings.isAppAnimations());
        }
        if (lockHackToggle instanceof Checkable) {
            ((Checkable)lockHackToggle).setChecked(settings.isLockscreenDisplayHack());
        }
        if (signalSenseToggle instanceof Checkable) {
            ((Checkable)signalSenseToggle).setChecked(settings.isSignalSense());
        }
        if (reportingToggle instanceof Checkable) {
            ((Checkable)reportingToggle).setChecked(settings.isAcraEnabled());
        }
        if (notifierToggle instanceof Checkable) {
            ((Checkable)notifierToggle).setChecked(settings.isHideWithNotifierz());
        }

        // Set onCheckedChanged listeners for toggles.
        if (reportingToggle instanceof CompoundButton) {
            ((CompoundButton)reportingToggle).setOnCheckedChangeListener(reportingListener);
        }

        // Set onCheckedChanged listeners for toggles.
        if (signalSenseToggle instanceof CompoundButton) {
            ((CompoundButton)signalSenseToggle).setOnCheckedChangeListener(signalSenseListener);
        }

        // Set onCheckedChanged listeners for toggles.
        if (notificationToggle instanceof CompoundButton) {
            ((CompoundButton)notificationToggle).setOnCheckedChangeListener(notificationToggleListener);
        }
        // Set onCheckedChanged listeners for toggles.
        if (pullClockToggle instanceof CompoundButton) {
            ((CompoundButton)pullClockToggle).setOnCheckedChangeListener(pullClockListener);
        }
        // Set onCheckedChanged listeners for toggles.
        if (appAnimsToggle instanceof CompoundButton) {
            ((CompoundButton)appAnimsToggle).setOnCheckedChangeListener(appAnimsListener);
        }
        // Set onCheckedChanged listeners for toggles.
        if (lockHackToggle instanceof CompoundButton) {
            ((CompoundButton)lockHackToggle).setOnCheckedChangeListener(lockHackListener);
        }
        if (dataWifiHideToggle instanceof CompoundButton) {
            ((CompoundButton)dataWifiHideToggle).setOnCheckedChangeListener(dataWifiHideListener);
        }
        if (notifierToggle instanceof CompoundButton) {
            ((CompoundButton)notifierToggle).setOnCheckedChangeListener(notifierListener);
        }

        // The preference shows the current notification text color as its background, and tapping
        // it opens the color dialog.
        backgroundColorPreference.setBackgroundColor(settings.getNotificationTextColor());
        backgroundColorPreference.setOnClickListener(accentClickListener);
    }

    private final void updateThemeViews() {
        boolean isDarkTheme = settings.isThemeDark();

        // The root view is recolored as a whole: a black background with white content for dark,
        // and a white background with black content for light.
        if (batteryContent != null) {
            View rootView = batteryContent.getRootView();
            if (isDarkTheme) {
                rootView.setBackgroundColor(Color.BLACK);
                HomeActivity.recolorViews(rootView, Color.WHITE);
            } else if (batteryContent != null) {
                rootView.setBackgroundColor(Color.WHITE);
                HomeActivity.recolorViews(rootView, Color.BLACK);
            }
        }
        
        if (accentSelectedView != null) {
            accentSelectedView.setBackgroundColor(settings.getAccentColor());
        }

        if (accentSelectedText != null) {
            accentSelectedText.setText(ThemeColors.getAccentName());
        }
    }

    /**
     * Sets up all the View controls: EventListners to be notified,
     * Data-bindings for proper layout -- anything related with the views.
     */
    private final void setupViews() {
        // This runs from onStart, on each focus gain and after a theme toggle. Views are looked up
        // once and cached in their fields, and each listener set here replaces the previous one.
        Resources res = getResources();

        // Register the accent color names, plus black and white.
        String[] colorNames = res.getStringArray(R.array.accent_colors);
        ThemeColors.setAccentNames(colorNames);
        ThemeColors.addAccentColor(Color.BLACK, getString(R.string.black));
        ThemeColors.addAccentColor(Color.WHITE, getString(R.string.white));

        final boolean isDarkTheme = settings.isThemeDark();
        final int accentColor = settings.getAccentColor();
        // The alpha byte is masked off to give six hex digits for the HTML font tag. For example,
        // 0xFF336699 becomes "336699".
        final String hexColor = "<font color='#"  + String.format("%06X", (0xFFFFFF & accentColor)) + "'>";
        final String colorfulText = hexColor + res.getString(R.string.accentcolor).toLowerCase() + "</font>";

        // Load in the HTML strings in the language-appropriate files.
        final TextView themeHeader = (TextView)findViewById(R.id.text_theme_description);
        // The theme_description string takes the colored "accent color" text as its format
        // argument.
        themeHeader.setText(Html.fromHtml(String.format(res.getString(R.string.theme_description), colorfulText)));

        if (lightBatteryWarning == null) {
            lightBatteryWarning = findViewById(R.id.light_battery_warning);
        }

        if (!isDarkTheme) {
            lightBatteryWarning.setVisibility(View.VISIBLE);
        }

        if (accentSelectedView == null) {
            accentSelectedView = findViewById(R.id.view_accent_selected);
        }
      
        accentSelectedView.setBackgroundColor(accentColor);

        if (accentSelectedText == null) {
            accentSelectedText = (TextView)findViewById(R.id.text_accent_selected);
        }
        
        accentSelectedText.setText(ThemeColors.getAccentName());

        if (themeSelectedText == null) {
            themeSelectedText = (TextView)findViewById(R.id.text_theme_selected);
        }
        if (darkThemeText == null) {
            darkThemeText = (TextView)findViewById(R.id.text_theme_dark);
        }
        if (lightThemeText == null) {
            lightThemeText = (TextView)findViewById(R.id.text_theme_light);
        }

        // Tapping the accent row opens AccentActivity. The choice made there appears here because
        // setupViews runs again when focus returns.
        findViewById(R.id.linearlayout_theme_accent).setOnClickListener(
            new HomeActivity.ActivityLauncherListener(AccentActivity.class, this));

        updateThemeTexts();

        if (themeBackgroundLayout == null) {
            themeBackgroundLayout = findViewById(R.id.linearlayout_theme_background);
        }
        if (themeBackgroundSelectedLayout == null) {
            themeBackgroundSelectedLayout = findViewById(R.id.linearlayout_theme_background_selected);
        }
        themeSelectedText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                themeBackgroundLayout.setVisibility(View.GONE);
                themeBackgroundSelectedLayout.setVisibility(View.VISIBLE);
            }
        });
        // Touching down anywhere in the content collapses the theme choices. Returning false lets
        // the touch carry on to child views and scrolling.
        batteryContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (themeBackgroundLayout.getVisibility() != View.VISIBLE) {
                        themeBackgroundLayout.setVisibility(View.VISIBLE);
                        themeBackgroundSelectedLayout.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        // darkThemeText always shows the current theme, so tapping it only closes the choices
        // without changing anything.
        darkThemeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                themeBackgroundLayout.setVisibility(View.VISIBLE);
                themeBackgroundSelectedLayout.setVisibility(View.GONE);
            }
        });
        // lightThemeText always shows the other theme, so tapping it switches.
        lightThemeText.setOnClickListener(themeToggleListener);
    }

    private final void updateThemeTexts() {
        // The two choice rows are relabeled on each switch: the first shows the current theme and
        // the second the alternative. The light theme warning is shown only while light is active.
        if (settings.isThemeDark()) {
            themeSelectedText.setText(R.string.dark);

            darkThemeText.setText(R.string.dark);
            lightThemeText.setText(R.string.light);

            lightBatteryWarning.setVisibility(View.GONE);
        } else {
            themeSelectedText.setText(R.string.light);

            darkThemeText.setText(R.string.light);
            lightThemeText.setText(R.string.dark);

            lightBatteryWarning.setVisibility(View.VISIBLE);
        }

        // The current choice is drawn in the accent color to mark it as selected.
        darkThemeText.setTextColor(settings.getAccentColor());
    }

    /**
     * Listen for the OS requesting us to free up memory. (or finish)
     */
    @Override
    public void onLowMemory() {
        // Ensure we don't try anything smart with animations, just get the 
        // resources the heck off the screen right away!
        animateOnFinish = false;
        super.onLowMemory();
    }

    /**
     * Main finish method which finishes the Activity and also performs any finishing animations.
     */
    @Override
    public void finish() {
        // If we've already finished or are currently -- no point in redoing work and trying to finish :)
        if (!finishing && !isFinishing()) {
            // We want to finish because this was user/programatically-requested,
            // not because of the OS requiring resources by inference from onLowMemory();
            finishRequested = true;

            // Locals only available if they will be used.
            if (animateOnFinish && 
                    settings != null && settings.isAppAnimations()) {

                // Set up the rotation animations to run.
                final ObjectAnimator animateLeft =
                    ObjectAnimator.ofFloat(pivotControl, "rotationY",
                                        new float[] { 0f, -90f });
                final ObjectAnimator animateActionBarAlpha =
                    ObjectAnimator.ofFloat(findViewById(R.id.fauxActionBar), "alpha",
                                        new float[] { 1.0f, 0f });
                final ObjectAnimator animateDividerAlpha =
                    ObjectAnimator.ofFloat(findViewById(R.id.divider), "alpha",
                                        new float[] { 1.0f, 0f });
                final ObjectAnimator animateAlpha =
                    ObjectAnimator.ofFloat(pivotControl, "alpha",
                                        new float[] { 1.0f, 0f });
                // The activity actually finishes only when the rotation ends. The pivot is hidden
                // first so that it is not redrawn flat before the window closes.
                animateLeft.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finishing = false;
                        pivotControl.setVisibility(View.GONE);
                        finishWithoutAnimation();
                    }
                });

                // Use an AnimatorSet, and play all animations together. Set an interpolator as well.
                final AnimatorSet animSet = new AnimatorSet();
                animSet.setDuration(500);
                animSet.setInterpolator(new AccelerateInterpolator());
                animSet.playTogether(animateDividerAlpha, animateAlpha, animateActionBarAlpha, animateLeft);
                animSet.start();

                // Set finishing to be true, just so multiples can't end up here for some reason.
                finishing = true;
            } else {
                // Finish right away without the animations.
                super.finishWithoutAnimation();
            }
        }
    }

    /**
     * Finish WITHOUT animations whatsoever, including the window transition.
     */
    @Override
    public final void finishWithoutAnimation() {
        super.finishWithoutAnimation();

        // Passing 0 and 0 suppresses the window transition, since the exit animation has already
        // played.
        overridePendingTransition(0, 0);
    }

    /**
     * Perform a transition in animation.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
           
        // Don't do animations if they're disabled.
        if (settings != null && settings.isAppAnimations()) {
            // Set up the rotation animations to run.
            final ObjectAnimator rotateLeft = 
                ObjectAnimator.ofFloat(pivotControl, "rotationY", 
                                    new float[] { 90f, 0f });
            final ObjectAnimator alphaAnimation = 
                ObjectAnimator.ofFloat(pivotControl, "alpha", 
                                    new float[] { 0f, 1.0f });
            
            // Use an AnimatorSet, and play both. Sets interpolator.
            final AnimatorSet animSet = new AnimatorSet();
            animSet.setDuration(500);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.playTogether(alphaAnimation, rotateLeft);
            animSet.start();
        }        
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Creates a Dialog with the main look but is regarding an empty content.
        // The content will be set here for each ID.
        final WPDialog wpDialog = new WPDialog(this);
        // Default to this dialog just in case an invalid ID is passed.
        Dialog dialog = wpDialog;

        switch (id) {
        case 1984:
            // Show a Dialog with the various colors to select from.
            dialog = new de.devmil.common.ui.color.ColorSelectorDialog(this, 
                                        colorSelectedListener, settings.getNotificationTextColor());
            break;
        case 3968:
            buildDescriptionDialog(wpDialog, R.string.lock_hack_title, R.string.lock_hack_desc);
            break;
        case 7936:
            buildDescriptionDialog(wpDialog, R.string.pull_clock_title, R.string.pull_clock_desc);
            break;
        case 15872:
            buildDescriptionDialog(wpDialog, R.string.signalsense, R.string.signalsense_description_full);
            break;
        case 31744:
            buildDescriptionDialog(wpDialog, R.string.reporting, R.string.reporting_description);
            break;
        case 63488:
            buildDescriptionDialog(wpDialog, R.string.notifier, R.string.notifier_description_full);
            break;
        }

        return dialog;
    }

    private void buildDescriptionDialog(final WPDialog wpDialog, final int titleResId, final int textResId) {
        wpDialog.setTitle(titleResId);
        wpDialog.enableFullHeight();

        // The text is placed in a scroll view so long descriptions fit inside the full-height
        // dialog.
        final ScrollView scrollView = new ScrollView(this);
        scrollView.setDialogMode(true);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        
        final WPTextView tv = new WPTextView(this);
        // LinkMovementMethod makes links in the description text clickable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(textResId);
        // The text color is fixed when the dialog is built. This is why removeAllDialogs is needed
        // after a theme change.
        tv.setTextColor(ThemeColors.isDarkThemeEnabled()? Color.WHITE: Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        scrollView.addView(tv);

        wpDialog.setMessageView(scrollView);

        wpDialog.setPrimaryButtonRes(R.string.changelog_ok, dialogOkListener);
    }

   
    /**
     * When window focus is changed we want to do some
     * updating of the Views so the color stays proper.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // If we have gained focus, resetup the Views so it looks perfect.
        if (hasFocus) {
            setupViews();
            updateThemeViews();
        }

        // Call the super function.
        super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Updates all the ThemeViews so they look right.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setupViews();
        updateThemeViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showDialogSafely(int id) {
        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            showDialog(id);
        }
    }
}
