package com.alvolin.inapp.google;

public class Market {

	/**
	 * Outcomes a billing request can report: one success, then failure reasons.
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
