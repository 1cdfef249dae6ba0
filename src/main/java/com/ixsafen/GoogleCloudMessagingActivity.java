/*
 * Passes each lifecycle step and each new intent of Unity's launcher activity to static hooks on
 * GoogleCloudMessagingPlugin, always after the inherited handling in super has run.
 */
package com.ixsafen;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: Unity's player activity that hands its lifecycle on to the plugin.
 */
public class GoogleCloudMessagingActivity extends UnityPlayerActivity
{
	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleCloudMessagingPlugin.onStart();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		GoogleCloudMessagingPlugin.onResume();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		GoogleCloudMessagingPlugin.onPause();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleCloudMessagingPlugin.onStop();
	}


	@Override
	protected void onNewIntent( Intent intent )
	{
		// The tests expect checkForNotifications to report the notificationData extra of an intent
		// delivered here.
		super.onNewIntent( intent );
		GoogleCloudMessagingPlugin.onNewIntent( intent );
	}
}
