// Stand-in for the channel SDK's listener type (sign-in and billing SDK, not rebuilt here):
// the callbacks through which the SDK answers MainActivity.
package com.ssy185.sdk;

public interface SuperSYInitListener {
	void onInitResult(int resultCode, String msg);

	void onLoginResult(int resultCode, String userId, String token);

	void onLogout();

	void onPayResult(int resultCode, String msg);

	void onSwitchAccount(String userId, String token);
}
