/*
 * Robolectric tests for the signal, data, carrier and roaming views, drawn with native graphics.
 * Each test changes the shadowed telephony, connectivity or airplane-mode state and broadcasts the
 * matching intent through send(), which idles the looper. It then checks the view's text and
 * visibility or counts its white pixels. PhoneState equality is also checked directly.
 */
package com.taltelio.android.wp7ui.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Signal, data, carrier and roaming icons, fed by the telephony providers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneIconsTest extends IconTestBase {
	
	private ShadowTelephonyManager telephony() {
		return shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
	}
	
	/**
	 * A SignalStrength that reports the given level from getLevel; every other getter keeps the
	 * platform defaults.
	 */
	private static SignalStrength level(final int level) {
		return new SignalStrength() {
			@Override public int getLevel() { return level; }
		};
	}
	
	private void setAirplane(final boolean on) {
		// Airplane mode is written to both the Global and the System tables before the broadcast,
		// so it is seen whichever table the code reads.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
		send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
	}
	
	/**
	 * Makes a connected network of the given type active, then broadcasts the connectivity change
	 * so the providers read it.
	 */
	private void setActiveNetwork(final int type) {
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class))
			.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Test
	public void signalBarsFollowLevelAndAirplaneModeDrawsThePlane() {
		final SignalView signal = attach(new SignalView(activity, attrs()), 30, 20);
		
		telephony().setSignalStrength(level(4));
		idle();
		final int full = count(signal, Color.WHITE);
		// The top bar (x 24..28) is lit at full signal.
		assertEquals(Color.WHITE, render(signal).getPixel(26, 1));
		
		telephony().setSignalStrength(level(1));
		idle();
		final int low = count(signal, Color.WHITE);
		// At level 1 the lit area must be non-zero but under a third of the full-signal count.
		assertTrue("one bar of five lit: " + low + " < " + full, low > 0 && low * 3 < full);
		
		// A change while gone shows once the view is back.
		signal.setVisibility(View.GONE);
		telephony().setSignalStrength(level(4));
		idle();
		signal.setVisibility(View.VISIBLE);
		idle();
		assertEquals(full, count(signal, Color.WHITE));
		
		// Resized: the bars follow the new size (top bar at x 48..56 of 60).
		signal.setLayoutParams(new LinearLayout.LayoutParams(60, 40));
		idle();
		assertEquals(Color.WHITE, render(signal).getPixel(52, 1));
		
		setAirplane(true);
		assertTrue(count(signal, Color.WHITE) > 0);
		assertEquals("the plane leaves the top bar's place empty", 0,
			Color.alpha(render(signal).getPixel(26, 1)));
		setAirplane(false);
	}
	
	@Test
	public void signalViewBuiltWithoutAttributesDrawsItsBars() {
		// A null attribute set must still give a working view that draws its bars.
		final SignalView signal = attach(new SignalView(activity, null), 30, 20);
		telephony().setSignalStrength(level(4));
		idle();
		assertEquals(Color.WHITE, render(signal).getPixel(26, 1));
	}
	
	@Test
	public void phoneStatesDifferingInDataStateOrSwappedFlagsAreNotEqual() {
		// The seventh argument is the data state, and the last test call swaps two of the boolean
		// flags; both changes must break equality.
		final PhoneState state = new PhoneState(80, 1, 3, 3, 0, 0, 5, false, true, false, false);
		assertEquals(state, new PhoneState(80, 1, 3, 3, 0, 0, 5, false, true, false, false));
		assertNotEquals(state, new PhoneState(80, 1, 3, 3, 0, 0, 1, false, true, false, false));
		assertNotEquals(state, new PhoneState(80, 1, 3, 3, 0, 0, 5, false, false, false, true));
	}
	
	@Test
	public void dataLabelNamesTheGenerationAndHidesOffMobileWhenAsked() {
		setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
		final DataView data = attach(new DataView(activity, attrs()), 40, 20);
		
		telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("3G", data.getText().toString());
		
		telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("4G", data.getText().toString());
		
		telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("E", data.getText().toString());
		
		// Hide-on-Wi-Fi: blank and gone while Wi-Fi carries the data, back on mobile.
		data.setHideWifi(true);
		setActiveNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals("", data.getText().toString());
		assertEquals(View.GONE, data.getVisibility());
		setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals("E", data.getText().toString());
		assertEquals(View.VISIBLE, data.getVisibility());
		
		setAirplane(true);
		assertEquals("", data.getText().toString());
		setAirplane(false);
	}
	
	@Test
	public void carrierLabelIsUpperCasedShortenedAndBlankedWhileSearching() {
		// A known long operator name gets a short form. A PLMN from a providers-updated broadcast
		// with show-PLMN set is upper-cased and cut to four characters, and a searching name
		// blanks and hides the label.
		telephony().setNetworkOperatorName("Verizon Wireless");
		final CarrierView carrier = attach(new CarrierView(activity, attrs()), 60, 20);
		assertEquals("VZW", carrier.getText().toString());
		
		send(new Intent(TelephonyManager.ACTION_SERVICE_PROVIDERS_UPDATED)
			.putExtra(TelephonyManager.EXTRA_SHOW_PLMN, true)
			.putExtra(TelephonyManager.EXTRA_PLMN, "T-Mobile"));
		assertEquals("T-MO", carrier.getText().toString());
		
		telephony().setNetworkOperatorName("at&t mobility");
		send(new Intent("android.intent.action.SERVICE_STATE"));
		assertEquals("AT&T", carrier.getText().toString());
		
		telephony().setNetworkOperatorName("Searching for Service");
		send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		assertEquals("", carrier.getText().toString());
		assertEquals(View.GONE, carrier.getVisibility());
		
		// No name at all still publishes a state (an empty label), never null.
		telephony().setNetworkOperatorName(null);
		send(new Intent("android.intent.action.SERVICE_STATE"));
		assertEquals("", carrier.getText().toString());
	}
	
	@Test
	public void carrierOverrideTextSurvivesRecreation() {
		// The override is saved from one view and restored into a new one before it is attached,
		// so it must win over the operator name that is set in between.
		final CarrierView carrier = new CarrierView(activity, attrs());
		carrier.setOverrideText("MINE");
		final Parcelable saved = carrier.onSaveInstanceState();
		
		telephony().setNetworkOperatorName("Verizon Wireless");
		final CarrierView recreated = new CarrierView(activity, attrs());
		recreated.onRestoreInstanceState(saved);
		attach(recreated, 60, 20);
		assertEquals("MINE", recreated.getText().toString());
	}
	
	@Test
	public void roamingTriangleShowsOnlyWhileRoaming() {
		// Nothing is drawn while not roaming; roaming must light more than 20 white pixels and
		// turning it off must clear them all again.
		final RoamingView roaming = attach(new RoamingView(activity, attrs()), 20, 20);
		assertEquals(0, inked(roaming));
		
		telephony().setIsNetworkRoaming(true);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(count(roaming, Color.WHITE) > 20);
		
		telephony().setIsNetworkRoaming(false);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(0, inked(roaming));
	}
	
	@Test
	public void roamingIconIsSquareAndItsTriangleFollowsVisibilityAndSize() {
		// Given 20 by 30 the view measures 20 by 20, using the smaller side for both.
		final RoamingView roaming = attach(new RoamingView(activity, attrs()), 20, 30);
		assertEquals(20, roaming.getMeasuredWidth());
		assertEquals(20, roaming.getMeasuredHeight());
		
		// Roaming turns on while the icon is gone; the triangle shows once it is back.
		roaming.setVisibility(View.GONE);
		telephony().setIsNetworkRoaming(true);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		roaming.setVisibility(View.VISIBLE);
		idle();
		final int small = count(roaming, Color.WHITE);
		assertTrue(small > 20);
		
		// Doubling each side gives four times the area, so the triangle must cover more than three
		// times as many white pixels.
		roaming.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
		idle();
		assertTrue(count(roaming, Color.WHITE) > 3 * small);
	}
}
