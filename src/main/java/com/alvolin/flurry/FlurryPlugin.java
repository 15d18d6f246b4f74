/*
 * Forwards analytics calls to FlurryAgent for one activity. Init starts a session for the
 * application with the given key, and every method does nothing while the activity is null.
 */
package com.alvolin.flurry;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class FlurryPlugin {
	
	Activity mActivity = null;

	public FlurryPlugin(Activity activity) {
		mActivity  = activity;
	}

	public void Init(String key) {
		if(key != null && mActivity != null)
			FlurryAgent.onStartSession(mActivity.getApplication(), key);
	}

	public void LogEvent(String event) {
		
		if(mActivity != null)
			FlurryAgent.logEvent(event);
	}
	
	public void SetUserId(String userId) {
		
		if(mActivity != null)
			FlurryAgent.setUserId(userId);
	}
	
	public void Shutdown() {
		
		if(mActivity != null)
			FlurryAgent.onEndSession(mActivity.getApplication());
	}
	
}
