package com.alvolin.flurry;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlurryPluginTest {

	@Test
	public void sessionCallsReachTheAgentOnlyWithAKeyAndAnActivity() {
		FlurryPlugin plugin = new FlurryPlugin(Robolectric.buildActivity(Activity.class).get());
		plugin.Init("k1");
		plugin.SetUserId("bob");
		plugin.LogEvent("won");
		plugin.Shutdown();
		assertEquals(Arrays.asList("onStartSession key=k1", "setUserId key=k1", "logEvent won key=k1",
				"onEndSession key=k1"), agentCalls());

		ShadowLog.clear();
		// The log is cleared first, so an empty list shows that Init with a null key logged
		// nothing.
		plugin.Init(null);
		assertEquals(Arrays.asList(), agentCalls());

		FlurryPlugin withoutActivity = new FlurryPlugin(null);
		withoutActivity.Init("k2");
		withoutActivity.SetUserId("bob");
		withoutActivity.LogEvent("won");
		withoutActivity.Shutdown();
		assertEquals(Arrays.asList(), agentCalls());
	}

	private static List<String> agentCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			// Only the text before " user=" is kept, so the assertions do not depend on the user
			// part of each line.
			calls.add(item.msg.split(" user=")[0]);
		}
		return calls;
	}
}
