/*
 * Immutable Bluetooth snapshot that BluetoothMonitor publishes, written to a Parcel as three ints
 * in the order enabled, connected, discovering. Two states are equal when their hash codes match.
 * Each flag adds a different power of 31, so the eight combinations give eight different hashes,
 * e.g. enabled and connected but not discovering gives ((31*7+1)*31+1)*31+0 = 209529.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable snapshot of the Bluetooth adapter: enabled, connected to a device, discovering.
 */
public final class BluetoothState implements Parcelable, Cloneable {

	private final boolean enabled;
	private final boolean connected;
	private final boolean discovering;

	public BluetoothState(final boolean enabled, final boolean connected,
			final boolean discovering) {
		this.enabled = enabled;
		this.connected = connected;
		this.discovering = discovering;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; booleans travel as 1 or 0.
	 */
	private BluetoothState(final Parcel in) {
		this.enabled = in.readInt() == 1;
		this.connected = in.readInt() == 1;
		this.discovering = in.readInt() == 1;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isConnected() {
		return connected;
	}

	public final boolean isDiscovering() {
		return discovering;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(enabled ? 1 : 0);
		out.writeInt(connected ? 1 : 0);
		out.writeInt(discovering ? 1 : 0);
	}

	/**
	 * CREATOR rebuilds a state through the private Parcel constructor, which reads the flags in
	 * write order.
	 */
	public static final Parcelable.Creator<BluetoothState> CREATOR =
		new Parcelable.Creator<BluetoothState>() {
		@Override
		public final BluetoothState createFromParcel(final Parcel in) {
			return new BluetoothState(in);
		}

		@Override
		public final BluetoothState[] newArray(final int size) {
			return new BluetoothState[size];
		}
	};

	@Override
	public final String toString() {
		// Only the class name and the hash in hex are shown, not the flags.
		return getClass().getName() + "@" + Integer.toHexString(hashCode());
	}

	@Override
	protected final Object clone() throws CloneNotSupportedException {
		// All three fields are final booleans, so the shallow copy from Object.clone is complete.
		return super.clone();
	}

	@Override
	public final int hashCode() {
		int hash = 7;
		hash = 31 * hash + (enabled ? 1 : 0);
		hash = 31 * hash + (connected ? 1 : 0);
		hash = 31 * hash + (discovering ? 1 : 0);
		return hash;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof BluetoothState)) return false;
		return this.hashCode() == ((BluetoothState) o).hashCode();
	}
}
