package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GCM client, which needs Google's servers. The registration is
 * kept in the app's own preferences, and send() plays the server: it delivers the data back to this
 * app as a GCM message.
 */
public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String SENDER = "sender";

	private Context _context;
	private SharedPreferences _registration;


	public static GoogleCloudMessaging getInstance( Context context )
	{
		GoogleCloudMessaging gcm = new GoogleCloudMessaging();
		gcm._context = context.getApplicationContext();
		gcm._registration = gcm._context.getSharedPreferences( "GoogleCloudMessaging", Context.MODE_PRIVATE );
		return gcm;
	}


	/**
	 * null for an intent that is not a GCM message, else its message type; "gcm" for a plain message.
	 */
	public String getMessageType( Intent intent )
	{
		if( !ACTION_RECEIVE.equals( intent.getAction() ) )
			return null;
		String messageType = intent.getStringExtra( "message_type" );
		return messageType != null ? messageType : "gcm";
	}


	public String register( String... senderIds ) throws IOException
	{
		if( senderIds.length == 0 || TextUtils.isEmpty( senderIds[0] ) )
			throw new IOException( "INVALID_SENDER" );

		_registration.edit().putString( SENDER, senderIds[0] ).commit();
		// Real GCM gets a registration id from Google's servers; this stub returns a new random
		// UUID on every call.
		return UUID.randomUUID().toString();
	}


	public void unregister()
	{
		_registration.edit().remove( SENDER ).commit();
	}


	public void send( String to, String msgId, Bundle data ) throws IOException
	{
		String sender = _registration.getString( SENDER, null );
		if( sender == null || !to.equals( sender + "@gcm.googleapis.com" ) )
			throw new IOException( "SERVICE_NOT_AVAILABLE" );

		Intent message = new Intent( ACTION_RECEIVE );
		message.setPackage( _context.getPackageName() );
		message.putExtras( data );
		message.putExtra( "from", sender );
		_context.sendBroadcast( message );
	}
}
