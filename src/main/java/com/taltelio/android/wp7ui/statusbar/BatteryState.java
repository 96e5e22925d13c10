/*
 * Immutable battery snapshot that SignalStatusBar publishes to the battery views, writable to a
 * Parcel. Two states are equal when their hash codes match, and the hash mixes the level with the
 * charging bit, e.g. level 57 and charging gives (31*5+57)*31+1 = 6573.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable snapshot of the battery: level in percent (0-100) and whether it is charging.
 */
public final class BatteryState implements Parcelable, Cloneable {

	private final int level;
	private final boolean charging;

	public BatteryState(final int level, final boolean charging) {
		this.level = level;
		this.charging = charging;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; the boolean travels as 1 or 0.
	 */
	private BatteryState(final Parcel in) {
		this.level = in.readInt();
		this.charging = in.readInt() == 1;
	}

	public final int getLevel() {
		return level;
	}

	public final boolean isCharging() {
		return charging;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(level);
		out.writeInt(charging ? 1 : 0);
	}

	/**
	 * The Parcelable mechanism looks up this static CREATOR field to rebuild instances through the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<BatteryState> CREATOR =
		new Parcelable.Creator<BatteryState>() {
		@Override
		public final BatteryState createFromParcel(final Parcel in) {
			return new BatteryState(in);
		}

		@Override
		public final BatteryState[] newArray(final int size) {
			return new BatteryState[size];
		}
	};

	@Override
	public final String toString() {
		// Only the class name and the hash in hex are shown, not the field values.
		return getClass().getName() + "@" + Integer.toHexString(hashCode());
	}

	@Override
	protected final Object clone() throws CloneNotSupportedException {
		// Every field is a final primitive, so the shallow copy from Object.clone is a complete
		// copy.
		return super.clone();
	}

	@Override
	public final int hashCode() {
		int hash = 5;
		hash = 31 * hash + level;
		hash = 31 * hash + (charging ? 1 : 0);
		return hash;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof BatteryState)) return false;
		return this.hashCode() == ((BatteryState) o).hashCode();
	}
}
