// Stand-in for Unity's com.unity3d.player.UnityPlayer, with only the members this plug-in calls.
// It is compiled with the code but left out of the jar: the Unity game brings the real class.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Logs; Unity calls the method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
