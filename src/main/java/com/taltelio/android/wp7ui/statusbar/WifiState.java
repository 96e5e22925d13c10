/*
 * Moves a wifi snapshot through a Parcel as four ints in a fixed order, booleans as 1 or 0, and
 * compares snapshots through a hash of those four values.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable snapshot of wifi level, enabled flag, supplicant code and hotspot flag that can be
 * sent through a Parcel.
 */
public final class WifiState implements Parcelable, Cloneable {
	/**
	 * Used by the Parcel machinery to rebuild instances through the private constructor and to
	 * make typed arrays.
	 */
	public static final Parcelable.Creator<WifiState>
		CREATOR = new Parcelable.Creator() {
		@Override public final Object createFromParcel(final Parcel source) {
			return new WifiState(source);
		}
		@Override public final Object[] newArray(final int size) {
			return new WifiState[size];
		}
	};

	/**
	 * Set once in a constructor; no method changes them.
	 */
	private final int level;
	private final boolean enabled;
	private final int supplicantCode;
	private final boolean hotspot;

	public final int getLevel() { return level; }
	public final boolean isEnabled() { return enabled; }
	public final int getSupplicantCode() { return supplicantCode; }
	public final boolean isHotspot() { return hotspot; }

	public WifiState(final int level, final boolean enabled, final int supplicantCode,
		final boolean hotspot)
	{
		this.level = level;
		this.enabled = enabled;
		this.supplicantCode = supplicantCode;
		this.hotspot = hotspot;
	}

	/**
	 * Reads in the exact order writeToParcel writes; any int other than 1 becomes false.
	 */
	private WifiState(Parcel source) {
		level = source.readInt();
		enabled = source.readInt() == 1;
		supplicantCode = source.readInt();
		hotspot = source.readInt() == 1;
	}

	@Override public final int describeContents() { return 0; }

	@Override
	public final void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(level);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(supplicantCode);
		dest.writeInt(hotspot ? 1 : 0);
	}

	/**
	 * Built from hashCode, so states that compare equal print the same text.
	 */
	@Override public final String toString() {
		return getClass().getName() + "@" + Integer.toHexString(hashCode());
	}

	/**
	 * All fields are primitives, so the shallow copy from Object.clone shares nothing.
	 */
	@Override protected final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * For level 2, enabled, supplicant code 1, no hotspot: 3, then 94, 2916, 90397, 2802307.
	 */
	@Override public final int hashCode() {
		int hash = 3;
		hash = 31 * hash + (enabled ? 1 : 0);
		hash = 31 * hash + level;
		hash = 31 * hash + supplicantCode;
		hash = 31 * hash + (hotspot ? 1 : 0);
		return hash;
	}

	@Override public final boolean equals(final Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof WifiState)) {
			return false;
		} else {
			WifiState other = (WifiState)obj;
			// Equality is decided by the hash values alone, so it always agrees with hashCode.
			if(this.hashCode() != other.hashCode()) {
				return false;
			}
		}
		return true;
	}
}
