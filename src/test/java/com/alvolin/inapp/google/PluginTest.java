package com.alvolin.inapp.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;

import com.alvolin.UnityHost;
import com.android.vending.billing.MarketBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private Activity mActivity;
	private MarketBillingService mPlayStore;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mPlayStore = UnityHost.installPlayStore(mActivity);
	}

	private Plugin start() throws InterruptedException {
		Plugin plugin = new Plugin(mActivity);
		UnityHost.settle();
		return plugin;
	}

	/**
	 * Matches a whole message under a tag; the purchase messages use the SKU as their tag.
	 */
	private static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}

	@Test
	public void startIsReadyAndASuccessfulRestoreIsNotRepeated() throws InterruptedException {
		assertEquals("ready", start().Status());
		// A successful first restore sets db_initialized in the activity's preferences, and the
		// second start then skips the restore and logs that it did.
		assertTrue(mActivity.getPreferences(0).getBoolean("db_initialized", false));
		start();
		assertTrue(logged("InAppPluginGoogle", "Database initialised; skipping restore..."));
	}

	@Test
	public void withoutABillingServiceStatusIsUnsupported() throws InterruptedException {
		// Makes the bind fail, so the plug-in reports "unsupported" and GetInventory gives back
		// the default.
		shadowOf(mActivity.getApplication()).declareActionUnbindable(UnityHost.BILLING_BIND.getAction());
		Plugin plugin = start();
		assertEquals("unsupported", plugin.Status());
		assertEquals(-1, plugin.GetInventory("gem", -1));
	}

	@Test
	public void buyingRecordsPaidItemsOnly() throws InterruptedException {
		Plugin plugin = start();
		// Only gem is paid: rock ends with the dialog dismissed, and the empty SKU gets
		// RESULT_ITEM_UNAVAILABLE.
		mPlayStore.pay("gem");
		plugin.BuyItem("gem");
		plugin.BuyItem("rock");
		plugin.BuyItem("");
		UnityHost.settle();
		assertTrue(logged("gem", "sending purchase request"));
		assertTrue(logged("rock", "dismissed purchase dialog"));
		assertTrue(logged("", "request purchase returned RESULT_ITEM_UNAVAILABLE"));
		assertEquals(1, plugin.GetInventory("gem", -1));
		// rock was never recorded, so the caller's default of -1 comes back rather than 0.
		assertEquals(-1, plugin.GetInventory("rock", -1));
		// The next launch reads it from the database.
		assertEquals(1, start().GetInventory("gem", -1));
	}

	@Test
	public void purchaseWhilePausedShowsOnResumeAndShutdownRunsOnce() throws InterruptedException {
		Plugin plugin = start();
		mPlayStore.pay("gem");
		plugin.BuyItem("gem");
		// Pausing before settling means the purchase arrives while paused: gem stays at -1 until
		// Resume.
		plugin.Pause();
		UnityHost.settle();
		assertEquals(-1, plugin.GetInventory("gem", -1));
		plugin.Resume();
		UnityHost.settle();
		assertEquals(1, plugin.GetInventory("gem", -1));

		assertTrue(plugin.GetDeviceID().matches("_\\d{13}"));
		// A device answers System's android_id from Secure; Robolectric keeps the two tables apart.
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		Settings.System.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", plugin.GetDeviceID());

		plugin.Shutdown();
		// The second Shutdown must not unbind or unregister again: exactly one unbound connection,
		// and no receiver left for RESPONSE_CODE.
		plugin.Shutdown();
		assertEquals("shut", plugin.Status());
		ShadowApplication application = shadowOf(mActivity.getApplication());
		assertEquals(1, application.getUnboundServiceConnections().size());
		assertTrue(application.getReceiversForIntent(new Intent("com.android.vending.billing.RESPONSE_CODE")).isEmpty());
	}

	@Test
	public void quantityCountsEachPurchasedOrderOnce() {
		PurchaseDatabase db = new PurchaseDatabase(mActivity);
		db.updatePurchase("o1", "gem", Consts.PurchaseState.PURCHASED);
		// Storing the same order id again replaces its row, so o1 counts once; o2 is canceled, and
		// o3 makes the purchased total 2.
		db.updatePurchase("o1", "gem", Consts.PurchaseState.PURCHASED);
		db.updatePurchase("o2", "gem", Consts.PurchaseState.CANCELED);
		assertEquals(2, db.updatePurchase("o3", "gem", Consts.PurchaseState.PURCHASED));
		// The refund replaces o3's state, so the grouped query counts only o1 and gives gem a
		// quantity of 1.
		db.updatePurchase("o3", "gem", Consts.PurchaseState.REFUNDED);
		Cursor cursor = db.queryAllPurchasedItems();
		assertTrue(cursor.moveToNext());
		assertEquals("gem", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
		assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("quantity")));
		cursor.close();
		db.close();
	}
}
