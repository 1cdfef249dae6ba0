/*
 * Runs the plugin through a full session as Unity would, driven by system properties. It registers
 * and sends a test message while the activity is in the foreground. It then reports a launch
 * intent's notificationData, stops the activity so that a second send becomes a notification,
 * prints that notification, and cancels all notifications and unregisters.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The example: does Unity's part with the plugin, with -Dsender=... and -Dmessage=..., and prints
 * the log, which shows each message that Unity gets, and each posted notification.
 */
@RunWith( RobolectricTestRunner.class )
public class UnityHostExample
{
	@Test
	public void run()
	{
		// Sending Robolectric's log to stdout is what shows the Unity stub's messages.
		ShadowLog.stream = System.out;
		// AsyncTask work runs inline, so each idle() delivers its result.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		ActivityController<GoogleCloudMessagingActivity> controller = Robolectric.buildActivity( GoogleCloudMessagingActivity.class ).setup();
		GoogleCloudMessagingPlugin plugin = GoogleCloudMessagingPlugin.instance();

		// Without -Dsender the property is null, and that is passed on as it is.
		plugin.register( System.getProperty( "sender" ) );
		idle();
		plugin.sendTestMessage( System.getProperty( "message" ) );
		idle();

		controller.newIntent( new Intent().putExtra( "notificationData", "{\"from\":\"notification\"}" ) );
		plugin.checkForNotifications();
		idle();

		// After stop, the echoed test message is posted as a notification rather than sent to
		// Unity.
		controller.pause().stop();
		plugin.sendTestMessage( System.getProperty( "message" ) );
		idle();
		NotificationManager manager = (NotificationManager)controller.get().getSystemService( Context.NOTIFICATION_SERVICE );
		for( Notification notification : shadowOf( manager ).getAllNotifications() )
			System.out.println( "notification: title \"" + notification.extras.getString( Notification.EXTRA_TITLE ) + "\", text \""
				+ notification.extras.getString( Notification.EXTRA_TEXT ) + "\", ticker \"" + notification.tickerText + "\"" );

		// The printed count shows that cancelAll cleared the notifications posted above.
		plugin.cancelAll();
		System.out.println( "notifications after cancelAll: " + shadowOf( manager ).getAllNotifications().size() );
		plugin.unRegister();
		idle();
	}


	private void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
