// Stand-in for the channel's sign-in and billing SDK, which is not rebuilt here. init keeps the
// listener and answers success; the SDK's own screens (sign-in, logout, account switch) are not
// rebuilt, so a run plays them through getListener(). Billing answers unpaid.
package com.ssy185.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class SuperSYSDK {
	private static final SuperSYSDK instance = new SuperSYSDK();

	private SuperSYInitListener listener;

	public static SuperSYSDK getInstance()
	{
		return instance;
	}

	public void init(Activity activity, SuperSYInitListener listener)
	{
		this.listener = listener;
		listener.onInitResult(1, "init success");
	}

	public SuperSYInitListener getListener()
	{
		return listener;
	}

	// the sign-in screen is not rebuilt: it opens nothing and answers nothing
	public void login(Activity activity)
	{
	}

	public void logout()
	{
	}

	public void pay(Activity activity, PayParams params)
	{
		Log.i("SuperSYSDK", "pay " + params);
		listener.onPayResult(11, "unpaid");
	}

	public void submitExtraData(UserExtraData data)
	{
		Log.i("SuperSYSDK", "submitExtraData " + data);
	}

	public void onNewIntent(Intent intent) {}
	public void onBackPressed() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onStart() {}
	public void onStop() {}
	public void onResume() {}
	public void onPause() {}
	public void onRestart() {}
	public void onDestroy() {}
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {}
}
