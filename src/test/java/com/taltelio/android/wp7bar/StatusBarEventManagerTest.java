/*
 * Tests that StatusBarEventManager forwards broadcasts to its StatusBarCallback. The callback
 * appends each call and its argument to one string, so both the order and the values can be
 * checked with a single assertion. The local restart action is delivered as soon as the manager is
 * constructed. System broadcasts arrive only after registerReceiver is called and stop after
 * unregisterReceivers.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatusBarEventManagerTest {

	private final StringBuilder calls = new StringBuilder();

	private final StatusBarEventManager.StatusBarCallback callback = new StatusBarEventManager.StatusBarCallback() {
		@Override public void onUserUnlocked() { calls.append("unlock;"); }
		@Override public void onSystemDialogClosed(String reason) { calls.append("dialog:").append(reason).append(';'); }
		@Override public void onScreenChanged(boolean active) { calls.append("screen:").append(active).append(';'); }
		@Override public void onRestartRequested() { calls.append("restart;"); }
	};

	/**
	 * No registerReceiver call is needed for restarts. idleMainLooper lets the local bus and
	 * Robolectric deliver the pending broadcast before the check.
	 */
	@Test public void localRestartBroadcastReachesCallback() {
		Context context = RuntimeEnvironment.getApplication();
		new StatusBarEventManager(context, callback);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(StatusBarEventManager.restartAction));
		ShadowLooper.idleMainLooper();
		assertEquals("restart;", calls.toString());
	}

	@Test public void systemEventsReachCallbackOnlyOnceRegistered() {
		Context context = RuntimeEnvironment.getApplication();
		StatusBarEventManager manager = new StatusBarEventManager(context, callback);
		// This is sent before registration, so the callback must not see it.
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertEquals("", calls.toString());

		// registerReceiver is called twice, with 1 and then 0. The expected string still holds one
		// entry per event, so repeating the call does not double the deliveries.
		manager.registerReceiver(1);
		manager.registerReceiver(0);
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// A close-system-dialogs broadcast with no "reason" extra produces no callback. Only the
		// one carrying "homekey" shows up in the string.
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		assertEquals("screen:false;dialog:homekey;unlock;", calls.toString());
		// screenOn follows the last screen broadcast, which is false after SCREEN_OFF.
		assertEquals(false, manager.screenOn);

		// After unregistering, neither a screen-on broadcast nor a local restart may reach the
		// callback, so the string stays unchanged.
		manager.unregisterReceivers();
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(StatusBarEventManager.restartAction));
		ShadowLooper.idleMainLooper();
		assertEquals("screen:false;dialog:homekey;unlock;", calls.toString());
	}
}
