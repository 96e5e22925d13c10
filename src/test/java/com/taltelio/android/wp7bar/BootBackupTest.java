/*
 * Checks the boot receiver, the preferences backup agent and the crash-report data, all against
 * Robolectric's application. Broadcasts go through the manifest filters and the main looper, and a
 * helper reports which service, if any, was started in answer. The backup test reads framework
 * fields by reflection to see which helper the agent registered.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupAgent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.Map;

import org.acra.ErrorReporter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootBackupTest {

	private Application app;

	@Before public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Clears the static field named instance in SettingsStore, so getInstance(app) below
		// builds a store for this test's application instead of reusing one left by an earlier
		// test.
		AccessibleBarServiceTest.clearStatic(SettingsStore.class, "instance");
	}

	/**
	 * Idles the main looper so the receiver runs, then takes the next started service; returns its
	 * class name, or null when nothing was started.
	 */
	private String startedService(Intent broadcast) {
		app.sendBroadcast(broadcast);
		ShadowLooper.idleMainLooper();
		final Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test public void bootStartsTheServiceOnlyWhenAskedAndNotYetEnabled() {
		final String service = AccessibleBarService.class.getName();
		assertNull(startedService(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		SettingsStore.getInstance(app).setStartOnBoot(true);
		assertEquals(service, startedService(new Intent(Intent.ACTION_BOOT_COMPLETED)));

		// The flag marks the app as installed on external storage while the external-apps
		// broadcast is sent; it is cleared again right after, so the last step runs without it.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		assertEquals(service, startedService(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)));
		app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;

		// Our service sits second in a colon-separated list, so the receiver has to find it inside
		// the list; once it is enabled there, boot starts nothing even though start on boot is on.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.example.other/.Reader:" + app.getPackageName() + "/" + service);
		assertNull(startedService(new Intent(Intent.ACTION_BOOT_COMPLETED)));
	}

	@Test public void updateOfThisPackageStartsTheService() {
		final String service = AccessibleBarService.class.getName();
		assertEquals(service, startedService(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
		// Robolectric matches no manifest filter with a data scheme, so this one is handed over directly.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
		// A replaced package other than this one starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		assertEquals(service, shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test public void backupAgentBacksUpTheDefaultPreferencesUnderPrefs() throws Exception {
		final PreferencesBackupAgent agent = new PreferencesBackupAgent();
		// attach is not public, so it is called by reflection to give the agent its context before
		// onCreate.
		final java.lang.reflect.Method attach = BackupAgent.class.getDeclaredMethod("attach", Context.class);
		attach.setAccessible(true);
		attach.invoke(agent, app);
		agent.onCreate();
		// mDispatcher is declared in BackupAgentHelper, so that class is passed in; exactly one
		// helper must be registered, under the key prefs, and it must back up the default shared
		// preferences file.
		final Object dispatcher = field(android.app.backup.BackupAgentHelper.class, agent, "mDispatcher");
		final Map<?, ?> helpers = (Map<?, ?>) field(dispatcher.getClass(), dispatcher, "mHelpers");
		assertEquals(1, helpers.size());
		final Object helper = helpers.get("prefs");
		final String[] groups = (String[]) field(helper.getClass(), helper, "mPrefGroups");
		assertEquals(PreferenceManager.getDefaultSharedPreferencesName(app), groups[0]);
	}

	/**
	 * getDeclaredField looks only at the given class and not its superclasses, hence the explicit
	 * type argument.
	 */
	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		final Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void applicationAttachesTheSettingsToCrashReports() {
		// The settings JSON always holds the version code SettingsStore records.
		final String settings = ErrorReporter.getInstance().getCustomData("settings");
		assertTrue(settings, settings.startsWith("{") && settings.contains("\"app_version_code\""));
	}
}
