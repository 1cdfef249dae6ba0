/*
 * Keeps one lazily created GoogleCloudMessagingPlugin and gives it its link to Unity: the activity
 * Unity marks as current, work posted to that activity's UI thread, and messages sent to the one
 * GoogleCloudMessagingManager game object.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Holds the one plugin instance and its link to Unity: the current activity and messages to the
 * plugin's game object.
 */
public class GoogleCloudMessagingPluginBase
{
	private static GoogleCloudMessagingPlugin _instance;


	public static GoogleCloudMessagingPlugin instance()
	{
		if( _instance == null )
			_instance = new GoogleCloudMessagingPlugin();
		return _instance;
	}


	protected Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}


	protected boolean isActivityAlive()
	{
		// False until Unity sets currentActivity, and false once that activity is finishing.
		return getActivity() != null && !getActivity().isFinishing();
	}


	/**
	 * Runs the runnable on the activity's UI thread. An exception is logged, not thrown.
	 */
	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		// With no current activity this call itself throws; only exceptions from the runnable are
		// caught and logged.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					Log.e( "Prime31", "Exception running command on the UI thread: " + e );
				}
			}
		});
	}


	protected void UnitySendMessage( String method, String message )
	{
		// The game object name is fixed, so only the method and the message vary.
		UnityPlayer.UnitySendMessage( "GoogleCloudMessagingManager", method, message );
	}
}
