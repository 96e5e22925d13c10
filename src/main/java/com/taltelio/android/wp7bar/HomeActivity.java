/*
 * Builds the app's main settings screen. It is a four-tab pivot whose toggles, spinners, color
 * previews and carrier text field take their starting state from the SettingsStore singleton and
 * write changes back to it. Changes that affect the running bar also send
 * StatusBarEventManager.restartAction through a LocalBroadcastManager that is created on first
 * use. onCreate wires every view and listener, onStart re-syncs the theme and the enable and boot
 * toggles with stored and accessibility state, and onStop unbinds billing. Dialogs come from
 * integer ids through onCreateDialog and are discarded again by dismissListener, so each showing
 * is rebuilt. A slide-up menu Panel, entry and exit animations, backup and restore on an
 * AsyncTask, and an in-app donation through BillingService complete the screen.
 */
package com.taltelio.android.wp7bar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.taltelio.android.wp7bar.billing.BillingConstants;
import com.taltelio.android.wp7bar.billing.BillingObserver;
import com.taltelio.android.wp7bar.billing.BillingResponseHandler;
import com.taltelio.android.wp7bar.billing.BillingService;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.app.WPDialog;
import com.taltelio.android.wp7ui.extras.ChangeLog;
import com.taltelio.android.wp7ui.widget.ScrollView;
import com.taltelio.android.wp7ui.widget.WPPivotControl;
import com.taltelio.android.wp7ui.widget.WPTextView;
import com.taltelio.android.wp7ui.widget.WPToast;
import com.taltelio.android.wp7ui.widget.WPToggleSwitch;

import java.util.UUID;

import org.jraf.android.backport.switchwidget.Switch;
import org.miscwidgets.widget.Panel;

/**
 * The listener fields declared below are created as instance initializers before onCreate runs.
 * Those that touch views or settings depend on onCreate having assigned those fields before any
 * click or selection can reach them.
 */
final public class HomeActivity extends WPActivity {

    /**
     * Extra string identifiers.
     */
    final public static String className = HomeActivity.class.getSimpleName();

    /**
     * The package name.
     */
    final public static String packageName = HomeActivity.class.getPackage().getName();

    /**
     * This is returned by getDevicePayload when neither lookup yields a value. It is passed as the
     * third argument of requestPurchase.
     */
    private String deviceIdentifier = "mPayload";

    /**
     * IDs for the various supported dialogs.
     */
    final private static int dialogIds[] = new int[] {
        1984, 2012, 451, 22, 11, 1, -11,
        -1984, -666, 17856, -9920, 4444,
        8888, 19998, 89991
    };
    
    /**
     * Pairs the sku "donate" with ProductType.UNMANAGED and the R.string.donate label; the
     * purchase request in donateClickListener passes billingSku directly.
     */
    final private static DonateProduct donateProduct = new DonateProduct("donate", ProductType.UNMANAGED);

    // Product ids for the "donate" button.
    private String donateSku = "donate", billingSku = donateSku;

    /**
     * Shows the content description of a view on long click.
     */
    final private static ContentDescriptionToastListener longClickToast = new ContentDescriptionToastListener();

    /**
     * Kinds of product a DonateProduct can carry.
     */
    private static enum ProductType { MANAGED, UNMANAGED }
    final private static byte keyBytes[] = new byte[] {
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };

    /**
     * One shared static instance serves the notification spinner. NotificationSpinnerListener
     * keeps no state and looks up SettingsStore through the spinner's own context.
     */
    final public static NotificationSpinnerListener notificationDurationListener = new NotificationSpinnerListener();
    /**
     * View references assigned in onCreate from R.id lookups. Many are tested with instanceof
     * Checkable or CompoundButton before use, so a layout that supplies another widget class just
     * skips that step.
     */
    private View lockHideToggle, notificationToggle, accentColorButton, accessibilityButton;
    private View fullscreenToggle, donateButton, lockDropToggle, screenToggle, lockDisableToggle;
    private View smsToggle, vibrateToggle, backupButton, restoreButton, centerClockToggle;
    private View rootView, smoothExpansionToggle;
    private EditText carrierEditText;
    private TextView aboutDescription;
    private Spinner dropSpinner, notificationSpinner, swipeLeftSpinner, swipeRightSpinner;
    private WPPivotControl homePivot;
    /**
     * Process-wide store obtained at the top of onCreate; the listener fields read it only when
     * they fire, after that assignment.
     */
    private SettingsStore settings;
    private Panel menuPanel;
    /**
     * Created by whichever broadcasting listener runs first and reused by all the others
     * afterwards.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cached by getShareIntent: shareIntent is the base ACTION_SEND intent and shareChooser is the
     * chooser that wraps it.
     */
    private Intent shareIntent, shareChooser;
    /**
     * Created in onCreate on the main thread, so it binds to the main looper, and handed to
     * BillingEventListener through its BillingObserver superclass.
     */
    private Handler handler2;
    private BillingService billingService;
    private BillingEventListener billingListener;
    private View enableToggle, expandToggle, bootToggle, dropToggle, backgroundColorPreference;
    private View iconColorPreference, iconPreference, backgroundPreference, iconToggle, swipeToggle;
    private View rootHideToggle;

    /**
     * Whether the service is currently running.
     */
    private boolean serviceRunning = false;

    /**
     * Flags that are never read.
     */
    private boolean reservedFlag = false, spareFlag = false, extraFlag = false;

    /**
     * A random unique identifier for this instance.
     */
    private final String instanceId = UUID.randomUUID().toString();

    /**
     * Set when the changelog dialog opens at startup. The ChangeLog close listener later shows
     * dialog 1, so that dialog waits for the changelog instead of opening on top of it.
     */
    private boolean promoPending = false;

    /**
     * The OnClickListener for the overflow menu button.
     */
    private final View.OnClickListener overflowClickListener = new View.OnClickListener(){
        @Override public final void onClick(View v){
            // Only R.id.overflow_menu is handled; onCreate attaches this listener to that view
            // alone.
            switch (v.getId()){
                case R.id.overflow_menu:
                    if (!isFinishing()){
                        // The same panel the menu key toggles (onPrepareOptionsMenu).
                        if (menuPanel == null){
                            // menuPanel is looked up lazily here and in several other methods, so
                            // whichever of them runs first caches it for the rest.
                            menuPanel = (Panel) findViewById(R.id.wpmenu);
                        }
                        menuPanel.setOpen(!menuPanel.isOpen(), true);
                    }
                    break;
            }
        }
    };

    /**
     * Launches the credits dialog.
     */
    private final View.OnClickListener menuClickListener =
            new PanelToggleClickListener(
                    new View.OnClickListener(){
                        @Override
                        public final void onClick(View v){
                            showDialogSafely(CREDITS_ID);
                        }
                    });

    /**
     * Whether this activity should animate when it is finished or not.
     */
    private boolean animateOnFinish = true;
    /**
     * True from the start of the exit animation until its rotation animator ends; finish() returns
     * early while it is set.
     */
    private boolean finishing = false;

    /**
     * Whether finish has been called yet or not.
     */
    private boolean finishRequested = false;

    /**
     * Listener for the drop duration spinner.
     */
    public final DropSpinnerListener dropSpinnerListener = new DropSpinnerListener();

    /**
     * Listeners for the left and right swipe action spinners.
     */
    private final SwipeSpinnerListener swipeLeftListener = new SwipeSpinnerListener(false);
    private final SwipeSpinnerListener swipeRightListener = new SwipeSpinnerListener(true);

    /**
     * Returns the device ID for use across the application.
     * @return
     *         The device ID.
     */
    private final String getDevicePayload(){
        // ANDROID_ID is tried first. The Wi-Fi MAC address is used only when that is null, and if
        // both are null the previous value of deviceIdentifier is returned unchanged.
        try {
            final String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (androidId != null){
                deviceIdentifier = androidId;
            }
            else {
                // A failure anywhere in the lookup, such as an unavailable Wi-Fi service, lands in
                // the empty catch and leaves deviceIdentifier as it was.
                final String macAddress = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                if (macAddress != null){
                    deviceIdentifier = macAddress;
                }
            }
        }
        catch (Throwable t){ ; }

        return deviceIdentifier;
    }

    /**
     * Changes the color of the theme in the current activity.
     */
    public static final void recolorViews(View v, int color){
        if (v != null) {
            if (v instanceof ViewGroup) {
                // The three theme container layouts are not descended into, so everything beneath
                // them keeps its own colors.
                if (v.getId() != R.id.linearlayout_theme_background
                        && v.getId() != R.id.linearlayout_theme_background_selected
                        && v.getId() != R.id.linearlayout_theme_accent) {
                    final ViewGroup vg = (ViewGroup) v;
                    final int childCount = vg.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        recolorViews(vg.getChildAt(i), color);
                    }
                }
            }
            else if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof Switch)){
                // Not editable text, change
                // from black or white to the given color.
                final TextView tv = (TextView) v;
                // Only TextViews that are neither EditText nor Switch reach here. Only exact
                // opaque black or white is replaced: with the dark theme, a label at Color.BLACK
                // becomes Color.WHITE, while an accent-colored label stays as it is.
                final int textColor = tv.getCurrentTextColor();

                if (textColor == Color.BLACK || textColor == Color.WHITE) {
                    tv.setTextColor(color);
                }
            }
        }
    }

    /**
     * Recursively set OnLongClick listeners on all views with
     * non-null contentDescriptions.
     * @param v
     */
    public static final void setLongClickListener(View v){
        if (v != null){
            // Groups are only traversed; a content description set on a ViewGroup itself gets no
            // listener.
            if (v instanceof  ViewGroup){
                final ViewGroup vg = (ViewGroup) v;
                final int childCount = vg.getChildCount();

                for (int i = 0; i < childCount; i++){
                    setLongClickListener(vg.getChildAt(i));
                }
            }
            else if (v instanceof View){
                final String contentDescription = (String) v.getContentDescription();

                // Every qualifying view shares the single static longClickToast instance.
                if (contentDescription != null && contentDescription.length() > 0){
                    v.setOnLongClickListener(longClickToast);
                }
            }
        }
    }

    /**
     * Called when this activity is created.
     * @param savedInstanceState
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        RootDetector.isCompromised(this);

        // Initialize settings.
        settings = SettingsStore.getInstance(getApplicationContext());

        // Disable the superclass' status bar updates.
        super.disableStatusBarUpdates();

        // Keep the status bar visible and hide the title.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Android requires window features to be requested before content is set, so this comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Initialize the activity.
        super.onCreate(savedInstanceState);

        // Apply the theme.
        ThemeColors.setDarkTheme(settings.isThemeDark());
        // Black and white are registered first, as the accent screens do, so that a saved black
        // or white accent is a valid one here too.
        ThemeColors.addAccentColor(Color.BLACK, getString(R.string.black));
        ThemeColors.addAccentColor(Color.WHITE, getString(R.string.white));
        ThemeColors.applyThemeColor(settings.getAccentColor());

        // Set the content view.
        setContentView(R.layout.main);

        // Initialize the pivot.
        homePivot =  (WPPivotControl) findViewById(R.id.homePivot);
        // The header is refreshed and reset before the four tabs, indices 0 to 3, are added in
        // display order.
        homePivot.updateHeader();
        homePivot.resetHeader();
        homePivot.addTab(0, R.string.settings)
                .addTab(1, R.string.appearance)
                .addTab(2, R.string.notifications)
                .addTab(3, R.string.about);

        // Prepare the pivot for the entry animation.
        if (settings.isAppAnimations()){
            // View rotation and pivot properties exist natively only from Honeycomb on; older
            // releases go through the NineOldAndroids AnimatorProxy wrapper instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                // The pivot starts turned 90 degrees about its top edge, edge-on to the viewer,
                // and onAttachedToWindow rotates it back to 0.
                homePivot.setRotationY(90.0f);
                homePivot.setPivotY(0);
            }
            else {
                try {
                    final AnimatorProxy proxy = AnimatorProxy.wrap(homePivot);
                    if (proxy != null){
                        proxy.setPivotY(0);
                        proxy.setRotationY(90.0f);
                    }
                }
                catch (Throwable t){ ; }
            }
        }

        // Apply the root theme.
        rootView = findViewById(R.id.root);
        // Runs before the listeners are wired. onStart calls it again, so a theme changed in
        // another activity is applied on return.
        applyRootBackground();

        // The cast fails if the root is not a ViewGroup; that failure is swallowed and startup
        // continues.
        try { ((ViewGroup) rootView).setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE); }
        catch (Throwable t){ ; }

        // Walks the whole inflated tree once, so views added to the layout later get no long-click
        // toast.
        setLongClickListener(rootView);

        // Ensure the () button opens a dialog explaining
        // notification swiping.
        final View swipeHelp = findViewById(R.id.notification_swipe_help);
        // Views fetched with a null check here may be absent from some layouts. Views used without
        // one, such as iconToggle, accentColorButton and donateButton, must exist in R.layout.main
        // or onCreate throws.
        if (swipeHelp != null){
            swipeHelp.setOnClickListener(new View.OnClickListener(){
                @Override public final void onClick(View v){
                    showDialogSafely(NOTIFICATION_SWIPE_ID);
                }
            });
        }

        // Initialize enable toggle and other various elements.
        enableToggle = findViewById(R.id.enable_toggle);
        expandToggle = findViewById(R.id.expand_toggle);
        bootToggle = findViewById(R.id.boot_toggle);
        dropToggle = findViewById(R.id.drop_toggle);
        backgroundColorPreference = findViewById(R.id.background_color_preference);
        iconColorPreference = findViewById(R.id.icon_color_preference);
        iconPreference = findViewById(R.id.icon_pref);
        backgroundPreference = findViewById(R.id.background_pref);
        iconToggle = findViewById(R.id.icon_toggle);
        swipeToggle = findViewById(R.id.swipe_toggle);

        // Initialize drop spinner and various other spinners.
        dropSpinner = (Spinner) findViewById(R.id.drop_spinner);
        notificationSpinner = (Spinner) findViewById(R.id.notification_spinner);

        // Initialize various buttons.
        final View changeLog = findViewById(R.id.changelog);
        aboutDescription = (TextView) findViewById(R.id.about_description);
        rootHideToggle = findViewById(R.id.roothide_toggle);
        lockHideToggle = findViewById(R.id.lockhide_toggle);
        notificationToggle = findViewById(R.id.notification_toggle);
        accentColorButton = findViewById(R.id.accent_color);
        accessibilityButton = findViewById(R.id.accessibility_button);
        final View shareButton = findViewById(R.id.share_button);
        donateButton = findViewById(R.id.donate);
        fullscreenToggle = findViewById(R.id.notification_fullscreen);
        lockDropToggle = findViewById(R.id.lockdrop_toggle);
        lockDisableToggle = findViewById(R.id.notification_lock_disable);
        screenToggle = findViewById(R.id.notification_screen);
        smsToggle = findViewById(R.id.notification_sms);
        carrierEditText = (EditText) findViewById(R.id.carrier_content);
        vibrateToggle = findViewById(R.id.notification_vibrate);
        backupButton = findViewById(R.id.backup);
        restoreButton = findViewById(R.id.restore);
        swipeLeftSpinner = (Spinner) findViewById(R.id.notification_swipe_left);
        swipeRightSpinner = (Spinner) findViewById(R.id.notification_swipe_right);
        centerClockToggle = findViewById(R.id.center_clock);
        smoothExpansionToggle = findViewById(R.id.smooth_expansion);

        // Theme the menu buttons.
        applyThemeButtons();

        if (backupButton != null){
            backupButton.setOnClickListener(backupClickListener);
        }

        if (restoreButton != null){
            restoreButton.setOnClickListener(restoreClickListener);
        }

        // Ensure the restore button is enabled if it needs to be.
        enableRestoreIfAvailable();

        // Setup the overflow menu button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // The overflow button is shown only on API 14 and later devices without a hardware
            // menu key; elsewhere the menu key reaches the panel through onPrepareOptionsMenu.
            if (!ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey()){
                final View overflowContainer = findViewById(R.id.overflow_menu);

                if (overflowContainer != null){
                    overflowContainer.setVisibility(View.VISIBLE);
                    overflowContainer.setOnClickListener(overflowClickListener);
                }
            }
        }

        // The text is forced to black whatever the theme, and recolorViews skips EditText, so it
        // stays black.
        carrierEditText.setTextColor(Color.BLACK);
        carrierEditText.setText(settings.getCarrierContent());
        // The watcher is added after setText, so loading the stored value does not trigger a save
        // or a broadcast.
        carrierEditText.addTextChangedListener(carrierTextWatcher);

        // Initialize spinner adapters.
        final ArrayAdapter<CharSequence> dropAdapter = ArrayAdapter.createFromResource(this, R.array.drop_times, R.layout.simple_spinner_item);
        final ArrayAdapter<CharSequence> notificationAdapter = ArrayAdapter.createFromResource(this, R.array.notification_times, R.layout.simple_spinner_item);
        final ArrayAdapter<CharSequence> swipeAdapter = ArrayAdapter.createFromResource(this, R.array.swipe_actions, R.layout.simple_spinner_item);

        // Initialize spinner drop-down behavior.
        dropAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        notificationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        swipeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Set the various spinner adapters.
        dropSpinner.setAdapter(dropAdapter);
        notificationSpinner.setAdapter(notificationAdapter);
        swipeLeftSpinner.setAdapter(swipeAdapter);
        // Both swipe spinners share one adapter; their listeners differ only in the isRight flag.
        swipeRightSpinner.setAdapter(swipeAdapter);

        // Various integer arrays for spinners.
        final int dropDurations[] = getResources().getIntArray(R.array.drop_durations);
        final int notificationDurations[] = getResources().getIntArray(R.array.notification_durations);
        final int swipeValues[] = getResources().getIntArray(R.array.swipe_action_values);

        // Get the drop time and set the spinner selection.
        final int dropTime = settings.getDropDuration();
        // Linear search for the index of the stored value. For example, with durations {5, 10, 15}
        // and a stored 10 the loop stops at index 1; if the value is absent, the index ends equal
        // to the array length.
        int dropType = 0;

        for (; dropType < dropDurations.length; dropType++){
            if (dropDurations[dropType] == dropTime){
                break;
            }
        }
        dropSpinner.setSelection(dropType);

        // Setup the notification duration.
        final int notificationDuration = settings.getNotificationTimeout();
        // Same search as above, against notification_durations.
        int notificationType = 0;

        for (; notificationType < notificationDurations.length; notificationType++){
            if (notificationDurations[notificationType] == notificationDuration){
                break;
            }
        }

        // Set the selection of the notification spinner.
        notificationSpinner.setSelection(notificationType);

        // Setup swipe action preferences, find the correct ones to put into the spinner.
        final int leftSwipeId = settings.getSwipeLeftAction();
        // Same search for each swipe side; left and right are matched against the same
        // swipe_action_values array.
        int leftSwipeLevel = 0;

        for (; leftSwipeLevel < swipeValues.length; leftSwipeLevel++){
            if (swipeValues[leftSwipeLevel] == leftSwipeId){
                break;
            }
        }

        swipeLeftSpinner.setSelection(leftSwipeLevel);

        final int rightSwipeId = settings.getSwipeRightAction();
        int rightSwipeLevel = 0;

        for (; rightSwipeLevel < swipeValues.length; rightSwipeLevel++){
            if (swipeValues[rightSwipeLevel] == rightSwipeId){
                break;
            }
        }

        swipeRightSpinner.setSelection(rightSwipeLevel);

        // Set the item selected listeners for the spinners.
        dropSpinner.setOnItemSelectedListener(dropSpinnerListener);
        // Listeners are attached after the setSelection calls. A Spinner can still report its
        // first selection once laid out, which is why DropSpinnerListener compares values before
        // broadcasting.
        notificationSpinner.setOnItemSelectedListener(notificationDurationListener);
        swipeLeftSpinner.setOnItemSelectedListener(swipeLeftListener);
        swipeRightSpinner.setOnItemSelectedListener(swipeRightListener);

        // Grab views and set up listeners for the PayPal button.
        final View paypalDonate = findViewById(R.id.paypal);

        // Open the PayPal page if the paypal button is clicked.
        if (paypalDonate != null){
            // Each UrlLauncherListener captures this activity as its context and takes its URL
            // from a string resource.
            paypalDonate.setOnClickListener(
                    new UrlLauncherListener(this, getString(R.string.paypal_uri)));
        }

        final View rateButton = findViewById(R.id.rate_button);

        if (rateButton != null){
            rateButton.setOnClickListener(
                    new UrlLauncherListener(this, getString(R.string.rateuri)));
        }

        final View batteryBar = findViewById(R.id.battery_bar_toggle);

        if (batteryBar != null){
            batteryBar.setOnClickListener(
                    new ActivityLauncherListener(BatteryActivity.class,
                            this));
        }

        final View advancedSettings = findViewById(R.id.advanced_settings);

        if (advancedSettings != null){
            advancedSettings.setOnClickListener(
                    new ActivityLauncherListener(AdvancedActivity.class,
                            this));
        }

        final View tutorial = findViewById(R.id.tutorial);

        if (tutorial != null){
            tutorial.setOnClickListener(
                    new ActivityLauncherListener(TutorialActivity.class,
                            this));
        }

        iconToggle.setOnClickListener(
                new ActivityLauncherListener(IconActivity.class,
                        this));

        // Setup the accent color button.
        accentColorButton.setOnClickListener(
                new ActivityLauncherListener(AccentActivity.class,
                        this));

        // Opens the system accessibility settings screen by action string rather than by class.
        accessibilityButton.setOnClickListener(
                new ActionLauncherListener(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS,
                        this));

        // Hide the accessibility button if it is not supported.
        if (!settings.hasAccessibilitySettings()) {
            accessibilityButton.setVisibility(View.GONE);
        }

        // Hide SMS toggle if needed.
        if (!settings.hasTelephony()){
            // The id of the container.
            final ViewGroup smsContainer = (ViewGroup) smsToggle.getParent();

            if (smsContainer != null){
                smsContainer.setVisibility(View.GONE);
            }

            // Without telephony the SMS preference is hidden and also stored as off, so it cannot
            // stay on from an earlier setting.
            settings.setHandleSms(false);
        }

        // Show the "not supported" notice if it is necessary.
        if (!settings.hasTelephony() && !settings.hasAccessibilitySettings()){
            // The notice appears only when telephony and accessibility settings are both
            // unavailable.
            final View notSupported = findViewById(R.id.notifications_not_supported);

            if (notSupported != null){
                notSupported.setVisibility(View.VISIBLE);
            }
        }

        // Load colors for previews and add OnClickListeners.
        backgroundPreference.setBackgroundColor(settings.getBackgroundColor());
        iconPreference.setBackgroundColor(settings.getIconColor());
        // One listener serves both color previews and tells them apart by view identity.
        backgroundColorPreference.setOnClickListener(colorPreferenceClickListener);
        iconColorPreference.setOnClickListener(colorPreferenceClickListener);

        // Prepare toggles from the settings.
        if (swipeToggle instanceof Checkable)           ((Checkable) swipeToggle).setChecked(settings.isSwipeEnabled());
        // Toggle states are loaded before any OnCheckedChangeListener is attached further down, so
        // these setChecked calls store nothing and send no broadcasts.
        if (lockHideToggle instanceof Checkable)        ((Checkable) lockHideToggle).setChecked(settings.isAutohideLock());
        if (rootHideToggle instanceof Checkable)        ((Checkable) rootHideToggle).setChecked(settings.isRootHideSystem());
        if (notificationToggle != null &&
                notificationToggle instanceof Checkable) ((Checkable) notificationToggle).setChecked(settings.isNotificationEnabled());
        if (fullscreenToggle instanceof Checkable)      ((Checkable) fullscreenToggle).setChecked(settings.isPopupFullscreen());
        if (lockDropToggle instanceof Checkable)        ((Checkable) lockDropToggle).setChecked(settings.isDropLockEnabled());
        if (smsToggle instanceof Checkable)             ((Checkable) smsToggle).setChecked(settings.isHandleSms());
        if (lockDisableToggle instanceof Checkable)     ((Checkable) lockDisableToggle).setChecked(settings.isPopupDismissLock());
        if (screenToggle instanceof Checkable)          ((Checkable) screenToggle).setChecked(settings.isPopupWake());
        if (vibrateToggle instanceof Checkable)         ((Checkable) vibrateToggle).setChecked(settings.isNotificationVibrate());
        if (centerClockToggle instanceof Checkable)     ((Checkable) centerClockToggle).setChecked(settings.isCenterClock());
        // The center clock toggle is usable only while the icon_time preference, which defaults to
        // true, is on; onStart repeats this check.
        if (centerClockToggle != null)                  centerClockToggle.setEnabled(settings.getBooleanPref("icon_time", true));

        if (!settings.isDropEnabled()){
            // With the drop disabled, swipe is stored as enabled and its toggle is locked checked;
            // dropListener applies the same rule at runtime.
            settings.setSwipeEnabled(true);

            if (swipeToggle instanceof Checkable) ((Checkable) swipeToggle).setChecked(true);
            swipeToggle.setEnabled(false);
        }

        if (expandToggle instanceof Checkable)  ((Checkable) expandToggle).setChecked(settings.isExpandEnabled());
        if (bootToggle instanceof Checkable)    ((Checkable) bootToggle).setChecked(settings.isStartOnBoot());
        if (dropToggle instanceof Checkable)    ((Checkable) dropToggle).setChecked(settings.isDropEnabled());
        if (smoothExpansionToggle instanceof Checkable) ((Checkable) smoothExpansionToggle).setChecked(settings.isPulldownSmooth());

        // Hide the root hide preference on non-legacy versions.
        if (!RootManager.isLegacyVersion()){
            ((View) rootHideToggle.getParent()).setVisibility(View.GONE);
        }

        // Enable or disable the appopriate views.
        if (settings.isRootHideSystem()){
            // No listeners are attached yet, so root hide only unchecks and disables the swipe and
            // expand toggles here, leaving their stored values untouched.
            if (swipeToggle instanceof Checkable) ((Checkable) swipeToggle).setChecked(false);
            swipeToggle.setEnabled(false);

            if (expandToggle instanceof Checkable) ((Checkable) expandToggle).setChecked(false);
            expandToggle.setEnabled(false);
        }

        // Set listeners for all of the toggle buttons.
        setEnableToggleListener(enableListener);

        // Each listener is attached only when the view is a CompoundButton; any other widget class
        // leaves that preference without a handler.
        if (bootToggle instanceof CompoundButton) ((CompoundButton) bootToggle).setOnCheckedChangeListener(bootListener);
        if (expandToggle instanceof CompoundButton) ((CompoundButton) expandToggle).setOnCheckedChangeListener(expandListener);
        if (dropToggle instanceof CompoundButton) ((CompoundButton) dropToggle).setOnCheckedChangeListener(dropListener);
        if (swipeToggle instanceof CompoundButton) ((CompoundButton) swipeToggle).setOnCheckedChangeListener(swipeListener);
        if (lockHideToggle instanceof CompoundButton) ((CompoundButton) lockHideToggle).setOnCheckedChangeListener(lockHideListener);
        if (smsToggle instanceof CompoundButton) ((CompoundButton) smsToggle).setOnCheckedChangeListener(smsListener);
        if (rootHideToggle instanceof CompoundButton) ((CompoundButton) rootHideToggle).setOnCheckedChangeListener(rootHideListener);
        if (notificationToggle != null &&
                notificationToggle instanceof CompoundButton) ((CompoundButton) notificationToggle).setOnCheckedChangeListener(notificationListener);
        if (fullscreenToggle instanceof CompoundButton) ((CompoundButton) fullscreenToggle).setOnCheckedChangeListener(fullscreenListener);
        if (lockDropToggle instanceof CompoundButton) ((CompoundButton) lockDropToggle).setOnCheckedChangeListener(lockDropListener);
        if (screenToggle instanceof CompoundButton) ((CompoundButton) screenToggle).setOnCheckedChangeListener(screenListener);
        if (lockDisableToggle instanceof CompoundButton) ((CompoundButton) lockDisableToggle).setOnCheckedChangeListener(lockDisableListener);
        if (vibrateToggle instanceof CompoundButton) ((CompoundButton) vibrateToggle).setOnCheckedChangeListener(vibrateListener);
        if (centerClockToggle instanceof CompoundButton) ((CompoundButton) centerClockToggle).setOnCheckedChangeListener(centerClockListener);
        if (smoothExpansionToggle instanceof CompoundButton) ((CompoundButton) smoothExpansionToggle).setOnCheckedChangeListener(smoothExpansionListener);

        handler2 = new Handler();

        // Any failure during billing setup is swallowed and the rest of onCreate continues with
        // whatever was assigned before it.
        try {
            billingListener = new BillingEventListener(handler2);
            billingService = new BillingService();
            billingService.setContext(this);
            BillingResponseHandler.register(billingListener);

            // An unsupported result hides the donate button; a later
            // BillingEventListener.onBillingSupported(true) can show and enable it again.
            if (!billingService.checkBillingSupported()){
                donateButton.setEnabled(false);
                donateButton.setVisibility(View.GONE);
            }
        }
        catch (Throwable t){ ; }

        donateButton.setOnClickListener(donateClickListener);

        final ChangeLog changeLogHelper = new ChangeLog(this);
        ChangeLog.setOnCloseListener(
                new ChangeLog.OnCloseListener() {
                    @Override
                    public final void onClose(){
                        // Dialog 1 follows the changelog only when the accessibility service is
                        // enabled, and promoPending is cleared only in that case.
                        if (promoPending){
                            if (settings.isAccessibilityServiceEnabled()){
                                promoPending = false;
                                showDialogSafely(1);
                            }
                        }
                    }
                }
        );

        // Show the changelog if needed.
        if (changeLogHelper.shouldShow()){
            // Setting the flag here stops the check at the end of onCreate from showing dialog 1
            // while the changelog is open.
            promoPending = true;
            showDialogSafely(1984);
        }

        // Makes links inside the about text clickable.
        aboutDescription.setMovementMethod(LinkMovementMethod.getInstance());

        if (changeLog != null){
            changeLog.setOnClickListener(new View.OnClickListener(){
                @Override public final void onClick(View v){
                    showDialogSafely(1984);
                }
            });
        }

        final View legalButton = findViewById(R.id.legal);

        if (legalButton != null){
            legalButton.setOnClickListener(new View.OnClickListener(){
                @Override public final void onClick(View v){
                    showDialogSafely(LEGAL_ID);
                }
            });
        }

        // Show more dialog on the boot preference.
        final View bootMoreButton = findViewById(R.id.boot_toggle_more);

        if (bootMoreButton != null){
            bootMoreButton.setOnClickListener(new View.OnClickListener(){
                @Override public final void onClick(View v){
                    showDialogSafely(BOOT_PREFERENCE_DIALOG_ID);
                }
            });
        }

        if (shareButton != null){
            shareButton.setOnClickListener(new View.OnClickListener(){
                @Override public final void onClick(View v){
                    // getShareIntent returns the same cached chooser on every click, so adding the
                    // flag again later has no further effect.
                    final Intent intent = getShareIntent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);
                }
            });
        }

        // With the accessibility service on, the boot option is removed. Dialog 1 is shown now,
        // unless it was deferred behind the changelog.
        final boolean accessibilityServiceEnabled = settings.isAccessibilityServiceEnabled();

        if (accessibilityServiceEnabled){
            disableBootToggle();
        }

        if (!promoPending && accessibilityServiceEnabled) {
            showDialogSafely(1);
        }
    }

    /**
     * Called when a key is dispatched to the activity.
     * @param keyEvent
     *            The key event.
     * @return dismisses the menu if it is shown.
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent keyEvent){
        // Only the first ACTION_DOWN of a key is examined, so a held back key closes the panel at
        // most once.
        if (keyEvent.getRepeatCount() == 0)
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        final Panel wpPanel = (Panel) findViewById(R.id.wpmenu);

                        // An open panel is closed and the key is consumed. Otherwise the event
                        // goes on to the superclass and reaches onBackPressed.
                        if (wpPanel.isOpen()) {
                            wpPanel.setOpen(false, true);
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }

        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Called when the back button is pressed.
     */
    @Override public final void onBackPressed(){
        if (menuPanel == null){
            menuPanel = (Panel) findViewById(R.id.wpmenu);
        }

        // Back closes the menu panel first; only a press while the panel is already closed reaches
        // the superclass.
        if (menuPanel.isOpen()){
            menuPanel.setOpen(false, true);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Called when options are prepared.
     * @param menu
     */
    @Override public final  boolean onPrepareOptionsMenu(final Menu menu){
        // Each menu key press prepares the options menu, and that call is used as the trigger that
        // toggles the custom panel.
        if (menuPanel == null){
            menuPanel = (Panel) findViewById(R.id.wpmenu);
        }
        // The menu key passes the negation of menuPanel.isOpen() each time it is pressed.
        menuPanel.setOpen(!menuPanel.isOpen(), true);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the theme to the menu buttons.
     */
    private final void applyThemeButtons(){
        // Read before the local View named settings is declared below. From that declaration on,
        // settings in this method means the settings button view, not the SettingsStore field.
        final boolean darkTheme = settings.isThemeDark();
        final View theme = findViewById(R.id.theme_button),
                   themeText = findViewById(R.id.theme_button_text),
                   settings = findViewById(R.id.settings_button),
                   settingsText = findViewById(R.id.settings_button_text),
                   credits = findViewById(R.id.credits_button),
                   creditsText = findViewById(R.id.credits_button_text),
                   menuMore = findViewById(R.id.menu_more),
                   panelContent = findViewById(R.id.panelContent),
                   panelHandle = findViewById(R.id.panelHandle);

        if (menuPanel == null){
            menuPanel = (Panel) findViewById(R.id.wpmenu);
        }

        // Both the handle and the content must exist before either one is themed.
        if (panelHandle != null &&
                panelContent != null){
            // Theme the panel handle and content background.
            final int color = getResources().getColor(
                    darkTheme ? R.color.menu : R.color.menu_light
            );

            panelHandle.setBackgroundColor(color);
            panelContent.setBackgroundColor(color);
        }

        // Theme the 3-dots in the (...) button in the bottom-right of the screen.
        if (menuMore != null){
            ((ImageView) menuMore).setImageResource(darkTheme ? R.drawable.points_white : R.drawable.points_black);
        }

        // Theme the image views.
        if (darkTheme) {
            ((ImageView) theme).setImageResource(R.drawable.theme_button);
            ((ImageView) settings).setImageResource(R.drawable.settings_button);
            ((ImageView) credits).setImageResource(R.drawable.credits_button);
        }
        else {
            ((ImageView) theme).setImageResource(R.drawable.theme_button_dark);
            ((ImageView) settings).setImageResource(R.drawable.settings_button_dark);
            ((ImageView) credits).setImageResource(R.drawable.credits_button_dark);
        }

        // Setup on click listeners for the buttons.
        final View.OnClickListener themeClickListener = new PanelToggleClickListener(
                new ActivityLauncherListener(AccentActivity.class,
                        this)),
                settingsClickListener = new PanelToggleClickListener(
                        new ActivityLauncherListener(AdvancedActivity.class,
                                this));

        // theme, themeText, settings, credits and creditsText are used without null checks, so the
        // layout must supply them. Each call, including those from onStart, replaces these
        // listeners with new instances.
        theme.setOnClickListener(themeClickListener);
        themeText.setOnClickListener(themeClickListener);

        settings.setOnClickListener(settingsClickListener);
        if (settingsText != null){
            settingsText.setOnClickListener(settingsClickListener);
        }

        // Credits also goes through PanelToggleClickListener, so the panel closes after the dialog
        // is requested.
        credits.setOnClickListener(menuClickListener);
        creditsText.setOnClickListener(menuClickListener);
    }

    private final void applyRootBackground(){
        // Sets the window's root view, not rootView itself, to black or white and recolors all
        // plain text inside it to the opposite color.
        if (rootView != null){
            final boolean darkTheme = settings.isThemeDark();
            final View windowRoot = rootView.getRootView();

            if (darkTheme){
                windowRoot.setBackgroundColor(Color.BLACK);
                recolorViews(windowRoot, Color.WHITE);
            }
            else if (rootView != null){
                windowRoot.setBackgroundColor(Color.WHITE);
                recolorViews(windowRoot, Color.BLACK);
            }
        }
    }

    @Override
    public final void finishWithoutAnimation(){
        // overridePendingTransition must follow the finish call to replace the closing window
        // transition with none.
        super.finishWithoutAnimation();

        // Ensure that the activity transition
        // is not animated on closing.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onAttachedToWindow(){
        super.onAttachedToWindow();

        // When app animations are on, the pivot turns from 90 to 0 degrees and fades in with the
        // action bar over 500 ms, while the three menu buttons slide up 64 pixels over 750 ms.
        if (settings != null &&
            settings.isAppAnimations())
        {
            final ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(homePivot, "rotationY",
                    90.0f, 0.0f);

            final View themeButton = findViewById(R.id.theme_button),
                    settingsButton = findViewById(R.id.settings_button),
                    creditsButton = findViewById(R.id.credits_button),
                    fauxActionBar = findViewById(R.id.fauxActionBar);

            final ObjectAnimator fauxActionBarAnimator = ObjectAnimator.ofFloat(fauxActionBar, "alpha", 0.0f, 1.0f),
                    alphaAnimator = ObjectAnimator.ofFloat(homePivot, "alpha", 0.0f, 1.0f),
                    themeButtonAnim = ObjectAnimator.ofFloat(themeButton, "translationY", 64.0f, 0.0f),
                    settingsButtonAnim = ObjectAnimator.ofFloat(settingsButton, "translationY", 64.0f, 0.0f),
                    creditsButtonAnim = ObjectAnimator.ofFloat(creditsButton, "translationY", 64.0f, 0.0f);

            final AnimatorSet buttonAnimations = new AnimatorSet();
            buttonAnimations.setDuration(750);
            buttonAnimations.setInterpolator(new DecelerateInterpolator());
            buttonAnimations.playTogether(themeButtonAnim, settingsButtonAnim, creditsButtonAnim);

            final AnimatorSet pivotAnimations = new AnimatorSet();
            pivotAnimations.setDuration(500);
            pivotAnimations.setInterpolator(new DecelerateInterpolator());
            pivotAnimations.playTogether(alphaAnimator, fauxActionBarAnimator, rotationAnimator);

            // Both sets start together; the button set simply runs 250 ms longer.
            pivotAnimations.start();
            buttonAnimations.start();
        }
    }

    @Override
    public final void onLowMemory(){
        // Do not force animation on
        // a low-memory operation.
        animateOnFinish = false;

        super.onLowMemory();
    }

    /**
     * Finish this activity and animate the pivot up and out of view.
     */
    @Override
    public final void finish(){
        // finishing stays true while the exit animation runs, so repeated finish() calls during
        // those 500 ms do nothing. It is cleared in the rotation end listener.
        if (finishing || isFinishing()) return;

        finishRequested = true;

        // The animated path needs animateOnFinish, which onLowMemory clears, and a loaded settings
        // store with app animations on.
        if (animateOnFinish &&
            settings != null &&
            settings.isAppAnimations())
        {
            if (menuPanel == null){
                menuPanel = (Panel) findViewById(R.id.wpmenu);
            }

            // Management for the menu.
            final ObjectAnimator menuPanelAnimator = ObjectAnimator.ofFloat(menuPanel, "translationY", 0.0f, menuPanel.getHeight());
            // The panel slides down by its own height while the pivot turns from 0 to -90 degrees,
            // continuing the entry rotation in the same direction, and the action bar, divider and
            // pivot fade out.
            final ObjectAnimator rotationAnimator =
                    ObjectAnimator.ofFloat(homePivot, "rotationY",
                            0.0f, -90.0f),

                    fauxActionBarAnimator =
                            ObjectAnimator.ofFloat(findViewById(R.id.fauxActionBar),
                                    "alpha", 1.0f, 0.0f),

                    fauxActionBarDivider =
                            ObjectAnimator.ofFloat(findViewById(R.id.divider),
                                    "alpha", 1.0f, 0.0f),

                    alphaAnimator = ObjectAnimator.ofFloat(homePivot, "alpha", 1.0f, 0.0f);


            // The real finish happens only here, once the rotation ends; it calls this class's
            // finishWithoutAnimation, which suppresses the window transition.
            rotationAnimator.addListener(new AnimatorListenerAdapter(){
                    @Override
                    public final void onAnimationEnd(Animator arg0) {
                        finishing = false;
                        homePivot.setVisibility(View.GONE);

                        finishWithoutAnimation();
                    }
                }
            );

            final AnimatorSet exitAnimations = new AnimatorSet();
            exitAnimations.setDuration(500);

            exitAnimations.setInterpolator(new AccelerateInterpolator());

            exitAnimations.playTogether(fauxActionBarDivider,
                           alphaAnimator,
                           fauxActionBarAnimator,
                           rotationAnimator,
                           menuPanelAnimator);

            exitAnimations.start();
            // Set right after start(), so any finish() call during the 500 ms animation returns
            // early.
            finishing = true;
        }
        else {
            // Calls the superclass version directly, so the overridePendingTransition(0, 0) in
            // this class's override does not run on this path.
            super.finishWithoutAnimation();
        }
    }

    
    private final View.OnClickListener donateClickListener = new View.OnClickListener(){
        @Override public final void onClick(final View button){
            // Clicks are acted on only when they come from donateButton and only once
            // billingService has been created.
            if (button.equals(donateButton) &&
                billingService != null)
            {
                try {
                    // A false return or any exception shows BILLING_NOT_SUPPORTED_ID. A request
                    // that goes through reports its outcome later through
                    // BillingEventListener.onPurchaseResult.
                    if (!billingService.requestPurchase(billingSku, "inapp", getDevicePayload())){
                        showDialogSafely(HomeActivity.BILLING_NOT_SUPPORTED_ID);
                    }
                }
                catch (Throwable t){
                    showDialogSafely(HomeActivity.BILLING_NOT_SUPPORTED_ID);
                }
            }
        }
    };

    /**
     * Constants for various dialogs.
     */
    final static int DONATION_CANCELLED_ID = 11,
                     DONATION_COMPLETE_ID = 451,
                     BILLING_NOT_SUPPORTED_ID = 22,
                     NOT_CONNECTED_ID = 2012,
                     BACKUP_STATUS_ID = -9920,
                     RESTORE_STATUS_ID = 17856,
                     NOTIFICATION_SWIPE_ID = 4444,
                     CREDITS_ID = 8888,
                     LEGAL_ID = 19998,
                     BOOT_PREFERENCE_DIALOG_ID = 89991;


    /**
     * Click listener for the
     * drop duration spinner.
     */
    final public class DropSpinnerListener implements AdapterView.OnItemSelectedListener {
        /**
         * An inner class rather than a static one, because it uses the activity's
         * localBroadcastManager field.
         */
        @Override public final void onItemSelected(final AdapterView<?> parent, final View view,
                final int pos, final long id)
        {
            final SettingsStore settings = SettingsStore.getInstance(parent.getContext());
            // Recolors the spinner's own text, including the shown selection, to match the theme;
            // only black or white text changes.
            recolorViews(parent, settings.isThemeDark() ? Color.WHITE : Color.BLACK);

            // pos indexes R.array.drop_times, so that array and drop_durations must keep the same
            // length and order.
            final int durationValues[] = parent.getContext().getResources().getIntArray(R.array.drop_durations);

            // Comparing first keeps a re-report of the stored value, such as the first selection
            // after layout, from sending a restart broadcast.
            if (settings.getDropDuration() != durationValues[pos]) {
                settings.setDropDuration(durationValues[pos]);

                if (localBroadcastManager == null) {
                    localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
                }

                localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
            }
        }

        @Override public final void onNothingSelected(final AdapterView parent) {
        }
    }

    /**
     * Click listener for the swipe
     * action spinners. One instance is used for
     * the left spinner and one for the right.
     */
    public static final class SwipeSpinnerListener implements AdapterView.OnItemSelectedListener {
        /**
         * true writes the right swipe action and false the left one.
         */
        private final boolean isRight;

        public SwipeSpinnerListener(final boolean isRight)
        {
            this.isRight = isRight;
        }

        @Override public final void onItemSelected(final AdapterView<?> parent, final View view,
                final int pos, final long id)
        {
            final SettingsStore settings = SettingsStore.getInstance(parent.getContext());
            recolorViews(parent, settings.isThemeDark() ? Color.WHITE : Color.BLACK);

            // pos indexes R.array.swipe_actions, which must line up item for item with
            // swipe_action_values.
            final int swipeValues[] = parent.getContext().getResources().getIntArray(R.array.swipe_action_values);

            // Unlike the drop spinner, no restart broadcast is sent, and the value is stored even
            // when it has not changed.
            if (isRight){
                settings.setSwipeRightAction(swipeValues[pos]);
            }
            else {
                settings.setSwipeLeftAction(swipeValues[pos]);
            }
        }

        @Override public final void onNothingSelected(final AdapterView parent) {
        }
    }

    /**
     * Click listener for the notification
     * duration spinner.
     */
    public static final class NotificationSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public final void onItemSelected(final AdapterView<?> parent, final View view,
                final int pos, final long id) {

            final SettingsStore settings =
                    SettingsStore.getInstance(parent.getContext());
            recolorViews(parent, settings.isThemeDark() ? Color.WHITE : Color.BLACK);

            // Stores the timeout on every selection, changed or not, and sends no broadcast.
            final int durationValues[] = parent.getContext().getResources().getIntArray(R.array.notification_durations);
            settings.setNotificationTimeout(durationValues[pos]);
        }

        @Override public final void onNothingSelected(final AdapterView parent){}

    }

    /**
     * Click listener for the swipe option toggle.
     */
    private final CompoundButton.OnCheckedChangeListener swipeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setSwipeEnabled(isChecked);

            if (localBroadcastManager == null){
                localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
            }

            localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
        }
    },

    /**
     * Click listener for the boot toggle.
     */
    bootListener = new CompoundButton.OnCheckedChangeListener(){
        // Stored only; no restart broadcast is sent for the boot preference.
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setStartOnBoot(isChecked);
        }
    },

    /**
     * Click listener for the expand toggle.
     */
    expandListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setExpandEnabled(isChecked);
        }
    },

    /**
     * Click listener for the enable toggle.
     */
    enableListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            final boolean isRunning = settings.isServiceRunning();
            final Context context = getApplicationContext();
            // This is equivalent to isChecked && !isRunning, so the service is enabled only when
            // it is stopped and the toggle is turned on. Every other combination, including
            // checking while already running, takes the stop branch.
            if (isRunning != isChecked && !isRunning){
                AccessibleBarService.enableService(context);

                // Set the text of the enable toggle.
                if ((enableToggle instanceof CompoundButton) && !(enableToggle instanceof Switch)){
                    ((CompoundButton) enableToggle).setText(R.string.enabled);
                }

                // serviceRunning records the last action taken here; onStart sets the toggle from
                // settings.isServiceRunning() instead.
                serviceRunning = true;
            }
            else {
                try {
                    // An IllegalArgumentException from stopService is logged and serviceRunning
                    // keeps its old value, while the toggle text still switches to disabled.
                    stopService(AccessibleBarService.createIntent(context));
                    serviceRunning = false;
                }
                catch (final IllegalArgumentException e){
                    Log.d(className, "Could not stop the StatusBar+ service.");
                }

                // Set the text of the enable toggle.
                if ((enableToggle instanceof CompoundButton) && !(enableToggle instanceof Switch)){
                    ((CompoundButton) enableToggle).setText(R.string.disabled);
                }
            }
        }
    },

    /**
     * Click listener for the notification
     * toggle button in the layout.
     */
    notificationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
            settings.setNotificationEnabled(isChecked);

            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
            }

            localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
        }
    },

    /**
     * Click listener for the lock hide toggle.
     */
    lockHideListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setAutohideLock(isChecked);
        }
    },

    /**
     * Click listener for the root hide toggle.
     */
    rootHideListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setRootHideSystem(isChecked);

            // When the toggles are CompoundButtons, swipeListener and expandListener are attached.
            // These setChecked(false) calls therefore also store false for swipe and expand and
            // broadcast, and unchecking later restores the toggles from those stored values.
            if (isChecked) {
                if (swipeToggle instanceof Checkable) ((Checkable) swipeToggle).setChecked(false);
                swipeToggle.setEnabled(false);

                if (expandToggle instanceof Checkable) ((Checkable) expandToggle).setChecked(false);
                expandToggle.setEnabled(false);
            }
            else {
                if (swipeToggle instanceof Checkable) ((Checkable) swipeToggle).setChecked(settings.isSwipeEnabled());
                swipeToggle.setEnabled(true);

                if (expandToggle instanceof Checkable) ((Checkable) expandToggle).setChecked(settings.isExpandEnabled());
                expandToggle.setEnabled(true);
            }

            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
            }

            localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
        }
    },

    /**
     * Listener for the drop toggle.
     */
    dropListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            settings.setDropEnabled(isChecked);

            // Turning the drop off stores swipe as enabled and checks its toggle, which fires
            // swipeListener as well. The swipe toggle is editable only while the drop is on.
            if (!isChecked) {
                settings.setSwipeEnabled(true);
                if (swipeToggle instanceof Checkable) ((Checkable) swipeToggle).setChecked(true);
            }
            swipeToggle.setEnabled(isChecked);

            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
            }

            localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
        }
    },

    /**
     * Click listener for the fullscreen toggle.
     */
    fullscreenListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setPopupFullscreen(isChecked);
        }
    },

    /**
     * Click listener for the lock screen preference.
     */
    lockDropListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setDropLockEnabled(isChecked);
        }
    },

    /**
     * Click listener for the lock screen disabling preference.
     */
    lockDisableListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setPopupDismissLock(isChecked);
        }
    },


    /**
     * Click listener for the notification screen toggle.
     */
    screenListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setPopupWake(isChecked);
        }
    },

    /**
     * Click listener for the SMS preference.
     */
    smsListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setHandleSms(isChecked);

            if (localBroadcastManager == null){
                localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
            }

            localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
        }
    },

    /**
     * Click listener for the vibrate toggle.
     */
    vibrateListener = new CompoundButton.OnCheckedChangeListener(){
        @Override public final void onCheckedChanged(final CompoundButton button, final boolean isChecked){
            settings.setNotificationVibrate(isChecked);
        }
    },

    centerClockListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            settings.setCenterClock(isChecked);

            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
            }

            localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
        }
    },

    smoothExpansionListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            settings.setPulldownSmooth(isChecked);

            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
            }

            localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
        }
    };

    /**
     * Click listener for the background
     * and icon colour preference click events.
     */
    private final View.OnClickListener colorPreferenceClickListener = new View.OnClickListener(){
        @Override public final void onClick(final View preference){
            // Picks dialog -1984 for the background preview and -11 for the icon preview; any
            // other view is ignored.
            if (preference.equals(backgroundColorPreference)){
                showDialogSafely(-1984);
            }
            else
                if (preference.equals(iconColorPreference)){
                    showDialogSafely(-11);
                }
        }
    };

    /**
     * Click listener for the backup button in the layout.
     */
    public final View.OnClickListener backupClickListener = new View.OnClickListener(){
        // Backup runs with isRestore false and restore with true; both report back in
        // BackupRestoreTask.onPostExecute.
        @Override public final void onClick(final View button){
            new BackupRestoreTask(false).execute();
        }
    },

    /**
     * Click listener for the restore button in the layout.
     */
    restoreClickListener = new View.OnClickListener(){
        @Override public final void onClick(final View button){
            new BackupRestoreTask(true).execute();
        }
    };

    /**
     * Listener for the background color picker dialog.
     */
    private final de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener backgroundColorPickerListener = new de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener() {
        @Override
        public final void colorChanged(final int c){
            // The stored color, the preview swatch and the restart broadcast change only when the
            // picked color differs from the stored one.
            if (c != settings.getBackgroundColor()){
                settings.setBackgroundColor(c);
                backgroundPreference.setBackgroundColor(c);

                if (localBroadcastManager == null){
                    localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
                }

                localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
            }
        }
    },

    /**
     * Listener for the icon color picker dialog.
     */
    iconColorPickerListener = new de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener() {
        @Override
        public final void colorChanged(final int c){
            // Same rule as the background picker, applied to the icon color and its preview.
            if (settings.getIconColor() != c){
                settings.setIconColor(c);
                iconPreference.setBackgroundColor(c);

                if (localBroadcastManager == null){
                    localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
                }

                localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
            }
        }
    };

    /**
     * Dismiss any dialogs that are currently opened.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener(){
        @Override
        public final void onClick(final DialogInterface dialog,
                final int id)
        {
            // After dismissing, every id in dialogIds is removed, so the next showDialog for that
            // id calls onCreateDialog again with current settings. An exception for one id is
            // swallowed so the loop still reaches the rest.
            dialog.dismiss();

            for (final int dialogId : dialogIds){
                try {
                    removeDialog(dialogId);
                }
                catch (Throwable t){
                    ;
                }
            }
        }
    };

    private final TextWatcher carrierTextWatcher = new TextWatcher() {
        @Override
        public final void afterTextChanged(final Editable s) {
            // Saves the field text and sends a restart broadcast when the stored carrier content
            // is non-null and does not equal the field's Editable.
            if (settings.getCarrierContent() != null &&
                    (!settings.getCarrierContent().equals(carrierEditText.getText())))
            {
                settings.setCarrierContent(carrierEditText.getText().toString());

                if (localBroadcastManager == null){
                    localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
                }
                localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
            }
        }

        @Override
        public final void beforeTextChanged(final CharSequence s, final int start, final int count,
                final int after) {
            ;
        }

        @Override
        public final void onTextChanged(final CharSequence s, final int start, final int before,
                final int count) {
            ;
        }
    };

    /**
     * A listener that makes a Toast with a view's content description
     * when it is long-clicked.
     */
    private static final class ContentDescriptionToastListener implements View.OnLongClickListener {
        /**
         * Private because the only instance is the static longClickToast field.
         */
        private ContentDescriptionToastListener(){ ; }

        @Override
        public final boolean onLongClick(final View v) {
            final String contentDescription = (String) v.getContentDescription();

            if (contentDescription != null &&
                    contentDescription.length() > 0)
            {
                Toast.makeText(v.getContext(), contentDescription, Toast.LENGTH_LONG).show();
            }

            // Returns true even when there is no description to show, so the long click is always
            // consumed.
            return true;
        }
    }

    /**
     * Runs the wrapped listener, then closes the menu panel if it is open.
     */
    private final class PanelToggleClickListener implements View.OnClickListener {
        private final View.OnClickListener wrapped;

        public PanelToggleClickListener(final View.OnClickListener wrapped){
            this.wrapped = wrapped;
        }

        @Override
        public final void onClick(final View v){
            // wrapped may be null, in which case the click only closes the panel.
            if (wrapped != null){
                wrapped.onClick(v);
            }

            if (menuPanel == null){
                menuPanel = (Panel) findViewById(R.id.wpmenu);
            }

            // The wrapped listener runs first, then setOpen(false, false) is called. The back key path
            // passes true as the second argument instead.
            if (menuPanel.isOpen()){
                menuPanel.setOpen(false, false);
            }
        }
    }

    private final class BillingEventListener extends BillingObserver {
        public BillingEventListener(final Handler handler){
            // Hands this activity and handler2 to BillingObserver.
            super(HomeActivity.this, handler);
        }

        @Override
        public final void onBillingSupported(final boolean supported){
            // A false report changes nothing; only onCreate hides the donate button.
            if (supported){
                if (donateButton != null){
                    donateButton.setVisibility(View.VISIBLE);
                    donateButton.setEnabled(true);
                }
            }
        }

        @Override
        public final void onStateChanged(){
            // No-op.
            ;
        }

        @Override
        public final void onPurchaseResult(final BillingConstants.ResponseCode result){
            // The literals 451, 11 and 2012 equal DONATION_COMPLETE_ID, DONATION_CANCELLED_ID and
            // NOT_CONNECTED_ID. Any response other than OK or user-cancelled opens the
            // not-connected dialog.
            if (result == BillingConstants.ResponseCode.RESULT_OK){
                // The user has completed the request.
                showDialogSafely(451);
            }
            else if (result == BillingConstants.ResponseCode.RESULT_USER_CANCELED){
                // The user has cancelled the request.
                showDialogSafely(11);
            }
            else {
                // Failed to connect or complete the purchase intent.
                showDialogSafely(2012);
            }
        }
    }

    /**
     * Describes the donation product.
     */
    private static final class DonateProduct {
        public String sku;
        public int labelResId;

        public ProductType productType;

        public DonateProduct(final String sku, final ProductType productType){
            this.sku = sku;
            // The label always comes from R.string.donate, whatever sku is passed.
            this.labelResId = R.string.donate;

            this.productType = productType;
        }
    }

    /**
     * Prepare common layout for a text based dialog.
     */
    private final void buildTextDialog(final WPDialog wpDialog, final int titleResId, final int descResId){
        wpDialog.setTitle(titleResId);
        // The dialog takes full height and its text scrolls inside a transparent ScrollView.
        wpDialog.enableFullHeight();

        // Scrollview for the text layout.
        final ScrollView dialogScroll = new ScrollView(this);
        dialogScroll.setSmoothScrolling(true);
        dialogScroll.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        final WPTextView dialogText = new WPTextView(HomeActivity.this);
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
        dialogText.setText(descResId);
        // The text color follows the ThemeColors dark flag set in onCreate, not a fresh
        // SettingsStore read.
        dialogText.setTextColor(
                ThemeColors.isDarkThemeEnabled() ?
                        Color.WHITE : Color.BLACK);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        dialogScroll.addView(dialogText);
        wpDialog.setMessageView(dialogScroll);

        // OK goes through dismissListener, which also removes every managed dialog id.
        wpDialog.setPrimaryButtonRes(R.string.changelog_ok, dismissListener);
    }

    /**
     * Called when a new dialog needs to be created.
     * @return The new {@link android.app.Dialog} object.
     */
    @Override
    protected final Dialog onCreateDialog(final int id) {
        // A WPDialog is built for every id, even when a case replaces it with a color picker or
        // changelog dialog. Ids with no case return this empty WPDialog.
        final WPDialog wpDialog = new WPDialog(HomeActivity.this);
        Dialog dialog = wpDialog;

        switch (id) {
            case DONATION_CANCELLED_ID:
                wpDialog.setTitle(getString(R.string.donation_cancelled_title));
                wpDialog.setPrimaryButton(
                            getString(R.string.thanks),
                            dismissListener)
                            .setMessage(
                    getString(R.string.donation_cancelled));
                break;
            case DONATION_COMPLETE_ID:
                wpDialog.setTitle(getString(R.string.donation_complete_title));
                wpDialog.setPrimaryButton(
                            getString(R.string.thanks),
                            dismissListener
                           ).setMessage(
                        getString(R.string.donation_complete));
                break;
            case NOT_CONNECTED_ID:
                wpDialog.setTitle(getString(R.string.cannot_connect_title));
                wpDialog.setPrimaryButton(
                        getString(R.string.dismiss),
                        dismissListener
                ).setMessage(
                        getString(R.string.cannot_connect_message));
                break;
            case BILLING_NOT_SUPPORTED_ID:
                wpDialog.setTitle(getString(R.string.billing_not_supported_title));
                wpDialog.setPrimaryButton(
                        getString(R.string.thanks),
                        dismissListener
                ).setMessage(
                        getString(R.string.billing_not_supported_message));
                break;
            case HomeActivity.BOOT_PREFERENCE_DIALOG_ID:
                buildTextDialog(wpDialog, R.string.boot_preference, R.string.boot_preference_description_full);
                break;
            case -1984:
                // Seeded with the stored background color at creation; onCreateDialog runs again
                // for this id only after it has been removed, as dismissListener does.
                dialog = new de.devmil.common.ui.color.ColorSelectorDialog(HomeActivity.this, backgroundColorPickerListener, settings.getBackgroundColor());
                break;
            case -11:
                dialog = new de.devmil.common.ui.color.ColorSelectorDialog(HomeActivity.this, iconColorPickerListener, settings.getIconColor());
                break;
            case HomeActivity.CREDITS_ID:
                buildTextDialog(wpDialog, R.string.credits, R.string.credits_description);
                break;
            case HomeActivity.BACKUP_STATUS_ID:
                wpDialog.setTitle(getString(R.string.backup_fail_title));
                wpDialog.setPrimaryButton(getString(R.string.changelog_ok),
                                dismissListener
                        ).setMessage(getString(R.string.backup_fail_desc));
                break;
            case HomeActivity.NOTIFICATION_SWIPE_ID:
                buildTextDialog(wpDialog, R.string.notification_swipe, R.string.notification_swipe_description);
                break;
            case HomeActivity.RESTORE_STATUS_ID:
                wpDialog.setTitle(getString(R.string.restore_fail_title));
                wpDialog.setPrimaryButton(getString(R.string.changelog_ok),
                                dismissListener
                        ).setMessage(getString(R.string.restore_fail_desc));
                break;
            // Dialog 1 is the accessibility-enabled notice, shown from onCreate or from the
            // changelog close listener.
            case 1:
                wpDialog.setTitle(getString(R.string.accessibility_enabled_title));
                wpDialog.setPrimaryButton(getString(R.string.changelog_ok),
                        dismissListener).setMessage(getString(R.string.accessibility_enabled));
                break;
            case HomeActivity.LEGAL_ID:
                buildTextDialog(wpDialog, R.string.legal, R.string.legal_conditions);
                break;
            // The changelog, shown at startup when ChangeLog asks for it and from the changelog
            // button.
            case 1984:
                dialog = new ChangeLog(this).createDialog();
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * If container activity has not been closed,
     * display dialog with id.
     * @param dialogId
     */
    public final void showDialogSafely(final int dialogId){
        // Dialogs are not shown once the activity is finishing; billing callbacks and the backup
        // task can arrive after finish has begun.
        if (!isFinishing()){
            showDialog(dialogId);
        }
    }

    private final void enableRestoreIfAvailable(){
        try {
            // Only ever enables the restore button. If no backup exists, or the check throws, the
            // button keeps its current state.
            if (SettingsStore.hasBackupFile()){
                if (restoreButton != null){
                    restoreButton.setEnabled(true);
                }
            }
        }
        catch (Throwable t){
            ; // no-op
        }
    }

    private final class BackupRestoreTask extends AsyncTask {
        private final boolean isRestore;
        /**
         * Written by doInBackground on a worker thread and read in onPostExecute on the UI thread,
         * which AsyncTask runs after the background step completes.
         */
        private boolean succeeded;

        public BackupRestoreTask(final boolean isRestore){
            this.isRestore = isRestore;
        }

        @Override
        protected final Object doInBackground(final Object[] args) {
            if (isRestore){
                    succeeded = settings.restoreSettings();
            }
            else {
                    succeeded = settings.backupSettings();
            }

            return null;
        }

        @Override
        protected final void onPostExecute(final Object result){
            // Four outcomes: a restore that succeeds restarts the app, a backup that succeeds
            // enables the restore button, and each failure shows its own status dialog.
            if (succeeded &&
                    isRestore)
            {
                WPToast.makeText(HomeActivity.this, getString(R.string.restore_success))
                        .show();

                // finish() may start the exit animation, so the activity can still be alive when
                // restartApp and the broadcast run.
                final ThemeHelper helper = new ThemeHelper(HomeActivity.this);
                HomeActivity.this.finish();
                helper.restartApp();

                if (localBroadcastManager == null){
                    localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
                }

                localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
            }
            else if (!succeeded && isRestore)
            {
                showDialogSafely(RESTORE_STATUS_ID);
            }
            else if (succeeded && !isRestore)
            {
                WPToast.makeText(HomeActivity.this, getString(R.string.backup_success))
                        .show();

                // A backup file now exists, so the restore button can be enabled.
                enableRestoreIfAvailable();
            }
            else if (!succeeded && !isRestore)
            {
                showDialogSafely(BACKUP_STATUS_ID);
            }
        }

        @Override
        protected final void onProgressUpdate(final Object[] progress){
            ;
        }
    }

    @Override
    protected final void onStart(){
        super.onStart();

        try {
            // Registration is repeated here because onStop unregisters; on first launch onCreate
            // has already registered the same listener.
            if (billingListener != null)
                BillingResponseHandler.register(billingListener);
        }
        catch (Throwable t){ ; }

        // Various settings-based layout updates.
        applyRootBackground();
        // Re-applied on each start so a theme or accent changed in another activity shows on
        // return.
        applyThemeButtons();

        if (centerClockToggle != null){
            // Repeats the icon_time check from onCreate, since the preference can change while
            // this screen is stopped.
            centerClockToggle.setEnabled(settings.getBooleanPref("icon_time", true));
        }

        // The enable listener is detached before setChecked, so syncing the toggle with the
        // running state cannot start or stop the service.
        setEnableToggleListener(null);

        // The toggle mirrors settings.isServiceRunning(), not the serviceRunning field set by
        // enableListener.
        final boolean isServiceEnabled = settings != null && settings.isServiceRunning();

        // Ensure the service status toggle is updated.
        if ((enableToggle instanceof Checkable) &&
                 enableToggle != null) {
            ((Checkable) enableToggle).setChecked(isServiceEnabled);
        }

        // Switch instances are left without this text, as in enableListener.
        if ((enableToggle instanceof CompoundButton) &&
            enableToggle != null && !(enableToggle instanceof Switch))
        {
            ((CompoundButton) enableToggle).setText(isServiceEnabled ? R.string.enabled: R.string.disabled);
        }

        if (settings != null &&
            settings.isAccessibilityServiceEnabled())
        {
            // With the accessibility service on, the enable toggle is hidden and left without a
            // listener, and the boot option is removed.
            setEnableToggleListener(null);

            if (enableToggle != null){
                enableToggle.setEnabled(false);
                enableToggle.setVisibility(View.GONE);
            }

            disableBootToggle();
        } else {
            // Otherwise both toggles are enabled and shown again, and the listener is reattached
            // only after their states are set.
            setEnableToggleListener(null);

            if (enableToggle != null){
                enableToggle.setEnabled(true);
            }

            if (bootToggle != null){
                bootToggle.setEnabled(true);
            }

            if (enableToggle != null){
                enableToggle.setVisibility(View.VISIBLE);
            }

            setEnableToggleListener(enableListener);

            try {
                // Undoes the container hiding done by disableBootToggle; a failing lookup or cast
                // here is swallowed.
                final ViewGroup bootContainer = (ViewGroup) bootToggle.getParent();

                if (bootContainer != null){
                    bootContainer.setVisibility(View.VISIBLE);
                }
            }
            catch (Throwable t){ ; }
        }

        enableRestoreIfAvailable();
    }

    @Override
    protected final void onStop(){
        super.onStop();

        try {
            // Runs on every stop and onStart registers again. Any failure, such as billingService
            // never having been created, is swallowed.
            BillingResponseHandler.unregister();
            billingService.unbind();
        }
        catch (Throwable t){ ; }
    }

    private final void setEnableToggleListener(final CompoundButton.OnCheckedChangeListener l){
        // CompoundButton is tested first, and a WPToggleSwitch that is not a CompoundButton takes
        // the second branch. Any other view gets no listener, and passing null detaches the
        // current one.
        if (enableToggle instanceof CompoundButton){
            ((CompoundButton) enableToggle).setOnCheckedChangeListener(l);
        }
        else if (enableToggle instanceof WPToggleSwitch){
            ((WPToggleSwitch) enableToggle).setOnCheckedChangeListener(l);
        }
    }

    /**
     * Called from onCreate and onStart whenever the accessibility service is enabled. It stores
     * startOnBoot as false as well as changing the UI.
     */
    private final void disableBootToggle(){
        // Disable and uncheck the boot toggle.
        settings.setStartOnBoot(false);

        if (bootToggle instanceof Checkable){
            ((Checkable) bootToggle).setChecked(false);
        }

        bootToggle.setEnabled(false);

        // Try to remove the entire container that holds the boot toggle.
        try {
            ((ViewGroup) bootToggle.getParent()).setVisibility(View.GONE);
        }
        catch (Throwable t){ ; }
    }

    public static final class ActionLauncherListener implements View.OnClickListener {
        private final String action;
        private final Context context;

        public ActionLauncherListener(final String action, final Context context){
            this.action = action;
            this.context = context;
        }

        @Override
        public final void onClick(final View v) {
            // Any failure, such as no activity handling the action, is swallowed, so the click
            // then does nothing.
            try {
                final Intent i = new Intent(action);
                // NEW_TASK allows launching from a context that is not an Activity; the transition
                // is suppressed only when it is one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(i);

                if (context instanceof Activity){
                    ((Activity)context).overridePendingTransition(0, 0);
                }
            }
            catch (Throwable t){ ; }
        }
    }

    /**
     * Click listener that will launch a web browser
     * to the url that is passed to it upon construction.
     */
    public final static class UrlLauncherListener implements View.OnClickListener {
        private final String url;
        private final Context context;

        public UrlLauncherListener(final Context context, final String url){
            this.url = url;
            this.context = context;
        }

        @Override
        public final void onClick(final View v) {
            // The transition override sits in finally, so it runs whether or not the browser
            // launch succeeds.
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
            catch (final Throwable t){
                ;
            }
            finally {
                try {
                    if (context instanceof Activity){
                        ((Activity)context).overridePendingTransition(0, 0);
                    }
                }
                catch (Throwable t){ ; }
            }
        }
    }

    public static final class ActivityLauncherListener implements View.OnClickListener {
        private final Class targetClass;
        private final Context context;

        public ActivityLauncherListener(final Class targetClass, final Context context){
            this.targetClass = targetClass;
            this.context = context;
        }

        @Override
        public final void onClick(final View v) {
            // Unlike the other two launchers, startActivity is outside the try, so a launch
            // failure propagates to the click handler.
            final Intent intent = new Intent(context, targetClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            try {
                if (context instanceof Activity){
                    ((Activity)context).overridePendingTransition(0, 0);
                }
            }
            catch (Throwable t){ ; }
        }
    }

    /**
     * Gets the (reusable) share intent with the share title and text.
     * @return
     *         The {@link android.content.Intent} chooser dialog for the sharable content.
     */
    public final Intent getShareIntent(){
        // The chooser is built once and then returned on every call; shareIntent is kept as its
        // base.
        if (shareChooser != null){
            return shareChooser;
        }
        else {
            final Intent shareBase;

            if (shareIntent != null){
                shareBase = shareIntent;
            }
            else {
                shareIntent = new Intent(Intent.ACTION_SEND);
                // Sent as text/html, with the share text parsed by Html.fromHtml into styled text.
                shareIntent.setType("text/html");

                shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, getString(R.string.share_title));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.share_text)));

                shareBase = shareIntent;
            }

            // The chooser title joins the menu_share and app_name strings with a single space.
            shareChooser = Intent.createChooser(
                    shareBase, getString(R.string.menu_share) + " " + getString(R.string.app_name));

            return shareChooser;
        }
    }

}
