package com.taltelio.android.wp7bar.billing;

/**
 * Hands the billing answers to the one registered observer. Registering again replaces it;
 * with none registered an answer is dropped.
 */
public final class BillingResponseHandler {

	private static BillingObserver observer;

	private BillingResponseHandler() {}

	public static synchronized void register(final BillingObserver billingObserver) {
		observer = billingObserver;
	}

	public static synchronized void unregister() {
		observer = null;
	}

	/** The answer to a check whether the market supports billing. */
	public static synchronized void billingSupported(final boolean supported) {
		if (observer != null) {
			observer.postBillingSupported(supported);
		}
	}

	/** The outcome of a purchase request. */
	public static synchronized void purchaseResponse(final BillingConstants.ResponseCode result) {
		if (observer != null) {
			observer.postPurchaseResult(result);
		}
	}

	/** The owned items changed. */
	public static synchronized void stateChanged() {
		if (observer != null) {
			observer.postStateChanged();
		}
	}
}
