/*
 * Stand-in for Amazon's in-app purchasing SDK, which no registry serves: the receipt of a purchase.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {

	private final String mSku;
	private final Item.ItemType mItemType;

	public Receipt(String sku, Item.ItemType itemType) {
		mSku = sku;
		mItemType = itemType;
	}

	public String getSku() {
		return mSku;
	}

	public Item.ItemType getItemType() {
		return mItemType;
	}

	/** Subscriptions are not sold here, so no receipt has a period. */
	public String getSubscriptionPeriod() {
		return null;
	}
}
