package com.alvolin.inapp.google;

import java.util.function.Consumer;

/**
 * Hands the billing service's answers to the one registered observer, if any.
 */
public class ResponseHandler {
	/**
	 * There is at most one observer. register replaces the previous one.
	 */
	private static PurchaseObserver mPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		mPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Only the current observer can clear itself, so a late unregister from an older observer
		// leaves a newer one in place.
		if (mPurchaseObserver == observer) {
			mPurchaseObserver = null;
		}
	}

	static void checkBillingSupportedResponse(boolean supported) {
		deliver(observer -> observer.onBillingSupported(supported));
	}

	static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		deliver(observer -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		deliver(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	/**
	 * Records the order before telling the observer, so a purchase made while none is registered
	 * is still found when the game resumes.
	 */
	static void purchaseResponse(PurchaseDatabase db, Consts.PurchaseState purchaseState, String orderId,
			String productId, long purchaseTime, String developerPayload) {
		// The write happens whether or not an observer is registered.
		int quantity = db.updatePurchase(orderId, productId, purchaseState);
		deliver(observer -> observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
				developerPayload));
	}

	private static synchronized void deliver(Consumer<PurchaseObserver> callback) {
		// The observer is read under the lock, and the posted callback goes to that one, even if
		// it is unregistered before the callback runs.
		final PurchaseObserver observer = mPurchaseObserver;
		if (observer != null) {
			observer.post(() -> callback.accept(observer));
		}
	}
}
