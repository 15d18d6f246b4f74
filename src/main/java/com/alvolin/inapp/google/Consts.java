package com.alvolin.inapp.google;

public class Consts {

	/**
	 * Outcomes a billing request can report: one success, then failure reasons.
	 */
	public enum ResponseCode {
		/**
		 * The billing service sends ordinals, so these constants must keep their order.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED, 
		RESULT_SERVICE_UNAVAILABLE, 
		RESULT_BILLING_UNAVAILABLE, 
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR, 
		RESULT_ERROR
	}    

	/**
	 * States an order can be in; the ordinal is what the billing service sends.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
