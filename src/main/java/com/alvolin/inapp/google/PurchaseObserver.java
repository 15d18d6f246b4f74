package com.alvolin.inapp.google;

import android.app.Activity;

/**
 * Receives the billing service's answers; ResponseHandler hands them over on the activity's main
 * thread, so the game's state is changed on one thread only.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;

	public PurchaseObserver(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The argument is true only when the answer was RESULT_OK.
	 */
	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void post(Runnable callback) {
		// The callback runs at once when already on the UI thread; otherwise it is queued to that
		// thread.
		mActivity.runOnUiThread(callback);
	}
}
