/*
 * Stand-in for the Unity engine's UnityPlayer, which can't be had here. The engine calls the named
 * method on the named game object's script; this writes the three values to android.util.Log under
 * TAG in one line, "gameObject.method(message)", for the example to print and tests to read.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
