package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;

public final class PhoneState implements Parcelable, Cloneable {

    public static final String TAG = PhoneState.class.getSimpleName();

    /**
     * Each name is appended to "NETWORK_TYPE_" to look up a TelephonyManager constant. The order
     * must match defaultNetworkTypes and the fixed indices used in the static block.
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
            new int[] { TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP,
                        TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_LTE,
                        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_UNKNOWN };

    /**
     * Sized from defaultNetworkTypes but filled by looping over networkTypeNames, so both arrays
     * must have the same length. A longer name array makes the loop go out of bounds; a shorter
     * one leaves trailing entries at 0.
     */
    public static final int[] networkTypes = new int[defaultNetworkTypes.length];
    public static final Parcelable.Creator<PhoneState> CREATOR;

    // Initialize the network type statically.
    static {
        for (int index = 0; index < networkTypeNames.length; index++) {
            // Get a reference to the current network type name and set its correct value.
            final String netTypeName = networkTypeNames[index];
            // The fallback is written first so that it remains whenever the reflective lookup
            // fails.
            networkTypes[index] = defaultNetworkTypes[index];

            // getField only finds public fields. A missing constant is expected and silently keeps
            // the fallback; any other failure is logged and also keeps it.
            try {
                // Attempt to get and set the correct value using Reflection.
                final Field f = TelephonyManager.class.getField("NETWORK_TYPE_" + netTypeName);
                if (f != null) {
                    f.setAccessible(true);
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

        // These indices hard-code the order of networkTypeNames.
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

        // Defaults to one phone; if MAX_PHONE_COUNT_DS is absent or cannot be read, the value
        // stays 1.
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
     * Immutable snapshot of telephony state.
     */
    private final int phoneState, signalLevel, dataActivity, simState;
    private final int networkType, cellId, dataNetwork;
    private final boolean roaming, emergencyOnly, dataEnabled, available;

    public PhoneState(final int phoneState,
                      final int signalLevel,
                      final int networkType,
                      final int dataNetwork,
                      final int cellId,
                      final int dataActivity,
                      final int simState,
                      final boolean roaming,
                      final boolean emergencyOnly,
                      final boolean dataEnabled,
                      final boolean available) {
        this.phoneState = phoneState;
        this.signalLevel = signalLevel;
        this.networkType = networkType;
        this.dataNetwork = dataNetwork;
        this.cellId = cellId;
        this.dataActivity = dataActivity;
        this.simState = simState;
        this.roaming = roaming;
        this.emergencyOnly = emergencyOnly;
        this.dataEnabled = dataEnabled;
        this.available = available;
    }

    /**
     * The read order must match writeToParcel exactly: seven ints, then four booleans stored as 1
     * or 0.
     */
    private PhoneState(Parcel in) {
        this.phoneState = in.readInt();
        this.signalLevel = in.readInt();
        this.networkType = in.readInt();
        this.dataNetwork = in.readInt();
        this.cellId = in.readInt();
        this.dataActivity = in.readInt();
        this.simState = in.readInt();
        this.roaming = in.readInt() == 1;
        this.emergencyOnly = in.readInt() == 1;
        this.dataEnabled = in.readInt() == 1;
        this.available = in.readInt() == 1;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.phoneState);
        out.writeInt(this.signalLevel);
        out.writeInt(this.networkType);
        out.writeInt(this.dataNetwork);
        out.writeInt(this.cellId);
        out.writeInt(this.dataActivity);
        out.writeInt(this.simState);
        out.writeInt(this.roaming ? 1 : 0);
        out.writeInt(this.emergencyOnly ? 1 : 0);
        out.writeInt(this.dataEnabled ? 1 : 0);
        out.writeInt(this.available ? 1 : 0);
    }

    public final boolean isAvailable() {
        return this.available;
    }

    public final int getPhoneState() {
        return this.phoneState;
    }

    public final boolean isRoaming() {
        return this.roaming;
    }

    public final boolean isDataEnabled() {
        return this.dataEnabled;
    }

    public final int getDataActivity() {
        return this.dataActivity;
    }

    public final int getDataNetwork() {
        return this.dataNetwork;
    }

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
        // Default value is 0.
        int hash = 0;

        // Mixes roaming, dataNetwork, signalLevel, networkType, phoneState, dataActivity, cellId,
        // emergencyOnly and available. Each field from dataNetwork to cellId is multiplied in with
        // 31; emergencyOnly and available are added at the end.
        hash += (this.roaming ? 1 : 0);
        hash += 8;
        hash = (31 * hash) + this.dataNetwork;
        hash = (31 * hash) + this.signalLevel;
        hash = (31 * hash) + this.networkType;
        hash = (31 * hash) + this.phoneState;
        hash = (31 * hash) + this.dataActivity;
        hash = (31 * hash) + this.cellId;
        hash += (this.emergencyOnly ? 1 : 0);
        hash += (this.available ? 1 : 0);

        return hash;
    }

    @Override
    public final boolean equals(final Object o) {
        // Checks the same reference, then the type, then every field.
        boolean equals = true;
        if (this == o) {
            equals = true;
        } else if (!(o instanceof PhoneState)) {
            equals = false;
        } else {
            final PhoneState other = (PhoneState) o;
            equals = this.phoneState == other.phoneState && this.signalLevel == other.signalLevel
                    && this.networkType == other.networkType && this.dataNetwork == other.dataNetwork
                    && this.cellId == other.cellId && this.dataActivity == other.dataActivity
                    && this.simState == other.simState && this.roaming == other.roaming
                    && this.emergencyOnly == other.emergencyOnly
                    && this.dataEnabled == other.dataEnabled && this.available == other.available;
        }
        return equals;
    }
}
