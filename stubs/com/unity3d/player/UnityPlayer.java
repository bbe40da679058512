// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: a message for a game
// object is logged under tag "Unity" as gameObject.method(message), so that a run sees what the
// game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
