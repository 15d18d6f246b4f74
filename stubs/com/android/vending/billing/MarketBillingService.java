/*
 * Stand-in for Google Play's billing service, which no registry serves. Billing is supported; each
 * purchase and restore is answered later by broadcasts through the given context, and nothing is
 * paid for unless a test calls pay().
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MarketBillingService extends IMarketBillingService.Stub {

	// Response code ordinals and the one purchase state sent.
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int PURCHASED = 0;

	private final Context mContext;
	private final List<String> mPaid = new ArrayList<String>();
	private final JSONArray mOrders = new JSONArray();
	private long mLastRequestId;

	public MarketBillingService(Context context) {
		mContext = context;
	}

	/** Pays for one purchase of the item; only a test's own call does this. */
	public synchronized void pay(String itemId) {
		mPaid.add(itemId);
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			return reply;
		}
		long requestId = ++mLastRequestId;
		reply.putLong("REQUEST_ID", requestId);
		if ("RESTORE_TRANSACTIONS".equals(method)) {
			sendOrders(packageName, mOrders);
			sendResponseCode(packageName, requestId, RESULT_OK);
			return reply;
		}
		// No PURCHASE_INTENT is returned, though Google Play returns one for its purchase screen.
		String itemId = request.getString("ITEM_ID");
		if (itemId == null || itemId.trim().isEmpty()) {
			sendResponseCode(packageName, requestId, RESULT_ITEM_UNAVAILABLE);
		} else if (mPaid.remove(itemId)) {
			JSONObject order = new JSONObject();
			try {
				order.put("orderId", "order." + requestId).put("productId", itemId)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", PURCHASED)
						.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			mOrders.put(order);
			sendResponseCode(packageName, requestId, RESULT_OK);
			sendOrders(packageName, new JSONArray().put(order));
		} else {
			sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
		}
		return reply;
	}

	private void sendResponseCode(String packageName, long requestId, int responseCode) {
		mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	/**
	 * Sends no inapp_signature and no nonce, which Google Play's broadcasts carry.
	 */
	private void sendOrders(String packageName, JSONArray orders) {
		String signedData = "{\"orders\":" + orders + "}";
		mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.setPackage(packageName).putExtra("inapp_signed_data", signedData));
	}
}
