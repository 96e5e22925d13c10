/*
 * Wraps one int ringer mode as an immutable value that can be parcelled, cloned and compared. In a
 * parcel it is a single int, which the private constructor reads back from the same position when
 * CREATOR calls it. Both equals and toString work through hashCode, which is the mode plus 124.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

public final class RingerState implements Parcelable, Cloneable {

    private final int ringerMode;

    public RingerState(final int ringerMode) {
        this.ringerMode = ringerMode;
    }

    private RingerState(Parcel in) {
        this.ringerMode = in.readInt();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.ringerMode);
    }

    public final int getRingerMode() {
        return this.ringerMode;
    }

    public static final Parcelable.Creator<RingerState> CREATOR =
    new Parcelable.Creator<RingerState>() {
        @Override
        public final RingerState createFromParcel(Parcel in) {
            return new RingerState(in);
        }

        @Override
        public final RingerState[] newArray(int size) {
            return new RingerState[size];
        }
    };

    @Override
    public final String toString() {
        // For mode 0 this prints the class name followed by @7c, the hex form of 124.
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public final int hashCode() {
        // Default value is 124.
        int hash = 124;
        // Adding a fixed offset is one-to-one even when the sum wraps past Integer.MAX_VALUE, so
        // two states have equal hashes exactly when their modes match; for example, mode 2 gives
        // 126.
        hash += this.ringerMode;
        return hash;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean equals = true;
        if (this == o) {
            equals = true;
        } else if (!(o instanceof RingerState)) {
            equals = false;
        // Else if the current hashCode isn't equal to the given
        // object, then the two objects can't be equal.
        } else if (this.hashCode() != ((RingerState) o).hashCode()) {
            equals = false;
        }
        return equals;
    }
}
