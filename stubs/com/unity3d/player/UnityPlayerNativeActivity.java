/*
 * Stand-in for the Unity engine's activity base class, which can't be had here. The engine's player
 * view is not rebuilt: this is a plain Activity, and Activity serves the lifecycle calls.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
