/*
 * Stands in for the platform status bar service by extending its Default stub with methods that do
 * nothing. Requests to expand, collapse or disable the bar, requests to set or hide icons, and
 * notification callbacks all return at once without keeping state. Call order therefore does not
 * matter, and nothing can be read back.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.IBinder;

import com.android.internal.statusbar.IStatusBarService;

public final class MockStatusBarService extends IStatusBarService.Default {

    public final void collapse() {}

    /**
     * The disable flags, token and package are dropped, so no disable request lasts past the call.
     */
    @Override
    public final void disable(final int state,
                              final IBinder token,
                              final String pkg) {}

    public final void expand() {}

    public final void hideSIMIndicator() {}

    public final void onClearAllNotifications() {}

    /**
     * Click and error reports on notifications are ignored, including the uid, pid and message of
     * an error.
     */
    public final void onNotificationClick(final String pkg,
                                          final String tag,
                                          final int id) {}

    public final void onNotificationError(final String pkg,
                                          final String tag,
                                          final int id,
                                          final int uid,
                                          final int initialPid,
                                          final String message) {}

    public final void onPanelRevealed() {}

    @Override
    public final void removeIcon(final String slot) {}

    /**
     * Icon updates in every form are dropped, so a slot that is set and later removed leaves no
     * trace.
     */
    public final void setIcon(final String slot,
                              final String iconPkg,
                              final int iconId,
                              final int color) {}

    public final void setIconBySlot(final String slot,
                                    final String packageName,
                                    final int iconId,
                                    final int iconLevel,
                                    final int subIndex) {}

    @Override
    public final void setIconVisibility(final String slot,
                                        final boolean visible) {}

    public final void setIconWithNetworkType(final String slot,
                                             final String iconPkg,
                                             final int iconId,
                                             final int networkType) {}

    public final void setIconWithVisible(final String slot) {}

    public final void setTipDefaultSimCanShow() {}

    public final void showSIMIndicator(final String slot) {}
}
