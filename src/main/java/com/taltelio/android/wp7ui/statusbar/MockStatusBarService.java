package com.taltelio.android.wp7ui.statusbar;

import android.os.IBinder;

import com.android.internal.statusbar.IStatusBarService;

public final class MockStatusBarService extends IStatusBarService.Stub {

    @Override
    public final void collapse() {}

    @Override
    public final void disable(final int state,
                              final IBinder token,
                              final String pkg) {}

    @Override
    public final void expand() {}

    @Override
    public final void hideSIMIndicator() {}

    @Override
    public final void onClearAllNotifications() {}

    @Override
    public final void onNotificationClick(final String pkg,
                                          final String tag,
                                          final int id) {}

    @Override
    public final void onNotificationError(final String pkg,
                                          final String tag,
                                          final int id,
                                          final int uid,
                                          final int initialPid,
                                          final String message) {}

    @Override
    public final void onPanelRevealed() {}

    @Override
    public final void removeIcon(final String slot) {}

    @Override
    public final void setIcon(final String slot,
                              final String iconPkg,
                              final int iconId,
                              final int color) {}

    @Override
    public final void setIconBySlot(final String slot,
                                    final String packageName,
                                    final int iconId,
                                    final int iconLevel,
                                    final int subIndex) {}

    @Override
    public final void setIconVisibility(final String slot,
                                        final boolean visible) {}

    @Override
    public final void setIconWithNetworkType(final String slot,
                                             final String iconPkg,
                                             final int iconId,
                                             final int networkType) {}

    @Override
    public final void setIconWithVisible(final String slot) {}

    @Override
    public final void setTipDefaultSimCanShow() {}

    @Override
    public final void showSIMIndicator(final String slot) {}
}
