/*
 * Sets Wi-Fi, Bluetooth, ringer, locale and GPS state through Robolectric shadows, sends the
 * matching system broadcast, and judges each icon by its rendered pixels. inked() counts anything
 * visible and count() counts opaque white. One method instead checks that WifiProvider, first
 * created with an activity as its context, does not keep that activity reachable after it is
 * destroyed. Locale changes are undone in finally, because the default locale is shared across the
 * JVM.
 */
package com.taltelio.android.wp7ui.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** Wi-Fi, Bluetooth, ringer and language/GPS icons, fed by their system broadcasts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceIconsTest extends IconTestBase {
	
	/**
	 * Sets the enabled flag, the signal level and a connection info that is COMPLETED when on and
	 * DISCONNECTED when off, then sends RSSI_CHANGED_ACTION and idles so the icon can pick up all
	 * three.
	 */
	private void wifi(final boolean on, final float signal) {
		final WifiManager manager = app.getSystemService(WifiManager.class);
		manager.setWifiEnabled(on);
		// A static shadow setter taking a fraction from 0 to 1; the methods below use 1f for
		// strong and 0.1f for weak.
		ShadowWifiManager.setSignalLevelInPercent(signal);
		final WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(on ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
		shadowOf(manager).setConnectionInfo(info);
		send(new Intent(WifiManager.RSSI_CHANGED_ACTION));
	}
	
	@Test
	public void wifiIconIsBlankWhenOffAndLightsArcsBySignal() {
		final WifiView wifi = attach(new WifiView(activity, attrs()), 28, 20);
		wifi(false, 0f);
		// When off, nothing is drawn at all, not even the faint unlit arcs.
		assertEquals(0, inked(wifi));
		
		wifi(true, 1f);
		final int strong = count(wifi, Color.WHITE);
		wifi(true, 0.1f);
		final int weak = count(wifi, Color.WHITE);
		// A 10% signal must still light some white, but less than a full signal does.
		assertTrue("weak " + weak + " < strong " + strong, weak > 0 && weak < strong);
		// Unlit arcs are still drawn, faintly.
		assertTrue(inked(wifi) > weak);
	}
	
	@Test
	public void wifiProviderLetsGoOfTheActivityThatFirstAskedForIt() throws InterruptedException {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		final WeakReference<Activity> gone = new WeakReference<Activity>(first.get());
		// The provider's first use is with an activity context, which is the case the reference
		// check below is about.
		WifiProvider.getInstance(first.get());
		first.pause().stop().destroy();
		first = null;
		// Forces collection up to 20 times, 10 ms apart, stopping early once the weak reference
		// clears. The assertion fails if the destroyed activity is still strongly reachable.
		for (int i = 0; i < 20 && gone.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(gone.get());
	}
	
	@Test
	public void bluetoothIconIsBlankWhenOffRuneWhenOnBackdropWhenConnected() {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is off before the view is attached, so its first drawing is the blank off
		// state.
		shadowOf(adapter).setEnabled(false);
		final BluetoothView bluetooth = attach(new BluetoothView(activity, attrs()), 10, 24);
		assertEquals(0, inked(bluetooth));
		
		shadowOf(adapter).setEnabled(true);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
			.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		final int rune = inked(bluetooth);
		assertTrue(rune > 0);
		
		// Connected: a filled backdrop behind the strokes.
		send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		// More than 50 pixels above the bare rune is the threshold taken as the filled backdrop.
		assertTrue(inked(bluetooth) > rune + 50);
		
		send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		// Disconnecting gives exactly the rune count again, so the backdrop leaves no pixels
		// behind.
		assertEquals(rune, inked(bluetooth));
		
		shadowOf(adapter).setEnabled(false);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
			.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertEquals(0, inked(bluetooth));
	}
	
	@Test
	public void ringerIconShowsSilentBellAndVibrateWavesButNothingInNormal() {
		final AudioManager audio = app.getSystemService(AudioManager.class);
		// Normal mode is set before attaching, so the view starts blank.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		final RingerView ringer = attach(new RingerView(activity, attrs()), 24, 40);
		assertEquals(0, inked(ringer));
		
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		final int silent = count(ringer, Color.WHITE);
		
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		final int vibrate = count(ringer, Color.WHITE);
		// The bell is a filled body, the waves are three strokes.
		assertTrue("silent " + silent + " vs vibrate " + vibrate, vibrate > 0 && silent > vibrate);
		
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		// Returning to normal clears the icon completely.
		assertEquals(0, inked(ringer));
	}
	
	@Test
	public void ringerIconIsBuiltForItsLaidOutSizeAndWhenShownAgain() {
		final AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		final RingerView ringer = attach(new RingerView(activity, attrs()), 24, 40);
		final int small = count(ringer, Color.WHITE);
		assertTrue(small > 20);
		
		ringer.setLayoutParams(new LinearLayout.LayoutParams(48, 80));
		idle();
		// Doubling both sides to 48x80 gives four times the area; the icon must draw more than
		// three times the white it drew at 24x40, so it is rebuilt for the new size.
		assertTrue(count(ringer, Color.WHITE) > 3 * small);
		
		// A mode change while gone shows once the icon is back.
		ringer.setVisibility(View.GONE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		ringer.setVisibility(View.VISIBLE);
		idle();
		// The vibrate change arrived while the view was GONE and is still drawn once it is visible
		// again.
		assertTrue(count(ringer, Color.WHITE) > 0);
	}
	
	@Test
	public void languageViewShowsTheCodeAndTheGpsDiamondWhenGpsIsOn() {
		// The default locale is JVM-wide, so it is saved here and restored in finally.
		final Locale before = Locale.getDefault();
		final LocationManager location = app.getSystemService(LocationManager.class);
		// GPS starts off so the text label shows and turning it on later is a real change.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		try {
			Locale.setDefault(Locale.GERMANY);
			final LanguageView language = attach(new LanguageView(activity, attrs()), 30, 20);
			// Locale.GERMANY yields the upper-case two-letter label.
			assertEquals("DE", language.getText().toString());
			
			Locale.setDefault(Locale.FRANCE);
			send(new Intent(Intent.ACTION_LOCALE_CHANGED));
			assertEquals("FR", language.getText().toString());
			
			render(language);
			assertEquals(Color.WHITE, language.getCurrentTextColor());
			shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
			// The diamond replaces the text.
			assertTrue(count(language, Color.WHITE) > 50);
			// A transparent text colour is how the text is kept out of sight while the diamond is
			// drawn.
			assertEquals(Color.TRANSPARENT, language.getCurrentTextColor());
		} finally {
			Locale.setDefault(before);
		}
	}
}
