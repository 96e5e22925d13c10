/*
 * Stands in for the platform battery statistics service by extending its Default binder stub with
 * methods that do nothing. Every note and set method drops its arguments and keeps no state, so
 * any order of calls is accepted and nothing can be read back. The query methods return empty or
 * zero results.
 */
package com.taltelio.android.wp7ui.statusbar;

import com.android.internal.app.IBatteryStats;

public final class MockBatteryStats extends IBatteryStats.Default {

    /**
     * Returns a new zero-length array on each call in place of serialized statistics, so a caller
     * that parses it finds no data.
     */
    public final byte[] getStatistics() {
        return new byte[0];
    }

    public final void noteStartWakelock(final int uid,
                                        final String name,
                                        final int type) {}

    public final void noteStopWakelock(final int uid,
                                       final String name,
                                       final int type) {}

    /**
     * Both awake-time queries report 0, as if the device had never been awake on battery or while
     * plugged in.
     */
    @Override
    public final long getAwakeTimeBattery() {
        return 0;
    }

    @Override
    public final long getAwakeTimePlugged() {
        return 0;
    }

    public final void noteInputEvent() {}

    @Override
    public final void noteUserActivity(final int uid, final int event) {}

    public final void noteScreenOn() {}

    @Override
    public final void noteScreenBrightness(final int brightness) {}

    public final void noteScreenOff() {}

    @Override
    public final void notePhoneOn() {}

    @Override
    public final void notePhoneOff() {}

    public final void notePhoneDataConnectionState(final int dataType,
                                                   final boolean hasData) {}

    @Override
    public final void notePhoneState(final int state) {}

    public final void noteWifiOn(final int uid) {}

    public final void noteWifiOff(final int uid) {}

    public final void noteWifiRunning() {}

    public final void noteWifiStopped() {}

    public final void noteBluetoothOn() {}

    public final void noteBluetoothOff() {}

    @Override
    public final void noteStartSensor(final int uid, final int sensor) {}

    @Override
    public final void noteStopSensor(final int uid, final int sensor) {}

    public final void noteStartGps(final int uid) {}

    public final void noteStopGps(final int uid) {}

    @Override
    public final void noteFullWifiLockAcquired(final int uid) {}

    @Override
    public final void noteFullWifiLockReleased(final int uid) {}

    public final void noteScanWifiLockAcquired(final int uid) {}

    public final void noteScanWifiLockReleased(final int uid) {}

    /**
     * The battery flag and level are thrown away, so nothing reported later reflects them.
     */
    public final void setOnBattery(final boolean onBattery,
                                   final int level) {}

    public final void recordCurrentLevel(final int level) {}

    @Override
    public final void noteWifiMulticastEnabled(final int uid) {}

    @Override
    public final void noteWifiMulticastDisabled(final int uid) {}
}
