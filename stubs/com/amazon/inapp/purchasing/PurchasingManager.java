/*
 * Stand-in for Amazon's in-app purchasing SDK and the Appstore behind it (billing and sign-in),
 * which no registry serves. Each request returns a fresh id and is answered later on the main
 * thread. Nothing is paid for unless a test calls pay().
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {

	/** The Appstore user signed in on this device, or null; UnityHost and tests set it. */
	public static String mSignedInUser;

	private static BasePurchasingObserver mObserver;
	private static int mLastRequestId;
	/** Skus paid for, each for one purchase, with their item type. */
	private static final Map<String, Item.ItemType> mPaid = new HashMap<String, Item.ItemType>();
	/** Each user's entitlements, in the order bought: an offset is an index into this list. */
	private static final Map<String, List<String>> mEntitlements = new HashMap<String, List<String>>();

	public static void registerObserver(final BasePurchasingObserver observer) {
		mObserver = observer;
		// Always reports sandbox mode, where the real SDK reports whether it runs in one.
		post(() -> observer.onSdkAvailable(true));
	}

	/** Pays for one purchase of the sku; only a test's own call does this. */
	public static void pay(String sku, Item.ItemType itemType) {
		mPaid.put(sku, itemType);
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		final String user = mSignedInUser;
		post(() -> mObserver.onGetUserIdResponse(new GetUserIdResponse(requestId, user == null
				? GetUserIdResponse.GetUserIdRequestStatus.FAILED
				: GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, user)));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		final String user = mSignedInUser;
		// With nobody signed in the Appstore asks for a sign-in, which is dismissed: no answer.
		if (user == null) {
			return requestId;
		}
		List<String> owned = entitlements(user);
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		Receipt receipt = null;
		if (sku == null || sku.trim().isEmpty()) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (owned.contains(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else if (mPaid.containsKey(sku)) {
			Item.ItemType itemType = mPaid.remove(sku);
			if (itemType == Item.ItemType.ENTITLED) {
				owned.add(sku);
			}
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, itemType);
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, user, status, receipt);
		post(() -> mObserver.onPurchaseResponse(response));
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = nextRequestId();
		final String user = mSignedInUser;
		List<String> owned = entitlements(user);
		Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		for (String sku : owned.subList(Math.min(Integer.parseInt(offset.toString()), owned.size()), owned.size())) {
			receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
		}
		// Unlike the Appstore, this never reports revoked skus or more pages, and the offset must
		// hold an integer.
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, user,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts,
				Collections.<String>emptySet(), Offset.fromString(String.valueOf(owned.size())), false);
		post(() -> mObserver.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	private static synchronized String nextRequestId() {
		return String.valueOf(++mLastRequestId);
	}

	private static synchronized List<String> entitlements(String user) {
		if (!mEntitlements.containsKey(user)) {
			mEntitlements.put(user, new ArrayList<String>());
		}
		return mEntitlements.get(user);
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
