package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (the engine that loads the plugin is not rebuilt): it holds the
 * current activity and logs each message that Unity would receive.
 */
public class UnityPlayer
{
	public static Activity currentActivity;


	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		// Unity would call this method on the game object; this stub only logs the call.
		Log.i( "Unity", gameObject + "." + method + ": " + message );
	}
}
