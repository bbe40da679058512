package com.sellatro.sysdk;

import android.content.Intent;

import com.ssy185.sdk.SuperSYSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches MainActivity from the manifest's launcher entry, and this plays the
 * Unity game's part: it names the plugin object, then a player signs in on the SDK's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends MainActivity> activityClass =
				Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
		ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(activityClass, launcher);
		MainActivity activity = controller.get();
		activity.SetPluginObjectName("SDKPlugin");
		controller.setup();

		SuperSYSDK.getInstance().getListener().onLoginResult(4, "player-1001", "token-abc");
		System.out.println("GetAccount: " + activity.GetAccount());
		System.out.println("IsLogin: " + activity.IsLogin());
	}
}
