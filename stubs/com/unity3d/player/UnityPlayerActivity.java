/*
 * Stand-in for the Unity engine's activity (com.unity3d.player.UnityPlayerActivity), which the Unity
 * game ships and this project cannot have: a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
