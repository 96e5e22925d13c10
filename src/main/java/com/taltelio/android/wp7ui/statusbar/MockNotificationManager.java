/*
 * Stands in for the platform notification manager by extending its Default stub: posting and
 * cancelling notifications are accepted and ignored, and nothing is shown or stored.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.app.INotificationManager;
import android.app.Notification;

public final class MockNotificationManager extends INotificationManager.Default {

    // Does nothing.
    public final void cancelAllNotifications(String pkg) {}

    public final void cancelNotification(String pkg, int id) {}

    public final void cancelNotificationWithTag(String pkg, String tag, int id) {}

    /**
     * idReceived is never written, so a caller reading an id back from it sees only what it put
     * there itself.
     */
    public final void enqueueNotification(String pkg,
                                          int id,
                                          Notification notification,
                                          int[] idReceived) {}

    public final void enqueueNotificationWithTag(String pkg,
                                                 String tag,
                                                 int id,
                                                 Notification notification,
                                                 int[] idReceived) {}
}
