/*
 * Robolectric tests of the plugin as Unity and Android see it. Each test builds the launcher
 * activity, calls the plugin, then idles the main looper and reads three things: the Unity stub's
 * log, the plugin's SharedPreferences and the shadow NotificationManager. Registration and test
 * sends go through the GCM stub, which echoes each send back to this app as a broadcast. AsyncTask
 * background work runs inline, so only the main looper is left to drain before each assertion.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith( RobolectricTestRunner.class )
public class GoogleCloudMessagingPluginTest
{
	private ActivityController<GoogleCloudMessagingActivity> _controller;
	private GoogleCloudMessagingPlugin _plugin;


	@Before
	public void setUp() throws Exception
	{
		// the plugin is static and outlives a test: start each test with a new one
		java.lang.reflect.Field instance = GoogleCloudMessagingPluginBase.class.getDeclaredField( "_instance" );
		// The field is private, so reflection must open it before it can be written.
		instance.setAccessible( true );
		// A static field takes a null target, and a null value makes instance() build a fresh
		// plugin.
		instance.set( null, null );
		// Background work now runs on the calling thread, so results are only waiting on the main
		// looper.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		// setup() takes the activity through create, start and resume, so the stub sets it as
		// currentActivity and the receiver tests treat it as being in the foreground.
		_controller = Robolectric.buildActivity( GoogleCloudMessagingActivity.class ).setup();
		_plugin = GoogleCloudMessagingPlugin.instance();
	}


	/** Messages that the Unity stand-in logged for the given method. */
	private List<String> unity( String method )
	{
		// Idling first runs any posted UI work, so messages sent from there are already in the
		// log.
		shadowOf( Looper.getMainLooper() ).idle();
		List<String> messages = new ArrayList<String>();
		// Example: for "registrationFailed" the log line
		// "GoogleCloudMessagingManager.registrationFailed: INVALID_SENDER" yields
		// "INVALID_SENDER". The log grows for the whole test, so a later call also returns earlier
		// messages.
		String prefix = "GoogleCloudMessagingManager." + method + ": ";
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
			if( item.msg.startsWith( prefix ) )
				messages.add( item.msg.substring( prefix.length() ) );
		return messages;
	}


	private SharedPreferences prefs()
	{
		return _controller.get().getSharedPreferences( "GoogleCloudMessagingPlugin", Context.MODE_PRIVATE );
	}


	private ShadowNotificationManager notifications()
	{
		shadowOf( Looper.getMainLooper() ).idle();
		return shadowOf( (NotificationManager)_controller.get().getSystemService( Context.NOTIFICATION_SERVICE ) );
	}


	private Notification notification()
	{
		// Each GCM notification uses this one id, so a later post replaces the earlier one and
		// this returns the latest.
		return notifications().getNotification( GCMBroadcastReceiver.NOTIFICATION_ID );
	}


	private void receive( Intent intent )
	{
		// setPackage makes the broadcast explicit to this app, as the GCM stub does with its own
		// sends.
		_controller.get().sendBroadcast( intent.setPackage( "com.ixsafen" ) );
	}


	private Intent message()
	{
		// The RECEIVE action with no message_type extra, so the GCM stub reports the type "gcm".
		return new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "title", "Hi" ).putExtra( "message", "Hello" );
	}


	@Test
	public void registerSavesTheIdAndReportsItAgainAtOnce()
	{
		_plugin.register( "1234" );
		String id = unity( "registrationSucceeded" ).get( 0 );
		// The id Unity receives must match the one the plugin stored.
		assertEquals( id, prefs().getString( "registration_id", null ) );
		assertEquals( "1234", prefs().getString( "sender_id", null ) );

		// The stub returns a new random id on each register, so two equal ids show that the second
		// call reported the stored id and did not register again.
		_plugin.register( "1234" );
		assertEquals( List.of( id, id ), unity( "registrationSucceeded" ) );
	}


	@Test
	public void registerWithAnEmptySenderFails()
	{
		_plugin.register( "" );
		// The stub rejects an empty sender with this text, and it reaches Unity unchanged.
		assertEquals( List.of( "INVALID_SENDER" ), unity( "registrationFailed" ) );
		assertTrue( unity( "registrationSucceeded" ).isEmpty() );
	}


	@Test
	public void unRegisterRemovesBothKeysOrFailsWhenNotRegistered()
	{
		_plugin.unRegister();
		// Nothing is stored yet, so unRegister fails before it reaches GCM.
		assertEquals( List.of( "Device was not registered so it cannot be unregistered." ), unity( "unregistrationFailed" ) );

		_plugin.register( "1234" );
		unity( "registrationSucceeded" );
		_plugin.unRegister();
		// Success carries an empty message.
		assertEquals( List.of( "" ), unity( "unregistrationSucceeded" ) );
		assertFalse( prefs().contains( "registration_id" ) );
		assertFalse( prefs().contains( "sender_id" ) );
	}


	@Test
	public void sendTestMessageComesBackToUnityOnlyWhenRegistered()
	{
		_plugin.sendTestMessage( "lost" );
		// Before registering, the send never reaches Unity, and an error ending in "not
		// registered" is logged under the Prime31 tag.
		assertTrue( unity( "notificationReceived" ).isEmpty() );
		assertTrue( ShadowLog.getLogsForTag( "Prime31" ).stream().anyMatch( item -> item.msg.endsWith( "error: not registered" ) ) );

		_plugin.register( "1234" );
		unity( "registrationSucceeded" );
		_plugin.sendTestMessage( "ping" );
		List<String> received = unity( "notificationReceived" );
		assertEquals( 1, received.size() );
		assertTrue( received.get( 0 ).contains( "\"message\":\"ping\"" ) );
		// The stub adds "from" as the stored sender, so "1234" comes back inside the JSON.
		assertTrue( received.get( 0 ).contains( "\"from\":\"1234\"" ) );
	}


	@Test
	public void receiverDeliversOnlyGcmMessagesToUnityInTheForegroundElsePostsANotification()
	{
		// A wrong action gives a null type, and send_error and deleted_messages are types other
		// than gcm, so none of these three reaches Unity or the notification bar.
		receive( new Intent( "other" ).putExtra( "message", "x" ) );
		receive( message().putExtra( "message_type", "send_error" ) );
		receive( message().putExtra( "message_type", "deleted_messages" ) );
		assertTrue( unity( "notificationReceived" ).isEmpty() );
		assertNull( notification() );

		receive( message() );
		assertEquals( 1, unity( "notificationReceived" ).size() );
		assertNull( notification() );

		// Once the activity is stopped, the same message is posted as a notification instead, and
		// Unity's count stays at 1.
		_controller.pause().stop();
		receive( message() );
		Notification posted = notification();
		assertEquals( "Hi", posted.extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( "Hello", posted.extras.getString( Notification.EXTRA_TEXT ) );
		assertEquals( "Hello", posted.tickerText.toString() );
		assertEquals( Notification.DEFAULT_ALL, posted.defaults );
		// Tapping the notification opens the store page for this package.
		assertEquals( "https://play.google.com/store/apps/details?id=com.ixsafen", shadowOf( posted.contentIntent ).getSavedIntent().getDataString() );
		assertEquals( 1, unity( "notificationReceived" ).size() );
	}


	@Test
	public void notificationDefaultsFollowTheVibrateAndSoundKeys()
	{
		_controller.pause().stop();
		// With no title or message the default ticker text is used, and vibrate alone sets only
		// DEFAULT_VIBRATE, with no sound.
		receive( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "vibrate", "1" ) );
		Notification posted = notification();
		assertEquals( Notification.DEFAULT_VIBRATE, posted.defaults );
		assertNull( posted.sound );
		assertEquals( "Push Notification Received (default tickerText)", posted.tickerText.toString() );

		// With sound and no vibrate, only DEFAULT_SOUND is set, together with a sound URI.
		receive( message().putExtra( "sound", "1" ) );
		posted = notification();
		assertEquals( Notification.DEFAULT_SOUND, posted.defaults );
		assertNotNull( posted.sound );
	}


	@Test
	public void checkForNotificationsSendsTheNotificationData()
	{
		_plugin.checkForNotifications();
		assertTrue( unity( "notificationReceived" ).isEmpty() );

		// newIntent reaches the plugin through the activity's onNewIntent.
		_controller.newIntent( new Intent().putExtra( "notificationData", "{\"a\":1}" ) );
		_plugin.checkForNotifications();
		assertEquals( List.of( "{\"a\":1}" ), unity( "notificationReceived" ) );
	}


	@Test
	public void cancelAllLeavesNoNotification()
	{
		_controller.pause().stop();
		receive( message() );
		assertNotNull( notification() );

		_plugin.cancelAll();
		// Both the idle and the check use the same shadow manager, so nothing is left after
		// cancelAll.
		assertTrue( notifications().getAllNotifications().isEmpty() );
	}
}
