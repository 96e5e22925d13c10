package com.taltelio.android.wp7bar.billing;

/**
 * Constants shared by the billing classes.
 */
public final class BillingConstants {

	private BillingConstants() {}

	/**
	 * The answers the market gives to a billing request.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}
}
