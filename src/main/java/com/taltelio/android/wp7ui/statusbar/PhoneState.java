/*
 * Holds one immutable snapshot of telephony status (levels, types and states as ints, plus
 * roaming, call forwarding, mobile connection and airplane mode flags) that can be passed through
 * a Parcel. When the class loads, the static block resolves each network type code by reading the
 * public TelephonyManager constant of the same name through reflection, falling back to a built-in
 * table. It then publishes the codes as named static fields and reads a phone count constant the
 * same way. writeToParcel and the Parcel constructor must share one field order, and equals
 * compares every field.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;

public final class PhoneState implements Parcelable, Cloneable {

    public static final String TAG = PhoneState.class.getSimpleName();

    /**
     * Each name is appended to "NETWORK_TYPE_" for the reflective lookup; its position must match
     * defaultNetworkTypes and the index-based assignments below, so reordering one array without
     * the others mislabels network types.
     */
    public static final String[] networkTypeNames = new String[] {
                "1xRTT",  "CDMA",  "EDGE",  "EHRPD", 
                "EVDO_0", "EVDO_A","EVDO_B","GPRS",
                "HSPA",   "HSPAP", "WIMAX", "HSDPA",
                "HSPAPLUS", "HSUPA", "IDEN", "LTE",
                "UMTS", "UNKNOWN"
    };

    /**
     * The default network types.
     */
    public static final int[] defaultNetworkTypes =
            new int[] { 7,  4,  2,  14,
                        5,  6,  12, 1,
                        10, 15, 15, 8,
                        15, 9,  11, 13,
                        3,  0 };

    /**
     * Sized from defaultNetworkTypes while the loop runs over networkTypeNames; both hold 18
     * entries, and adding a name without a default would overrun this array.
     */
    public static final int[] networkTypes = new int[defaultNetworkTypes.length];
    /**
     * Declared final without an initializer, so the static block must assign it exactly once.
     */
    public static final Parcelable.Creator<PhoneState> CREATOR;

    // Initialize the network type statically.
    static {
        for (int index = 0; index < networkTypeNames.length; index++) {
            // Get a reference to the current network type name and set its correct value.
            final String netTypeName = networkTypeNames[index];
            // The fallback is stored before the lookup so that any failure below leaves the
            // built-in value in place.
            networkTypes[index] = defaultNetworkTypes[index];

            // getField only sees public fields and throws NoSuchFieldException when a constant is
            // absent; that case is expected and silently keeps the fallback, while any other
            // Throwable is logged and also keeps it.
            try {
                // Attempt to get and set the correct value using Reflection.
                final Field f = TelephonyManager.class.getField("NETWORK_TYPE_" + netTypeName);
                if (f != null) {
                    f.setAccessible(true);
                    // get(null) reads a static field; the result is unboxed from Integer into the
                    // int slot.
                    networkTypes[index] = (Integer) f.get(null);
                }
            } catch (NoSuchFieldError nsfe) {
            } catch (NoSuchFieldException nsfe) {
            } catch (Throwable err) {
                // If there was any other error with obtaining the value
                // through Reflection, log the exception.
                Log.e(TAG, "Could not obtain the value using Reflection " +
                    " of NETWORK_TYPE_" + netTypeName + ".", err);
            }
        }

        // These assignments rely on the fixed positions in networkTypeNames; for example index 15
        // is "LTE", so networkTypeLte takes networkTypes[15].
        networkType1xRtt = networkTypes[0];
        networkTypeCdma = networkTypes[1];
        networkTypeEdge = networkTypes[2];
        networkTypeEhrpd = networkTypes[3];
        networkTypeEvdo0= networkTypes[4];
        networkTypeEvdoA = networkTypes[5];
        networkTypeEvdoB = networkTypes[6];
        networkTypeGprs = networkTypes[7];
        networkTypeHspa = networkTypes[8];
        networkTypeHspap = networkTypes[9];
        networkTypeWimax = networkTypes[10];
        networkTypeHsdpa = networkTypes[11];
        networkTypeHspaPlus = networkTypes[12];
        networkTypeHsupa = networkTypes[13];
        networkTypeIden = networkTypes[14];
        networkTypeLte = networkTypes[15];
        networkTypeUmts = networkTypes[16];
        networkTypeUnknown = networkTypes[17];

        // Defaults to a single phone when the MAX_PHONE_COUNT_DS constant is absent or cannot be
        // read; every error is swallowed here without logging.
        int maxCount = 1;
        try {
            final Field maxCountField = TelephonyManager.class.getField("MAX_PHONE_COUNT_DS");
            if (maxCountField != null) {
                maxCountField.setAccessible(true);
                maxCount = (Integer) maxCountField.get(null);
            }
        } catch (Throwable err) {
        }
        maxPhoneCount = maxCount;

        // Create the parceler creator for this class.
        CREATOR =
        new Parcelable.Creator<PhoneState>() {
            @Override
            public final PhoneState createFromParcel(Parcel in) {
                // Delegates to the private Parcel constructor, which reads fields back in the
                // order writeToParcel wrote them.
                return new PhoneState(in);
            }

            @Override
            public final PhoneState[] newArray(int size) {
                return new PhoneState[size];
            }
        };
    }

    // Network types.
    public static final int networkType1xRtt;
    public static final int networkTypeCdma;
    public static final int networkTypeEdge;
    public static final int networkTypeEhrpd;
    public static final int networkTypeEvdo0;
    public static final int networkTypeEvdoA;
    public static final int networkTypeEvdoB;
    public static final int networkTypeGprs;
    public static final int networkTypeHspa;
    public static final int networkTypeHspap;
    public static final int networkTypeWimax;
    public static final int networkTypeHsdpa;
    public static final int networkTypeHspaPlus;
    public static final int networkTypeHsupa;
    public static final int networkTypeIden;
    public static final int networkTypeLte;
    public static final int networkTypeUmts;
    public static final int networkTypeUnknown;

    /**
     * The number of available phones.
     */
    public static final int maxPhoneCount;

    /**
     * All state is final and primitive, so an instance never changes after construction and a
     * shallow clone yields a fully independent copy.
     */
    private final int signalLevel, phoneType, callState, dataState;
    private final int simState, dataActivity, networkType;
    private final boolean roaming, callForwarding, mobileConnected, airplaneMode;

    /**
     * Parameters follow the Parcel field order (simState and networkType before dataActivity and
     * callState), which differs from the field declaration order; callers must pass them in this
     * order.
     */
    public PhoneState(final int signalLevel,
                      final int phoneType,
                      final int simState,
                      final int networkType,
                      final int dataActivity,
                      final int callState,
                      final int dataState,
                      final boolean roaming,
                      final boolean callForwarding,
                      final boolean mobileConnected,
                      final boolean airplaneMode) {
        this.signalLevel = signalLevel;
        this.phoneType = phoneType;
        this.simState = simState;
        this.networkType = networkType;
        this.dataActivity = dataActivity;
        this.callState = callState;
        this.dataState = dataState;
        this.roaming = roaming;
        this.callForwarding = callForwarding;
        this.mobileConnected = mobileConnected;
        this.airplaneMode = airplaneMode;
    }

    /**
     * Reads must mirror writeToParcel exactly; each boolean arrives as an int, and any value other
     * than 1 becomes false.
     */
    private PhoneState(Parcel in) {
        this.signalLevel = in.readInt();
        this.phoneType = in.readInt();
        this.simState = in.readInt();
        this.networkType = in.readInt();
        this.dataActivity = in.readInt();
        this.callState = in.readInt();
        this.dataState = in.readInt();
        this.roaming = in.readInt() == 1;
        this.callForwarding = in.readInt() == 1;
        this.mobileConnected = in.readInt() == 1;
        this.airplaneMode = in.readInt() == 1;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Changing this order, or adding a field, requires the same change in the Parcel
        // constructor, or restored states will mix up their fields.
        out.writeInt(this.signalLevel);
        out.writeInt(this.phoneType);
        out.writeInt(this.simState);
        out.writeInt(this.networkType);
        out.writeInt(this.dataActivity);
        out.writeInt(this.callState);
        out.writeInt(this.dataState);
        out.writeInt(this.roaming ? 1 : 0);
        out.writeInt(this.callForwarding ? 1 : 0);
        out.writeInt(this.mobileConnected ? 1 : 0);
        out.writeInt(this.airplaneMode ? 1 : 0);
    }

    public final boolean isAirplaneMode() {
        return this.airplaneMode;
    }

    public final int getSignalLevel() {
        return this.signalLevel;
    }

    public final boolean isRoaming() {
        return this.roaming;
    }

    public final boolean isMobileConnected() {
        return this.mobileConnected;
    }

    public final int getCallState() {
        return this.callState;
    }

    public final int getNetworkType() {
        return this.networkType;
    }

    @Override
    public final String toString() {
        // Uses the overridden hashCode, so two equal states print the same string.
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public final int hashCode() {
        // Default value is 0.
        int hash = 0;

        // Mixes roaming, networkType, phoneType, simState, signalLevel, callState, dataActivity,
        // callForwarding and airplaneMode. Each field from networkType to dataActivity is
        // multiplied in with 31; callForwarding and airplaneMode are added at the end.
        hash += (this.roaming ? 1 : 0);
        // A fixed 8 is always added, so the seed is 8 or 9 before the first multiply; for example,
        // roaming true and networkType 3 give 9 * 31 + 3 = 282 before phoneType is mixed in.
        // Overflow wraps silently as plain int arithmetic.
        hash += 8;
        hash = (31 * hash) + this.networkType;
        hash = (31 * hash) + this.phoneType;
        hash = (31 * hash) + this.simState;
        hash = (31 * hash) + this.signalLevel;
        hash = (31 * hash) + this.callState;
        hash = (31 * hash) + this.dataActivity;
        // dataState and mobileConnected are left out of the hash; since equals also compares them,
        // equal objects still share a hash, and states differing only in those fields collide.
        hash += (this.callForwarding ? 1 : 0);
        hash += (this.airplaneMode ? 1 : 0);

        return hash;
    }

    @Override
    public final boolean equals(final Object o) {
        // Checks the same reference, then the type, then every field.
        boolean equals = true;
        // Same reference short-circuits to true; null or any non-PhoneState falls to the
        // instanceof branch and yields false.
        if (this == o) {
            equals = true;
        } else if (!(o instanceof PhoneState)) {
            equals = false;
        } else {
            final PhoneState other = (PhoneState) o;
            // Every one of the eleven fields must match, including dataState and mobileConnected,
            // which hashCode ignores.
            equals = this.signalLevel == other.signalLevel && this.phoneType == other.phoneType
                    && this.simState == other.simState && this.networkType == other.networkType
                    && this.dataActivity == other.dataActivity && this.callState == other.callState
                    && this.dataState == other.dataState && this.roaming == other.roaming
                    && this.callForwarding == other.callForwarding
                    && this.mobileConnected == other.mobileConnected
                    && this.airplaneMode == other.airplaneMode;
        }
        return equals;
    }
}
