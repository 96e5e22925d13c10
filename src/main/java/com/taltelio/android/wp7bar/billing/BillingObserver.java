package com.taltelio.android.wp7bar.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives billing answers for one Activity. Answers can come from any thread; each is posted
 * through the Handler given here, so the methods below run on the UI thread.
 */
public abstract class BillingObserver {

	private final Handler handler;

	/** The Activity is the screen the answers are for; the Handler runs them on its UI thread. */
	public BillingObserver(final Activity activity, final Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onStateChanged();

	public abstract void onPurchaseResult(BillingConstants.ResponseCode result);

	final void postBillingSupported(final boolean supported) {
		handler.post(new Runnable() {
			@Override public void run() {
				onBillingSupported(supported);
			}
		});
	}

	final void postStateChanged() {
		handler.post(new Runnable() {
			@Override public void run() {
				onStateChanged();
			}
		});
	}

	final void postPurchaseResult(final BillingConstants.ResponseCode result) {
		handler.post(new Runnable() {
			@Override public void run() {
				onPurchaseResult(result);
			}
		});
	}
}
