/*
 * Handles the purchasing SDK's callbacks for Plugin, logging each response and handing it to an
 * AsyncTask so the work runs off the callback thread. When the SDK becomes available, or when
 * Plugin.Resume runs, a user id request starts. A successful reply sets Plugin's current user and
 * the ready status, then asks for purchase updates from the offset stored for that user. The
 * purchase and update tasks write item counts under getKey names into that user's preferences
 * file, which Plugin.GetInventory reads. Update replies page through the purchase history by
 * saving each returned offset and requesting again while more remain.
 */
package com.alvolin.inapp.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;

public class PurchaseObserver extends BasePurchasingObserver {

	private final Plugin mPlugin;
	private final Activity mActivity;
	private static final String TAG = "Amazon-IAP";
	private static final String OFFSET = "offset";

	/**
	 * Takes the activity from the plugin, so Plugin.mActivity must already be set, as Plugin's
	 * constructor does before building the observer.
	 */
	public PurchaseObserver(Plugin plugin) {
		super(plugin.mActivity);

		mPlugin = plugin;
		mActivity = mPlugin.mActivity;
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		// The status returns to logging until the user id reply arrives, so GetInventory returns
		// its default in the meantime.
		mPlugin.SetStatus(Plugin.Status.logging);

		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		
		// The task chooses between setCurrentUser and nouser; the purchase updates request follows
		// only on success.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		
		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		
		// The task records this purchase's count on a background thread; GetInventory sees the new
		// value once it is committed.
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
		Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
		
		// Called for each page requested by GetUserIdAsyncTask, by PurchaseAsyncTask, or by the
		// isMore loop in PurchaseUpdatesAsyncTask.
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	/**
	 * Logs the receipt.
	 *
	 * @param receipt
	 *            the receipt
	 */
	private void printReceipt(final Receipt receipt) {
		Log.v(TAG, String.format(
				"Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", 
				receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
	}

	/**
	 * local shared preferences
	 *
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		
		return mPlugin.getSharedPreferencesForCurrentUser();
	}
	
	/**
	 * local shared preferences editor
	 *
	 */
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}
	
	/**
	 * With the prefix, a SKU named "offset" cannot overwrite the stored offset entry in the same
	 * file; "sword" becomes "az_sword".
	 */
	public String getKey(final String sku) {
		
		return "az_" + sku;
	}
	
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(GetUserIdResponse ... params) {
			GetUserIdResponse getUserIdResponse = params[0];
			
			boolean userIdLoaded = false;

			// This runs on a background thread, so Plugin's status and current user change there
			// before onPostExecute runs.
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				final String userId = getUserIdResponse.getUserId();
				mPlugin.setCurrentUser(userId);

				userIdLoaded = true;
			} else {
				mPlugin.SetStatus(Plugin.Status.nouser);
				
				Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
			}
			
			return userIdLoaded;
		}

		@Override
		protected void onPostExecute(Boolean userIdLoaded) {
			super.onPostExecute(userIdLoaded);
			
			// Nothing is requested when no user id was loaded; Plugin stays in nouser until the
			// next Resume or SDK availability callback.
			if(userIdLoaded) {

				// Opens the same per-user file as getSharedPreferencesForCurrentUser, because
				// preference files are named per application, not per context.
				final SharedPreferences settings = mActivity.getApplicationContext().getSharedPreferences(
						mPlugin.getCurrentUser(), Context.MODE_PRIVATE);

				// Load the offset from our SharedPreferences.
				// If no offset has been stored, then we'll retrieve all purchases from the beginning 
				// by using Offset.BEGINNING.
				Offset offset = Offset.fromString(settings.getString(OFFSET, Offset.BEGINNING.toString()));
				// The reply arrives in onPurchaseUpdatesResponse, which restores entitlements and
				// stores the next offset.
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
		}
	}
	
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse ... params) {
			
			final ItemDataResponse itemDataResponse = params[0];
			
			// Item data is only logged; no counts or status change here, and any other request
			// status is ignored.
			switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				/**
				 * Skus that can not be purchased will be here. 
				 */
				for (final String sku : itemDataResponse.getUnavailableSkus()) {
					Log.v(TAG, "Unavailable SKU:" + sku);
				}
				// fall through
			case SUCCESSFUL:
				final Map<String, Item> items = itemDataResponse.getItemData();
				for (final String key : items.keySet()) {
					final Item item = items.get(key);
					
					/**
					 * Get various information about the item.
					 */
					Log.v(TAG, String.format(
								"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", 
								item.getTitle(),
								item.getItemType(), 
								item.getSku(), 
								item.getPrice(), 
								item.getDescription()));
				}
				break;
			default:
				break;
			}
			
			return null;
		}
	}
	
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse ... params) {
			final PurchaseResponse purchaseResponse = params[0];
			
			boolean purchaseRecorded = false;
			
			final String currentUserId = mPlugin.getCurrentUser();
			final SharedPreferences settings = getSharedPreferencesForCurrentUser();
			final SharedPreferences.Editor editor = getSharedPreferencesEditor();
			// If the purchase came from a user other than the current one, that user becomes
			// current and purchase updates are requested from the offset read from settings.
			if (!purchaseResponse.getUserId().equals(currentUserId)) {
				// Since a purchase has been made. The user is now valid.
				mPlugin.setCurrentUser(purchaseResponse.getUserId());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(settings.getString(OFFSET,
						Offset.BEGINNING.toString())));
			}

			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:


				final Receipt receipt = purchaseResponse.getReceipt();
				String key = null;
				switch (receipt.getItemType()) {
				case ENTITLED:
					/**
					 * An entitlement is something that cannot be consumed,
					 * such as a full game unlock.
					 */

					key = getKey(receipt.getSku());
					// Entitlements are stored as 1 whatever the earlier value was, so buying one
					// twice still reads as 1.
					editor.putInt(key, 1);
					break;
				case SUBSCRIPTION:
					/**
					 * Subscriptions are not supported; only logged.
					 */
					Log.e(TAG, String.format("Subscription items aren't supported at this point: %s\n", receipt.getSku()));
					break;
				case CONSUMABLE:
					/**
					 * Consumables can be bought again, so store how many a
					 * user has purchased.
					 */
					key = getKey(receipt.getSku());
					// Consumables accumulate: a stored count of 2 becomes 3, and a first purchase
					// goes from the default 0 to 1.
					final int count = settings.getInt(key, 0);
					editor.putInt(key, count + 1);
					break;
				default:
					break;
				}
				/**
				 * Commit immediately after any purchase.
				 */
				editor.commit();

				printReceipt(purchaseResponse.getReceipt());
				purchaseRecorded = true;
				break;
			case FAILED:
				// mRequestIds maps the request id returned in BuyItem back to the item id, so the
				// log names the requested item.
				Log.v(TAG, "Failed purchase for request" + mPlugin.mRequestIds.get(purchaseResponse.getRequestId()));
				purchaseRecorded = false;
				break;
			case INVALID_SKU:
				/**
				 * Usually means the SKU is not known to the store.
				 */
				Log.v(TAG, "Invalid Sku for request " + mPlugin.mRequestIds.get(purchaseResponse.getRequestId()));
				purchaseRecorded = false;
				break;
			// Uses the item id saved by BuyItem for this request id, so BuyItem("sword") answered
			// with ALREADY_ENTITLED writes 1 under "az_sword". Control then falls into default,
			// which only breaks.
			case ALREADY_ENTITLED:
				/**
				 * The item was purchased before; mark the requested item
				 * as owned, with the count that GetInventory reads.
				 */
				editor.putInt(getKey(mPlugin.mRequestIds.get(purchaseResponse.getRequestId())), 1);
				editor.commit();
				purchaseRecorded = true;
			default:
				break;
			}

			return purchaseRecorded;
		}

		@Override
		protected void onPostExecute(Boolean purchaseRecorded) {
			super.onPostExecute(purchaseRecorded);
			
			if(purchaseRecorded) {
			}
		}
	}
	
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse ... params) {
			
			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			
			final SharedPreferences.Editor editor = getSharedPreferencesEditor();

			final String currentUserId = mPlugin.getCurrentUser();
			// Updates for a user other than the current one are dropped before anything is written
			// or committed.
			if (!purchaseUpdatesResponse.getUserId().equals(currentUserId)) {
				
				return false;
			}
			
			// Revocations are applied first and zero the count, even when the request status is
			// not SUCCESSFUL.
			for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
				
				Log.v(TAG, "Revoked Sku:" + sku);
				final String key = getKey(sku);
				/**
				 * A revoked SKU is no longer owned.
				 */
				editor.putInt(key, 0);
				editor.commit();
			}
			
			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL: 

				for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
					final String sku = receipt.getSku();
					final String key = getKey(sku);
					
					// Only ENTITLED receipts set a count here; SUBSCRIPTION is logged, and other
					// item types leave stored counts unchanged.
					switch (receipt.getItemType()) {
					case ENTITLED:
						// set an entitlement for this user.
						editor.putInt(key, 1);
						/**
						 * Commit as we go, so purchases restored before an
						 * error are kept.
						 */
						editor.commit();
						break;
					case SUBSCRIPTION:
						/**
						 * Subscriptions are not supported; only logged.
						 */
						Log.e(TAG, String.format("Consumable items aren't supported at this point: %s\n", receipt.getSku()));
						break;
					default:
						break;
					}
					printReceipt(receipt);
				}
				
				/**
				 * Save the offset after every request so the next set of
				 * purchases can be queried.
				 */
				final Offset newOffset = purchaseUpdatesResponse.getOffset();
				// Stored in the current user's file, so each user resumes from their own point in
				// the history the next time a user id reply triggers an updates request.
				editor.putString(OFFSET, newOffset.toString());
				/**
				 * Commit the new offset.
				 */
				editor.commit();
				/**
				 * If there are more purchases, request the next set.
				 */
				if (purchaseUpdatesResponse.isMore()) {
					Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
					
					// Each page produces another onPurchaseUpdatesResponse and another task, and
					// this repeats until isMore is false.
					PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				}
				
				// FAILED and other statuses return false without storing a new offset, so the next
				// request starts from the old one.
				return true;
				
			case FAILED:
				return false;
			default:
				break;
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean updatesApplied) {
			super.onPostExecute(updatesApplied);
			
			if(updatesApplied) {
			}
		}
	}
}
