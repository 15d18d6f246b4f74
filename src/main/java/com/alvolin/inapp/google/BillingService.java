/*
 * Binds to the Play Store's billing service, sends billing requests to it and routes the answers
 * to ResponseHandler. Each request goes through runRequest: with a live service it is sent at
 * once, otherwise the service is bound and the request waits in mPendingRequests until
 * onServiceConnected sends the queue in order. Requests whose outcome comes later by broadcast are
 * filed in mSentRequests under the REQUEST_ID of their synchronous reply, and the receiver takes
 * them out by request_id. Purchase-state broadcasts are parsed into orders and recorded through
 * PurchaseDatabase. setContext must run before any request, because the context it stores is used
 * to bind and to name the package.
 */
package com.alvolin.inapp.google;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to Google Play's billing service: binds to it, sends requests (queued until the
 * connection is up) and passes its broadcast answers to ResponseHandler.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_PURCHASE_STATE_CHANGED =
			"com.android.vending.billing.PURCHASE_STATE_CHANGED";

	private Context mContext;
	/**
	 * Null until the connection is up, and set back to null on a RemoteException, a disconnect or
	 * unbind; runRequest uses it to choose between sending and queueing.
	 */
	private IMarketBillingService mService;
	/**
	 * Whether bindService succeeded, so binding is asked for once and unbind only unbinds a bound
	 * connection.
	 */
	private boolean mBound;
	private PurchaseDatabase mPurchaseDatabase;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the REQUEST_ID of the synchronous reply, until the matching RESPONSE_CODE broadcast
	 * arrives.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only the two actions, so anything that is not a response code is
			// handled as a purchase-state change.
			if (ACTION_RESPONSE_CODE.equals(intent.getAction())) {
				// Removing the entry means a response code is handled at most once; an id that
				// matches no filed request gives null and is dropped.
				BillingRequest request = mSentRequests.remove(intent.getLongExtra("request_id", -1));
				if (request != null) {
					// The broadcast's integer is used as an index into ResponseCode's constants;
					// when it is absent, RESULT_ERROR's ordinal is used, which maps back to
					// RESULT_ERROR.
					request.responseCodeReceived(Consts.ResponseCode.values()[intent.getIntExtra("response_code",
							Consts.ResponseCode.RESULT_ERROR.ordinal())]);
				}
			} else {
				purchaseStateChanged(intent.getStringExtra("inapp_signed_data"));
			}
		}
	};

	abstract class BillingRequest {
		private final String mMethod;

		BillingRequest(String method) {
			mMethod = method;
		}

		/** Sends the request now, or queues it and binds; false when neither can be done. */
		boolean runRequest() {
			if (mService != null) {
				return sendRequest();
			}
			// When binding fails, the request is neither sent nor queued.
			if (!bindToMarketBillingService()) {
				return false;
			}
			// Also reached while a bind is still in progress, so true means the request was sent
			// or is queued, not that it has gone out.
			mPendingRequests.add(this);
			return true;
		}

		boolean sendRequest() {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", mMethod);
			request.putString("PACKAGE_NAME", mContext.getPackageName());
			addParameters(request);
			try {
				Bundle response = mService.sendBillingRequest(request);
				responseReceived(response);
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "billing request failed", e);
				// Later requests are then queued instead of going over the broken connection.
				mService = null;
				return false;
			}
		}

		/**
		 * Hook for the request's own keys; only RequestPurchase adds any (ITEM_ID and
		 * DEVELOPER_PAYLOAD).
		 */
		void addParameters(Bundle request) {
		}

		/** Requests answered later by broadcast wait for their response code. */
		void responseReceived(Bundle response) {
			mSentRequests.put(response.getLong("REQUEST_ID"), this);
		}

		abstract void responseCodeReceived(Consts.ResponseCode responseCode);
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		@Override
		void responseReceived(Bundle response) {
			// This request's answer is in the synchronous reply, so it is never filed in
			// mSentRequests.
			responseCodeReceived(Consts.ResponseCode.values()[response.getInt("RESPONSE_CODE")]);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParameters(Bundle request) {
			request.putString("ITEM_ID", mProductId);
			request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * Opens the purchase database and starts listening for both billing broadcasts; unbind undoes
	 * both.
	 */
	public void setContext(Context context) {
		mContext = context;
		mPurchaseDatabase = new PurchaseDatabase(context);
		IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
		filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
		mContext.registerReceiver(mReceiver, filter);
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	public void unbind() {
		mContext.unregisterReceiver(mReceiver);
		mPurchaseDatabase.close();
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
		}
		mService = null;
	}

	private boolean bindToMarketBillingService() {
		if (!mBound) {
			Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			intent.setPackage("com.android.vending");
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!mBound) {
				Log.i(TAG, "could not bind to the billing service");
			}
		}
		return mBound;
	}

	private void purchaseStateChanged(String signedData) {
		try {
			// Each order is recorded and passed on in turn. A JSONException ends the loop, so
			// orders before the bad one are already recorded. The purchaseState integer indexes
			// PurchaseState's constants, and a missing developerPayload becomes null.
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				ResponseHandler.purchaseResponse(mPurchaseDatabase,
						Consts.PurchaseState.values()[order.getInt("purchaseState")], order.getString("orderId"),
						order.getString("productId"), order.getLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.e(TAG, "malformed purchase data", e);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Requests made before the connection was up go out now, in order.
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().sendRequest();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}
