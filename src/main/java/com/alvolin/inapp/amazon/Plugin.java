/*
 * Exposes in-app purchasing to callers. The constructor registers a PurchaseObserver that answers
 * the purchasing SDK's callbacks, and BuyItem records each purchase request id so the observer can
 * map a response back to its item. Purchase counts live in a private SharedPreferences file named
 * after the current user; the observer writes that file and GetInventory reads it. A static Status
 * tracks progress from logging to ready or nouser.
 */
package com.alvolin.inapp.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.HashMap;
import java.util.Map;

public class Plugin {

	private static final String TAG = "InAppPluginAmazon";
	private PurchaseObserver mPurchaseObserver;
	private String mCurrentUser;
	public Activity mActivity;
	public Map<String, String> mRequestIds;
	/**
	 * Static, so every Plugin instance and the observer's background tasks read and change the
	 * same value.
	 */
	public static Status mStatus = Status.initialising;
	
	public Plugin(Activity activity) {
		mActivity = activity;
		mRequestIds = new HashMap<String, String>();
		mPurchaseObserver = new PurchaseObserver(this);
		PurchasingManager.registerObserver(mPurchaseObserver);
	}
	
	public void Pause() {
		
	}
	
	public void Resume() {
		
		SetStatus(Status.logging);
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	public void Shutdown() {
		
		if(mStatus != Status.shut) {
			
			SetStatus(Status.shut);	
		}
	}

	public void BuyItem(String itemId) {
		
		String requestId = PurchasingManager.initiatePurchaseRequest(itemId);
		storeRequestId(requestId, itemId);
	}
	
	private void storeRequestId(String requestId, String itemId) {
		mRequestIds.put(requestId, itemId);
	}
	
	/**
	 * Returns defaultReturn until a user id has arrived and the status is ready. After that, an
	 * item with no stored count reads as 0: once ready, GetInventory("sword", -1) gives 0 rather
	 * than -1.
	 */
	public int GetInventory(String itemId, int defaultReturn)
	{
		int quantity = defaultReturn;
		
		if(mStatus == Status.ready) {
			
			quantity = getSharedPreferencesForCurrentUser().getInt(mPurchaseObserver.getKey(itemId), 0);
		}
		
		return quantity;
	}
	
    public String Status()
    {
        return mStatus.name();
    }

	/**
	 * When ANDROID_ID is null, this builds an underscore and 13 digits, each the length of one
	 * Build field mod 10; a BRAND of "google" contributes 6.
	 */
	public String GetDeviceID() {

		String deviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if (deviceId == null) {

			deviceId = "_" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
					+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
					+ (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
					+ (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
					+ (Build.USER.length() % 10); // 13 digits
		}

		return deviceId;
	}

	public enum Status {
		
		initialising, logging, ready, nouser, unsupported, shut
	}

	public void SetStatus(Status status) {

		mStatus = status;
	}

	SharedPreferences getSharedPreferencesForCurrentUser() {
		
		return mActivity.getSharedPreferences(mCurrentUser, Context.MODE_PRIVATE);
	}
	
	String getCurrentUser() {
		
		return mCurrentUser;
	}
	
	void setCurrentUser(String user) {
		
		mCurrentUser = user;
		
		SetStatus(Status.ready);
	}
}
