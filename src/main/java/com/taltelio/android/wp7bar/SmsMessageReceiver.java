package com.taltelio.android.wp7bar;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;

import java.lang.ref.SoftReference;

/**
 * Listens for incoming intents for SMS messages and creates the appropriate notifications.
 */
public final class SmsMessageReceiver extends BroadcastReceiver {
    public static final String simpleName = SmsMessageReceiver.class.getSimpleName();
    public static final String packageName = SmsMessageReceiver.class.getPackage().getName();
    private SoftReference<NotificationOverlay> listenerRef;

    public static final Uri smsUri = Uri.parse("content://sms");
    public static final Uri smsInboxUri = Uri.withAppendedPath(smsUri, "inbox");
    public static final Uri mmsUri = Uri.parse("content://mms");
    public static final Uri mmsInboxUri = Uri.withAppendedPath(mmsUri, "inbox");
    public static final Uri mmsSmsUri = Uri.parse("content://mms-sms/");
    public static final Uri threadIdUri = Uri.withAppendedPath(SmsMessageReceiver.mmsSmsUri, "threadID");
    public static final Uri conversationsUri = Uri.withAppendedPath(SmsMessageReceiver.mmsSmsUri, "conversations");

    public SmsMessageReceiver(SoftReference<NotificationOverlay> listenerRef) {
        this.listenerRef = listenerRef;
    }

    /**
     * Returns the contact's display name, or null when the address or context is null, the query
     * throws IllegalArgumentException, or no contact matches.
     */
    private static String lookupContactName(Context context, String address) {
        String name=null;
        if(address == null || context == null)
            return name;
        // A content URI containing an encoded phone number is an URI for
        // a contact.
        final Uri contactUri = Uri.withAppendedPath(
             ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contactUri, projection,null,null,null);
        } catch (IllegalArgumentException ignored) {}
        if(cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            cursor.close();
            return name;
        }
        return name;
    }

    /**
     * Sentinel held in a long for "no thread found", returned when the query fails or has no rows.
     */
    private static final int UNDEFINED = Integer.MAX_VALUE;

    /**
     * A null address returns 0 rather than UNDEFINED. Calls are synchronized on the class.
     */
    private static synchronized long lookupThreadId(Context context, String address) {
        long threadId = UNDEFINED;
        if(address == null) return 0;

        // Construct the full URI with the target phone number to be looked up.
        Uri.Builder builder = threadIdUri.buildUpon();
        builder.appendQueryParameter("recipient", address);

        final String[] projection = new String[]{"_id"};
        Cursor cursor = null;
        try {
        cursor = context.getContentResolver().query(
                 builder.build(), projection, null, null, null);
        } catch (IllegalArgumentException ignored) {}
        if(cursor != null) {
            try {
                // Only the first row's _id is used.
                if (cursor.moveToFirst()) threadId = cursor.getLong(0);
            } finally {
                cursor.close();
            }
        }
		return threadId;
    }

    private static PendingIntent buildThreadIntent(Context context, String address) {
        final long threadId;
        // Without a valid thread ID no conversation intent can be built.
        try {
            threadId = lookupThreadId(context, address);
            // An IllegalStateException from the lookup also means no conversation intent.
            if(threadId == UNDEFINED) return null;
        } catch(IllegalStateException ex) {
            return null;
        }
        Intent threadIntent = new Intent(Intent.ACTION_VIEW);
        Uri.Builder builder = conversationsUri.buildUpon();
        builder.appendPath(Long.toString(threadId));
        threadIntent.setData(builder.build());
        // The activity is launched from a notification rather than from an existing activity, so
        // it gets a new task.
        threadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and flags 0 are used, and the thread ID in the data URI keeps each
        // conversation's PendingIntent distinct.
        return PendingIntent.getActivity(context, 0, threadIntent, 0);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Nothing to do without a listener.
        final NotificationOverlay listener = (listenerRef == null) ? null : listenerRef.get();
        // listenerRef is a SoftReference, so the overlay may have been collected, in which case
        // the broadcast is dropped.
        if(listenerRef == null || listener == null || intent == null)
            return;
        // Get the action for this intent.
        String action = intent.getAction();
        // If the intent isn't the right action for SMS messages, ignore it.
        if (action == null || !action.equals(
            "android.provider.Telephony.SMS_RECEIVED")) {
            return;
        }
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each element of the "pdus" extra is a raw byte[] PDU.
            final Object[] pdus = (Object[]) bundle.get("pdus");

            if(pdus != null) {
                // Loop through the pdus in a message, a single pdu is a single SMS message.
                for (int i = 0; i < pdus.length; i++) {
                    // Create a message out of each pdu.
                    final SmsMessage pdu = SmsMessage.createFromPdu((byte[])pdus[i]);

                    // Continue only if pdu isn't null.
                    if (!(pdu == null)) {
                        // Extract the sender's phone number and the message content.
                        final String sender = pdu.getOriginatingAddress();
                        final String message = pdu.getMessageBody().toString();
                        // Lookup the sender's name in the user's contacts.
                        String contactName = lookupContactName(context, sender);
                        // Determine what name we should display and use it to display the SMS message.
                        final String senderName =  (contactName == null || contactName.length() <= 0) ?
                                                            sender : contactName;
                        // Build a notification.
                        final Notification notification = new Notification();
                        notification.tickerText = senderName + ": " + message;
                        // Every notification from one broadcast carries the total PDU count, so
                        // three PDUs post three notifications, each with number 3.
                        notification.number = pdus.length;
                        notification.when =  System.currentTimeMillis();
                        notification.icon = R.drawable.stat_notify_sms;
                        PendingIntent notificationIntent = buildThreadIntent(context, sender);
                        // Without a thread intent, the fallback opens whatever handles the mms-sms
                        // directory type.
                        if(notificationIntent == null) {
                            // Take the user to the message apps top-level screen.
                            final Intent defaultIntent = new Intent(Intent.ACTION_MAIN);
                            defaultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            defaultIntent.setType("vnd.android-dir/mms-sms");
                            notificationIntent = PendingIntent.getActivity(
                                             context, 0, defaultIntent, 0);
                        }
                        // Set the primary PendingIntent for when the notification is touched.
                        notification.contentIntent = notificationIntent;
                        // A null intent here ends the whole broadcast, so any remaining PDUs are
                        // skipped.
                        if(notification.contentIntent == null) return;
                        // Enqueue the notification so the listening service picks it up.
                        listener.enqueueNotification(
                            notification, packageName);
                    }
                }
            }
        }
    }

}
