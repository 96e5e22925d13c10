/*
 * Checked exception type that can carry an optional detail message.
 */
package com.taltelio.android.wp7bar.billing.util;

public final class BillingException extends Exception {

public BillingException() {}

public BillingException(final String msg) { super(msg); }

}
