// Stand-in for Unity's own UnityPlayer, which the Unity engine hands in on a device. It holds only
// what UnityHelper uses; each message meant for a game object is written to the Android log
// (tag "Unity") so that a run shows what Unity would receive. Not packaged in the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
