// Stand-in for the XG push service's client, which no registry serves: it logs what it was
// asked under tag "XGPush" and reaches no push server.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class XGPushManager {
	public static void registerPush(Context context)
	{
		Log.i("XGPush", "registerPush " + context.getPackageName());
	}

	public static void setTag(Context context, String tag)
	{
		Log.i("XGPush", "setTag " + tag);
	}

	public static void deleteTag(Context context, String tag)
	{
		Log.i("XGPush", "deleteTag " + tag);
	}

	// no notification was clicked
	public static Object onActivityStarted(Activity activity)
	{
		return null;
	}

	public static void onActivityStoped(Activity activity)
	{
	}
}
