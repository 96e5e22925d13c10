/*
 * Robolectric tests for HomeActivity, launched through the package's launcher intent as a phone
 * would. prepare() mounts shared storage, deletes any old backup file, starts from fresh settings
 * with billing unsupported, and makes AsyncTask work run at once on the calling thread. Results
 * still post through the main looper, so tests idle it after a click. close() resets billing, the
 * AsyncTask executor and any queued toast, because these are static and would leak into the next
 * test. Assertions read stored settings, the bar restart count, the id of the last shown dialog,
 * and the intents the screen started.
 */
package com.taltelio.android.wp7bar;

import static com.taltelio.android.wp7bar.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltelio.android.wp7bar.billing.BillingConstants.ResponseCode;
import com.taltelio.android.wp7bar.billing.BillingResponseHandler;
import com.taltelio.android.wp7bar.billing.BillingService;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.widget.WPToast;
import com.taltelio.android.wp7ui.widget.WPToggleSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private SettingsStore settings;
	private RestartCounter restarts;
	/**
	 * The backup file lives in the root of shared storage; deleting it before each test means the
	 * restore button starts disabled.
	 */
	private final File backupFile = new File(Environment.getExternalStorageDirectory(), ".statusbarplus");

	@Before public void prepare() {
		// Shared storage is mounted, as on a phone (the backup and the theme file live there).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backupFile.delete();
		settings = freshSettings();
		settings.setAppAnimations(false);
		restarts = new RestartCounter();
		// Billing is off unless a test turns it on; the donate tests depend on this default.
		BillingService.setSupported(false);
		// Backup and restore run their work at once; the result still comes through the looper.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			// Runs each task inline, so backup and restore finish during the click and only their
			// result waits on the looper.
			@Override public void execute(final Runnable r) { r.run(); }
		});
	}

	@After public void close() {
		restarts.close();
		// Billing support, the response handler and the AsyncTask executor are static, so each is
		// put back here for the next test.
		BillingService.setSupported(false);
		BillingResponseHandler.unregister();
		ShadowPausedAsyncTask.reset();
		// Lets any toast of this test hide, so the next test starts with none queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WPToast.DURATION));
	}

	/** Starts the screen as the launcher does: the app's MAIN/LAUNCHER entry. */
	private static HomeActivity launchHome() {
		// Resolving the launcher entry and checking its class also proves that the manifest routes
		// the launcher to HomeActivity.
		final Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume; idling afterwards runs
		// posted work such as the changelog dialog.
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper();
		return home;
	}

	/**
	 * Integer rather than int, because the shadow returns null when no dialog has been shown; the
	 * changelog test relies on that null.
	 */
	private static Integer lastDialog(final Activity a) {
		return shadowOf(a).getLastShownDialogId();
	}

	private static boolean checked(final Activity a, final int id) {
		return ((Checkable) a.findViewById(id)).isChecked();
	}

	/**
	 * Reads the text of the first TextView found among the views added to the window manager, or
	 * null when none is there.
	 */
	private static String toastText() {
		final WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		for (final View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
			if (v instanceof TextView) return ((TextView) v).getText().toString();
		}
		return null;
	}

	/**
	 * Each call removes the intent it returns, so calling it and ignoring the result clears the
	 * queue before a step under test.
	 */
	private static Intent nextStarted() {
		return shadowOf((Application) app()).getNextStartedActivity();
	}

	/**
	 * Turns accessibility on and lists the bar's own service by its full component name, which is
	 * how HomeActivity is made to see it as enabled.
	 */
	private static void turnOnOurAccessibilityService() {
		Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.taltelio.android.wp7bar/com.taltelio.android.wp7bar.AccessibleBarService");
	}

	/**
	 * Restart tally traced step by step. Drop on gives 1 and unlocks swipe; swipe off gives 2.
	 * Drop off forces swipe back on, locks it and adds two more for 4. The four restarting toggles
	 * bring it to 8; the eight quiet ones leave it at 8. Root hide on and off adds three for 11,
	 * and the carrier text adds one for 12.
	 */
	@Test public void togglesWriteTheirSettingsAndRestartTheBarWhereTheCodeSays() {
		final HomeActivity home = launchHome();
		final View swipe = home.findViewById(R.id.swipe_toggle);
		// Drop off forces swipe on and locks it.
		assertTrue(checked(home, R.id.swipe_toggle));
		assertFalse(swipe.isEnabled());

		home.findViewById(R.id.drop_toggle).performClick();
		assertTrue(settings.isDropEnabled());
		assertTrue(swipe.isEnabled());
		assertEquals(1, restarts.count());
		swipe.performClick();
		assertFalse(settings.isSwipeEnabled());
		assertEquals(2, restarts.count());
		home.findViewById(R.id.drop_toggle).performClick();
		assertTrue(settings.isSwipeEnabled());
		assertFalse(swipe.isEnabled());
		assertEquals(4, restarts.count());

		final int[] restarting = { R.id.smooth_expansion, R.id.center_clock, R.id.notification_toggle, R.id.notification_sms };
		for (final int id : restarting) home.findViewById(id).performClick();
		assertFalse(settings.isPulldownSmooth());
		assertTrue(settings.isCenterClock());
		assertTrue(settings.isNotificationEnabled());
		assertFalse(settings.isHandleSms());
		assertEquals(8, restarts.count());

		final int[] quiet = { R.id.expand_toggle, R.id.lockhide_toggle, R.id.boot_toggle, R.id.notification_fullscreen,
				R.id.lockdrop_toggle, R.id.notification_lock_disable, R.id.notification_screen, R.id.notification_vibrate };
		for (final int id : quiet) home.findViewById(id).performClick();
		// Each of the quiet settings was off before its click and each click flips it.
		assertTrue(settings.isExpandEnabled());
		assertTrue(settings.isAutohideLock());
		assertTrue(settings.isStartOnBoot());
		assertTrue(settings.isPopupFullscreen());
		assertTrue(settings.isDropLockEnabled());
		assertTrue(settings.isPopupDismissLock());
		assertTrue(settings.isPopupWake());
		assertFalse(settings.isNotificationVibrate());
		assertEquals(8, restarts.count());

		// Root hide clears and locks swipe and expand; turning it off brings back what is stored.
		home.findViewById(R.id.roothide_toggle).performClick();
		assertTrue(settings.isRootHideSystem());
		assertFalse(checked(home, R.id.expand_toggle));
		assertFalse(home.findViewById(R.id.expand_toggle).isEnabled());
		home.findViewById(R.id.roothide_toggle).performClick();
		assertTrue(home.findViewById(R.id.expand_toggle).isEnabled());
		// Root hide also stored expand as off, so once it is turned off again the row is unlocked
		// but stays off even though it was turned on above.
		assertFalse(settings.isExpandEnabled());
		assertEquals(11, restarts.count());

		// The bar shows at most four characters, so the field takes no more.
		((TextView) home.findViewById(R.id.carrier_content)).setText("Vodafone");
		assertEquals("Voda", settings.getCarrierContent());
		assertEquals(12, restarts.count());
	}

	/**
	 * The switch starts off; one click starts AccessibleBarService and a second click stops that
	 * same service.
	 */
	@Test public void enableToggleStartsAndStopsTheService() {
		final HomeActivity home = launchHome();
		final WPToggleSwitch enable = (WPToggleSwitch) home.findViewById(R.id.enable_toggle);
		assertFalse(enable.isChecked());

		enable.performClick();
		final Intent started = shadowOf((Application) app()).getNextStartedService();
		assertEquals(AccessibleBarService.class.getName(), started.getComponent().getClassName());
		enable.performClick();
		assertEquals(AccessibleBarService.class.getName(),
				shadowOf((Application) app()).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * A stored drop duration of 15 selects position 3, and launching causes no restart.
	 */
	@Test public void spinnersSaveThePickedValues() {
		settings.setDropDuration(15);
		final HomeActivity home = launchHome();
		final Spinner drop = (Spinner) home.findViewById(R.id.drop_spinner);
		assertEquals(3, drop.getSelectedItemPosition());
		assertEquals(0, restarts.count());

		// Position 4 must store 30, position 0 of the notification spinner a timeout of -1, and
		// the swipe spinners store their positions as they are.
		drop.setSelection(4);
		((Spinner) home.findViewById(R.id.notification_spinner)).setSelection(0);
		((Spinner) home.findViewById(R.id.notification_swipe_left)).setSelection(2);
		((Spinner) home.findViewById(R.id.notification_swipe_right)).setSelection(4);
		// Selection callbacks are posted rather than run inside setSelection, so the looper is
		// advanced before the reads; all four changes together add a single restart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(30, settings.getDropDuration());
		assertEquals(-1, settings.getNotificationTimeout());
		assertEquals(2, settings.getSwipeLeftAction());
		assertEquals(4, settings.getSwipeRightAction());
		assertEquals(1, restarts.count());
	}

	/**
	 * Each swatch opens its own dialog id (-1984 for background, -11 for icons); a pick saves the
	 * colour, repaints the matching swatch and adds one restart.
	 */
	@Test public void colourPickersSaveRepaintTheSwatchAndRestart() {
		final HomeActivity home = launchHome();
		home.findViewById(R.id.background_color_preference).performClick();
		assertEquals(-1984, (int) lastDialog(home));
		pickColor(shadowOf(home).getDialogById(-1984), 0xFF336699);
		assertEquals(0xFF336699, settings.getBackgroundColor());
		assertEquals(0xFF336699, ((ColorDrawable) home.findViewById(R.id.background_pref).getBackground()).getColor());
		assertEquals(1, restarts.count());

		home.findViewById(R.id.icon_color_preference).performClick();
		assertEquals(-11, (int) lastDialog(home));
		pickColor(shadowOf(home).getDialogById(-11), 0xFFFF0000);
		assertEquals(0xFFFF0000, settings.getIconColor());
		assertEquals(0xFFFF0000, ((ColorDrawable) home.findViewById(R.id.icon_pref).getBackground()).getColor());
		assertEquals(2, restarts.count());
	}

	/**
	 * Backs up with a drop duration of 15, then stores 30 and restores. Restore must bring back
	 * 15, toast success, finish this activity and relaunch HomeActivity, with one restart in
	 * total.
	 */
	@Test public void backupThenRestoreBringsTheSettingsBackAndRelaunches() {
		settings.setDropDuration(15);
		final HomeActivity home = launchHome();
		final View restore = home.findViewById(R.id.restore);
		assertFalse(restore.isEnabled());

		home.findViewById(R.id.backup).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(backupFile.exists());
		assertTrue(restore.isEnabled());
		assertEquals(home.getString(R.string.backup_success), toastText());
		// Waits out the backup toast so that the next toastText() call reads the restore toast
		// rather than this one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WPToast.DURATION));

		settings.setDropDuration(30);
		// Clears earlier starts, so the relaunch check reads the intent that the restore started.
		nextStarted();
		restore.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(15, settings.getDropDuration());
		assertEquals(home.getString(R.string.restore_success), toastText());
		assertTrue(home.isFinishing());
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(1, restarts.count());
	}

	/**
	 * With no backup file, restore shows dialog 17856 and leaves the screen open; a failed backup
	 * shows dialog -9920; neither case restarts the bar.
	 */
	@Test public void restoreWithoutBackupAndFailedBackupShowTheirDialogs() {
		final HomeActivity home = launchHome();
		home.findViewById(R.id.restore).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(17856, (int) lastDialog(home));
		assertFalse(home.isFinishing());

		// A folder where the backup file should go makes the write fail.
		assertTrue(backupFile.mkdirs());
		home.findViewById(R.id.backup).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(-9920, (int) lastDialog(home));
		backupFile.delete();
		assertEquals(0, restarts.count());
	}

	/**
	 * With billing unsupported the donate row is hidden, yet a click on it is still handled and
	 * shows dialog 22.
	 */
	@Test public void donateIsHiddenAndAnswersNotSupportedByDefault() {
		final HomeActivity home = launchHome();
		final View donate = home.findViewById(R.id.donate);
		assertEquals(View.GONE, donate.getVisibility());
		donate.performClick();
		assertEquals(22, (int) lastDialog(home));
	}

	/**
	 * With billing supported the row shows and a click raises no dialog of its own, so the
	 * changelog stays last. Each purchase response is delivered through the looper and maps to one
	 * dialog: OK to 451, user cancel to 11, service unavailable to 2012.
	 */
	@Test public void donationResultsShowTheirDialogsWhenTheTestTurnsBillingOn() {
		BillingService.setSupported(true);
		final HomeActivity home = launchHome();
		final View donate = home.findViewById(R.id.donate);
		assertEquals(View.VISIBLE, donate.getVisibility());

		donate.performClick();
		assertEquals(1984, (int) lastDialog(home)); // the changelog; no "not supported"
		BillingResponseHandler.purchaseResponse(ResponseCode.RESULT_OK);
		ShadowLooper.idleMainLooper();
		assertEquals(451, (int) lastDialog(home));
		BillingResponseHandler.purchaseResponse(ResponseCode.RESULT_USER_CANCELED);
		ShadowLooper.idleMainLooper();
		assertEquals(11, (int) lastDialog(home));
		BillingResponseHandler.purchaseResponse(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		ShadowLooper.idleMainLooper();
		assertEquals(2012, (int) lastDialog(home));
	}

	/**
	 * Settings persist across the two launches in one test, so after the changelog is dismissed
	 * once, a second launch shows no dialog at all.
	 */
	@Test public void changelogShowsOnceForAVersion() {
		final HomeActivity first = launchHome();
		assertEquals(1984, (int) lastDialog(first));
		shadowOf(first).getDialogById(1984).dismiss();
		ShadowLooper.idleMainLooper();

		final HomeActivity second = launchHome();
		assertNull(lastDialog(second));
	}

	/**
	 * With the bar's accessibility service on, the enable switch and the boot row are hidden while
	 * other rows stay, and a stored start-on-boot is turned off. Dialog 1 appears only after the
	 * changelog is dismissed.
	 */
	@Test public void withOurAccessibilityServiceOnTheEnableAndBootRowsHideAndTheNoticeFollowsTheChangelog() {
		settings.setStartOnBoot(true);
		turnOnOurAccessibilityService();
		final HomeActivity home = launchHome();
		assertEquals(View.GONE, home.findViewById(R.id.enable_toggle).getVisibility());
		assertEquals(View.GONE, ((View) home.findViewById(R.id.boot_toggle).getParent()).getVisibility());
		assertEquals(View.VISIBLE, ((View) home.findViewById(R.id.expand_toggle).getParent()).getVisibility());
		assertFalse(settings.isStartOnBoot());

		assertEquals(1984, (int) lastDialog(home));
		shadowOf(home).getDialogById(1984).dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals(1, (int) lastDialog(home));
	}

	@Test public void lightThemeAndASavedBlackAccentAreAppliedInANewProcess() {
		// As in a new process: only the built-in accents are known.
		final java.util.List<Integer> colors = ThemeColors.getAccentColors();
		while (colors.size() > ThemeColors.ACCENT_COUNT) {
			colors.remove(colors.size() - 1);
			ThemeColors.getAccentNames().remove(ThemeColors.getAccentNames().size() - 1);
		}
		// Orange is applied first, so finding black afterwards proves that launching applied the
		// saved accent even though black is not among the built-in accents.
		ThemeColors.applyThemeColor(ThemeColors.ORANGE);
		settings.setAccentColor(Color.BLACK);
		settings.setThemeDark(false);
		final HomeActivity home = launchHome();
		assertEquals(Color.BLACK, ThemeColors.getThemeColor());
		assertFalse(ThemeColors.isDarkTheme());
		assertEquals(Color.WHITE, ((ColorDrawable) home.getWindow().getDecorView().getBackground()).getColor());
		// Nothing in the layout covers the window's white behind the black text.
		assertNull(home.findViewById(R.id.root).getBackground());
		assertEquals(Color.BLACK, ((TextView) home.findViewById(R.id.legal)).getCurrentTextColor());
		// ThemeColors is static, so the dark theme is put back for the tests that follow.
		ThemeColors.setDarkTheme(true);
	}

	/**
	 * With neither SMS capability nor the telephony feature, only the SMS row is hidden, not the
	 * rest of the notification rows, and a stored SMS handling setting is turned off.
	 */
	@Test public void withoutTelephonyTheSmsRowIsHiddenAndSmsTurnedOff() {
		final TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setIsSmsCapable(false);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		settings.setHandleSms(true);
		final HomeActivity home = launchHome();
		assertEquals(View.GONE, ((View) home.findViewById(R.id.notification_sms).getParent()).getVisibility());
		assertEquals(View.VISIBLE, ((View) home.findViewById(R.id.notification_vibrate).getParent()).getVisibility());
		assertFalse(settings.isHandleSms());
	}

	@Test public void menuKeyOverflowButtonAndBackDriveTheMenuPanel() {
		// Without a permanent menu key the screen must show its own overflow button.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		final HomeActivity home = launchHome();
		final org.miscwidgets.widget.Panel panel = (org.miscwidgets.widget.Panel) home.findViewById(R.id.wpmenu);
		assertFalse(panel.isOpen());

		// Preparing the options menu opens the panel; back then closes it and must not finish the
		// activity.
		home.onPrepareOptionsMenu(null);
		assertTrue(panel.isOpen());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(panel.isOpen());
		assertFalse(home.isFinishing());

		final View overflow = home.findViewById(R.id.overflow_menu);
		assertEquals(View.VISIBLE, overflow.getVisibility());
		overflow.performClick();
		assertTrue(panel.isOpen());
		overflow.performClick();
		assertFalse(panel.isOpen());

		// A long press shows the content description.
		home.findViewById(R.id.boot_toggle_more).performLongClick();
		assertEquals(home.getString(R.string.home_more_desc), ShadowToast.getTextOfLatestToast());

		// A menu entry runs and closes the panel.
		overflow.performClick();
		home.findViewById(R.id.credits_button_text).performClick();
		assertEquals(8888, (int) lastDialog(home));
		assertFalse(panel.isOpen());
	}

	/**
	 * Start with an empty queue so that each click is matched with the activity it started.
	 */
	@Test public void launcherRowsOpenTheirScreensLinksAndDialogs() {
		final HomeActivity home = launchHome();
		nextStarted();
		// Rows paired with the activity class each must start.
		final Object[][] screens = {
			{ R.id.icon_toggle, IconActivity.class }, { R.id.accent_color, AccentActivity.class },
			{ R.id.battery_bar_toggle, BatteryActivity.class }, { R.id.advanced_settings, AdvancedActivity.class },
			{ R.id.tutorial, TutorialActivity.class }, { R.id.theme_button, AccentActivity.class },
			{ R.id.settings_button, AdvancedActivity.class },
		};
		for (final Object[] s : screens) {
			home.findViewById((Integer) s[0]).performClick();
			final Intent started = nextStarted();
			assertNotNull(started);
			assertEquals(((Class<?>) s[1]).getName(), started.getComponent().getClassName());
		}

		home.findViewById(R.id.accessibility_button).performClick();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
		// These two buttons open the URIs held in their string resources.
		home.findViewById(R.id.rate_button).performClick();
		assertEquals(home.getString(R.string.rateuri), nextStarted().getDataString());
		home.findViewById(R.id.paypal).performClick();
		assertEquals(home.getString(R.string.paypal_uri), nextStarted().getDataString());
		// Sharing goes through a chooser wrapping an intent of type text/html.
		home.findViewById(R.id.share_button).performClick();
		final Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("text/html", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// Rows paired with the id of the dialog each must show.
		final int[][] dialogs = { { R.id.credits_button, 8888 }, { R.id.legal, 19998 }, { R.id.boot_toggle_more, 89991 },
				{ R.id.notification_swipe_help, 4444 }, { R.id.changelog, 1984 } };
		for (final int[] d : dialogs) {
			home.findViewById(d[0]).performClick();
			assertEquals(d[1], (int) lastDialog(home));
		}
	}
}
