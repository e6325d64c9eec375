/*
 * A Robolectric shadow that answers the sandbox-activity check with a fixed false, so activity
 * launches never take the SDK sandbox path.
 */
package com.dortanex.quickbox.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host lacks this call on SDK 35; LocalActivityManager (IndexActivity's tabs) reaches it through
 * ActivityThread.performLaunchActivity. No activity of the app is an SDK sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
