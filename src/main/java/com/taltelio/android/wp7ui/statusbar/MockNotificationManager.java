package com.taltelio.android.wp7ui.statusbar;

import android.app.INotificationManager;
import android.app.Notification;

/**
 * Binder stub of the notification manager that does nothing. Enqueued notifications are dropped,
 * and idReceived is never written, so callers see whatever the array already held.
 */
public final class MockNotificationManager extends INotificationManager.Stub {

    // Does nothing.
    @Override
    public final void cancelAllNotifications(String pkg) {}

    @Override
    public final void cancelNotification(String pkg, int id) {}

    @Override
    public final void cancelNotificationWithTag(String pkg, String tag, int id) {}

    @Override
    public final void enqueueNotification(String pkg,
                                          int id,
                                          Notification notification,
                                          int[] idReceived) {}

    @Override
    public final void enqueueNotificationWithTag(String pkg,
                                                 String tag,
                                                 int id,
                                                 Notification notification,
                                                 int[] idReceived) {}
}
