package com.alvolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.alvolin.flurry.FlurryPlugin;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does Unity's part under Robolectric: builds the game's Activity and calls each plug-in by name,
 * as the game's C# does through AndroidJavaObject. Not a test; run it with
 * mvn -B test -Dtest=UnityHost -Ditems=gold,,silver -Duser=alice -Dkey=k
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	public static final Intent BILLING_BIND = new Intent("com.android.vending.billing.MarketBillingService.BIND")
			.setPackage("com.android.vending");

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String user = System.getProperty("user");
		// With -1, empty entries are kept, so "gold,,silver" also passes an empty item to every
		// call.
		String[] items = System.getProperty("items", "gold,silver").split(",", -1);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		installPlayStore(activity);
		// The device's Appstore account.
		PurchasingManager.mSignedInUser = user;

		FlurryPlugin flurry = new FlurryPlugin(activity);
		flurry.Init(System.getProperty("key"));
		flurry.SetUserId(user);
		for (String item : items) {
			flurry.LogEvent(item);
		}
		flurry.Shutdown();

		for (String store : new String[] { "amazon", "google" }) {
			// Each store's class is com.alvolin.inapp.<store>.Plugin, with a constructor taking
			// the Activity.
			Object plugin = Class.forName("com.alvolin.inapp." + store + ".Plugin").getConstructor(Activity.class)
					.newInstance(activity);
			settle();
			call(plugin, "Resume");
			for (String item : items) {
				call(plugin, "BuyItem", item);
			}
			System.out.println(store + " Status: " + call(plugin, "Status"));
			for (String item : items) {
				System.out.println(store + " GetInventory(" + item + ", -1): " + call(plugin, "GetInventory", item, -1));
			}
			System.out.println(store + " GetDeviceID: " + call(plugin, "GetDeviceID"));
			call(plugin, "Pause");
			call(plugin, "Shutdown");
			System.out.println(store + " Status: " + call(plugin, "Status"));
		}
	}

	/** Makes the Play billing stand-in bindable, as an installed Play Store is; it is returned unpaid. */
	public static MarketBillingService installPlayStore(Activity activity) {
		MarketBillingService service = new MarketBillingService(activity.getApplication());
		// Binding with this intent connects the activity to the returned service.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BILLING_BIND,
				new ComponentName("com.android.vending", "MarketBillingService"), service);
		return service;
	}

	/** Lets the main looper and the background work finish, as the game's frames would. */
	public static void settle() throws InterruptedException {
		// The cast is used only to read how many background tasks are still running.
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Settling ends after five quiet checks in a row. Any busy check starts the count again,
		// so it sleeps at least 75 ms.
		for (int quietRounds = 0; quietRounds < 5; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(15);
			boolean quiet = shadowOf(Looper.getMainLooper()).isIdle() && background.getActiveCount() == 0;
			quietRounds = quiet ? quietRounds + 1 : 0;
		}
	}

	/** Calls a plug-in method by name, as Unity's AndroidJavaObject.Call does, then settles. */
	private static Object call(Object plugin, String name, Object... args) throws Exception {
		for (Method method : plugin.getClass().getMethods()) {
			// The first public method with this name and argument count is called. Overloads with
			// the same count are not told apart.
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				Object result = method.invoke(plugin, args);
				settle();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
