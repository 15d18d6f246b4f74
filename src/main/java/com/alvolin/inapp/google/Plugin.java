/*
 * Connects an activity to in-app billing and keeps a per-item quantity map that callers query by
 * item id. The constructor wires an observer, a billing service and a purchase database, sets the
 * status from a support check, asks for a transaction restore if one has not yet succeeded, and
 * loads owned quantities on a background thread. The map is filled both by that loader and by
 * purchase callbacks, and GetInventory reads it only while the status is ready. Resume and Pause
 * register and unregister the observer, and Shutdown releases everything once.
 */
package com.alvolin.inapp.google;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Plugin {
    private static final String TAG = "InAppPluginGoogle";
    private static final String DB_INITIALIZED = "db_initialized";

    private String mSku;
    private String mItemName;

    public enum Status{initialising,ready,unsupported,shut};
    static Activity mActivity;
    /**
     * Static, so one status is shared by every Plugin instance and reported by Status() for all of
     * them.
     */
    static public Status mStatus = Status.initialising;
    
    /**
     * Wrapped as synchronized because loader threads, billing callbacks and GetInventory callers
     * all touch it.
     */
    private Map<String,Integer> mOwnedItems = Collections.synchronizedMap(new HashMap<String,Integer>());
    
    private PluginPurchaseObserver mPluginPurchaseObserver;
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;

    public Plugin(Activity activity) {
    	
        mActivity = activity;

        mPluginPurchaseObserver = new PluginPurchaseObserver();
        mBillingService = new BillingService();
        
        mBillingService.setContext(mActivity);

        mPurchaseDatabase = new PurchaseDatabase(mActivity);
        ResponseHandler.register(mPluginPurchaseObserver);

        // A positive check marks the plugin ready at once; onBillingSupported can still change the
        // status later.
        if (!mBillingService.checkBillingSupported()) {
        	mStatus = Status.unsupported;
        }
        else
        {
            mStatus = Status.ready;
        }
        
        // Loading runs on a background thread, so the constructor returns before the map is filled
        // and GetInventory returns the caller's default until then.
        restoreDatabase();
        initializeOwnedItems();
    }
    
    public void Resume()
    {
    	ResponseHandler.register(mPluginPurchaseObserver);
    	initializeOwnedItems();
    }
    
    public void Pause()
    {
        ResponseHandler.unregister(mPluginPurchaseObserver);
    }
    
    public void Shutdown()
    {
		// The guard makes a second Shutdown do nothing, so the database is closed and the service
		// unbound only once.
		if(mStatus != Status.shut)
		{
            ResponseHandler.unregister(mPluginPurchaseObserver);
            mPurchaseDatabase.close();
            mBillingService.unbind(); // unregister our service with the OS
            mStatus = Status.shut;
		}
    }

    /**
     * If the database has not been initialized, we send a
     * RESTORE_TRANSACTIONS request to get the list of purchased items.
     * Once the restore succeeds, the database is marked as initialized and
     * the request is skipped on later calls.
     */
    private void restoreDatabase() {
        final SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        // Defaults to false, so a restore is requested until onRestoreTransactionsResponse records
        // a RESULT_OK; a failed restore is asked for again on the next construction or
        // billing-supported callback.
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
        	Log.i(TAG, "Database uninitialised; starting it...");
        	mBillingService.restoreTransactions();
        }
        else
        {
        	Log.i(TAG, "Database initialised; skipping restore...");
        	// Database already initialized
        }
    }
    
    private void initializeOwnedItems()
    {
        // Each call starts a new thread; the synchronized loader keeps concurrent loads from
        // overlapping.
        new Thread(new Runnable(){
            public void run(){
                doInitializeOwnedItems();
            }
        }).start();
    }

    // Synchronized so loaders, and purchase callbacks, apply their values in the order they read them.
    private synchronized void doInitializeOwnedItems()
    {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor != null) {
            final HashMap<String, Integer> purchases = new HashMap<String, Integer>();
            try {
                int productIdCol = cursor.getColumnIndexOrThrow("_id");
                int productQuantityCol = cursor.getColumnIndexOrThrow("quantity");
                while (cursor.moveToNext()) {
                    String productId = cursor.getString(productIdCol);
                    int quantity = cursor.getInt(productQuantityCol);
                    // If the cursor held an id twice, the later row's quantity would win.
                    purchases.put(productId, quantity);
                }
            } finally {
                cursor.close();
            }

            // Merges into the map rather than replacing it: with {a=2} in memory and only b=1
            // stored, the result is {a=2, b=1}.
            mOwnedItems.putAll(purchases);
        }
    }

    public void BuyItem(String sku)
    {
        // A false return marks the plugin unsupported, after which GetInventory answers the
        // default for every item.
        if (!mBillingService.requestPurchase(sku, "")) {
        	mStatus = Status.unsupported;
        }
    }
    
    public int GetInventory(String itemName,int def)
    {
    	// While not ready, the default is returned even for owned items, so GetInventory("x", 0)
    	// gives 0 when unsupported.
    	if(mStatus == Status.ready){
            Integer quantity = mOwnedItems.get(itemName);
    	    if(quantity != null) return quantity.intValue();
    	}
    	return def;
    }

    public String Status()
    {
    	return mStatus.name();
    }
    
    public String GetDeviceID()
    {
    	String androidID = Settings.System.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    	if (androidID == null) {
    	    // Fall back to an id built from the lengths of the build properties
    	    androidID = "_" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
    	            + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
    	            + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
    	            + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
    	            + Build.USER.length() % 10;
    	}
    	return androidID;
    }

    /**
     * Receives billing callbacks and keeps the owned items and status up to date.
     */
    private class PluginPurchaseObserver extends PurchaseObserver {
        public PluginPurchaseObserver() {
            super(mActivity);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        	if(supported)
        	{
        		// Skipped inside restoreDatabase when a restore has already succeeded.
        		restoreDatabase();
        		mStatus = Status.ready;
        	}
        	else
        	{
        		mStatus =Status.unsupported;
        	}
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                // The payload follows the state on a new, tab-indented line.
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }
            
            // Locks the same Plugin monitor as doInitializeOwnedItems, so this put and a loader's
            // putAll never interleave and whichever runs later sets the quantity.
            synchronized (Plugin.this) {
                mOwnedItems.put(itemId, quantity);
            }
        }
        
        private void logProductActivity(String product, String activity)
        {
        	// The item id serves as the log tag.
        	Log.i(product, activity);        		
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else {
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Only a RESULT_OK response sets the flag; commit writes it synchronously before
                // returning.
                final SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
        }
    }
}
