package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's UnityPlayerActivity: a plain activity that becomes the current activity.
 */
public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Unity's activity also creates and shows the player view; this stub only sets
		// currentActivity.
		UnityPlayer.currentActivity = this;
	}
}
