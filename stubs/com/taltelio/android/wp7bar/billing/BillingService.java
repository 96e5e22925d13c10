/*
 * Stand-in for the market's in-app billing service, which is not reachable here. It answers
 * "billing not supported" and unpaid: checkBillingSupported() and requestPurchase() return
 * false, and it never reports anything on its own. Only a test's own call to setSupported(true)
 * makes it accept a purchase request; the result then comes only from the test, through
 * BillingResponseHandler. A donation unlocks nothing.
 */
package com.taltelio.android.wp7bar.billing;

import android.content.Context;

public final class BillingService {

	private static boolean supported = false;

	private Context context;

	/** For tests only: whether this stand-in answers as if the market supported billing. */
	public static void setSupported(final boolean isSupported) {
		supported = isSupported;
	}

	public void setContext(final Context context) {
		this.context = context;
	}

	/** The answer also reaches the registered observer, as the market's reply would. */
	public boolean checkBillingSupported() {
		if (context == null) {
			return false;
		}
		BillingResponseHandler.billingSupported(supported);
		return supported;
	}

	/** Accepts the request only when billing is supported; its result comes later, if ever. */
	public boolean requestPurchase(final String productId, final String itemType, final String developerPayload) {
		if (!supported || context == null || productId == null) {
			return false;
		}
		return true;
	}

	public void unbind() {
		context = null;
	}
}
