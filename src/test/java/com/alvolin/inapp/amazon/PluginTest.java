package com.alvolin.inapp.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.alvolin.UnityHost;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

// The Appstore stand-in keeps its users for the whole run, so each test signs in its own.
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	/**
	 * The user is set before the plug-in is built, so the plug-in's sign-in sees it.
	 */
	private static Plugin start(String user) throws InterruptedException {
		PurchasingManager.mSignedInUser = user;
		Plugin plugin = new Plugin(Robolectric.buildActivity(Activity.class).setup().get());
		UnityHost.settle();
		return plugin;
	}

	/**
	 * A null paidAs buys without paying first; the hat case shows such an item ends with a count
	 * of 0.
	 */
	private static void buy(Plugin plugin, String sku, Item.ItemType paidAs) throws InterruptedException {
		if (paidAs != null) {
			PurchasingManager.pay(sku, paidAs);
		}
		plugin.BuyItem(sku);
		UnityHost.settle();
	}

	@Test
	public void signInRestoresOwnedEntitlementsFromTheSavedOffset() throws InterruptedException {
		Plugin plugin = start("restorer");
		assertEquals("ready", plugin.Status());
		buy(plugin, "sword", Item.ItemType.ENTITLED);
		// A reinstall loses the counts; the restore from the beginning brings the sword back.
		SharedPreferences prefs = plugin.getSharedPreferencesForCurrentUser();
		prefs.edit().clear().commit();
		plugin.Resume();
		UnityHost.settle();
		// The restore ran from the beginning, because the saved offset was cleared, and it stored
		// "1" as the position after the sword.
		assertEquals(1, plugin.GetInventory("sword", -1));
		assertEquals("1", prefs.getString("offset", null));
		// The next restore starts after the sword.
		prefs.edit().remove("az_sword").commit();
		plugin.Resume();
		UnityHost.settle();
		// With its count removed and the offset at "1", the restore no longer reaches the sword,
		// so its count stays 0.
		assertEquals(0, plugin.GetInventory("sword", -1));
	}

	@Test
	public void withNobodySignedInThereIsNoUser() throws InterruptedException {
		Plugin plugin = start(null);
		assertEquals("nouser", plugin.Status());
		// With nobody signed in, GetInventory gives back the caller's default of -1.
		assertEquals(-1, plugin.GetInventory("sword", -1));
	}

	@Test
	public void buyingCountsConsumablesAndFlagsEntitlements() throws InterruptedException {
		Plugin plugin = start("buyer");
		buy(plugin, "coin", Item.ItemType.CONSUMABLE);
		buy(plugin, "coin", Item.ItemType.CONSUMABLE);
		buy(plugin, "shield", Item.ItemType.ENTITLED);
		buy(plugin, "hat", null);
		// Each paid consumable adds one (2 coins), a paid entitlement counts 1, and an unpaid buy
		// leaves 0.
		assertEquals(2, plugin.GetInventory("coin", -1));
		assertEquals(1, plugin.GetInventory("shield", -1));
		assertEquals(0, plugin.GetInventory("hat", -1));
		// With the count gone, the store answers ALREADY_ENTITLED.
		plugin.getSharedPreferencesForCurrentUser().edit().clear().commit();
		buy(plugin, "shield", null);
		assertEquals(1, plugin.GetInventory("shield", -1));
		// An empty SKU is refused, and the refusal is logged under the Amazon-IAP tag.
		buy(plugin, "", null);
		assertTrue(ShadowLog.getLogsForTag("Amazon-IAP").stream()
				.anyMatch(item -> item.msg.equals("Invalid Sku for request ")));
	}

	@Test
	public void deviceIdAndShutdown() throws InterruptedException {
		Plugin plugin = start("device");
		// Without an ANDROID_ID the id is "_" followed by 13 digits; once one is set, it is
		// returned as is.
		assertTrue(plugin.GetDeviceID().matches("_\\d{13}"));
		Settings.Secure.putString(plugin.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", plugin.GetDeviceID());
		plugin.Shutdown();
		assertEquals("shut", plugin.Status());
	}

	@Test
	public void purchaseUpdatesRevokeFirstIgnoreOtherUsersAndChainPages() throws InterruptedException {
		Plugin plugin = start("updater");
		buy(plugin, "cape", Item.ItemType.ENTITLED);
		buy(plugin, "ring", Item.ItemType.ENTITLED);
		PurchaseObserver observer = new PurchaseObserver(plugin);
		// Both revoked, the ring received again; more pages follow from offset 1, where the ring is.
		observer.onPurchaseUpdatesResponse(page("updater", "ring", new HashSet<String>(Arrays.asList("cape", "ring")),
				"1", true));
		UnityHost.settle();
		assertEquals(0, plugin.GetInventory("cape", -1));
		assertEquals(1, plugin.GetInventory("ring", -1));
		// The page's own offset was "1", and the saved value is "2"; since more was true, the
		// following page was fetched and its offset stored.
		assertEquals("2", plugin.getSharedPreferencesForCurrentUser().getString("offset", null));

		// A page for another user changes nothing: cape stays at 0 and the offset stays "2", not
		// "9".
		observer.onPurchaseUpdatesResponse(page("mallory", "cape", Collections.<String>emptySet(), "9", false));
		UnityHost.settle();
		assertEquals(0, plugin.GetInventory("cape", -1));
		assertEquals("2", plugin.getSharedPreferencesForCurrentUser().getString("offset", null));
	}

	/**
	 * Builds one successful page that holds one entitled receipt, the given revoked SKUs, the
	 * offset and the more flag.
	 */
	private static PurchaseUpdatesResponse page(String user, String entitled, java.util.Set<String> revoked,
			String offset, boolean more) {
		return new PurchaseUpdatesResponse("page", user, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				Collections.singleton(new Receipt(entitled, Item.ItemType.ENTITLED)), revoked, Offset.fromString(offset),
				more);
	}
}
