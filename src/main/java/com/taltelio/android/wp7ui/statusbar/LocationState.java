/*
 * Holds one immutable flag saying whether location is enabled, as a value that can be parcelled,
 * cloned and compared. The flag travels in a parcel as the int 1 or 0: writeToParcel writes it,
 * and the private parcel constructor reads it back when CREATOR asks, so both sides must keep that
 * single-int layout. Both equals and toString work through hashCode.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationState implements Parcelable, Cloneable {

    private final boolean enabled;

    public LocationState(final boolean enabled) {
        this.enabled = enabled;
    }

    private LocationState(Parcel in) {
        // Any int other than 1 reads as disabled, which matches writeToParcel, since it only ever
        // writes 1 or 0.
        this.enabled = in.readInt() == 1;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.enabled ? 1 : 0);
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public static final Parcelable.Creator<LocationState> CREATOR =
    new Parcelable.Creator<LocationState>() {
        @Override
        public final LocationState createFromParcel(Parcel in) {
            return new LocationState(in);
        }

        @Override
        public final LocationState[] newArray(int size) {
            return new LocationState[size];
        }
    };

    @Override
    public final String toString() {
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public final int hashCode() {
        // Default value is 155.
        int hash = 155;
        // Gives 155 when disabled and 156 when enabled, so the two states never share a hash, and
        // toString prints them ending in @9b or @9c.
        hash += (this.enabled ? 1 : 0);
        return hash;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean equals = true;
        if (this == o) {
            equals = true;
        } else if (!(o instanceof LocationState)) {
            equals = false;
        // Else if the current hashCode isn't equal to the given
        // object, then the two objects can't be equal.
        } else if (this.hashCode() != ((LocationState) o).hashCode()) {
            equals = false;
        }
        return equals;
    }
}
