/*
 * Receives cloud messages, drops those with no message type or a send-error or deleted type, turns
 * the intent extras into a JSON string and offers it to the plugin singleton. If the plugin
 * reports that the app is not in the foreground, it builds and posts a system notification
 * instead. The notification opens the store details page for the package named in the payload, or
 * for this app's own package. Its text comes from the title and message extras, and the presence
 * of the vibrate and sound keys picks its alert defaults.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Every notification is posted with this one id, so a new one replaces the previous
	 * notification rather than stacking beside it.
	 */
	public static final int NOTIFICATION_ID = 101;

	static final String TAG = "Prime31-GCMReceiver";


	/**
	 * Copies each extra into a map and serializes it. For example, title="Hi" and message="Yo"
	 * give {"title":"Hi","message":"Yo"}, with key order not fixed by HashMap. Any exception,
	 * including a null bundle, yields "{}", so callers always get a string.
	 */
	private String jsonize( Bundle bundle )
	{
        try
        {
			HashMap<String, Object> jsonMap = new HashMap<String, Object>();
			for( String key : bundle.keySet() )
				jsonMap.put( key, bundle.get( key ) );

            JSONObject json = new JSONObject( jsonMap );
			return json.toString();
        }
        catch( Exception e )
        {
        	Log.i( TAG, "Error creating JSON" + e.getMessage() );
        	return "{}";
        }
	}


	@Override
	public void onReceive( Context context, Intent intent )
	{
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( context );
		Bundle bundle = intent.getExtras();

		// A null type means the intent is not a cloud message at all.
		String messageType = gcm.getMessageType( intent );
		Log.i( TAG, "recieved broadcast. message type from bundle is " + messageType );

		if( messageType == null )
		{
			Log.i( TAG, "received a null message type so we arent interested. aborting" );
			return;
		}
		
		if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) )
		{
			Log.i( TAG, "received a send error so aborting" );
			return;
		}
		else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) )
		{
			Log.i( TAG, "received a message deleted so aborting" );
			return;
		}

		Log.i( TAG, "received a proper push notification." );

		// The payload is built before choosing a delivery path, so Unity and the notification get
		// the same JSON.
		String jsonPayload = jsonize( bundle );

		// give the message to the main plugin class to send over to Unity. if this returns false it means
		// the app is not running so we post a push notification with the payload
		boolean gotMessage = GoogleCloudMessagingPlugin.instance().receivedNotification( jsonPayload );
		// A false result comes back when the activity is not alive or the foreground flag is
		// cleared.
		if( gotMessage )
		{
			Log.i( TAG, "got notification while running. sending to Unity" );
		}
		else
		{
			// post the notification
			Log.i( TAG, "got notification while we are NOT running so posting now" );
			try
			{
				// Failures while building the notification are only logged, so the receiver still
				// returns normally.
				sendNotification( context, bundle, jsonPayload );
			}
			catch( Exception e )
			{
				Log.i( TAG, "Exception creating and sending notification: " + e );
			}
		}
	}

	@SuppressLint( "NewApi" )
	private void sendNotification( Context context, Bundle bundle, String payload )
	{
		// the launcher activity is looked up but the notification opens the Google Play page of the given package,
		// or of this app when the payload names none
		context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() ).getComponent().getClassName();
		// A package_name extra overrides the default. For example, "com.example.game" gives
		// ...details?id=com.example.game.
		String packageName = bundle.getString( "package_name", context.getPackageName() );
		String finalURL = "https://play.google.com/store/apps/details?id=" + packageName; 
		
		Intent noteIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( finalURL ) );

        PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, noteIntent, 0 );

		NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );				
		NotificationCompat.Builder builder = new NotificationCompat.Builder( context );
		builder.setContentIntent( pendingIntent );
		builder.setAutoCancel( true );
		builder.setSmallIcon( context.getApplicationInfo().icon );

		if( bundle.containsKey( "title" ) )
		{
			String title = bundle.getString( "title" );
			builder.setContentTitle( title );
		}
		else
		{
			builder.setContentTitle( "Default title (title parameter not sent with notification)" );
		}
		
		if( bundle.containsKey( "message" ) )
		{
			String subtitle = bundle.getString( "message" );
			builder.setContentText( subtitle );
		}
		else
		{
			builder.setContentText( "Default subtitle (subtitle parameter not sent with notification)" );
		}

		// handle defaults. by default we set the notification to include vibrate and sound
		String tickerText = "Push Notification Received (default tickerText)";
		// Only the presence of the keys matters, not their values. Neither key or both keys keep
		// DEFAULT_ALL. Vibrate alone gives vibrate only and skips the sound lookup. Sound alone
		// gives DEFAULT_SOUND.
		int defaults = Notification.DEFAULT_ALL;
		boolean wantsSound = true;
		if( bundle.containsKey( "vibrate" ) || bundle.containsKey( "sound" ) )
		{
			// wrapped in a try/catch in case we need to recover
			try
			{
				if( bundle.containsKey( "vibrate" ) && !bundle.containsKey( "sound" ) )
				{
					defaults = Notification.DEFAULT_VIBRATE;
					wantsSound = false;
				}
				else if( bundle.containsKey( "sound" ) && !bundle.containsKey( "vibrate" ) )
				{
					defaults = Notification.DEFAULT_SOUND;
				}
			}
			catch( Exception e )
			{
				Log.e( TAG, "Error fetching 'defaults' from the bundle: " + e );
			}
		}
		
		Log.i( TAG, "using notification defaults value: " + defaults );
		builder.setDefaults( defaults );
		
		// we go through some hoops to find the URI to the default sound. checking this only if they want sound
		try
		{		
			// Falls back from the notification sound to the alarm sound and then to the ringtone.
			// If all three are null, no explicit sound is set.
			if( wantsSound )
			{
				Uri uri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
				if( uri == null )
				{
					uri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM );
					if( uri == null )
					{
						uri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
					}
				}
				
				if( uri != null )
				{
					Log.i( TAG, "notification Uri: " + uri );
					builder.setSound( uri );
				}
			}
		}
		catch( Exception e )
		{
			Log.i( TAG, "couldn't find Uri for a sound: " + e );
		}
		
		// The ticker shows the message when one was sent, else the default text.
		if( bundle.containsKey( "message" ) )
		{
			tickerText = bundle.getString( "message" );
		}		
		
		builder.setTicker( tickerText );
		builder.setWhen( System.currentTimeMillis() );

		Notification notification = builder.build();			
		notificationManager.notify( GCMBroadcastReceiver.NOTIFICATION_ID, notification );
		Log.i( TAG, "notification posted" );
	}
	
}
