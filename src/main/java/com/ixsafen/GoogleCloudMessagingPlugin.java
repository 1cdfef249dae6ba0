package com.ixsafen;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unity-facing GCM plugin. It handles registration, unregistration and test sends, and forwards
 * received payloads to Unity.
 */
public class GoogleCloudMessagingPlugin extends GoogleCloudMessagingPluginBase
{
	public final static String PROPERTY_REG_ID = "registration_id";
	public final static String PROPERTY_GCM_SENDER_ID = "sender_id";
	public static final String EXTRA_MESSAGE = "message";


	private class CloudRegistrationTask extends AsyncTask<Void, Void, String>
	{
	    @Override
	    protected String doInBackground( Void... params )
	    {
	        try
	        {
	            // register() blocks on the network, which is why it runs in doInBackground.
	            _registrationId = gcmInstance().register( _gcmSenderId );

	            // Persist the registration and sender IDs.
				SharedPreferences.Editor editor = prefsInstance().edit();
				editor.putString( PROPERTY_REG_ID, _registrationId );
				editor.putString( PROPERTY_GCM_SENDER_ID, _gcmSenderId );
				editor.commit();

	            // A null result means success. Any non-null string is the error text handed to
	            // onPostExecute.
	            return null;
	        }
	        catch( Exception e )
	        {
	            return e.getMessage();
	        }
	    }
	    
	    @Override
	    protected void onPostExecute( String errorMessage )
	    {
	        // onPostExecute runs on the UI thread, so Unity is notified from there rather than
	        // from the background thread.
	        if( errorMessage == null )
	        	UnitySendMessage( "registrationSucceeded", _registrationId );
	        else
	        	UnitySendMessage( "registrationFailed", errorMessage );
	    }
	}


	private class CloudSendMessageTask extends AsyncTask<String, Void, String>
	{
	    @Override
	    protected String doInBackground( String... params )
	    {
	    	// check these values we set just in case we didnt register correctly
	    	String gcmSenderId = prefsInstance().getString( PROPERTY_GCM_SENDER_ID, null );
	    	if( gcmSenderId == null )
	    	{
	    		Log.i( "Prime31", "gcmSenderId is null which means that you have not yet registered. Aborting to avoid error." );
	    		return "not registered";
	    	}
	    	
	        try
	        {
	            Bundle data = new Bundle();
	            data.putString( "title", "Test Message Title" );
	            data.putString( "subtitle", "Test Message Subtitle" );
	            data.putString( "tickerText", "Ticker Text Test String" );
	            data.putString( "message", params[0] );
	            // Message IDs come from a per-instance counter starting at 1, so each send in this
	            // session gets a distinct ID.
	            String id = Integer.toString( _messageIdMaker.incrementAndGet() );

	        	Log.i( "Prime31", "sending test to: " + gcmSenderId + "@gcm.googleapis.com with data: " + data.toString() );

	        	// The upstream address is the sender ID followed by "@gcm.googleapis.com".
	        	gcmInstance().send( gcmSenderId + "@gcm.googleapis.com", id, data );
	        	return "1";
	        }
	        catch( Exception e )
	        {
	            return e.getMessage();
	        }
	    }
	    
	    @Override
	    protected void onPostExecute( String didSendIfThisIsOne )
	    {
	        if( didSendIfThisIsOne == "1" )
	        	Log.i( "Prime31", "Message successfully sent" );
	        else
	        	Log.i( "Prime31", "Message failed to send with error: " + didSendIfThisIsOne );
	    }
	}


	private class CloudUnregistrationTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground( Void... params )
		{
			try
			{
				gcmInstance().unregister();

				// Clear the stored registration and sender IDs.
				SharedPreferences.Editor editor = prefsInstance().edit();
				// Both keys are removed so that register() and sendTestMessage treat the device as
				// unregistered afterwards.
				editor.remove( PROPERTY_REG_ID );
				editor.remove( PROPERTY_GCM_SENDER_ID );
				editor.commit();

				_registrationId = null;

				return null;
			}
			catch( Exception e )
			{
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute( String errorMessage )
		{
			if( errorMessage == null )
				UnitySendMessage( "unregistrationSucceeded", "" );
			else
				UnitySendMessage( "unregistrationFailed", errorMessage );
		}
	}
	
	
	/**
	 * Static because the lifecycle hooks are static. It is true after onStart/onResume, false
	 * after onStop/onPause, and false before the first onStart.
	 */
	private static boolean _isAppInForeground;
	private GoogleCloudMessaging _gcmInstance;
	private SharedPreferences _prefs;
	private String _registrationId;
	private String _gcmSenderId;

	private AtomicInteger _messageIdMaker = new AtomicInteger();
	
	/** Intent received when creating an activity via notification */
	private Intent _lastIntent;


	public static void onStart()
	{
		_isAppInForeground = true;
	}
	

	public static void onResume()
	{
		_isAppInForeground = true;
	}
	
	
	public static void onStop()
	{
		_isAppInForeground = false;
	}


	public static void onPause()
	{
		_isAppInForeground = false;
	}


	/**
	 * Handle receipt of a new Intent caused by a push notification. The Intent is stored so that
	 * checkForNotifications can read its extras.
	 */
	public static void onNewIntent( Intent intent )
	{
		Log.i( "Prime31", "got new intent: " + intent );
		// Only the most recent intent is kept; a newer one overwrites it.
		instance()._lastIntent = intent;
	}


	/**
	 * Created lazily on first use, which needs getActivity() to be available at that point.
	 */
	private GoogleCloudMessaging gcmInstance()
	{
		if( _gcmInstance == null )
			_gcmInstance = GoogleCloudMessaging.getInstance( getActivity() );
		return _gcmInstance;
	}


	private SharedPreferences prefsInstance()
	{
		if( _prefs == null )
			_prefs = getActivity().getSharedPreferences( GoogleCloudMessagingPlugin.class.getSimpleName(), Context.MODE_PRIVATE );
		return _prefs;
	}


	/**
	 * Called from GCMBroadcastReceiver. If the app is running in the foreground sends the notification to Unity.
	 * 
	 * @return true if the notification was sent to Unity, false otherwise
	 */
	public boolean receivedNotification( String notificationData )
	{
		// Both a live activity and the foreground flag are required. Returning false makes the
		// receiver post a system notification instead.
		if( !isActivityAlive() || !_isAppInForeground )
			return false;

		Log.i( "Prime31", "app IS in the foreground. sending notification to Unity" );
		UnitySendMessage( "notificationReceived", notificationData );
		return true;
	}


	/**
	 * Checks the Intent for the existence of the notificationData bundle key. If it exists the data will be sent to Unity. If it is
	 * from a notification the activity will already be running so this method should be called in the Activity's onResume.
	 */
	public void checkForNotifications()
	{
		// the intent may no longer be saved if the activity was destroyed so use the activity intent if we dont have _lastIntent
		Bundle extras = _lastIntent != null ? _lastIntent.getExtras() : getActivity().getIntent().getExtras();

		// if it came from a notification send it to Unity
		if( extras != null && extras.containsKey( "notificationData" ) )
			receivedNotification( extras.getString( "notificationData" ) );
	}


	/**
	 * Google Cloud Messaging registration is asynchronous so you wont have the registration information
	 * immediately. Waiting for the registrationSucceeded event is the correct thing to do. A registration ID
	 * cached in SharedPreferences is reused if it exists. Unregistering will clear out the Shared Prefs.
	 */
	public void register( String gcmSenderId )
	{
		// Stored before the cache check so that a fresh registration below uses this sender ID.
		_gcmSenderId = gcmSenderId;

		// check to see if we already have our registration ID
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );
		// A cached ID is reported right away without contacting GCM.
		if( _registrationId != null )
		{
			UnitySendMessage( "registrationSucceeded", _registrationId );
			return;
		}
		
		// we were not yet registered so we must be first time running. start the registration
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The task is created and executed on the UI thread, as AsyncTask expects.
				new CloudRegistrationTask().execute( null, null, null );
			}
		});
	}


	/**
	 * Unregisters from notifications and clears the local GCM cache
	 */
	public void unRegister()
	{
		// Reads the persisted ID rather than the in-memory field, so the check reflects what was
		// saved.
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );
		if( _registrationId == null )
		{
			UnitySendMessage( "unregistrationFailed", "Device was not registered so it cannot be unregistered." );
			return;
		}

		// start unregistering
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				new CloudUnregistrationTask().execute( null, null, null );
			}
		});
	}


	/**
	 * Sends a test message to the server to be sent back out to your device. This does not actually go through
	 * Unity at all.
	 */
	public void sendTestMessage( final String message )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// an AsyncTask can only be executed once so every send needs a new instance
				new CloudSendMessageTask().execute( message, null, null );
			}
		});
	}


	/**
	 * Cancels all notifications posted by this app
	 */
	public void cancelAll()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Clears every notification this app has posted, including the one under
				// NOTIFICATION_ID.
				NotificationManager nManager = (NotificationManager)getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
				nManager.cancelAll();
			}
		});
		
	}

}
